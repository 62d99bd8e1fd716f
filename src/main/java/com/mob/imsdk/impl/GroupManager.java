/*
 * Performs group operations such as membership, ownership, info edits and lookups, and keeps the
 * local copy of each group updated. Most methods call i with an anonymous f: its b(Object) handles
 * the response map, and its b(int, Throwable) passes the code and the exception message to the
 * callback through k.a. Invite, remove and create-with-members instead give a GroupManager$11, $12
 * or $13 Runnable to b.b. Response maps become IMGroup objects through parseGroupInfo, which by
 * default also passes the group to e.a. Local edits load the group with e.h, change it, and hand
 * it to e.b.
 */
package com.mob.imsdk.impl;

import android.text.TextUtils;

import com.mob.imsdk.IGroupManager;
import com.mob.imsdk.MobIMCallback;
import com.mob.imsdk.a.e;
import com.mob.imsdk.b.b;
import com.mob.imsdk.biz.f;
import com.mob.imsdk.biz.i;
import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMUser;
import com.mob.tools.utils.ResHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupManager implements IGroupManager {
    public GroupManager() {
    }

    /**
     * An empty gid or a null or empty id array sends no request and calls k.a(callback, null) at
     * once.
     */
    public void inviteUserIntoGroup(final String gid, final String[] userIds, final MobIMCallback<Void> callback) {
        if(!TextUtils.isEmpty(gid) && userIds != null && userIds.length >= 1) {
            b.b(new GroupManager$12(this, userIds, gid, callback));
        } else {
            k.a(callback, (Object)null);
        }

    }

    public void removeUserFromGroup(final String gid, final String[] ids, final MobIMCallback<Void> callback) {
        if(!TextUtils.isEmpty(gid) && ids != null && ids.length >= 1) {
            b.b(new GroupManager$13(this, ids, gid, callback));
        } else {
            k.a(callback, (Object)null);
        }

    }

    public void transferGroup(final String groupId, final String userId, final MobIMCallback<Void> callback) {
        // userId is only null-checked, so an empty string is still sent.
        if(!TextUtils.isEmpty(groupId) && userId != null) {
            i.a(groupId, userId, new f() {
                protected void b(Object obj) {
                    HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                    // The local copy changes only after the server succeeds, and the owner details
                    // come from the response's "owner" map through k.b; e.b is called even when
                    // e.h returned null.
                    IMGroup group = e.h(groupId);
                    if(group != null) {
                        group.setOwnerId(userId);
                        group.setOwnerInfo(k.b((HashMap) resMap.get("owner")));
                    }
                    e.b(group);
                    k.a(callback, (Object)null);
                }

                protected void b(int code, Throwable t) {
                    super.b(code, t);
                    k.a(callback, code, t == null?null:t.getMessage());
                }
            });
        } else {
            k.a(callback, (Object)null);
        }

    }

    public void exitGroup(final String groupId, final MobIMCallback<Void> callback) {
        if(TextUtils.isEmpty(groupId)) {
            k.a(callback, (Object)null);
        } else {
            i.a(groupId, new f() {
                protected void b(Object obj) {
                    // The local change through e.a(groupId, true) happens only after the server
                    // confirms the exit.
                    e.a(groupId, true);
                    k.a(callback, (Object)null);
                }

                protected void b(int code, Throwable t) {
                    super.b(code, t);
                    k.a(callback, code, t == null?null:t.getMessage());
                }
            });
        }

    }

    public void updateGroupInfo(final String groupId, final String name, final String desc, final String notice, final MobIMCallback<Void> callback) {
        if(TextUtils.isEmpty(groupId)) {
            k.a(callback, (Object)null);
        } else {
            i.a(groupId, name, desc, notice, new f() {
                protected void b(Object obj) {
                    IMGroup group = e.h(groupId);
                    if(group != null) {
                        // name is replaced only when non-empty, while desc and notice are replaced
                        // whenever non-null. For example name "" and desc "" keep the old name but
                        // set the description to "".
                        if(!TextUtils.isEmpty(name)) {
                            group.setName(name);
                        }

                        if(desc != null) {
                            group.setDesc(desc);
                        }

                        if(notice != null) {
                            group.setNotice(notice);
                        }
                    }

                    e.b(group);
                    k.a(callback, (Object)null);
                }

                protected void b(int code, Throwable t) {
                    super.b(code, t);
                    k.a(callback, code, t == null?null:t.getMessage());
                }
            });
        }

    }

    public void updateUserNickname(final String groupId, final String nickname, final MobIMCallback<Void> callback) {
        if(!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(nickname)) {
            i.a(groupId, (String)null, nickname, new f() {
                protected void b(Object obj) {
                    // If ah.c() is empty, -2 is reported even though the server call already
                    // succeeded.
                    String userId = ah.c();
                    if(TextUtils.isEmpty(userId)) {
                        k.a(callback, -2, "getUser failed");
                    } else {
                        IMGroup group = e.h(groupId);
                        if(group != null) {
                            ArrayList memberList = group.getMemberList();
                            if(memberList != null && memberList.size() > 0) {
                                Iterator iterator = memberList.iterator();

                                // Only the first member whose id equals the current user id gets
                                // the nickname, and the loop stops there.
                                while(iterator.hasNext()) {
                                    IMUser user = (IMUser)iterator.next();
                                    if(userId.equals(user.getId())) {
                                        user.setGroupNickname(nickname);
                                        break;
                                    }
                                }

                                group.setMemberList(memberList);
                            }
                        }

                        e.b(group);
                        k.a(callback, (Object)null);
                    }

                }

                protected void b(int code, Throwable t) {
                    super.b(code, t);
                    k.a(callback, code, t == null?null:t.getMessage());
                }
            });
        } else {
            k.a(callback, (Object)null);
        }

    }

    public void getGroupList(final MobIMCallback<List<IMGroup>> callback) {
        i.a(new f() {
            protected void b(Object obj) {
                super.b(obj);
                HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                List list = null;
                // A missing or empty "list" leaves list null, so the callback gets null, not an
                // empty list. Each entry goes through parseGroupInfo with caching on, so every
                // group is also passed to e.a.
                List objList = (List) resMap.get("list");
                if(objList != null && objList.size() > 0) {
                    list = new ArrayList();
					HashMap<String, Object> temp;
                    Iterator iterator = objList.iterator();
                    while(iterator.hasNext()) {
                        temp = (HashMap<String, Object>)iterator.next();
                        IMGroup group = GroupManager.parseGroupInfo(temp);
                        list.add(group);
                    }
                }
                k.a(callback, list);
            }

            protected void b(int code, Throwable t) {
                super.b(code, t);
                k.a(callback, code, t == null?null:t.getMessage());
            }
        });
    }

    public void getGroupInfo(final String groupId, boolean isRefresh, final MobIMCallback<IMGroup> callback) {
        if(TextUtils.isEmpty(groupId)) {
            k.a(callback, -2, "groupId is null");
        } else {
            // isRefresh chooses 3 or 1 as the second argument to i.a; the responses are handled
            // the same way in both cases.
            if(isRefresh) {
                i.a(groupId, 3, new f() {
                    protected void b(Object obj) {
                        HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                        IMGroup group = GroupManager.parseGroupInfo(resMap);
                        k.a(callback, group);
                    }

                    protected void b(int code, Throwable t) {
                        super.b(code, t);
                        k.a(callback, code, t == null?null:t.getMessage());
                    }
                });
            } else {
                i.a(groupId, 1, new f() {
                    protected void b(Object obj) {
                        HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                        IMGroup group = GroupManager.parseGroupInfo(resMap);
                        k.a(callback, group);
                    }

                    protected void b(int code, Throwable t) {
                        super.b(code, t);
                        k.a(callback, code, t == null?null:t.getMessage());
                    }
                });
            }

        }
    }

    public void findGroup(String id, final MobIMCallback<IMGroup> callback) {
        // Unlike getGroupInfo and joinGroup, the id is not checked here before the request is
        // made.
        i.b(id, new f() {
            protected void b(Object obj) {
                HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                IMGroup group = GroupManager.parseGroupInfo(resMap);
                k.a(callback, group);
            }

            protected void b(int code, Throwable t) {
                super.b(code, t);
                k.a(callback, code, t == null?null:t.getMessage());
            }
        });
    }

    public void joinGroup(String groupId, final MobIMCallback<IMGroup> callback) {
        if(TextUtils.isEmpty(groupId)) {
            k.a(callback, -2, "groupId is null");
        } else {
            i.c(groupId, new f() {
                protected void b(Object obj) {
                    HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                    IMGroup group = GroupManager.parseGroupInfo(resMap);
                    k.a(callback, group);
                }

                protected void b(int code, Throwable t) {
                    super.b(code, t);
                    k.a(callback, code, t == null?null:t.getMessage());
                }
            });
        }

    }

    public static IMGroup parseGroupInfo(HashMap<String, Object> groupMap) {
        return parseGroupInfo(groupMap, true);
    }

    /**
     * The id goes through String.valueOf, so 42 becomes "42" and a missing id becomes "null".
     * memberSize defaults to 0, and createAt defaults to the current time. Owner and member list
     * are set only when they are present. Name, desc and notice must be Strings or null, or the
     * cast throws.
     */
    public static IMGroup parseGroupInfo(HashMap<String, Object> groupMap, boolean cached) {
        if(groupMap == null) {
            return null;
        } else {
            IMGroup group = new IMGroup();
            group.setId(String.valueOf(groupMap.get("id")));
            group.setName((String)groupMap.get("name"));
            group.setDesc((String)groupMap.get("desc"));
            group.setNotice((String)groupMap.get("notice"));
            int memberSize = ((Integer) ResHelper.forceCast(groupMap.get("memberSize"), 0)).intValue();
            group.setMemberSize(memberSize);
            group.setCreateTime(((Long) ResHelper.forceCast(groupMap.get("createAt"), Long.valueOf(System.currentTimeMillis()))).longValue());
            IMUser owner = k.b((HashMap) groupMap.get("owner"));
            if(owner != null) {
                group.setOwnerId(owner.getId());
                group.setOwnerInfo(owner);
            }

            List list = (List) groupMap.get("list");
            if(list != null && !list.isEmpty()) {
                ArrayList memberList = new ArrayList();
                Iterator iterator = list.iterator();

                while(iterator.hasNext()) {
                    HashMap userHashMap = (HashMap)iterator.next();
                    IMUser user = k.b(userHashMap);
                    memberList.add(user);
                }

                group.setMemberList(memberList);
            }

            // When cached is true, which is the case for the one-argument overload, every parsed
            // group is passed to e.a.
            if(cached) {
                e.a(group);
            }

            return group;
        }
    }

    public void createGroup(final String name, final String desc, String[] ids, final MobIMCallback<IMGroup> callback) {
        // With members, the work is handed to GroupManager$11. Without members, i.a gets null
        // member arguments, and on success the new group is also added as a conversation.
        if(ids != null && ids.length >= 1) {
            b.b(new GroupManager$11(this, ids, name, desc, callback));
        } else {
            i.a(name, desc, (String)null, (String[])null, new f() {
                protected void b(Object obj) {
                    HashMap<String, Object> resMap = (HashMap<String, Object>) obj;
                    IMGroup group = GroupManager.parseGroupInfo(resMap);
                    GroupManager.this.addGroupToConversation(group);
                    k.a(callback, group);
                }

                protected void b(int code, Throwable t) {
                    super.b(code, t);
                    k.a(callback, code, t == null?null:t.getMessage());
                }
            });
        }

    }

    /**
     * A null group or an empty group id is skipped. The conversation gets type 3, which is one of
     * the two chat types sendMessage accepts, and takes its id and create time from the group.
     */
    final void addGroupToConversation(IMGroup group) {
        if(group != null) {
            if(TextUtils.isEmpty(group.getId())) {
                return;
            }

            IMConversation conv = new IMConversation();
            conv.setType(3);
            conv.setGroupInfo(group);
            conv.setCreateTime(group.getCreateTime());
            conv.setId(group.getId());
            e.a(conv);
        }

    }
}
