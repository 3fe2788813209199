package com.ct.xb.common.http.request;

/**
 * 令牌请求: HttpManager sends the token request itself and does not queue one of these.
 */
public class TokenRequest extends Request {
}
