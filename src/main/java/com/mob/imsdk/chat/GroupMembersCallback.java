/*
 * Stores a group's member list after the member request succeeds, then finishes the task reached
 * through the parent InviteUserIdsCallback. Each entry of the response's "list" becomes an IMUser,
 * and together they replace the stored group's members and size. An empty or missing list leaves
 * the stored group unchanged but still reports success.
 */
package com.mob.imsdk.chat;

import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMUser;
import com.mob.imsdk.store.ImDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 群组成员请求成功后，负责成员数据的本地存储
 */
class GroupMembersCallback extends RequestCallback {

    final InviteUserIdsCallback parentCallback;

    GroupMembersCallback(InviteUserIdsCallback inviteUserIdsCallback) {
        this.parentCallback = inviteUserIdsCallback;
    }

    /**
     * 更新群组成员列表信息
     */
    @Override
    protected void handleResult(Object data) {
        // The response is read as a map whose "list" value holds one map per member.
        HashMap<String, List> map = (HashMap<String, List>) data;
        List<HashMap<String, Object>> list = map.get("list");
        if (list != null && !list.isEmpty()) {
            IMGroup group = ImDataManager.getGroup(parentCallback.parentTask.groupId);
            IMUser member;
            ArrayList<IMUser> members = new ArrayList<>();
            for (HashMap<String, Object> single : list) {
                member = IMHelper.toIMUserFromMap(single);
                members.add(member);
            }
            group.setMemberList(members);
            group.setMemberSize(members.size());
            ImDataManager.saveGroupInfo(group);
        }
        IMHelper.notifySuccess(parentCallback.parentTask.callback, null);
    }

    @Override
    protected void handleError(int code, Throwable error) {
        super.handleError(code, error);
        // The request's own code is forwarded, with the error message, or null when there is no
        // error object.
        IMHelper.notifyError(parentCallback.parentTask.callback, code, error == null ? null : error.getMessage());
    }
}
