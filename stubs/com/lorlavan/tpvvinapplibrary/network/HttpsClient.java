// Stand-in for the card-payment SDK's HttpsClient. The payment gateway can't be had here, so a post
// sends nothing and answers onError, on the main thread.
package com.lorlavan.tpvvinapplibrary.network;

import android.os.Handler;
import android.os.Looper;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;

import org.json.JSONObject;

public class HttpsClient {

    public interface Callback {
        void onError(ErrorResponse error);

        void onResponse(byte[] body);
    }

    public void post(String url, JSONObject body, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onError(new ErrorResponse("-1", "GATEWAY_UNREACHABLE")));
    }
}
