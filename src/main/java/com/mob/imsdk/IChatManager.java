package com.mob.imsdk;

import com.mob.imsdk.model.IMConversation;
import com.mob.imsdk.model.IMMessage;
import com.mob.imsdk.model.IMReminder;

import java.util.List;

/**
 * Description: 聊天管理器
 */
public interface IChatManager {

    /**
     * 创建文本消息
     *
     * @param remoteId    对方ID
     * @param text        文本内容
     * @param sessionType 是否对方私聊的消息
     * @return 消息对象
     */
    IMMessage createTextMessage(String remoteId, String text, int sessionType);

    /**
     * 创建图片消息
     *
     * @param remoteId    对方ID
     * @param imgPath     本地文件地址
     * @param sessionType 是否群聊的消息
     * @return 消息对象
     */
    IMMessage createImageMessage(String remoteId, String imgPath, int sessionType);

    /**
     * 创建语音消息
     *
     * @param remoteId    对方ID
     * @param filePath    本地文件地址
     * @param sessionType 是否群聊的消息
     * @param duration    语音时长
     * @return 消息对象
     */
    IMMessage createAudioMessage(String remoteId, String filePath, int sessionType, int duration);

    /**
     * 创建视频消息
     *
     * @param remoteId    对方ID
     * @param filePath    本地文件地址
     * @param sessionType 是否群聊的消息
     * @return 消息对象
     */
    IMMessage createVideoMessage(String remoteId, String filePath, int sessionType);

    /**
     * 创建文件消息
     *
     * @param remoteId    对方ID
     * @param filePath    本地文件地址
     * @param sessionType 是否群聊的消息
     * @return 消息对象
     */
    IMMessage createFileMessage(String remoteId, String filePath, int sessionType);

    /**
     * 发送消息
     *
     * @param message  消息对象
     * @param callback 回调
     */
    void sendMessage(IMMessage message, MobIMCallback<Void> callback);

    /**
     * 获取所有本地会话
     *
     * @param callback 回调
     */
    void getAllLocalConversations(MobIMCallback<List<IMConversation>> callback);

    /**
     * 设置会话免打扰
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     * @param disturb     免打扰状态
     * @param callback    回调
     */
    void setConversationDisturb(String remoteId, int sessionType, boolean disturb, MobIMCallback<Boolean> callback);

    /**
     * 获取会话免打扰
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     * @param callback    回调
     */
    void getConversationDisturb(String remoteId, int sessionType, MobIMCallback<Boolean> callback);

    /**
     * 获取会话消息
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     * @param pageIndex   页码，0或1为第一页
     * @param count       每页消息数
     * @param callback    回调
     */
    void getMessageList(String remoteId, int sessionType, int pageIndex, int count, MobIMCallback<List<IMMessage>> callback);

    /**
     * 分页查询历史消息
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     * @param limit       查询条数
     * @param time        分页查询指针时间，传0表示初次分页查询
     * @param callback    回调
     */
    void getMessageList(String remoteId, int sessionType, int limit, long time, MobIMCallback<List<IMMessage>> callback);

    /**
     * 删除某条消息
     *
     * @param msgId 消息Id
     */
    boolean delMessage(String msgId);

    /**
     * 删除会话中所有消息
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     */
    boolean clearConversationMessage(String remoteId, int sessionType);

    /**
     * 删除某个会话
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     */
    boolean delConversation(String remoteId, int sessionType);

    /**
     * 获取所有未读消息数
     *
     * @param containDisturb 是否包含免打扰
     * @return 消息数量
     */
    int getAllUnreadMessageCount(boolean containDisturb);

    /**
     * 某个会话的未读消息数
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     * @return 消息未读数量
     */
    int getConversationUnreadMessageCount(String remoteId, int sessionType);

    /**
     * 全部已读
     *
     * @return 执行命令
     */
    boolean markAllMessageAsRead();

    /**
     * 某个会话全部已读
     *
     * @param remoteId    对方ID
     * @param sessionType 是否群聊的消息
     * @return 执行命令
     */
    boolean markConversationAllMessageAsRead(String remoteId, int sessionType);

    /**
     * 更新某条消息已读
     *
     * @param id 消息ID
     * @return 执行命令
     */
    boolean markMessageAsRead(String id);

    /**
     * 获取提醒列表
     *
     * @param callback 回调
     */
    void getReminderList(MobIMCallback<List<IMReminder>> callback);

    /***
     * 更新消息的本地Path
     *
     * @param messageId 消息ID
     * @param path 文件在本地的路径
     * @param callback 回调
     */
    void updateIMMessageLocalPath(String messageId, String path, MobIMCallback<Boolean> callback);

    /**
     * 标记语音消息为已播放
     *
     * @param id 消息ID
     */
    void markAudioAsPlayed(String id);

}
