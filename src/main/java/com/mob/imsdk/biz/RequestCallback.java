/*
 * Base callback for BaseProtocols requests. Subclasses override handleResult and handleError, and
 * any exception thrown by handleResult is reported as error -2.
 */
package com.mob.imsdk.biz;

public class RequestCallback {

    public void onResult(Object object){
        try{
            handleResult(object);
        }catch(Throwable throwable){
            onError(-2, throwable);
        }
    }

    protected void handleResult(Object object){
    }

    public void onError(int errorCode, Throwable throwable){
        handleError(errorCode, throwable);
    }

    /**
     * Default handling only logs the code and the error.
     */
    protected void handleError(int code, Throwable error){
        ImLog.getInstance().d(code);
        ImLog.getInstance().d(error);
    }
}
