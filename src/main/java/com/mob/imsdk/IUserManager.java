package com.mob.imsdk;

import com.mob.imsdk.model.IMUser;

import java.util.List;

/**
 * Description: 用户管理
 */
public interface IUserManager {

    /**
     * 添加用户到黑名单
     *
     * @param userId   用户ID
     * @param callback 回调
     */
    void addToBlacklist(String userId, MobIMCallback<Void> callback);

    /**
     * 从黑名单中删除用户
     *
     * @param userId   用户ID
     * @param callback 回调
     */
    void removeFromBlacklist(String userId, MobIMCallback<Void> callback);

    /**
     * 获取黑名单列表
     *
     * @param callback 回调
     */
    void getBlackList(MobIMCallback<List<IMUser>> callback);

    /**
     * 检查用户是否在黑名单中
     *
     * @param userId   用户ID
     * @param callback 回调
     */
    void checkBlack(String userId, MobIMCallback<Boolean> callback);


    /**
     * 获取用户信息
     *
     * @param userId   用户ID
     * @param callback 回调
     */
    void getUserInfo(String userId, MobIMCallback<IMUser> callback);

}
