/*
 * Integer error constants. Negative values cover general operation failures such as network,
 * refused send, upload and not logged in. Values 9001 to 9003 cover connection failures.
 */
package com.mob.imsdk;

import com.mob.tools.proguard.ClassKeeper;

/**
 * Description: 错误码
 */
public class MobIMErrorCode implements ClassKeeper {


    /** 通用错误码 */
    public static final int OPERATION_NET_REQUEST_ERROR = -1;
    public static final int OPERATION_ERROR_INFO = -2;
    public static final int OPERATION_SEND_MESSAGE_REFUSED = -3;
    public static final int OPERATION_UPLOAD_FILE_FAILED = -4;
    public static final int OPERATION_USER_NOT_LOGIN = -5;


    /** 连接失败错误码 */
    public static final int CONNECT_ERROR_ACCOUNT_EXCEPTION = 9001;
    public static final int CONNECT_ERROR_ACCOUNT_LOGIN_ANOTHER_DEVICE = 9002;
    public static final int CONNECT_ERROR_INTERRUPT = 9003;



}
