/*
 * Middle step of inviting users: it takes the resolved member IDs and asks the server to add them
 * to the task's group, handing the reply to a GroupMembersCallback built on this callback.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InviteUserIdsCallback extends RequestCallback {
    final InviteUserTask parentTask;

    InviteUserIdsCallback(InviteUserTask parentTask) {
        this.parentTask = parentTask;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResult(Object obj) {
        HashMap<String, String> map = (HashMap<String, String>) obj;
        List<String> ids = new ArrayList<String>();
        // Only the map's values are sent, in HashMap iteration order; keys are ignored.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ids.add(entry.getValue());
        }
        IMProtocols.addMembers(parentTask.groupId,
                ids.toArray(new String[0]), new GroupMembersCallback(this));
    }

    @Override
    protected void handleError(int code, Throwable error) {
        super.handleError(code, error);
        // Any failure to resolve IDs reaches the caller as code -3 with a fixed message.
        IMHelper.notifyError(parentTask.callback, -3, "get ids failed");
    }
}
