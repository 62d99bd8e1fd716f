/*
 * Static helpers shared by the chat package. They resolve SDK ids to muids through three tiers: a
 * bounded in-memory map, the local database behind ImDataManager, then MobSDK.exchangeIds. They
 * also convert between MobUser, IMUser and parameter maps, find users by muid with network
 * fallbacks, build connection-status intents for the dispatcher, and post success and error
 * callbacks through UIHandler. The two user lookups share one lock, so they run one at a time
 * across threads.
 */
package com.mob.imsdk.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.MobUser;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.MobIMErrorCode;
import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.store.ImDataManager;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMReminder;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IMHelper {
	/**
	 * Monitor held by findIMUser and findIMUserInGroup, so their read-fetch-reread sequences run
	 * one at a time.
	 */
	private static Object lock = new Object();

	// 用于ID-id对应缓存
	private static LinkedHashMap<String, String> idCache = new LinkedHashMap<String, String>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			// Checked after every put: once the size passes 30 the eldest entry goes, so at most
			// 30 remain. The map keeps insertion order, not access order, so the entry inserted
			// first is evicted, even if it was read recently.
			return size() > 30;
		}
	};

	/** 转换ID到id */
	public static void resolveId(final String sdkId, final RequestCallback callback) {
		// Tries memory, then the database, then exchangeIds, and writes any hit back into memory.
		// The callback runs synchronously on the caller's thread. For example, a first call for
		// "a" misses twice, exchangeIds returns "m1", "a" is cached and onResult("m1") fires; the
		// next call returns from memory at once.
		String id = idCache.get(sdkId);
		if (TextUtils.isEmpty(id)) {
			// 缓存数据库
			HashMap<String, String> cache = ImDataManager.getMuidsByIds(new String[] {sdkId});
			if (cache != null) {
				id = cache.get(sdkId);
			}
			if (!TextUtils.isEmpty(id)) {
				idCache.put(sdkId, id);
				callback.onResult(id);
			} else {
				// 转换
				HashMap<String, String> idsMap = MobSDK.exchangeIds(new String[] {sdkId});
				if (idsMap != null) {
					id = idsMap.get(sdkId);
				}
				if (TextUtils.isEmpty(id)) {
					// An empty or absent exchange result is reported as error -3.
					callback.onError(-3, new Throwable("get ids failed"));
				} else {
					idCache.put(sdkId, id);
					callback.onResult(id);
				}
			}
		} else {
			callback.onResult(id);
		}
	}

	/** 转换ID到id */
	public static void resolveIds(String[] sdkIds, RequestCallback callback) {
		HashMap<String, String> idsMap = new HashMap<String, String>();
		// Null or empty input fails with OPERATION_ERROR_INFO before any lookup.
		if (sdkIds == null || sdkIds.length < 1) {
			callback.onError(MobIMErrorCode.OPERATION_ERROR_INFO, new Throwable("ids not null"));
			return;
		} else {
			// Under 15 ids the memory cache is tried first. Ids it misses are still put into
			// idsMap with a null value, so the result always has one key per requested id.
			if (sdkIds.length < 15) {
				boolean conversion = false;
				List<String> missId = new ArrayList<String>();
				for (String sdkId : sdkIds) {
					String id = idCache.get(sdkId);
					if (TextUtils.isEmpty(id)) {
						missId.add(sdkId);
					}
					idsMap.put(sdkId, id);
				}
				if (missId.size() > 0) {
					conversion = true;
				}
				if (conversion) {
					// 缓存数据库
					HashMap<String, String> cache = ImDataManager.getMuidsByIds(missId.toArray(new String[0]));
					// Any non-empty database answer ends the lookup, and its entries overwrite the
					// null placeholders. For ids a, b, c with only a in memory and only b in the
					// database, the result is {a, b, c:null}.
					if (cache != null && cache.size() > 0) {
						for (Map.Entry<String, String> entry : cache.entrySet()) {
							idCache.put(entry.getKey(), entry.getValue());
						}
						idsMap.putAll(cache);
						conversion = false;
					} else {
						conversion = true;
					}
				}
				if (!conversion) {
					callback.onResult(idsMap);
					return;
				}
			} else {
				// 缓存数据库
				HashMap<String, String> cache = ImDataManager.getMuidsByIds(sdkIds);
				if (cache != null) {
					callback.onResult(cache);
					return;
				}
			}
		}
		// 转换
		idsMap = MobSDK.exchangeIds(sdkIds);
		// Succeeds only when the exchange returns exactly one entry per array element. Three ids
		// with two answers gives error -3, and so does a duplicated id, because the map can hold
		// it only once.
		if (idsMap != null && idsMap.size() == sdkIds.length) {
			for (Map.Entry<String, String> entry : idsMap.entrySet()) {
				idCache.put(entry.getKey(), entry.getValue());
			}
			callback.onResult(idsMap);
		} else {
			callback.onError(-3, new Throwable("get ids failed"));
		}
	}

	/** 获取muid */
	public static String getMuidFromMap(HashMap<String, Object> params) {
		if (params == null) {
			return null;
		}
		// Throws ClassCastException if "muid" holds anything other than a String.
		return (String) params.get("muid");
	}

	/** 从Muser转换参数map */
	public static HashMap<String, Object> toUserMap(MobUser user) {
		if (user == null) {
			return null;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// These keys are the ones read back by toIMUserFromMap and getMuidFromMap, which lets
		// IMSDKImpl round-trip the user through UserStore.
		params.put("appUserId", user.getId());
		params.put("muid", user.getMobUserId());
		params.put("avatar", user.getAvatar());
		params.put("nickname", user.getNickName());
		params.put("appUserMap", user.getExtraInfo());

		return params;
	}

	/** 从参数map转换IMUser */
	@SuppressWarnings("unchecked")
	public static IMUser toIMUserFromMap(HashMap<String, Object> map) {
		if (map == null) {
			return null;
		}
		IMUser user = new IMUser();
		user.setId((String) map.get("appUserId"));
		user.setAvatar((String) map.get("avatar"));
		user.setNickname((String) map.get("nickname"));
		user.setGroupNickname((String) map.get("groupNickname"));
		// The extra field may arrive as a JSON string, parsed with IMProtocols.hashon and dropped
		// if empty, or as a HashMap used directly. Any other type is ignored.
		Object extra = map.get("appUserMap");
		if (extra != null) {
			if(extra instanceof String) {
				HashMap<String, Object> extraMap = IMProtocols.hashon.fromJson((String) extra);
				if(extraMap != null && !extraMap.isEmpty()) {
					user.setExtra(extraMap);
				}
			} else if (extra instanceof HashMap) {
				user.setExtra((HashMap<String, Object>) extra);
			}
		}
		// Every conversion also writes the user to the local store under both its app id and its
		// muid, so callers such as the blacklist fetch persist users as a side effect.
		ImDataManager.saveUser(user.getId(), IMHelper.getMuidFromMap(map), user);
		return user;
	}

	/** 从参数map转换IMUser */
	@SuppressWarnings("unchecked")
	public static IMUser parseIMUser(HashMap<String, Object> map) {
		if (map == null) {
			return null;
		}
		IMUser user = new IMUser();
		// Unlike toIMUserFromMap, reads the keys "id" and "extra" and stores nothing.
		user.setId((String) map.get("id"));
		user.setAvatar((String) map.get("avatar"));
		user.setNickname((String) map.get("nickname"));
		user.setGroupNickname((String) map.get("groupNickname"));
		user.setExtra((HashMap<String, Object>) map.get("extra"));
		return user;
	}

	/** 查找IMuser */
	public static IMUser findIMUser(String userId) {
		synchronized (lock) {
			// Checks the local store, and on a miss asks the server through findUser with no
			// callback. The re-read finds the user only if findUser has saved it to the store by
			// the time it returns.
			IMUser user = ImDataManager.getUserByMuid(userId);
			if (user == null) {
				IMProtocols.findUser(userId, null);
				user = ImDataManager.getUserByMuid(userId);
				if (user == null) {
					IMProtocols.findUser(userId, null);
				}
			}
			return user;
		}
	}

	/** 查找IMuser */
	@SuppressWarnings("unchecked")
	public static IMUser findIMUserInGroup(String userId, String groupId) {
		synchronized (lock) {
			IMUser user = ImDataManager.getUserByMuid(userId);
			if (user == null) {
				IMGroup group = null;
				try {
					// Fetching the group is expected to store its members locally, so the user is
					// looked up again afterwards. Failures are logged and leave group null.
					group = GroupManagerImpl.parseGroup((HashMap<String, Object>) IMProtocols.fetchGroup(
							groupId, 3));
				} catch (Throwable t) {
					ImLog.getInstance().d(t);					
				}
				user = ImDataManager.getUserByMuid(userId);
				// A second fetch happens only when both the user and the group are still missing.
				if (!(user != null || group != null)) {
					try {
						GroupManagerImpl.parseGroup((HashMap<String, Object>) IMProtocols.fetchGroup(
								groupId, 3));
					} catch (Throwable t) {
						ImLog.getInstance().d(t);
					}
					user = ImDataManager.getUserByMuid(userId);
				}
			}
			return user;
		}
	}

	/** 获取ID */
	public static String generateId() {
		// Appends a number from 100 to 999 to the current milliseconds: random values in [0,1) map
		// to [1,10) × 100. With 1000 ms and a random value of 0.5 this gives (0.5×9+1)×100 = 550,
		// so the id is "1000550".
		return System.currentTimeMillis() + "" + (int) ((Math.random() * 9 + 1) * 100);
	}

	public static IMReminder toIMReminder(HashMap<String, Object> map) {
		IMReminder reminder = new IMReminder();
		// String.valueOf accepts numeric ids; a missing id becomes the text "null". The map itself
		// must not be null.
		reminder.setId(String.valueOf(map.get("id")));
		reminder.setName((String) map.get("name"));
		reminder.setAvatar((String) map.get("avatar"));
		// A missing or uncastable createAt is replaced by the current time, passed as the
		// forceCast default.
		reminder.setCreateTime((long) ResHelper.forceCast(map.get("createAt"), System.currentTimeMillis()));
		ImDataManager.saveReminder(reminder);
		return reminder;		
	}

	/** 发送连接状态 */
	public static void sendConnectStatus(IMReceiverDispatcher receiver, int status, int reason, String json) {
		if (receiver == null) {
			return;
		}
		// The intent goes straight to the dispatcher rather than through the system.
		// dispatchBroadcast reads status 1, 2 or 3.
		Intent intent = new Intent(IMReceiverDispatcher.IM_INTENT_CONN_STATUS_CHANGED_FILTER);
		intent.putExtra("status", status);
		// Reason and json are added only when meaningful, so the dispatcher reads the default
		// reason 0 otherwise.
		if (reason > 0) {
			intent.putExtra("reason", reason);
		}
		if (!TextUtils.isEmpty(json)) {
			intent.putExtra("json", json);
		}
		receiver.dispatchBroadcast(MobSDK.getContext(), intent);
	}

	/** 请求成功 */
	public static <T> void notifySuccess(final MobIMCallback<T> callback, final T res) {
		if (callback == null) {
			return;
		}
		// Delivery is always posted, never made inline. A callback that throws is logged and does
		// not affect other messages.
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				try {
					callback.onSuccess(res);
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				}
				return false;
			}
		});
	}

	/** 请求失败 */
	public static void notifyError(final MobIMCallback callback, final int code, final String error) {
		if (callback == null) {
			return;
		}
		UIHandler.sendEmptyMessage(0, new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				try {
					callback.onError(code, error);
				} catch (Throwable t) {
					ImLog.getInstance().d(t);
				}
				return false;
			}
		});
	}

}
