/*
 * Receives a request's parsed result, via onSuccess or onError.
 */
package com.ct.xb.common.http.callback;

import com.ct.xb.common.http.response.Response;

public interface ResponseCallback {

    void onSuccess(Response response);

    void onError(Response response);

}
