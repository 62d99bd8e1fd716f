/*
 * Holds the login state (muid, userId, currentUser) under one static lock. The constructor
 * restores this state from UserStore on a worker thread, and later changes come from MobSDK
 * user-watcher callbacks. A login initialises the local store for the user, registers the
 * dispatcher proxy and a connectivity receiver once, and starts IMService; a logout clears the
 * state, the token and the store, then stops the service. Listeners live in two static maps keyed
 * by class name, which ReceiverProxyHandler fans out to. The managers are created lazily on first
 * request.
 */
package com.mob.imsdk.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.MobUser;
import com.mob.imsdk.IChatManager;
import com.mob.imsdk.IGroupManager;
import com.mob.imsdk.IUserManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.MobIMMessageReceiver;
import com.mob.imsdk.MobIMReceiver;
import com.mob.imsdk.store.ImDataManager;
import com.mob.imsdk.biz.BaseProtocols;
import com.mob.imsdk.biz.UserStore;
import com.mob.imsdk.biz.ImLog;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.thread.ThreadManager;
import com.mob.imsdk.model.IMUser;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IMSDKImpl {
	/**
	 * The three state fields are written only while stateLock is held, and the getters lock too.
	 * refreshSessionIfLogged reads them without the lock and relies on volatile for visibility.
	 */
	private static volatile String muid;
	private static volatile String userId;
	private static volatile IMUser currentUser;
	/**
	 * Only stored and returned here.
	 */
	private static boolean onlySaveOneUserInfo = true;

	private static Lock stateLock = new ReentrantLock();

	private IUserManager userManager;
	private IGroupManager groupManager;
	private IChatManager chatManager;

	private IMReceiverDispatcher imReceiver = null;

	/**
	 * Keyed by the listener's class name, so only one listener per class is kept. A second
	 * instance of the same class is ignored by add, and removing any instance of the class removes
	 * the registered one. ReceiverProxyHandler iterates these maps.
	 */
	static HashMap<String, MobIMMessageReceiver> messageReceivers = new HashMap<String, MobIMMessageReceiver>();
	static HashMap<String, MobIMReceiver> mobReceivers = new HashMap<String, MobIMReceiver>();

	public IMSDKImpl() {
		// Created first because the steps that follow log through ImLog.
		ImLog.newInstance();
		initUserFromCache();
		registerUserWatcher();
	}

	private void registerUserWatcher() {
		MobSDK.addUserWatcher(new MobUser.UserWatcher() {
			@Override
			public void onUserStateChange(final MobUser newUser) {
				try {
					ImLog.getInstance().d("IMSDKImpl onUserStateChange muid = " + muid + ", newMuid = "
							+ newUser.getMobUserId() + ", anonymous = " + newUser.isAnonymous());
					// Every state change happens under stateLock, released in finally even when a
					// step throws.
					stateLock.lock();
					if (TextUtils.isEmpty(newUser.getMobUserId()) || newUser.isAnonymous()) {
						// user is logout. The cached user goes even before the cache restore has
						// run, so that the restore does not sign it in again.
						UserStore.setUser(null);
						// The reset runs only when a user was logged in. registerReceivers here
						// still registers the dispatcher if the cache restore never did, so later
						// status intents have a target.
						if (muid != null) {
							muid = null;
							userId = null;
							currentUser = null;
							ImDataManager.init(MobSDK.getContext(), null);
							BaseProtocols.clearToken();
							registerReceivers();
							IMService.getInstance().stop();
							ImLog.getInstance().d("IMSDKImpl user logout success");
						}
					} else {
						// Profile fields and UserStore are refreshed on every callback. The full
						// login below runs only when the muid changes, so a nickname edit for the
						// same muid does not restart the service.
						currentUser = toIMUser(newUser);
						userId = newUser.getId();
						UserStore.setUser(IMHelper.toUserMap(newUser));
						if (!newUser.getMobUserId().equals(muid)) {
							muid = newUser.getMobUserId();
							onUserLogin(newUser);
							registerReceivers();
							IMService.getInstance().start();
							ImLog.getInstance().d("IMSDKImpl user login success muid = " + muid + ", userId = " + userId);
						}
					}
				} catch (Throwable e) {
					ImLog.getInstance().w(e);
				} finally {
					stateLock.unlock();
				}
			}
		});
	}

	/** 初始化用户信息 */
	private synchronized void initUserFromCache() {
		// The method is synchronized on the instance, but the work itself runs on a ThreadManager
		// thread under stateLock.
		ThreadManager.execute(new Runnable() {
			@Override
			public void run() {
				try {
					stateLock.lock();
					HashMap<String, Object> user = UserStore.getUser();
					IMUser cachedUser = IMHelper.toIMUserFromMap(user);
					String cachedMuid = IMHelper.getMuidFromMap(user);
					// Restores the state only when the stored map converts and carries a non-empty
					// muid. onUserLogin(null) then skips re-caching the user and the blacklist
					// fetch.
					if (cachedUser != null && !TextUtils.isEmpty(cachedMuid)) {
						muid = cachedMuid;
						currentUser = cachedUser;
						userId = currentUser.getId();
						onUserLogin(null);
						registerReceivers();
						IMService.getInstance().start();
						ImLog.getInstance().d("user init success muid = " + muid + ", userId = " + userId);
					} else {
						// Receivers are registered first so the dispatcher exists. The status 3
						// with reason 6 then reaches listeners as an account error.
						registerReceivers();
						IMHelper.sendConnectStatus(imReceiver, 3, 6, "{\"user not login\"}");
					}
				} finally {
					stateLock.unlock();
				}
			}
		});

	}

	/** 获取当前用户信息 */
	public static IMUser getCurrentIMUser() {
		try {
			stateLock.lock();
			return currentUser;
		} finally {
			stateLock.unlock();
		}
	}

	/** 获取用户muid */
	public static String getMuid() {
		try {
			stateLock.lock();
			return muid;
		} finally {
			stateLock.unlock();
		}
	}

	/** 获取用户id */
	public static String getUserId() {
		try {
			stateLock.lock();
			return userId;
		} finally {
			stateLock.unlock();
		}
	}

	/** 增加消息监听器 */
	public static void addMessageReceiver(MobIMMessageReceiver receiver) {
		if (receiver != null) {
			// Duplicate class names are ignored rather than replacing the earlier listener.
			String key = receiver.getClass().getName();
			if (messageReceivers.containsKey(key)) {
				return;
			}
			messageReceivers.put(key, receiver);
		}
	}

	/** 增加连接状态监听器 */
	public static void addReceiver(MobIMReceiver receiver) {
		if (receiver != null) {
			String key = receiver.getClass().getName();
			if (mobReceivers.containsKey(key)) {
				return;
			}
			mobReceivers.put(key, receiver);
		}
	}

	/** 删除消息监听器 */
	public static void removeMessageReceiver(MobIMMessageReceiver receiver) {
		if (receiver != null) {
			String key = receiver.getClass().getName();
			messageReceivers.remove(key);
		}
	}

	/** 删除连接状态监听器 */
	public static void removeReceiver(MobIMReceiver receiver) {
		if (receiver != null) {
			String key = receiver.getClass().getName();
			mobReceivers.remove(key);
		}
	}

	/** 设置是否只保留当前登录用户的信息 */
	public static void setOnlySaveOneUserInfo(boolean enable) {
		onlySaveOneUserInfo = enable;
	}

	public static boolean isOnlySaveOneUserInfo() {
		return onlySaveOneUserInfo;
	}

	/** 获取当前用户信息 */
	public void getCurrentUser(MobIMCallback<IMUser> cb) {
		// The lookup runs on a worker thread, and the result is posted back through UIHandler.
		ThreadManager.execute(new CurrentUserTask(this, cb));
	}

	/** 获取用户管理类 */
	public IUserManager getUserManager() {
		// Each manager getter pokes the service first when a user is logged in.
		refreshSessionIfLogged();
		if (userManager == null) {
			userManager = new UserManagerImpl();
		}
		return userManager;
	}

	/** 获取群组管理类 */
	public IGroupManager getGroupManager() {
		refreshSessionIfLogged();
		if (groupManager == null) {
			groupManager = new GroupManagerImpl();
		}
		return groupManager;
	}

	/** 获取聊天管理类 */
	public IChatManager getChatManager() {
		refreshSessionIfLogged();
		if (chatManager == null) {
			chatManager = new ChatManagerImpl();
		}
		return chatManager;
	}

	private void refreshSessionIfLogged() {
		// Calls IMService.isAlive only when all three state fields are set.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(muid) && currentUser != null) {
			IMService.getInstance().isAlive();
		}
	}

	private void onUserLogin(MobUser newUser) {
		// The local store is opened per app user id, not per muid.
		ImDataManager.init(MobSDK.getContext(), userId);
		if (newUser != null) {
			cacheUser(newUser);
			ThreadManager.execute(new Runnable() {
				@Override
				public void run() {
					IMProtocols.getCommunicator();
					// The blacklist refresh runs only if a user manager has already been handed
					// out; otherwise nothing is fetched at login.
					if (userManager != null) {
						userManager.getBlackList(null);
					}
				}
			});
		}
	}

	// 解析成IMUser
	private IMUser toIMUser(MobUser user) {
		IMUser imUser = new IMUser();
		imUser.setExtra(user.getExtraInfo());
		imUser.setNickname(user.getNickName());
		imUser.setAvatar(user.getAvatar());
		imUser.setId(user.getId());
		return imUser;
	}

	// 将当前用户信息缓存到本地
	private void cacheUser(MobUser user) {
		IMUser imUser = new IMUser();
		imUser.setExtra(user.getExtraInfo());
		imUser.setNickname(user.getNickName());
		imUser.setAvatar(user.getAvatar());
		imUser.setId(user.getId());
		// Saved under both the app user id and the muid, matching what toIMUserFromMap does for
		// restored users.
		ImDataManager.saveUser(imUser.getId(), user.getMobUserId(), imUser);
	}


	/** 注册连接状态监听器 */
	private boolean registerReceivers() {
		// Registration happens at most once per instance: a second call returns false and changes
		// nothing.
		if (imReceiver != null) {
			return false;
		}
		imReceiver = new IMReceiverDispatcher();
		// 注册监听网络事件
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			BroadcastReceiver imNetworkReceiver = createConnectivityReceiver();
			// The connectivity receiver is registered only together with the dispatcher, so
			// network changes are forwarded once.
			MobSDK.getContext().registerReceiver(imNetworkReceiver, intentFilter);
		}
		// 添加通知监听器
		ReceiverProxyHandler proxy = new ReceiverProxyHandler(this);
		// The proxy takes the dispatcher's interfaces, so it implements both receiver interfaces
		// and the dispatcher's casts succeed. Calls on it are routed to ReceiverProxyHandler.
		Object innerReceiver = Proxy.newProxyInstance(proxy.getClass().getClassLoader(),
				imReceiver.getClass().getInterfaces(), proxy);
		imReceiver.setTarget(innerReceiver);
		// IMService sends its status and message intents to this dispatcher.
		IMService.getInstance().setInnerReceiver(imReceiver);
		return true;
	}

	// 创建网络变化监听器
	private BroadcastReceiver createConnectivityReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Null intents and empty actions are ignored before logging.
				if (intent == null) {
					return;
				}
				String action = intent.getAction();
				if (TextUtils.isEmpty(action)) {
					return;
				}
				ImLog.getInstance().d(context.getPackageName() + " action: " + action);
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// The same mapping as the connect path: 1 wifi, 4, 3 or 2 for those mobile generations,
					// 0 for an unrecognised or absent network.
					int networkType = IMService.getInstance().getNetworkType();
					ImLog.getInstance().d("service receiver network " + networkType);
					IMService.getInstance().onNetworkChanged(networkType);
				}
			}
		};
	}

}
