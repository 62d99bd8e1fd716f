/*
 * Runnable that removeUserFromGroup queues on ThreadManager; run resolves memberIds and passes the
 * result to a MemberIdsCallback built on this task, which can read groupId and callback from its
 * fields.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.MobIMCallback;

class RemoveUserTask implements Runnable {
    final GroupManagerImpl manager;
    final String[] memberIds;
    final String groupId;
    final MobIMCallback callback;

    RemoveUserTask(GroupManagerImpl manager, String[] memberIds, String groupId, MobIMCallback callback) {
        this.manager = manager;
        this.memberIds = memberIds;
        this.groupId = groupId;
        this.callback = callback;
    }

    @Override
    public void run() {
        IMHelper.resolveIds(memberIds, new MemberIdsCallback(this));
    }
}
