// Stand-in for the card-payment SDK's OrderParams: the parameters of one payment. The JSON keys are
// the ones SignatureRequest writes by hand on its map path, so both paths send the same names.
package com.lorlavan.tpvvinapplibrary.webviewPayment.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class OrderParams {

    @SerializedName("Ds_Merchant_Amount")
    public String amount;

    @SerializedName("Ds_Merchant_Currency")
    public String currency;

    @SerializedName("Ds_Merchant_Order")
    public String order;

    @SerializedName("Ds_Merchant_MerchantCode")
    public String merchantCode;

    @SerializedName("Ds_Merchant_MerchantURL")
    public String merchantUrl;

    @SerializedName("Ds_Merchant_UrlOK")
    public String urlOk;

    @SerializedName("Ds_Merchant_UrlKO")
    public String urlKo;

    @SerializedName("Ds_Merchant_MerchantSignature")
    public String merchantSignature;

    @SerializedName("Ds_Merchant_Terminal")
    public String terminal;

    @SerializedName("Ds_Merchant_TransactionType")
    public String transactionType;

    @SerializedName("Ds_Merchant_Identifier")
    public String identifier;

    @SerializedName("Ds_Merchant_MerchantData")
    public String merchantData;

    @SerializedName("Ds_Merchant_DirectPayment")
    public String directPayment;

    @SerializedName("Ds_Merchant_Group")
    public String group;

    @SerializedName("Ds_Merchant_ProductDescription")
    public String productDescription;

    @SerializedName("Ds_Merchant_ConsumerLanguage")
    public String consumerLanguage;

    @SerializedName("Ds_merchant_MerchantDescriptor")
    public String merchantDescriptor;

    @SerializedName("Ds_Merchant_PayMethods")
    public String payMethods;

    @SerializedName("Ds_Merchant_MerchantName")
    public String merchantName;

    @SerializedName("Ds_Merchant_Titular")
    public String merchantTitular;

    @SerializedName("Ds_Extra_Params")
    public String titular;

    /**
     * Extra parameters that override the ones above; null when none are configured.
     */
    public Map<String, String> extraParamMap;
}
