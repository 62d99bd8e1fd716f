package com.mob.imsdk;

/**
 * Description: 通用接收器，连接状态回调
 */
public interface MobIMReceiver {

	void onConnected();

	void onConnecting();

	/**
	 * @param code MobIMErrorCode中的连接失败错误码
	 */
	void onDisconnected(int code);

}
