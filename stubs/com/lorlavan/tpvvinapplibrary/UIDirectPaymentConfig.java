// Stand-in for the card-payment SDK's UIDirectPaymentConfig: the look of its card form (colours as
// "#rrggbb" text, a logo). Nothing here shows that form, so the values are only kept.
package com.lorlavan.tpvvinapplibrary;

import android.graphics.Bitmap;

public class UIDirectPaymentConfig {

    private static String topBarColor;
    private static String progressBarColor;
    private static String cardHeadTextBackgroundColor;
    private static String btnBackgroundColor;
    private static String btnTextColor;
    private static Bitmap logo;

    public static void setTopBarColor(String color) {
        topBarColor = color;
    }

    public static void setProgressBarColor(String color) {
        progressBarColor = color;
    }

    public static void setCardHeadTextBackgroundColor(String color) {
        cardHeadTextBackgroundColor = color;
    }

    public static void setBtnBackgroundColor(String color) {
        btnBackgroundColor = color;
    }

    public static void setBtnTextColor(String color) {
        btnTextColor = color;
    }

    public static void setLogo(Bitmap bitmap) {
        logo = bitmap;
    }
}
