/*
 * Pairs a request with its callback while HttpManager waits for a token.
 */
package com.ct.xb.common.http.client;

import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.request.Request;

public class PendingRequest {
	public Request request;
	public ResponseCallback callback;
}
