// Stand-in for the card-payment SDK's ErrorResponse: why a payment or a gateway request failed.
package com.lorlavan.tpvvinapplibrary;

public class ErrorResponse {

    public String code;

    public String message;

    public ErrorResponse(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
