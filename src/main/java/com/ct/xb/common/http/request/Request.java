/*
 * Base for the request classes: it supplies fixed version fields and the base URL that subclasses
 * extend with their own path.
 */
package com.ct.xb.common.http.request;

import com.ct.xiaobai.config.AppConfig;

public class Request {
    public String versionId = "v1.0";
    public String versionType = "android";
    public String getUrl(){
        return AppConfig.WebUrls.API_BASE_URL;
    }
}
