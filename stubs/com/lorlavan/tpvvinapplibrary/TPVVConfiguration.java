// Stand-in for the card-payment SDK's TPVVConfiguration: the payment settings, process-wide. The
// app sets the merchant's; TPVV sets those of each payment; SignatureRequest reads them all.
package com.lorlavan.tpvvinapplibrary;

public class TPVVConfiguration {

    private static String license;
    private static String environment;
    private static String fuc;
    private static String terminal;
    private static String currency;
    private static String paymentMethods;
    private static UIDirectPaymentConfig uiDirectPaymentConfig;
    // Set by TPVV for each payment.
    private static String operationType;
    private static String amount;
    private static String order;
    private static String identifier;
    private static String extraParams;
    private static String description;
    private static String packageName;
    // Nothing in the app sets these; they stay null.
    private static String urlOK;
    private static String urlKO;
    private static String language;
    private static String merchantUrl;
    private static String merchantDescriptor;
    private static String group;
    private static String merchantName;
    private static String merchantData;
    private static String titular;

    public static void setLicense(String value) {
        license = value;
    }

    public static void setEnvironment(String value) {
        environment = value;
    }

    public static void setFuc(String value) {
        fuc = value;
    }

    public static void setTerminal(String value) {
        terminal = value;
    }

    public static void setCurrency(String value) {
        currency = value;
    }

    public static void setPaymentMethods(String value) {
        paymentMethods = value;
    }

    public static void setUiDirectPaymentConfig(UIDirectPaymentConfig value) {
        uiDirectPaymentConfig = value;
    }

    static void setOperationType(String value) {
        operationType = value;
    }

    static void setAmount(String value) {
        amount = value;
    }

    static void setOrder(String value) {
        order = value;
    }

    static void setIdentifier(String value) {
        identifier = value;
    }

    static void setExtraParams(String value) {
        extraParams = value;
    }

    static void setDescription(String value) {
        description = value;
    }

    static void setPackageName(String value) {
        packageName = value;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static String getFuc() {
        return fuc;
    }

    public static String getOperationType() {
        return operationType;
    }

    public static String getTerminal() {
        return terminal;
    }

    public static String getUrlOK() {
        return urlOK;
    }

    public static String getUrlKO() {
        return urlKO;
    }

    public static String getAmount() {
        return amount;
    }

    public static String getCurrency() {
        return currency;
    }

    public static String getOrder() {
        return order;
    }

    public static String getExtraParams() {
        return extraParams;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getMerchantUrl() {
        return merchantUrl;
    }

    public static String getMerchantDescriptor() {
        return merchantDescriptor;
    }

    public static String getGroup() {
        return group;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static String getPaymentMethods() {
        return paymentMethods;
    }

    public static String getMerchantName() {
        return merchantName;
    }

    public static String getMerchantData() {
        return merchantData;
    }

    public static String getTitular() {
        return titular;
    }

    public static String getDescription() {
        return description;
    }

    public static String getPackageName() {
        return packageName;
    }
}
