/*
 * Holds the JSON body sent to the signature endpoint: Gson writes each field under its annotated
 * key, and the platform and version fields start with fixed defaults.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.model;

import com.google.gson.annotations.SerializedName;

public class PaymentRequest {

    /**
     * Parameters sent to webservice
     */
    @SerializedName("parametros")
    public OrderParams parameters;

    @SerializedName("so")
    public String platform = "Android";

    @SerializedName("terminal")
    public String terminal;

    @SerializedName("fuc")
    public String merchantCode;

    @SerializedName("version")
    public String version = "2.2.2";

    @SerializedName("bundle")
    public String bundleId;
}
