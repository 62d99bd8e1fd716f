package com.mob.imsdk;

import com.mob.imsdk.model.IMMessage;

import java.util.List;

/**
 * Description: 消息接收器
 */
public interface MobIMMessageReceiver {

	/**
	 * 收到消息
	 *
	 * @param list 消息列表
	 */
	void onMessageReceived(List<IMMessage> list);

}
