/*
 * Builds a payment signature request from the static values in TPVVConfiguration, turns it into
 * JSON and posts it to a gateway host chosen by the configured environment. buildPaymentRequest
 * reads the configuration each time a request is sent. sendSignatureRequest then serialises the
 * result in one of two ways: with Gson when there are no extra parameters, or as a hand-built map
 * when extra parameters exist so they can be merged in. Serialisation failures and network replies
 * both go through one local callback. That callback wraps them in Result and hands them to the use
 * case callback.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.signature;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.network.HttpsClient;
import com.lorlavan.tpvvinapplibrary.network.HttpsRequest;
import com.lorlavan.tpvvinapplibrary.network.utils.json.JsonMapper;
import com.lorlavan.tpvvinapplibrary.network.utils.json.JsonUtils;
import com.lorlavan.tpvvinapplibrary.webviewPayment.model.OrderParams;
import com.lorlavan.tpvvinapplibrary.webviewPayment.model.PaymentRequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests from the payment gateway the signature of the payment configured in {@link TPVVConfiguration}.
 */
public final class SignatureRequest extends UseCase {

    /**
     * Supplies the HttpsClient whose post method sends the request. It is set once in the
     * constructor and never replaced.
     */
    private final HttpsRequest httpClient;

    /**
     * Carries no data; the request reads all of its inputs from TPVVConfiguration, and
     * sendSignatureRequest ignores whatever values it is given.
     */
    public static final class EmptyListener implements UseCase.RequestValues {
    }

    /**
     * Outcome passed to the use case callback. Each constructor sets either body or error and
     * leaves the other null, so callers can tell success from failure by which field is set.
     */
    public static final class Result implements UseCase.ResponseValue {

        public byte[] body;

        public ErrorResponse error;

        /**
         * Success case: the raw response bytes from the gateway, passed through without parsing.
         */
        public Result(byte[] body) {
            this.body = body;
        }

        /**
         * Failure case, used for network errors and for local mapping or encryption failures.
         */
        public Result(ErrorResponse error) {
            this.error = error;
        }
    }

    public SignatureRequest(HttpsRequest httpsRequest) {
        this.httpClient = httpsRequest;
    }

    /**
     * Builds the payment request and posts it to the signature endpoint of the configured environment.
     * Mapping or encryption errors are reported as error results, and then nothing is sent.
     * @param requestValues Unused request values.
     */
    @Override
    public final void sendSignatureRequest(UseCase.RequestValues requestValues) {
        // Built on every call, so configuration changes made since the last call are picked up.
        PaymentRequest paymentRequest = buildPaymentRequest();
        // Local errors from serialisation and network replies both pass through this adapter.
        // Either way the use case callback receives a Result, never a raw body or ErrorResponse.
        final HttpsRequest.Callback callback = new HttpsRequest.Callback() {
            @Override
            public void onError(ErrorResponse error) {
                getUseCaseCallback().onError(new Result(error));
            }

            @Override
            public void onResponse(byte[] body) {
                getUseCaseCallback().onSuccess(new Result(body));
            }
        };
        JSONObject json;
        try {
            // extraParamMap is non-null only when TPVVConfiguration has extra parameters. In that
            // case the body is assembled by hand so the extra keys can be merged into the order
            // parameters. Otherwise the Gson mapping of PaymentRequest is used.
            if (paymentRequest.parameters.extraParamMap != null) {
                // The top-level keys match the @SerializedName keys of PaymentRequest, so both
                // branches produce the same outer field names.
                HashMap<String, String> requestMap = new HashMap<>();
                requestMap.put("bundle", paymentRequest.bundleId);
                requestMap.put("fuc", paymentRequest.merchantCode);
                requestMap.put("so", paymentRequest.platform);
                requestMap.put("terminal", paymentRequest.terminal);
                requestMap.put("version", paymentRequest.version);
                OrderParams orderParams = paymentRequest.parameters;
                // Only non-null fields are added, so settings that were never configured do not
                // appear as keys at all.
                HashMap<String, String> paramsMap = new HashMap<>();
                if (orderParams.amount != null) {
                    paramsMap.put("Ds_Merchant_Amount", orderParams.amount);
                }
                if (orderParams.currency != null) {
                    paramsMap.put("Ds_Merchant_Currency", orderParams.currency);
                }
                if (orderParams.order != null) {
                    paramsMap.put("Ds_Merchant_Order", orderParams.order);
                }
                if (orderParams.merchantCode != null) {
                    paramsMap.put("Ds_Merchant_MerchantCode", orderParams.merchantCode);
                }
                if (orderParams.merchantUrl != null) {
                    paramsMap.put("Ds_Merchant_MerchantURL", orderParams.merchantUrl);
                }
                if (orderParams.urlOk != null) {
                    paramsMap.put("Ds_Merchant_UrlOK", orderParams.urlOk);
                }
                if (orderParams.urlKo != null) {
                    paramsMap.put("Ds_Merchant_UrlKO", orderParams.urlKo);
                }
                if (orderParams.merchantSignature != null) {
                    paramsMap.put("Ds_Merchant_MerchantSignature", orderParams.merchantSignature);
                }
                if (orderParams.terminal != null) {
                    paramsMap.put("Ds_Merchant_Terminal", orderParams.terminal);
                }
                if (orderParams.transactionType != null) {
                    paramsMap.put("Ds_Merchant_TransactionType", orderParams.transactionType);
                }
                if (orderParams.identifier != null) {
                    paramsMap.put("Ds_Merchant_Identifier", orderParams.identifier);
                }
                if (orderParams.merchantData != null) {
                    paramsMap.put("Ds_Merchant_MerchantData", orderParams.merchantData);
                }
                if (orderParams.directPayment != null) {
                    paramsMap.put("Ds_Merchant_DirectPayment", orderParams.directPayment);
                }
                if (orderParams.group != null) {
                    paramsMap.put("Ds_Merchant_Group", orderParams.group);
                }
                if (orderParams.productDescription != null) {
                    paramsMap.put("Ds_Merchant_ProductDescription", orderParams.productDescription);
                }
                if (orderParams.consumerLanguage != null) {
                    paramsMap.put("Ds_Merchant_ConsumerLanguage", orderParams.consumerLanguage);
                }
                if (orderParams.merchantDescriptor != null) {
                    paramsMap.put("Ds_merchant_MerchantDescriptor", orderParams.merchantDescriptor);
                }
                if (orderParams.payMethods != null) {
                    paramsMap.put("Ds_Merchant_PayMethods", orderParams.payMethods);
                }
                if (orderParams.merchantName != null) {
                    paramsMap.put("Ds_Merchant_MerchantName", orderParams.merchantName);
                }
                if (orderParams.merchantTitular != null) {
                    paramsMap.put("Ds_Merchant_Titular", orderParams.merchantTitular);
                }
                if (orderParams.titular != null) {
                    paramsMap.put("Ds_Extra_Params", orderParams.titular);
                }
                // Extra parameters override the values above
                paramsMap.putAll(orderParams.extraParamMap);
                // The order parameters are encoded into a single value stored under "parametros",
                // instead of being nested as a JSON object the way the Gson branch nests them.
                requestMap.put("parametros", JsonUtils.encodeParameters(paramsMap));
                json = JsonUtils.toJson(requestMap);
            } else {
                // The Gson branch, used when there are no extra parameters; nested OrderParams
                // fields are written under their own annotated names.
                json = new JsonMapper<>(PaymentRequest.class).toJson(paymentRequest);
            }
        } catch (JSONException e) {
            // Both failure kinds use code "5548" and differ only in the message. The early return
            // means nothing is posted after a serialisation failure.
            callback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            callback.onError(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
            return;
        }
        HttpsClient client = httpClient.client;
        // The environment string picks the host. "0" selects the dev host, "1" the integration
        // host and "3" the test host, all on port 25443. "2" selects the host without a prefix on
        // the default port. Any other value, including null, gives an empty URL.
        String environment = TPVVConfiguration.getEnvironment();
        client.post("3".equals(environment) ? "https://test.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "2".equals(environment) ? "https://gateway.example/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "1".equals(environment) ? "https://integration.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "0".equals(environment) ? "https://dev.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual"
                : "", json, new HttpsClient.Callback() {
            // Adapts the HttpsClient callback to the local callback, so network outcomes receive
            // the same Result wrapping as local errors.
            @Override
            public void onError(ErrorResponse error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(byte[] body) {
                callback.onResponse(body);
            }
        });
    }

    /**
     * Copies the current TPVVConfiguration values into a new PaymentRequest and its OrderParams.
     * Terminal and merchant code are written both at the top level and inside the parameters.
     */
    private static PaymentRequest buildPaymentRequest() {
        OrderParams orderParams = new OrderParams();
        orderParams.merchantCode = TPVVConfiguration.getFuc();
        orderParams.transactionType = TPVVConfiguration.getOperationType();
        orderParams.terminal = TPVVConfiguration.getTerminal();
        // A missing URL falls back to a placeholder rather than null. For example, a null
        // getUrlOK() gives "REDIR_URL_OK", so the manual branch always sends Ds_Merchant_UrlOK.
        orderParams.urlOk = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
        orderParams.urlKo = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
        orderParams.amount = TPVVConfiguration.getAmount();
        orderParams.currency = TPVVConfiguration.getCurrency();
        orderParams.order = TPVVConfiguration.getOrder();
        // Leaving this null is what sends sendSignatureRequest down the Gson branch.
        if (TPVVConfiguration.getExtraParams() != null) {
            orderParams.extraParamMap = JsonUtils.toMap(TPVVConfiguration.getExtraParams());
        } else {
            orderParams.extraParamMap = null;
        }
        // Defaults to "false" so the field is always present. The extra parameters below can
        // change it.
        orderParams.directPayment = "false";
        if (TPVVConfiguration.getExtraParams() != null ){
            try {
                // The extra parameters are parsed here a second time, separately from toMap. If
                // the JSON cannot be parsed or the key is missing, a JSONException is thrown and
                // ignored, and directPayment stays "false".
                JSONObject jsExtraParams = new JSONObject(TPVVConfiguration.getExtraParams());
                // The comparison ignores case: "TRUE" becomes "true" and sets the field, while any
                // other text such as "yes" matches neither branch and leaves "false".
                String directPayment = jsExtraParams.getString("DS_MERCHANT_DIRECTPAYMENT").toLowerCase();
                if(directPayment.equals("false")) {
                    orderParams.directPayment = "false";
                }
                else if(directPayment.equals("true")) {
                    orderParams.directPayment = "true";
                }
            } catch (JSONException ignored) {
            }
        }
        // Optional fields are set only when configured and otherwise stay null, so the manual
        // branch leaves their keys out.
        if (TPVVConfiguration.getLanguage() != null)
            orderParams.consumerLanguage = TPVVConfiguration.getLanguage();
        if (TPVVConfiguration.getMerchantUrl() != null)
            orderParams.merchantUrl = TPVVConfiguration.getMerchantUrl();
        if (TPVVConfiguration.getMerchantDescriptor() != null)
            orderParams.merchantDescriptor = TPVVConfiguration.getMerchantDescriptor();
        if (TPVVConfiguration.getGroup() != null)
            orderParams.group = TPVVConfiguration.getGroup();
        if (TPVVConfiguration.getIdentifier() != null)
            orderParams.identifier = TPVVConfiguration.getIdentifier();
        if (TPVVConfiguration.getPaymentMethods() != null)
            orderParams.payMethods = TPVVConfiguration.getPaymentMethods();
        if (TPVVConfiguration.getMerchantName() != null)
            orderParams.merchantName = TPVVConfiguration.getMerchantName();
        if (TPVVConfiguration.getMerchantData() != null)
            orderParams.merchantData = TPVVConfiguration.getMerchantData();
        if (TPVVConfiguration.getTitular() != null)
            orderParams.titular = TPVVConfiguration.getTitular();
        if (TPVVConfiguration.getDescription() != null)
            orderParams.productDescription = TPVVConfiguration.getDescription();
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.parameters = orderParams;
        paymentRequest.terminal = TPVVConfiguration.getTerminal();
        paymentRequest.merchantCode = TPVVConfiguration.getFuc();
        // The app package name goes into the "bundle" key of the request.
        paymentRequest.bundleId = TPVVConfiguration.getPackageName();
        return paymentRequest;
    }
}
