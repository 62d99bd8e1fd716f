/*
 * First step of creating a group with members: it turns the resolved member IDs into an array and
 * asks the server to create the group, then chains CreateGroupResultCallback to finish.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CreateGroupIdsCallback extends RequestCallback {
    final CreateGroupTask parentTask;

    CreateGroupIdsCallback(CreateGroupTask parentTask) {
        this.parentTask = parentTask;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResult(Object obj) {
        String[] members;
        HashMap<String, String> map = (HashMap<String, String>) obj;
        List<String> ids = new ArrayList<String>();
        // Only the map's values are sent. Keys are dropped, and the order follows HashMap
        // iteration rather than the caller's list.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ids.add(entry.getValue());
        }
        members = ids.toArray(new String[0]);
        IMProtocols.createGroup(parentTask.groupName, parentTask.groupDescription, null, members,
                new CreateGroupResultCallback(this));
    }

    @Override
    protected void handleError(int code, Throwable error) {
        super.handleError(code, error);
        // Any failure to resolve IDs reaches the caller as the fixed code -3, not the server's
        // code.
        IMHelper.notifyError(parentTask.callback, -3, "get ids failed");
    }
}
