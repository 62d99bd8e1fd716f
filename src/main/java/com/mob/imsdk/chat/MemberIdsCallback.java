/*
 * Turns the id lookup result into member ids and starts the removal request. That request chains
 * to GroupRemoveMembersCallback, which reaches the task through this object's parent field.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.biz.IMProtocols;
import com.mob.imsdk.biz.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群组删除成员，通知业务端删除指定成员
 */
class MemberIdsCallback extends RequestCallback {

    final RemoveUserTask parent;

    MemberIdsCallback(RemoveUserTask removeUserTask) {
        this.parent = removeUserTask;
    }

    @Override
    protected void handleResult(Object result) {
        HashMap<String, String> hashMap = (HashMap<String, String>) result;
        List<String> memberIds = new ArrayList<>();
        // Only the map's values are sent, in HashMap iteration order.
        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            memberIds.add(entry.getValue());
        }
        IMProtocols.removeMembers(parent.groupId, memberIds.toArray(new String[0]), new GroupRemoveMembersCallback(this));
    }

    @Override
    protected void handleError(int code, Throwable error) {
        super.handleError(code, error);
        // Any failure here reports code -3, not the request's own code.
        IMHelper.notifyError(parent.callback, -3, "get ids failed");
    }
}
