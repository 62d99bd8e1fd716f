/*
 * Implements the group operations: each public method checks its arguments, sends one IMProtocols
 * request and, inside an anonymous RequestCallback, updates the local store through ImDataManager
 * before reporting to the caller's MobIMCallback. Operations that take user lists first resolve
 * the IDs on a ThreadManager worker through a task chain (CreateGroupTask, InviteUserTask,
 * RemoveUserTask). Server replies arrive as HashMaps, and parseGroupCaching turns them into
 * IMGroup objects, storing each group by default. Every handleError here forwards the server code
 * and the error's message, or null when there is no Throwable.
 */
package com.mob.imsdk.chat;

import android.text.TextUtils;

import com.mob.imsdk.IGroupManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.MobIMErrorCode;
import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMUser;
import com.mob.imsdk.store.ImDataManager;
import com.mob.imsdk.thread.ThreadManager;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupManagerImpl implements IGroupManager {

    /**
     * 群管理相关
     */
    @Override
    public void createGroup(String groupName, String groupDescription, final String[] userList,
                            final MobIMCallback<IMGroup> callback) {
        // 指定了成员，先解析成员ID再创建
        if (userList != null && userList.length >= 1) {
            // A non-empty list is resolved off the calling thread; an empty array is treated like
            // null and creates a group with no members.
            ThreadManager.execute(new CreateGroupTask(this, userList, groupName, groupDescription, callback));
        } else {
            // 未指定成员，则直接调用API
            IMProtocols.createGroup(groupName, groupDescription, null, null, new RequestCallback() {
                @Override
                protected void handleResult(Object obj) {
                    IMGroup group = parseGroup((HashMap<String, Object>) obj);
                    saveConversation(group);
                    IMHelper.notifySuccess(callback, group);
                }

                @Override
                protected void handleError(int code, Throwable error) {
                    super.handleError(code, error);
                    IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
                }
            });
        }
    }

    /**
     * Records a group as a conversation of type 3, using the group's ID and creation time; a null
     * group or an empty ID writes nothing.
     */
    void saveConversation(IMGroup group) {
        if (group != null && !TextUtils.isEmpty(group.getId())) {
            IMConversation conversation = new IMConversation();
            conversation.setType(3);
            conversation.setGroupInfo(group);
            conversation.setCreateTime(group.getCreateTime());
            conversation.setId(group.getId());
            ImDataManager.saveConversation(conversation);
        }
    }

    @Override
    public void inviteUserIntoGroup(final String groupId, final String[] userList,
                                    final MobIMCallback<Void> callback) {
        // An empty group ID or an empty user list ends in success at once, with no server request.
        if (TextUtils.isEmpty(groupId) || userList == null || userList.length < 1) {
            IMHelper.notifySuccess(callback, null);
            return;
        }
        // InviteUserTask resolves the IDs on a ThreadManager worker and carries groupId and
        // callback through the chain.
        ThreadManager.execute(new InviteUserTask(this, userList, groupId, callback));
    }

    @Override
    public void removeUserFromGroup(final String groupId, final String[] userList,
                                    final MobIMCallback<Void> callback) {
        // Same short-circuit as inviteUserIntoGroup: no request is sent and success is reported at
        // once.
        if (TextUtils.isEmpty(groupId) || userList == null || userList.length < 1) {
            IMHelper.notifySuccess(callback, null);
            return;
        }
        // RemoveUserTask resolves the IDs on a worker before the removal request.
        ThreadManager.execute(new RemoveUserTask(this, userList, groupId, callback));
    }

    @Override
    public void transferGroup(final String groupId, final String userID,
                              final MobIMCallback<Void> callback) {
        // Only a null userID is rejected here; an empty string still goes to the server.
        if (TextUtils.isEmpty(groupId) || userID == null) {
            IMHelper.notifySuccess(callback, null);
            return;
        }
        IMProtocols.transferGroupByName(groupId, userID, new RequestCallback() {
            @Override
            protected void handleResult(Object obj) {
                // 保存群信息
                HashMap<String, Object> groupMap = (HashMap<String, Object>) obj;
                // The stored group is updated in place rather than parsed from the reply; only the
                // reply's "owner" entry is read. Without a stored group nothing is saved.
                IMGroup group = ImDataManager.getGroup(groupId);
                if (group != null) {
                    // The owner ID comes from the argument, while the owner details come from the
                    // reply's owner map.
                    group.setOwnerId(userID);
                    group.setOwnerInfo(IMHelper.toIMUserFromMap((HashMap<String, Object>) groupMap
                            .get("owner")));
                }
                ImDataManager.saveGroupInfo(group);
                IMHelper.notifySuccess(callback, null);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    @Override
    public void exitGroup(final String groupId,
                          final MobIMCallback<Void> callback) {
        // An empty ID is reported as success without any request.
        if (TextUtils.isEmpty(groupId)) {
            IMHelper.notifySuccess(callback, null);
            return;
        }
        IMProtocols.quitGroup(groupId, new RequestCallback() {
            @Override
            protected void handleResult(Object obj) {
                // 移除本地群信息
                ImDataManager.removeGroup(groupId, true);
                // The reply content is ignored, and the local removal happens before the caller is
                // told of success.
                IMHelper.notifySuccess(callback, null);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    @Override
    public void updateGroupInfo(final String groupId, final String name, final String description,
                                final String notice, final MobIMCallback<Void> callback) {
        if (TextUtils.isEmpty(groupId)) {
            IMHelper.notifySuccess(callback, null);
            return;
        }
        // name, description and notice are sent even when null or empty; the local copy below
        // applies them by different rules.
        IMProtocols.updateGroup(groupId, name, description, notice, new RequestCallback() {
            @Override
            protected void handleResult(Object obj) {
                // 保存群信息
                IMGroup group = ImDataManager.getGroup(groupId);
                // The name is applied only when non-empty, but description and notice are applied
                // whenever non-null, so an empty string clears them locally. Without a stored
                // group nothing is saved.
                if (group != null) {
                    if (!TextUtils.isEmpty(name)) {
                        group.setName(name);
                    }
                    if (description != null) {
                        group.setDesc(description);
                    }
                    if (notice != null) {
                        group.setNotice(notice);
                    }
                }
                ImDataManager.saveGroupInfo(group);
                IMHelper.notifySuccess(callback, null);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    @Override
    public void updateUserNickname(final String groupId, final String nickname,
                                   final MobIMCallback<Void> callback) {
        // Unlike the other updates, an empty nickname is also skipped with success.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(nickname)) {
            IMHelper.notifySuccess(callback, null);
            return;
        }
        // Passes null as the second argument; locally, the nickname is applied to the current user
        // returned by IMSDKImpl.getUserId.
        IMProtocols.updateMemberNickname(groupId, null, nickname, new RequestCallback() {
            @Override
            protected void handleResult(Object obj) {
                // 保存群信息
                String uid = IMSDKImpl.getUserId();
                if (TextUtils.isEmpty(uid)) {
                    // The server request has already succeeded at this point, yet the caller gets
                    // an error when no user ID is available, and the store is left untouched.
                    IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "getUser failed");
                    return;
                }
                // The group is taken from the store, not from the reply.
                IMGroup group = ImDataManager.getGroup(groupId);
                if (group != null) {
                    ArrayList<IMUser> members = group.getMemberList();
                    if (members != null && members.size() > 0) {
                        for (IMUser user : members) {
                            // Only the first member with a matching ID is renamed; a group without
                            // a member list is saved unchanged.
                            if (uid.equals(user.getId())) {
                                user.setGroupNickname(nickname);
                                break;
                            }
                        }
                        group.setMemberList(members);
                    }
                }
                ImDataManager.saveGroupInfo(group);
                IMHelper.notifySuccess(callback, null);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    @Override
    public void getGroupList(final MobIMCallback<List<IMGroup>> callback) {
        IMProtocols.getUserGroups(new RequestCallback() {
            @SuppressWarnings("unchecked")
            @Override
            protected void handleResult(Object obj) {
                // This is the only callback in these files that calls the base handleResult before
                // its own work.
                super.handleResult(obj);
                List<IMGroup> groups = null;
                HashMap<String, Object> map = (HashMap<String, Object>) obj;
                List<HashMap<String, Object>> tmpList = (List<HashMap<String, Object>>) map
                        .get("list");
                // A missing or empty list yields null rather than an empty list, so callers must
                // check for null.
                if (tmpList != null && tmpList.size() > 0) {
                    groups = new ArrayList<IMGroup>();
                    for (HashMap<String, Object> item : tmpList) {
                        // Each entry goes through parseGroup, which also stores it.
                        groups.add(parseGroup(item));
                    }
                }
                IMHelper.notifySuccess(callback, groups);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    @Override
    public void getGroupInfo(final String groupId,
                             boolean includeMember, final MobIMCallback<IMGroup> callback) {
        // Unlike the update methods, an empty ID is reported as an error, not as success.
        if (TextUtils.isEmpty(groupId)) {
            IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "groupId is null");
            return;
        }
        // includeMember only changes the second argument of getGroup, 3 with members and 1
        // without; both replies are parsed and stored the same way, and no conversation is
        // recorded.
        if (includeMember) {
            IMProtocols.getGroup(groupId, 3, new RequestCallback() {
                @Override
                protected void handleResult(Object obj) {
                    IMGroup group = parseGroup((HashMap<String, Object>) obj);
                    IMHelper.notifySuccess(callback, group);
                }

                @Override
                protected void handleError(int code, Throwable error) {
                    super.handleError(code, error);
                    IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
                }
            });
        } else {
            IMProtocols.getGroup(groupId, 1, new RequestCallback() {
                @Override
                protected void handleResult(Object obj) {
                    IMGroup group = parseGroup((HashMap<String, Object>) obj);
                    IMHelper.notifySuccess(callback, group);
                }

                @Override
                protected void handleError(int code, Throwable error) {
                    super.handleError(code, error);
                    IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
                }
            });
        }
    }

    @Override
    public void findGroup(String search, final MobIMCallback<IMGroup> callback) {
        // search is passed on unchecked; parseGroup stores the group that is found.
        IMProtocols.findGroup(search, new RequestCallback() {
            @Override
            protected void handleResult(Object obj) {
                IMGroup group = parseGroup((HashMap<String, Object>) obj);
                IMHelper.notifySuccess(callback, group);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    @Override
    public void joinGroup(final String groupId, final MobIMCallback<IMGroup> callback) {
        if (TextUtils.isEmpty(groupId)) {
            IMHelper.notifyError(callback, MobIMErrorCode.OPERATION_ERROR_INFO, "groupId is null");
            return;
        }
        IMProtocols.joinGroup(groupId, new RequestCallback() {
            @Override
            protected void handleResult(Object obj) {
                // parseGroup stores the joined group, but unlike createGroup this records no
                // conversation.
                IMGroup group = parseGroup((HashMap<String, Object>) obj);
                IMHelper.notifySuccess(callback, group);
            }

            @Override
            protected void handleError(int code, Throwable error) {
                super.handleError(code, error);
                IMHelper.notifyError(callback, code, error == null ? null : error.getMessage());
            }
        });
    }

    /**
     * Parses and always stores the group; call parseGroupCaching with false to parse without
     * saving.
     */
    public static IMGroup parseGroup(HashMap<String, Object> groupMap) {
        return parseGroupCaching(groupMap, true);
    }

    @SuppressWarnings("unchecked")
    public static IMGroup parseGroupCaching(HashMap<String, Object> groupMap, boolean saveData) {
        // A null map yields null without touching the store.
        if (groupMap == null) {
            return null;
        }
        IMGroup group = new IMGroup();
        // String.valueOf turns a numeric ID into text; for example, 12 becomes "12".
        group.setId(String.valueOf(groupMap.get("id")));
        group.setName((String) groupMap.get("name"));
        group.setDesc((String) groupMap.get("desc"));
        group.setNotice((String) groupMap.get("notice"));
        // The second forceCast argument is the fallback for a missing entry. For example,
        // {"id":12,"name":"a"} gives ID "12", member size 0 and the current time as the creation
        // time.
        group.setMemberSize(ResHelper.forceCast(groupMap.get("memberSize"), 0));
        // 缺少创建时间时使用当前时间
        group.setCreateTime(ResHelper.forceCast(groupMap.get("createAt"),
                System.currentTimeMillis()));
        // 转换群主对象
        IMUser owner = IMHelper.toIMUserFromMap((HashMap<String, Object>) groupMap.get("owner"));
        // Owner ID and owner info are set only when the owner map converts to a user.
        if (owner != null) {
            group.setOwnerId(owner.getId());
            group.setOwnerInfo(owner);
        }
        // 获取成员列表
        List<HashMap<String, Object>> members = (List<HashMap<String, Object>>) groupMap
                .get("list");
        // A missing or empty list leaves the group's member list unset.
        if (members != null && !members.isEmpty()) {
            ArrayList<IMUser> memberList = new ArrayList<IMUser>();
            for (HashMap<String, Object> item : members) {
                memberList.add(IMHelper.toIMUserFromMap(item));
            }
            group.setMemberList(memberList);
        }
        // The store write comes after every field is filled, so the saved copy matches the
        // returned object.
        if (saveData) {
            ImDataManager.saveGroup(group);
        }
        return group;
    }
}
