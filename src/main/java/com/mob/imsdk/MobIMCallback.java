/*
 * Result callback for SDK calls: onSuccess carries the value, and onError carries a code and a
 * message.
 */
package com.mob.imsdk;

/**
 * Description: 回调接口
 */
public interface MobIMCallback<T> {
    void onSuccess(T t);

    void onError(int code, String message);

}
