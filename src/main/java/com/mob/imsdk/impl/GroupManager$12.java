/*
 * Runnable that inviteUserIntoGroup builds; it holds the user ids, group id, callback and manager,
 * and run passes the ids and a new x(this) to k.a.
 */
package com.mob.imsdk.impl;

import com.mob.imsdk.MobIMCallback;

class GroupManager$12 implements Runnable {
    final String[] val$a;
    final String val$b;
    final MobIMCallback val$c;
    final GroupManager this$0;

    GroupManager$12(GroupManager manager, String[] userIds, String groupId, MobIMCallback callback) {
        this$0 = manager;
        val$a = userIds;
        val$b = groupId;
        val$c = callback;
    }

    @Override
    public void run() {
        k.a(val$a, new x(this));
    }
}
