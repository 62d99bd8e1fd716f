/*
 * Runnable holding a name and two callbacks. When run, it resolves the name through
 * IMHelper.resolveId, with an IdsCallback that routes the outcome to one of them.
 */
package com.mob.imsdk.biz;

import com.mob.imsdk.chat.IMHelper;

/**
 * ids 获取
 */
final class IdsFetchTask implements Runnable {

	final String name;
	final RequestCallback errorCallback;
	final RequestCallback successCallback;

	IdsFetchTask(String name, RequestCallback errCB, RequestCallback cb) {
		this.name = name;
		this.errorCallback = errCB;
		this.successCallback = cb;
	}

	@Override
	public void run() {
		IMHelper.resolveId(name, new IdsCallback(this));
	}

}
