// Stand-in for the card-payment SDK's TPVV entry points. A payment first asks the gateway to sign
// it (SignatureRequest over HttpsClient); no gateway can be had here, so every payment ends unpaid:
// paymentResultKO, on the main thread.
package com.lorlavan.tpvvinapplibrary;

import android.content.Context;

import com.lorlavan.tpvvinapplibrary.network.HttpsRequest;
import com.lorlavan.tpvvinapplibrary.webviewPayment.signature.SignatureRequest;

import org.json.JSONObject;

import java.util.HashMap;

public class TPVV {

    /**
     * amount in cents; the null arguments of the callers are the identifier and the extra
     * parameters.
     */
    public static void doWebViewPayment(Context context, String order, int amount, String operationType, String identifier, String description, HashMap<String, String> extraParams, IPaymentResult paymentResult) {
        pay(context, order, amount, operationType, identifier, description, extraParams, paymentResult);
    }

    public static void doDirectPayment(Context context, String order, int amount, String operationType, String identifier, String description, HashMap<String, String> extraParams, IPaymentResult paymentResult) {
        pay(context, order, amount, operationType, identifier, description, extraParams, paymentResult);
    }

    private static void pay(Context context, String order, int amount, String operationType, String identifier, String description, HashMap<String, String> extraParams, IPaymentResult paymentResult) {
        TPVVConfiguration.setOrder(order);
        TPVVConfiguration.setAmount(String.valueOf(amount));
        TPVVConfiguration.setOperationType(operationType);
        TPVVConfiguration.setIdentifier(identifier);
        TPVVConfiguration.setDescription(description);
        TPVVConfiguration.setExtraParams(extraParams != null ? new JSONObject(extraParams).toString() : null);
        TPVVConfiguration.setPackageName(context.getPackageName());

        SignatureRequest signatureRequest = new SignatureRequest(new HttpsRequest());
        signatureRequest.setUseCaseCallback(new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(UseCase.ResponseValue response) {
                // A signature alone pays nothing: the card form it leads to is not here.
                paymentResult.paymentResultKO(new ErrorResponse("0", "PAYMENT_NOT_AVAILABLE"));
            }

            @Override
            public void onError(UseCase.ResponseValue response) {
                paymentResult.paymentResultKO(((SignatureRequest.Result) response).error);
            }
        });
        signatureRequest.sendSignatureRequest(new SignatureRequest.EmptyListener());
    }
}
