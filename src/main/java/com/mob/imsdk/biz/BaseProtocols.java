/*
 * Sends the SDK's HTTP requests through a shared MobCommunicator and keeps the server
 * configuration and login token that those requests depend on. Configuration and token are cached
 * both in memory and in files in the app cache directory, and are refetched on expiry or on
 * rejection. Every request path ends in doRequest, which may apply per-action host, port,
 * encryption, throttling and extra parameters from the configuration, and then retries once with a
 * fresh token on a listed set of server status codes. The async variants run on ThreadManager and
 * turn the result into RequestCallback onResult or onError calls. AES, gzip and RSA helpers at the
 * end are standalone utilities.
 */
package com.mob.imsdk.biz;

import android.os.SystemClock;
import android.text.TextUtils;

import com.mob.MobCommunicator;
import com.mob.MobSDK;
import com.mob.commons.MOBIM;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.imsdk.MobIM;
import com.mob.imsdk.MobIMErrorCode;
import com.mob.imsdk.chat.IMSDKImpl;
import com.mob.imsdk.thread.ThreadManager;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.MobRSA;
import com.mob.tools.utils.ResHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BaseProtocols {

    /**
     * Shared JSON converter, used here to parse the JSON carried in NetworkError messages.
     */
    public static final Hashon hashon = new Hashon();

    /**
     * Fetches the login token and the server configuration directly, without the proxy path; the
     * static initializer supplies the only implementation.
     */
    interface TokenRequester {
        HashMap<String, Object> getToken();
        HashMap<String, Object> getConfig();
    }

    /**
     * Lazily filled by getDeviceUid under authLock and never reset, so authorization runs at most
     * once per process once it succeeds.
     */
    private static String deviceUid;
    private static final Object authLock = new Object();
    /**
     * The token string taken from tokenResult; guarded by tokenLock and read directly by the
     * request methods right after loadToken.
     */
    private static String token;
    private static HashMap<String, Object> tokenResult;
    /**
     * Time of the last loadToken that reached the file or network, used to limit forced refreshes
     * to one per minute.
     */
    private static long tokenTime = 0;
    private static final Object tokenLock = new Object();
    /**
     * In-memory server configuration with an "actions" map keyed by action name; doRequest writes
     * each action's last request time into it.
     */
    protected static HashMap<String, Object> configCache;
    private static final Object configLock = new Object();
    protected static DeviceHelper deviceHelper;
    protected static TokenRequester requester;
    /**
     * Device and app details collected once at class load; doRequest copies only the keys named in
     * an action's "must" list into a request.
     */
    private static HashMap<String, Object> commonParams = null;
    private static MobCommunicator communicator;

    /**
     * Creates the single communicator on first use, with key size 1024 and two fixed hex
     * constants; synchronized so concurrent first calls share one instance.
     */
    public static synchronized  MobCommunicator getCommunicator(){
        if(communicator == null){
            communicator = new MobCommunicator(1024, "b8e799f67a1eef8cc6f0969195b29293fa2c6a62c5f8b8e40b43fc11899b4949bb9807c977fd9826da4694aa36d46fac191d47587d21207d0495511e065d4df75a34b3852aa4f6c527d34abb45ecec3ed01386cb29a763bdacbc28ee00f605e5dda70ce50ab168529a04d6909411375770554227922a45eb6900298840163d9", "2de0c7cd6bbd0fbd03ca237ca2dd104d0e97de1a5bd57dde6c855efab8001fa8e9ee5ea90a8132738095e2c0d7b13d7f5d928d1e005396234b332d1868da8458142f29472f3ff5b832f583ce2f1d7533b5f222e29d59bff3c9c8345e27b8dcc13fb2b71b4509dc3e31cfbde25c9c0c3af3729ed98235f1ef4d9366d6fb64f4b7");
        }
        return communicator;
    }

    static{
        // Runs once at class load, so MobSDK must already have its Context before this class is
        // first used.
        deviceHelper = DeviceHelper.getInstance(MobSDK.getContext());

        //初始化公共参数
        commonParams = new HashMap<String, Object>();
        commonParams.put("apppkg",deviceHelper.getPackageName());
        commonParams.put("appver",deviceHelper.getAppVersion());
        commonParams.put("product", "MOBIM");
        commonParams.put("imei",deviceHelper.getIMEI());
        commonParams.put("mac",deviceHelper.getMacAddress());
        try{
            // Guarded separately so a failure reading the advertising ID leaves the key out
            // instead of aborting the whole initializer.
            commonParams.put("adsid",deviceHelper.getAdvertisingID());
        }catch (Throwable throwable){ }
        commonParams.put("carrier",deviceHelper.getCarrier());
        commonParams.put("model",deviceHelper.getModel());
        commonParams.put("factory",deviceHelper.getManufacturer());
        commonParams.put("networkType", deviceHelper.getNetworkType());
        commonParams.put("sysver", deviceHelper.getOSVersionName());

        // token 和配置信息的获取，不用通过代理完成
        requester = new TokenRequester() {
            @Override
            public HashMap<String, Object> getToken() {
                // Returns null both when no user is logged in (no muid) and when the request
                // throws, so callers treat both as a failed attempt.
                try {
                    return (HashMap<String, Object>)requestWithMuid("login","/login",createBaseParams());
                }catch (Throwable throwable){
                    ImLog.getInstance().d(throwable);
                }
                return null;
            }

            @Override
            public HashMap<String, Object> getConfig() {
                // Configuration requests carry the device fields directly in the request, because
                // the "must" mechanism depends on the configuration being fetched.
                HashMap<String, Object> params = null;
                try {
                    params = createBaseParams();
                    params.put("apppkg",deviceHelper.getPackageName());
                    params.put("appver",deviceHelper.getAppVersion());
                    params.put("imei",deviceHelper.getIMEI());
                    params.put("mac",deviceHelper.getMacAddress());
                    try{
                        params.put("adsid",deviceHelper.getAdvertisingID());
                    }catch (Throwable throwable){ }
                    params.put("carrier",deviceHelper.getCarrier());
                    params.put("model",deviceHelper.getModel());
                    params.put("factory",deviceHelper.getManufacturer());
                    params.put("networkType", deviceHelper.getNetworkType());
                    params.put("sysver", deviceHelper.getOSVersionName());
                    return (HashMap<String, Object>)requestWithDuid("conf","/conf",params);
                }catch (Throwable throwable){
                    ImLog.getInstance().d(throwable);
                }
                return null;
            }
        };
        // Loads the configuration in the background at class load so that the first real request
        // usually finds configCache ready.
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                loadConfig();
            }
        });
    }

    /**
     * Returns a new map on every call, so callers can add keys without affecting other requests.
     */
    protected static HashMap<String, Object> createBaseParams(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());
        params.put("sdkver", MobIM.SDK_VERSION_CODE);
        params.put("plat", 1);
        return params;
    }

    public static String getDeviceUid() {
        synchronized(authLock) {
            if(deviceUid == null) {
                deviceUid = DeviceAuthorizer.authorize(new MOBIM());
            }
        }
        return deviceUid;
    }

    /**
     * Fills configCache only while it is null: from the ".config" file if present, otherwise by up
     * to three network attempts. Once set, it is returned without further checks.
     */
    public static HashMap<String, Object> loadConfig() {
        synchronized(configLock) {
            if (configCache == null) {
                try {
                    HashMap<String, Object> config = null;
                    File file = new File(MobSDK.getContext().getCacheDir(), ".config");
                    if(file.exists()) {
                        config = (HashMap)ResHelper.readObjectFromFile(file.getPath());
                        // An unreadable or empty file is removed so the next load goes to the
                        // network.
                        if(config == null || config.isEmpty()){
                            file.delete();
                        }
                    }
                    if(config != null && !config.isEmpty()){
                        //超过一个小时，更新配置
                        long localTime = (Long)ResHelper.forceCast(config.get("localSaveTime"),(long)0);
                        // Stored configs older than one hour (3,600,000 ms) are refetched. If the
                        // refetch fails, the stale copy is still used rather than leaving
                        // configCache null.
                        if(System.currentTimeMillis() - localTime > 1 * 60 * 60 * 1000){
                            HashMap<String, Object> newConfig = requester.getConfig();
                            if(newConfig!= null && !newConfig.isEmpty()){
                                newConfig.put("localSaveTime", System.currentTimeMillis());
                                ResHelper.saveObjectToFile(file.getPath(),newConfig);
                                config = newConfig;
                            }
                        }
                        configCache = config;
                    }else{
                        // retryConfigRequest returns false on success, so each further attempt
                        // runs only after a failure. That gives at most three tries, with a sleep
                        // after each failure.
                        String path = file.getPath();
                        boolean result = retryConfigRequest(path);
                        if(result) result = retryConfigRequest(path);
                        if(result) result = retryConfigRequest(path);
                        ImLog.getInstance().d("requestConfig result = " + (result));
                    }
                }catch (Throwable throwable){
                    ImLog.getInstance().d(throwable);
                }
            }
        }
        return configCache;
    }

    /**
     * Returns false when a non-empty config was stored in the file and in configCache. Otherwise
     * it sleeps for the "conf" action's frequency, or 200 ms when that is missing or not positive,
     * and returns true.
     */
    private static boolean retryConfigRequest(String path){
        HashMap<String, Object> config = requester.getConfig();
        if(config!= null && !config.isEmpty()){
            config.put("localSaveTime", System.currentTimeMillis());
            ResHelper.saveObjectToFile(path,config);
            configCache = config;
            return false;
        }
        int frequency = 200;
        if(configCache != null) {
            HashMap<String, Object> actions = (HashMap<String, Object>) configCache.get("actions");
            if (actions != null) {
                HashMap<String, Object> action = (HashMap<String, Object>) actions.get("conf");
                if (action != null) {
                    frequency = (Integer) ResHelper.forceCast(action.get("frequency"), 0);
                    if (frequency <= 0) {
                        frequency = 200;
                    }
                }
            }
        }
        try {
            Thread.sleep(frequency);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return true;
    }

    /**
     * Heartbeat value from the configuration, or 0 when no configuration is loaded or the key is
     * absent.
     */
    public static int getHeartbeat() {
        if(configCache != null) {
            return (Integer)ResHelper.forceCast(configCache.get("heartbeat"), 0);
        }else{
            return 0;
        }
    }

    /**
     * Drops the in-memory token and its file, so the next loadToken(false) has to request a new
     * token.
     */
    public static void clearToken() {
        synchronized(tokenLock) {
            token = null;
            File file = new File(MobSDK.getContext().getCacheDir(), ".token");
            file.delete();
        }
    }

    /**
     * Returns the token response map, refreshing it only when needed. cleanToken=true forces a new
     * login request unless one happened within the last 60 s. Example: with a token held and
     * tokenTime 30,000 ms ago, loadToken(true) returns the cached map; at 70,000 ms it deletes the
     * file and logs in again.
     */
    public static HashMap<String, Object> loadToken(boolean cleanToken) {

        synchronized(tokenLock) {
            if (token != null && (!cleanToken || SystemClock.elapsedRealtime() - tokenTime <= 1000 * 60)) {
                return tokenResult;
            }

            File file = new File(MobSDK.getContext().getCacheDir(), ".token");
            // A forced refresh discards both memory and file, so a rejected token cannot be read
            // back from disk.
            if (cleanToken){
                token = null;
                tokenResult = null;
                file.delete();
            }else if (file.exists()) {
                tokenResult = (HashMap)ResHelper.readObjectFromFile(file.getPath());
                if(tokenResult != null){
                    token = (String)tokenResult.get("token");
                }
                // A stored response without a usable token is deleted so it is not reread on the
                // next call.
                if(TextUtils.isEmpty(token)){
                    file.delete();
                }
            }
            // Same three-attempt pattern as loadConfig: retryTokenRequest returns false once a
            // token is obtained and saved.
            if(token == null) {
                String path = file.getPath();
                boolean result = retryTokenRequest(path);
                if(result) result = retryTokenRequest(path);
                if(result) result = retryTokenRequest(path);
                ImLog.getInstance().d("requestToken result = " + (!result));
            }
            tokenTime = SystemClock.currentThreadTimeMillis();
            return tokenResult;
        }
    }

    /**
     * Writes tokenResult and token directly, so a failed attempt leaves tokenResult null. On
     * failure it sleeps for the "login" action's frequency, default 500 ms, and returns true.
     */
    private static boolean retryTokenRequest(String path){
        tokenResult = requester.getToken();
        if (tokenResult != null) {
            token = (String)tokenResult.get("token");
        }
        if(!TextUtils.isEmpty(token)) {
            ResHelper.saveObjectToFile(path, tokenResult);
            return false;
        }
        int frequency = 500;
        if(configCache != null) {
            HashMap<String, Object> actions = (HashMap<String, Object>) configCache.get("actions");
            if (actions != null) {
                HashMap<String, Object> action = (HashMap<String, Object>) actions.get("login");
                if (action != null) {
                    frequency = (Integer) ResHelper.forceCast(action.get("frequency"), 0);
                    if (frequency <= 0) {
                        frequency = 500;
                    }
                }
            }
        }
        try {
            Thread.sleep(frequency);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        return true;
    }

    /**
     * 根据路径,参数请求HTTP
     * */
    protected static Object requestWithDuid(String action, String path,HashMap<String,Object> params) throws Throwable{
        // Adds only the device id; used for the configuration request, which must work before any
        // login.
        params.put("duid",getDeviceUid());
        return doRequest(action, path, params, false);
    }

    /**
     * Returns null without sending anything when no user id is available.
     */
    protected static Object requestWithMuid(String action,String path,HashMap<String,Object> params)throws Throwable{
        String muid = IMSDKImpl.getMuid();
        if(TextUtils.isEmpty(muid)){
            return null;
        }
        params.put("duid",getDeviceUid());
        params.put("muid", muid);
        return doRequest(action, path, params, false);
    }

    protected static Object requestWithToken(String action,String path,HashMap<String,Object> params)throws Throwable{
        // Called first because token is the static field that loadToken refreshes, and it is read
        // right after.
        loadToken(false);
        params.put("token",token);
        params.put("duid",getDeviceUid());
        return doRequest(action, path, params, false);
    }

    /**
     * Runs requestWithMuidCallback on a ThreadManager thread; the caller's params map is changed
     * on that thread.
     */
    protected static void postWithMuidAsync(final String action, final String path,final HashMap<String,Object> params,final RequestCallback callback){
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                requestWithMuidCallback(action, path, params, callback);
            }
        });
    }

    /**
     * Reports OPERATION_USER_NOT_LOGIN when no user id exists. Otherwise it adds muid, token and
     * duid and maps doRequest's result to the callback. A NetworkError gets the "status" from its
     * JSON message (default -2), any other Throwable gets OPERATION_NET_REQUEST_ERROR, and
     * anything else goes to onResult.
     */
    protected static void requestWithMuidCallback(final String action, final String path, final HashMap<String,Object> params, final RequestCallback callback){
        String muid = IMSDKImpl.getMuid();
        if(TextUtils.isEmpty(muid)){
            if(callback != null)
                callback.onError(MobIMErrorCode.OPERATION_USER_NOT_LOGIN, new Throwable("user not login"));
            return;
        }
        params.put("muid", muid);
        loadToken(false);
        params.put("token",token);
        params.put("duid",getDeviceUid());
        Object result = doRequest(action, path, params, false);
        if(callback == null) return;
        if(result instanceof MobCommunicator.NetworkError){
            int status = -2;
            try {
                HashMap<String, Object> exception = hashon.fromJson(((Throwable)result).getMessage());
                status = (Integer)ResHelper.forceCast(exception.get("status"), status);
            }catch (Throwable ignore){}
            callback.onError(status, (Throwable)result);
        }else if(result instanceof Throwable){
            callback.onError(MobIMErrorCode.OPERATION_NET_REQUEST_ERROR, (Throwable)result);
        }else{
            callback.onResult(result);
        }
    }

    /**
     * Requires a user id, then adds the token and device id through requestWithToken; returns null
     * when not logged in.
     */
    protected static Object requestWithMuidAndToken(String action,String path, HashMap<String,Object> params)throws Throwable{
        String muid = IMSDKImpl.getMuid();
        if(TextUtils.isEmpty(muid)){
            return null;
        }
        params.put("muid", muid);
        return requestWithToken(action, path, params);
    }

    /**
     * Same as requestWithMuidCallback but without the user-id check or muid parameter.
     */
    protected static void postWithTokenAsync(final String action, final String path, final HashMap<String,Object> params, final RequestCallback callback){
        ThreadManager.execute(new Runnable() {
            @Override
            public void run() {
                loadToken(false);
                params.put("token",token);
                params.put("duid",getDeviceUid());
                Object result = doRequest(action, path, params, false);
                if(callback == null) return;
                if(result instanceof MobCommunicator.NetworkError){
                    int status = -2;
                    try {
                        HashMap<String, Object> exception = hashon.fromJson(((Throwable)result).getMessage());
                        status = (Integer)ResHelper.forceCast(exception.get("status"), status);
                    }catch (Throwable ignore){}
                    callback.onError(status, (Throwable)result);
                }else if(result instanceof Throwable){
                    callback.onError(MobIMErrorCode.OPERATION_NET_REQUEST_ERROR, (Throwable)result);
                }else{
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 执行请求
     * */
    private static Object doRequest(String action,String path,HashMap<String,Object> params, boolean encrypt){
        // Default endpoint, replaced when the action's configuration supplies both host and action
        // path.
        String url = "http://api.service.example" + path;
        boolean readFromCache = false;
        try {
            // The "conf" request is issued from inside loadConfig, so calling loadConfig here
            // would re-enter it while the configuration is still being fetched.
            if (!"conf".equals(action)) {
                //检查配置信息
                loadConfig();
            }
            if (configCache != null) {
                HashMap<String, Object> actions = (HashMap<String, Object>) configCache.get("actions");
                if (actions != null) {
                    HashMap<String, Object> action_conf = (HashMap<String, Object>) actions.get(action);
                    if (action_conf != null) {
                        long ltime = (Long)ResHelper.forceCast(action_conf.get("ltime"), 0L);
                        int frequency = (Integer) ResHelper.forceCast(action_conf.get("frequency"), 0);
                        // Per-action throttling in milliseconds using elapsedRealtime. Example:
                        // frequency 1000 with ltime 400 ms ago means no request is sent; at 1200
                        // ms ltime is updated and the request goes out. A frequency of 0 disables
                        // the check.
                        if(frequency > 0){
                            if(ltime != 0 && SystemClock.elapsedRealtime()-ltime < frequency){
                                //操作过于频繁
                                readFromCache = true;
                            }else{
                                action_conf.put("ltime", SystemClock.elapsedRealtime());
                                configCache.put(action, action_conf);
                            }
                        }
                        ImLog.getInstance().d("request ltime = " + ltime + ", frequency = " + frequency + ", readFromCache = " + readFromCache);
                        String host = (String)action_conf.get("host");
                        int port = (Integer)ResHelper.forceCast(action_conf.get("port"), 0);
                        String actionPath = (String) action_conf.get("action");
                        // Encryption is decided by the configuration whenever the action has an
                        // entry, overriding the encrypt argument.
                        encrypt = "1".equals(String.valueOf(action_conf.get("encrypt")));
                        if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(actionPath)){
                            url = "http://" + host + (port > 0 ? (":" + port) : "") + actionPath;
                        }
                        // Copies only the common parameters that the server lists for this action;
                        // keys with no collected value are skipped.
                        List<String> must = (List<String>) action_conf.get("must");
                        if (null != must && must.size() > 0) {
                            for (String key : must) {
                                Object val = commonParams.get(key);
                                if (null != val) params.put(key, val);
                            }
                        }
                    }
                }
            }
            // Throttled calls return a Throwable instead of throwing, which callers map to a
            // request error.
            if(readFromCache){
                ImLog.getInstance().d("request the request is too frequently");
                return new Throwable("the request is toot frequently");
            }
            return getCommunicator().requestSynchronized(params, url, encrypt);
        }catch(Throwable throwable){
            ImLog.getInstance().d(throwable);
            // NetworkError messages are JSON with "httpStatus" and "status"; a missing httpStatus
            // (-1) means no HTTP response, so no token retry happens.
            if(throwable instanceof MobCommunicator.NetworkError) {
                HashMap<String,Object> exception = hashon.fromJson(throwable.getMessage());
                int code= (Integer)ResHelper.forceCast(exception.get("httpStatus"), -1);
                int errorCode = (Integer)ResHelper.forceCast(exception.get("status"),-1);
                ImLog.getInstance().d(">>> httpStatus: " + code+ ", status: " + errorCode);
                // For these status codes the token is force-refreshed, replaced in params only if
                // the request carried one, and the whole request is sent again.
                if (code != -1) {
                    switch (errorCode) {
                        case 4110006:
                        case 4110004:
                        case 4110008:
                        case 5110206:
                        case 5110204:
                        case 5110205:
                            loadToken(true);
                            if (params.containsKey("token")) params.put("token", token);
                            return doRequest(action, path, params, encrypt);
                    }
                }
            }
            return throwable;
        }
    }

    /**
     * Turns 8 random bytes into a 16-character hex string and returns its ASCII bytes, giving 16
     * bytes for AES-128. If the hex length differs or an error occurs, a fixed 16-byte constant is
     * returned instead.
     */
    public static byte[] createRandomKey() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        SecureRandom rdm = new SecureRandom();
        try {
            dos.writeLong(rdm.nextLong());
            String hex = Data.byteToHex(baos.toByteArray());
            if(hex.length() == 16){
                return hex.getBytes();
            }
        } catch (Throwable t) {
            ImLog.getInstance().d(t);
        }finally {
            try {
                dos.close();
            } catch (Throwable e) {
                ImLog.getInstance().d(e);
            }
        }
        return "ar1xcsbglilzpjs5".getBytes();
    }

    /**
     * Encodes the string as UTF-8, optionally gzips it, then AES-128 encrypts it with the given
     * key.
     */
    public static byte[] encryptAes(byte[] secretKey, String data, boolean compress) throws Throwable {
        byte[] bytes = data.getBytes("utf-8");
        if(compress) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream zout = new GZIPOutputStream(out);
            BufferedOutputStream bout = new BufferedOutputStream(zout);
            bout.write(bytes);
            bout.flush();
            // Closing the buffered stream also closes the gzip stream, which writes the gzip
            // trailer; reading out before this would give truncated gzip data.
            bout.close();
            bytes = out.toByteArray();
        }
        bytes = Data.AES128Encode(secretKey, bytes);
        return bytes;
    }

    /**
     * Reverses encryptAes: AES decode, optional gunzip, UTF-8 decode, then trim of surrounding
     * whitespace.
     */
    public static String decryptAes(byte[] secretKey, byte[] data,boolean compress) throws Throwable {
        byte[] bytes = Data.AES128Decode(secretKey, data);
        return compress ? new String(gunzip(bytes), "utf-8").trim()
                : new String(bytes, "utf-8").trim();
    }

    /**
     * RSA-encodes the bytes with MobRSA at 1024 bits, using the same two hex constants as the
     * communicator, and returns the result as a hex string.
     */
    public static String rsaEncrypt(byte[] data) throws Throwable {
        MobRSA rsa = new MobRSA(1024);
        BigInteger bPublicKeyMod = new BigInteger("b8e799f67a1eef8cc6f0969195b29293" +
                "fa2c6a62c5f8b8e40b43fc11899b4949bb9807c977fd9826da4694aa36d46fac" +
                "191d47587d21207d0495511e065d4df75a34b3852aa4f6c527d34abb45ecec3ed" +
                "01386cb29a763bdacbc28ee00f605e5dda70ce50ab168529a04d6909411375770" +
                "554227922a45eb6900298840163d9", 16);

        BigInteger bPrivateExp = new BigInteger("2de0c7cd6bbd0fbd03ca237ca2dd104d" +
                "0e97de1a5bd57dde6c855efab8001fa8e9ee5ea90a8132738095e2c0d7b13d7f" +
                "5d928d1e005396234b332d1868da8458142f29472f3ff5b832f583ce2f1d7533b" +
                "5f222e29d59bff3c9c8345e27b8dcc13fb2b71b4509dc3e31cfbde25c9c0c3af" +
                "3729ed98235f1ef4d9366d6fb64f4b7", 16);
        byte[] bytes = rsa.encode(data, bPublicKeyMod, bPrivateExp);
        return Data.byteToHex(bytes);
    }

    /**
     * Decompresses in 1024-byte chunks until read reports no more data.
     */
    public static final byte[] gunzip(byte[] data) throws Throwable {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GZIPInputStream zin = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int cnt = zin.read(bytes);
        while (cnt > 0) {
            out.write(bytes,0,cnt);
            cnt = zin.read(bytes);
        }
        out.close();
        zin.close();
        return out.toByteArray();
    }
}
