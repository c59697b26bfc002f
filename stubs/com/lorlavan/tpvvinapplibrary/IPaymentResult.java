// Stand-in for the card-payment SDK's IPaymentResult: how a payment ends, paid or not.
package com.lorlavan.tpvvinapplibrary;

public interface IPaymentResult {

    void paymentResultOK(ResultResponse resultResponse);

    void paymentResultKO(ErrorResponse errorResponse);
}
