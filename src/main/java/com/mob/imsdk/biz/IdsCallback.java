/*
 * Bridges id resolution back to an IdsFetchTask. A null result and any error both reach the task's
 * errorCallback as code -3 with the message "get ids failed", and the original error code is
 * discarded. A non-null result goes to successCallback.
 */
package com.mob.imsdk.biz;

/**
 * ids 回调
 */
class IdsCallback extends RequestCallback {

	final IdsFetchTask task;

	IdsCallback(IdsFetchTask task) {
		this.task = task;
	}

	@Override
	protected void handleResult(Object obj) {
		if (obj == null) {
			if (task.errorCallback != null) {
				task.errorCallback.onError(-3, new Throwable("get ids failed"));
			}
		} else {
			if (task.successCallback != null) {
				task.successCallback.onResult(obj);
			}
		}
	}

	@Override
	protected void handleError(int errorCode, Throwable throwable) {
		super.handleError(errorCode, throwable);
		if (task.errorCallback != null) {
			task.errorCallback.onError(-3, new Throwable("get ids failed"));
		}
	}

}
