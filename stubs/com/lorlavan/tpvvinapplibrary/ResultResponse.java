// Stand-in for the card-payment SDK's ResultResponse: the answer of a payment made. The stand-in
// never makes one (no gateway can be had), so it carries nothing.
package com.lorlavan.tpvvinapplibrary;

public class ResultResponse {
}
