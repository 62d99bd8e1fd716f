/*
 * Runnable that GroupManagerImpl.createGroup queues on ThreadManager; run starts the chain by
 * resolving memberIds, and CreateGroupIdsCallback and CreateGroupResultCallback read these fields
 * back to create the group and notify callback.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.MobIMCallback;

class CreateGroupTask implements Runnable {
    final GroupManagerImpl manager;
    final String[] memberIds;
    final String groupName;
    final String groupDescription;
    final MobIMCallback callback;

    CreateGroupTask(GroupManagerImpl manager, String[] memberIds, String groupName, String groupDescription, MobIMCallback callback) {
        this.manager = manager;
        this.memberIds = memberIds;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.callback = callback;
    }

    @Override
    public void run() {
        IMHelper.resolveIds(memberIds, new CreateGroupIdsCallback(this));
    }
}
