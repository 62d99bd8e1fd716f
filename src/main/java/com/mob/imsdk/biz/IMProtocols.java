/*
 * Sends the instant-messaging requests for conversations, groups, members, blacklists and user
 * lookup, each as a base parameter map plus an endpoint name and path passed to a BaseProtocols
 * request helper. Most methods are asynchronous and report through a RequestCallback.
 * getConversationList and fetchGroup block and return the raw result instead. The ByName variants
 * first resolve a username to an id on a background thread through IdsFetchTask, then call the
 * id-based method with the same callback. getConversationList also writes every parsed
 * conversation, and its group or reminder, into ImDataManager.
 */
package com.mob.imsdk.biz;

import android.text.TextUtils;

import com.mob.imsdk.chat.IMHelper;
import com.mob.imsdk.chat.GroupManagerImpl;
import com.mob.imsdk.thread.ThreadManager;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMReminder;
import com.mob.imsdk.model.IMUser;
import com.mob.imsdk.store.ImDataManager;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * im协议接口
 */
public class IMProtocols extends BaseProtocols {

	/**
	 * Static synchronized, so concurrent callers are serialized on the class lock. It returns null
	 * when the response is null, when "list" is missing or empty, or after any Throwable, which is
	 * only logged.
	 */
	public static synchronized List<IMConversation> getConversationList() {
		try {
			Object res = requestWithMuidAndToken("conversationList", "/conversation/list", createBaseParams());
			if (res == null) {
				return null;
			}
			List<HashMap<String, Object>> result = (List<HashMap<String, Object>>) ((HashMap<String, Object>) res).get("list");

			if (result != null && result.size() > 0) {
				ArrayList<IMConversation> list = new ArrayList<IMConversation>();
				for (HashMap<String, Object> map : result) {
					IMConversation conversation = new IMConversation();
					// 会话ID
					conversation.setId(String.valueOf(map.get("id")));
					// 会话类型
					Integer type = ResHelper.forceCast(map.get("type"), 2);
					conversation.setType(type);
					conversation.setCreateTime(ResHelper.forceCast(map.get("createAt"), 0l));

					// Entries whose type matches none of the three constants are still added and
					// cached, but with no user, group or reminder info set.
					if (type == IMConversation.TYPE_USER) {
						// 单聊
						conversation.setOtherInfo(IMHelper.toIMUserFromMap((HashMap<String, Object>) map.get("info")));
					} else if (type == IMConversation.TYPE_GROUP) {
						// 群聊
						IMGroup group = GroupManagerImpl.parseGroup((HashMap<String, Object>) map.get("info"));
						conversation.setGroupInfo(group);
						// 缓存群组数据
						ImDataManager.saveGroup(group);
					} else if (type == IMConversation.TYPE_REMINDER) {
						// 提示信息
						IMReminder reminder = IMHelper.toIMReminder((HashMap<String, Object>) map.get("info"));
						conversation.setReminderInfo(reminder);
						// 缓存提示信息
						ImDataManager.saveReminder(reminder);
					}

					// Each conversation is cached as it is parsed, so a Throwable partway through
					// leaves earlier entries cached even though the method then returns null.
					list.add(conversation);
					// 缓存会话信息
					ImDataManager.saveConversationForce(conversation);
				}
				return list;
			}
		} catch (Throwable t) {
			ImLog.getInstance().d(t);
		}
		return null;
	}

	/**
	 * An empty name is left out, but notice and desc are sent whenever non-null, so "" is sent as
	 * a value. members is always put, even when null.
	 */
	public static void createGroup(String name, String desc, String notice, String[] members, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		if (!TextUtils.isEmpty(name)) {
			params.put("name", name);
		}
		if (notice != null) {
			params.put("notice", notice);
		}
		if (desc != null) {
			params.put("desc", desc);
		}
		params.put("members", members);
		postWithMuidAsync("groupAdd", "/group/add", params, callback);
	}

	/**
	 * Sends only the fields that differ from the cached group. For example, with a cached desc of
	 * "a", passing "a" omits desc, while passing "" sends it. If the group is not cached, the
	 * cached values stay null, so every non-null desc or notice and every non-empty name is sent.
	 * groupId is always included.
	 */
	public static void updateGroup(String groupId, String name, String desc, String notice, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();

		String sName = null;
		String sDesc = null;
		String sNotice = null;
		IMGroup group = ImDataManager.getGroup(groupId);
		if (group != null) {
			sName = group.getName();
			sDesc = group.getDesc();
			sNotice = group.getNotice();
		}
		if (!TextUtils.isEmpty(name) && !name.equals(sName)) {
			params.put("name", name);
		}
		if (desc != null && !desc.equals(sDesc)) {
			params.put("desc", desc);
		}
		if (notice != null && !notice.equals(sNotice)) {
			params.put("notice", notice);
		}

		params.put("groupId", groupId);
		postWithMuidAsync("groupUpdate", "/group/update", params, callback);
	}

	public static void updateMemberNickname(String groupId, String muid, String nickname, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("nickname", nickname);
		params.put("groupId", groupId);

		// With no muid the request goes through postWithMuidAsync with no member id. With a muid
		// it carries that id and goes through postWithTokenAsync.
		if (TextUtils.isEmpty(muid)) {
			postWithMuidAsync("memberNickname", "/group/member/update", params, callback);
		} else {
			params.put("muid", muid);
			postWithTokenAsync("memberNickname", "/group/member/update", params, callback);
		}
	}

	public static void addMembers(String groupId, String[] members, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("members", members);
		params.put("groupId", groupId);
		postWithMuidAsync("memberAdd", "/group/member/add", params, callback);
	}

	public static void removeMembers(String groupId, String[] members, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("members", members);
		params.put("groupId", groupId);
		postWithMuidAsync("memberDel", "/group/member/del", params, callback);
	}

	public static void quitGroup(String groupId, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("groupId", groupId);
		postWithMuidAsync("memberOut", "/group/member/out", params, callback);
	}

	public static void getUserGroups(RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		postWithMuidAsync("userGroups", "/user/groups", params, callback);
	}

	/**
	 * The username is resolved to a member id off the calling thread. A failed lookup reaches
	 * callback as error -3 through IdsCallback, and a successful one chains into transferGroup
	 * with the same callback.
	 */
	public static void transferGroupByName(final String groupId, String username, final RequestCallback callback) {
		fetchIdsThen(username, callback, new RequestCallback() {
			@Override
			protected void handleResult(Object obj) {
				transferGroup(groupId, (String) obj, callback);
			}
		});
	}

	public static void transferGroup(String groupId, String muid, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("groupId", groupId);
		params.put("memberId", muid);
		requestWithMuidCallback("groupTransfer", "/group/transfer", params, callback);
	}

	public static void findGroup(String groupId, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("groupId", groupId);
		postWithMuidAsync("groupFind", "/group/find", params, callback);
	}

	public static void getGroup(String groupId, int type, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("groupId", groupId);
		params.put("type", type);
		postWithMuidAsync("groupGet", "/group/get", params, callback);
	}

	/**
	 * Blocking counterpart of getGroup. It uses the same "groupGet" endpoint but returns the raw
	 * result or throws, instead of using a callback.
	 */
	public static Object fetchGroup(String groupId, int type) throws Throwable {
		HashMap<String, Object> params = createBaseParams();
		params.put("groupId", groupId);
		params.put("type", type);
		return requestWithMuidAndToken("groupGet", "/group/get", params);
	}

	public static void joinGroup(String groupId, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("groupId", groupId);
		postWithMuidAsync("memberInto", "/group/into", params, callback);
	}

	/**
	 * Same resolve-then-call pattern as transferGroupByName, ending in addBlacklist.
	 */
	public static void addBlacklistByName(String username, final RequestCallback callback) {
		fetchIdsThen(username, callback, new RequestCallback() {
			@Override
			protected void handleResult(Object obj) {
				addBlacklist((String) obj, callback);
			}
		});
	}

	public static void addBlacklist(String muid, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("otherId", muid);
		requestWithMuidCallback("addBlacklist", "/blacklist/add", params, callback);
	}

	/**
	 * Same resolve-then-call pattern, ending in removeBlacklist.
	 */
	public static void removeBlacklistByName(String username, final RequestCallback callback) {
		fetchIdsThen(username, callback, new RequestCallback() {
			@Override
			protected void handleResult(Object obj) {
				removeBlacklist((String) obj, callback);
			}
		});
	}

	public static void removeBlacklist(String muid, RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("otherId", muid);
		requestWithMuidCallback("delBlacklist", "/blacklist/del", params, callback);
	}

	public static void getBlacklist(RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		postWithMuidAsync("blacklist", "/blacklist/get", params, callback);
	}

	/**
	 * Same resolve-then-call pattern, ending in findUser.
	 */
	public static void findUserByName(String username, final RequestCallback callback) {
		fetchIdsThen(username, callback, new RequestCallback() {
			@Override
			protected void handleResult(Object obj) {
				findUser((String) obj, callback);
			}
		});
	}

	public static void findUser(String muid, final RequestCallback callback) {
		HashMap<String, Object> params = createBaseParams();
		params.put("otherId", muid);
		// Wraps the caller's callback so the result map reaches it converted to an IMUser.
		requestWithMuidCallback("findUser", "/user/find", params, new RequestCallback() {
			@Override
			protected void handleResult(Object obj) {
				IMUser user = IMHelper.toIMUserFromMap((HashMap<String, Object>) obj);
				if (callback != null) {
					callback.onResult(user);
				}
			}

			@Override
			protected void handleError(int errorCode, Throwable throwable) {
				// The base handling runs before the error is forwarded to the caller's callback.
				super.handleError(errorCode, throwable);
				if (callback != null) {
					callback.onError(errorCode, throwable);
				}
			}
		});
	}

	/**
	 * errCB receives resolution failures and cb receives the resolved id. The task runs on
	 * ThreadManager's unbounded cached pool.
	 */
	private static void fetchIdsThen(String name, RequestCallback errCB, RequestCallback cb) {
		ThreadManager.execute(new IdsFetchTask(name, errCB, cb));
	}

}
