/*
 * One home page module returned for a user; it inherits the code, object and description fields
 * and isSuccess from Response.
 */
package com.ct.xb.common.http.response;

public class GetHomePagePermissionsResponse extends Response {
    public String sceneName;
    public String sceneType;
    public String sceneId;
    public Object createTime;
    public String createUser;
    public String url;
    public String sceneIcon;
    public String showSequence;

}
