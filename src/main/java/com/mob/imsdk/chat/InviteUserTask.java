/*
 * Runnable that inviteUserIntoGroup queues on ThreadManager; run resolves memberIds and hands the
 * result to InviteUserIdsCallback, which reads groupId and callback from this task to add the
 * members.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.MobIMCallback;

class InviteUserTask implements Runnable {
    final GroupManagerImpl manager;
    final String[] memberIds;
    final String groupId;
    final MobIMCallback callback;

    InviteUserTask(GroupManagerImpl manager, String[] memberIds, String groupId, MobIMCallback callback) {
        this.manager = manager;
        this.memberIds = memberIds;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    public void run() {
        IMHelper.resolveIds(memberIds, new InviteUserIdsCallback(this));
    }
}
