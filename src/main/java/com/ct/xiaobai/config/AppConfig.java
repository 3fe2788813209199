/*
 * Holds the app's settings as public static fields that are not final. Any code can reassign them
 * at run time, and later reads see the new value. TEMP_IMAGE_DIR is computed once, when the class
 * is first loaded, from the external storage path at that moment.
 */
package com.ct.xiaobai.config;

import android.os.Environment;

/**
 * 应用配置. The server addresses are settings: they default to this machine (127.0.0.1) and may be
 * changed at run time.
 */
public class AppConfig {

    /** 令牌服务地址, the token URL is API_BASE_URL + "/oauth2/access_token" */
    public static String API_BASE_URL = "http://127.0.0.1:8090";

    /** 新版本安装包下载地址 */
    public static String updateUrl = "http://127.0.0.1:8090/cpt/app/download/xiaobai.apk";

    /** ST710 读卡服务器 (port 10002 is given by the reader screen) */
    public static String SERVER_HOST = "127.0.0.1";

    /** 森锐读卡备用服务器 */
    public static String BACKUP_HOST = "127.0.0.1";
    /**
     * Pairs with BACKUP_HOST as its port.
     */
    public static int SERVER_PORT = 10003;

    /** 森锐读卡签名密钥 */
    public static String SIGN_KEY = "YOUR_SIGN_KEY";

    /** 拍照临时目录 */
    public static String TEMP_IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + "/xiaobai/temp";

    /**
     * Plain switches, all off until some code sets them.
     */
    public static boolean forceUpdate = false;
    public static boolean debugMode = false;
    public static boolean offlineMode = false;

    /**
     * The nested holders are separate fields: WebUrls.API_BASE_URL and the outer API_BASE_URL are
     * distinct, so assigning one leaves the other unchanged.
     */
    public static class AccessKeys {
        /** OAuth2 client secret */
        public static String ACCESS_PASSWORD = "YOUR_ACCESS_PASSWORD";
    }

    public static class WebUrls {
        /** 接口地址, each request appends its path */
        public static String API_BASE_URL = "http://127.0.0.1:8090";
        /** 网页地址 */
        public static String BASE_URL = "http://127.0.0.1:8090/";
        /** 上传证件照片页面, the signed query follows */
        public static String UPLOAD_PIC_URL = "http://127.0.0.1:8090/cpt/web/uploadPic?";
    }
}
