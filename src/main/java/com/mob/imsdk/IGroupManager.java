package com.mob.imsdk;

import com.mob.imsdk.model.IMGroup;

import java.util.List;

/**
 * Description: 群组管理器
 */
public interface IGroupManager {
    /**
     * 创建群组
     *
     * @param name     群名称
     * @param desc     群描述
     * @param members  群成员
     * @param callback 回调
     */
    void createGroup(String name, String desc, String[] members, MobIMCallback<IMGroup> callback);

    /**
     * 邀请成员加入群
     *
     * @param groupId  群ID
     * @param members  群成员
     * @param callback 回调
     */
    void inviteUserIntoGroup(String groupId, String[] members, MobIMCallback<Void> callback);

    /**
     * 踢出群成员
     *
     * @param groupId  群ID
     * @param members  群成员
     * @param callback 回调
     */
    void removeUserFromGroup(String groupId, String[] members, MobIMCallback<Void> callback);

    /**
     * 群转让
     *
     * @param groupId  群ID
     * @param userId   新群主ID
     * @param callback 回调
     */
    void transferGroup(String groupId, String userId, MobIMCallback<Void> callback);

    /**
     * 退出群组
     *
     * @param groupId  群ID
     * @param callback 回调
     */
    void exitGroup(String groupId, MobIMCallback<Void> callback);

    /**
     * 修改群信息
     *
     * @param groupId  群ID
     * @param name     群名称
     * @param desc     群描述
     * @param notice   群公告
     * @param callback 回调
     */
    void updateGroupInfo(String groupId, String name, String desc, String notice, MobIMCallback<Void> callback);

    /**
     * 修改群成员昵称
     *
     * @param groupId  群ID
     * @param name     群昵称
     * @param callback 回调
     */
    void updateUserNickname(String groupId, String name, MobIMCallback<Void> callback);

    /**
     * 获取群列表
     *
     * @param callback 回调
     */
    void getGroupList(MobIMCallback<List<IMGroup>> callback);

    /**
     * 获取群信息
     *
     * @param groupId  群ID
     * @param loadUser 是否加载用户
     * @param callback 回调
     */
    void getGroupInfo(String groupId, boolean loadUser, MobIMCallback<IMGroup> callback);

    /**
     * 搜索群
     *
     * @param key      搜索关键字
     * @param callback 回调
     */
    void findGroup(String key, MobIMCallback<IMGroup> callback);

    /**
     * 加入群
     *
     * @param groupId  群ID
     * @param callback 回调
     */
    void joinGroup(String groupId, MobIMCallback<IMGroup> callback);

}
