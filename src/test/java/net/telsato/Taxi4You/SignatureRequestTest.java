/*
 * Checks the signature request the payment library sends to its gateway. pay runs a direct payment
 * after launch, and the payment fails with GATEWAY_UNREACHABLE. sign then builds the same request
 * again, but on an HttpsRequest whose client keeps the post's URL and JSON body instead of sending
 * them. Each pay must come before its sign, because the request is built from the payment settings
 * the last payment left in the library. The test covers both shapes of the request: a plain
 * parametros object when there are no extras, and a Base64-encoded one when there are.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.network.HttpsClient;
import com.lorlavan.tpvvinapplibrary.network.HttpsRequest;
import com.lorlavan.tpvvinapplibrary.webviewPayment.signature.SignatureRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The signature request of a payment, built from the payment settings the splash gives
 * (merchant, terminal, environment) and the payment's own, and posted to the gateway.
 */
public class SignatureRequestTest extends AppTestBase {
    /**
     * The endpoint every signing in this test must post to, including the one after the
     * environment is set again.
     */
    private static final String GATEWAY = "https://test.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";

    /**
     * Filled either by the payment's KO callback or by the signature's onError.
     */
    private ErrorResponse failure;
    private String url;
    private JSONObject body;

    /** Pays as the options screen does; the payment settings are then those of this payment. */
    private void pay(HashMap<String, String> extraParams) {
        // Cleared first so that a non-null failure afterwards comes from this payment alone.
        failure = null;
        // The order "ORDER0001", the amount 3050 and the type "1" come back as Ds_Merchant_Order,
        // Ds_Merchant_Amount and Ds_Merchant_TransactionType in the signed parameters.
        TPVV.doDirectPayment(activity, "ORDER0001", 3050, "1", null, "Taxi", extraParams, new IPaymentResult() {
            @Override
            public void paymentResultOK(ResultResponse result) {
            }

            @Override
            public void paymentResultKO(ErrorResponse error) {
                failure = error;
            }
        });
        // idle lets the payment's queued work run, so failure is set before pay returns.
        idle();
    }

    /** The same request again, its post caught on the way to the gateway. */
    private void sign() {
        HttpsRequest request = new HttpsRequest();
        // This client never calls its callback, so a post fires neither onSuccess nor onError; url
        // and body keep the last post.
        request.client = new HttpsClient() {
            @Override
            public void post(String u, JSONObject b, Callback callback) {
                url = u;
                body = b;
            }
        };
        SignatureRequest signature = new SignatureRequest(request);
        signature.setUseCaseCallback(new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(UseCase.ResponseValue response) {
            }

            @Override
            public void onError(UseCase.ResponseValue response) {
                failure = ((SignatureRequest.Result) response).error;
            }
        });
        signature.sendSignatureRequest(new SignatureRequest.EmptyListener());
    }

    @Test
    public void signatureRequestedOnBothPaths() throws Exception {
        // launch comes first because the splash sets the manager's lorlavanFuc and
        // lorlavanTerminal, which the request must carry.
        launch();
        Manager manager = Manager.getManager();

        // No extra parameters: the request is the payment written out by its field names.
        pay(null);
        assertNotNull(failure);
        assertEquals("GATEWAY_UNREACHABLE", failure.message);
        sign();
        assertEquals(GATEWAY, url);
        assertEquals(manager.lorlavanFuc, body.getString("fuc"));
        assertEquals(manager.lorlavanTerminal, body.getString("terminal"));
        assertEquals("Android", body.getString("so"));
        assertEquals(activity.getPackageName(), body.getString("bundle"));
        JSONObject params = body.getJSONObject("parametros");
        assertEquals("3050", params.getString("Ds_Merchant_Amount"));
        assertEquals("978", params.getString("Ds_Merchant_Currency"));
        assertEquals("ORDER0001", params.getString("Ds_Merchant_Order"));
        assertEquals(manager.lorlavanFuc, params.getString("Ds_Merchant_MerchantCode"));
        assertEquals("1", params.getString("Ds_Merchant_TransactionType"));
        assertEquals("REDIR_URL_OK", params.getString("Ds_Merchant_UrlOK"));
        assertEquals("false", params.getString("Ds_Merchant_DirectPayment"));
        assertEquals("Taxi", params.getString("Ds_Merchant_ProductDescription"));
        // With no extras the parameters carry no Ds_Merchant_Identifier.
        assertFalse(params.has("Ds_Merchant_Identifier"));

        // Extra parameters: the parameters go encoded, with the extras over them.
        HashMap<String, String> extras = new HashMap<>();
        extras.put("DS_MERCHANT_DIRECTPAYMENT", "TRUE");
        extras.put("Ds_Merchant_Order", "ORDER0002");
        pay(extras);
        assertEquals("GATEWAY_UNREACHABLE", failure.message);
        sign();
        assertEquals(GATEWAY, url);
        assertEquals(manager.lorlavanFuc, body.getString("fuc"));
        // On this path parametros is a Base64 string; decoding it and reading the bytes as UTF-8
        // gives the parameters as JSON.
        JSONObject encoded = new JSONObject(new String(Base64.decode(body.getString("parametros"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("3050", encoded.getString("Ds_Merchant_Amount"));
        // The library's own Ds_Merchant_DirectPayment reads "true" here, and the extra key, which
        // differs from it only in case, is kept as its own entry.
        assertEquals("true", encoded.getString("Ds_Merchant_DirectPayment"));
        assertEquals("TRUE", encoded.getString("DS_MERCHANT_DIRECTPAYMENT"));
        // The extra's order, "ORDER0002", takes the place of the order the payment was made with.
        assertEquals("ORDER0002", encoded.getString("Ds_Merchant_Order"));
        assertEquals(manager.lorlavanTerminal, encoded.getString("Ds_Merchant_Terminal"));

        // The environment's code read from elsewhere than a literal picks the same endpoint.
        TPVVConfiguration.setEnvironment(new StringBuilder("3").toString());
        sign();
        assertEquals(GATEWAY, url);
    }
}
