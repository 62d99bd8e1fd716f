/*
 * Final step of creating a group with members: it parses the server reply into an IMGroup
 * (parseGroup also stores it), records a conversation through the task's manager and reports the
 * group to the caller's callback.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.model.IMGroup;

import java.util.HashMap;

class CreateGroupResultCallback extends RequestCallback {
    final CreateGroupIdsCallback parentCallback;

    CreateGroupResultCallback(CreateGroupIdsCallback parentCallback) {
        this.parentCallback = parentCallback;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResult(Object obj) {
        HashMap<String, Object> groupMap = (HashMap<String, Object>) obj;
        IMGroup group = GroupManagerImpl.parseGroup(groupMap);
        parentCallback.parentTask.manager.saveConversation(group);
        IMHelper.notifySuccess(parentCallback.parentTask.callback, group);
    }

    @Override
    protected void handleError(int code, Throwable error) {
        super.handleError(code, error);
        // Unlike the ID step, this passes the server's own code and message through to the caller.
        IMHelper.notifyError(parentCallback.parentTask.callback, code, error == null ? null
                : error.getMessage());
    }
}
