/*
 * Applies a successful member removal to the locally stored group, then reports success to the
 * task reached through MemberIdsCallback. The ids come from that task and are matched against
 * stored members by id. The shortened list and its new size are saved back.
 */
package com.mob.imsdk.chat;

import android.text.TextUtils;

import com.mob.imsdk.biz.RequestCallback;
import com.mob.imsdk.model.IMGroup;
import com.mob.imsdk.model.IMUser;
import com.mob.imsdk.store.ImDataManager;

import java.util.ArrayList;

/**
 * 业务端删除指定成员成功后，更新本地群组信息
 */
class GroupRemoveMembersCallback extends RequestCallback {

    final MemberIdsCallback parent;

    GroupRemoveMembersCallback(MemberIdsCallback memberIdsCallback) {
        this.parent = memberIdsCallback;
    }

    @Override
    protected void handleResult(Object result) {
        IMGroup group = ImDataManager.getGroup(parent.parent.groupId);
        // Without a stored group or member list the local update is skipped.
        if (group == null || group.getMemberList() == null) {
            // The caller is told of success even when nothing local was changed.
            IMHelper.notifySuccess(parent.parent.callback, null);
            return;
        }
        ArrayList<IMUser> members = group.getMemberList();
        // Each id removes at most its first matching member, and empty ids are skipped. For
        // example, members a, b, c with ids b, "", x leave a and c, with a size of 2.
        for (String userId : parent.parent.memberIds) {
            if (TextUtils.isEmpty(userId)) {
                continue;
            }
            IMUser member = null;
            for (IMUser imUser : members) {
                if (userId.equals(imUser.getId())) {
                    member = imUser;
                    break;
                }
            }
            if (member != null) {
                members.remove(member);
            }
        }
        group.setMemberSize(members.size());
        group.setMemberList(members);
        // 更新数据库群组信息
        ImDataManager.saveGroupInfo(group);
        IMHelper.notifySuccess(parent.parent.callback, null);
    }

    @Override
    protected void handleError(int code, Throwable error) {
        super.handleError(code, error);
        // The caller gets the request's own code and error message.
        IMHelper.notifyError(parent.parent.callback, code, error == null ? null : error.getMessage());
    }
}
