/*
 * Implements IUserManager over IMProtocols. Blacklist changes update the local blocked flag in
 * ImDataManager only after the server reports success. Fetched users are converted through
 * IMHelper, which also stores them. Every outcome reaches the caller through
 * IMHelper.notifySuccess or notifyError, posted on the UI handler.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.IUserManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.store.ImDataManager;
import com.mob.imsdk.thread.ThreadManager;
import com.mob.imsdk.model.IMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserManagerImpl implements IUserManager {

	/** 加入黑名单 */
	@Override
	public void addToBlacklist(final String userId, final MobIMCallback<Void> callback) {
		IMProtocols.addBlacklistByName(userId, new RequestCallback() {
			@Override
			protected void handleResult(Object res) {
				// The local flag changes only after the server confirms the change, so a failed
				// request leaves it untouched.
				ImDataManager.setBlocked(userId, true);
				IMHelper.notifySuccess(callback, null);
			}

			@Override
			protected void handleError(int errCode, Throwable t) {
				// The base handling runs first. The caller then gets the throwable's message, or
				// null when none was given.
				super.handleError(errCode, t);
				IMHelper.notifyError(callback, errCode, t == null ? null : t.getMessage());
			}
		});
	}

	/** 从黑名单中移除 */
	@Override
	public void removeFromBlacklist(final String userId, final MobIMCallback<Void> callback) {
		IMProtocols.removeBlacklistByName(userId, new RequestCallback() {
			@Override
			@SuppressWarnings("unchecked")
			protected void handleResult(Object res) {
				ImDataManager.setBlocked(userId, false);
				IMHelper.notifySuccess(callback, null);
			}

			@Override
			protected void handleError(int errCode, Throwable t) {
				super.handleError(errCode, t);
				IMHelper.notifyError(callback, errCode, t == null ? null : t.getMessage());
			}
		});
	}

	/** 获取黑名单列表 */
	@Override
	@SuppressWarnings("unchecked")
	public void getBlackList(final MobIMCallback<List<IMUser>> callback) {
		IMProtocols.getBlacklist(new RequestCallback() {
			@Override
			protected void handleResult(Object res) {
				final List<IMUser> userList = new ArrayList<IMUser>();

				// Expects a map holding a "list" of user maps. A missing or empty list yields an
				// empty success list.
				List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) ((HashMap<String, Object>) res)
						.get("list");
				if (list != null && list.size() > 0) {
					for (HashMap<String, Object> item : list) {
						IMUser user = IMHelper.toIMUserFromMap(item);
						if (user != null) {
							userList.add(user);
						}
					}
				}

				// The callback is posted before the list is saved, so it may run before or after
				// saveBlacklist finishes.
				IMHelper.notifySuccess(callback, userList);
				ImDataManager.saveBlacklist(userList);
			}

			@Override
			protected void handleError(int errCode, Throwable t) {
				super.handleError(errCode, t);
				IMHelper.notifyError(callback, errCode, t == null ? null : t.getMessage());
			}
		});
	}

	/** 校验用户是否被黑名单 */
	@Override
	public void checkBlack(final String userId, final MobIMCallback<Boolean> callback) {
		ThreadManager.execute(new Runnable() {
			public void run() {
				// Answers from the local store only, without a server call, and posts the result
				// from a worker thread.
				IMHelper.notifySuccess(callback, ImDataManager.isBlocked(userId));
			}
		});
	} 

	/** 获取用户信息 */
	@Override
	public void getUserInfo(final String id, final MobIMCallback<IMUser> callback) {
		IMProtocols.findUserByName(id, new RequestCallback() {
			@Override
			protected void handleResult(Object res) {
				// Assumes findUserByName delivers an IMUser; any other type fails the cast inside
				// handleResult.
				IMHelper.notifySuccess(callback, (IMUser) res);
			}

			@Override
			protected void handleError(int errCode, Throwable t) {
				super.handleError(errCode, t);
				IMHelper.notifyError(callback, errCode, t == null ? null : t.getMessage());
			}
		});
	}
}
