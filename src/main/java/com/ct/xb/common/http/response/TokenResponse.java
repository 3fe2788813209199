/*
 * A token reply with public fields. expires_in is in seconds, while localExpriesTokenTime is in
 * milliseconds.
 */
package com.ct.xb.common.http.response;

/**
 * OAuth2 令牌, parsed from the token endpoint's own reply (not the common envelope).
 */
public class TokenResponse {
    public String access_token;
    public long expires_in;//有效期, 秒
    public String error;
    public String error_description;
    /** 本地过期时间 (ms), set when the token is saved */
    public long localExpriesTokenTime;
}
