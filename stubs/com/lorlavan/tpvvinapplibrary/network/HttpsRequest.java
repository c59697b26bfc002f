// Stand-in for the card-payment SDK's HttpsRequest: holds the client that talks to the gateway.
package com.lorlavan.tpvvinapplibrary.network;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;

public class HttpsRequest {

    public interface Callback {
        void onError(ErrorResponse error);

        void onResponse(byte[] body);
    }

    public HttpsClient client = new HttpsClient();
}
