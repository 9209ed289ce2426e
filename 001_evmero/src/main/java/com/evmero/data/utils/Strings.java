/*
 * Keeps fixed text values behind static getters: order, trade, time-in-force and condition names,
 * request method and resource names, a Mac algorithm name, user-facing error messages, and two
 * service addresses. The fields are private and final, so the getters are the only way to read
 * them. getKey and getMETHOD_KEY return the same text "key". One exception instance is created
 * once and handed out on every call. Nothing here changes after class initialisation, so callers
 * can compare against these values and get the same result each time.
 */
package com.evmero.data.utils;

public class Strings {

    /**
     * Several unrelated constants share one declaration; key and METHOD_KEY both hold "key".
     */
    private final static String key = "key", exchange = "exchange", ORDER_LIMIT = "LIMIT",
            TRADE_BUY = "BUY", TRADE_SELL = "SELL",
            TIMEINEFFECT_GOOD_TIL_CANCELLED = "GOOD_TIL_CANCELLED", TIMEINEFFECT_IMMEDIATE_OR_CANCEL = "IMMEDIATE_OR_CANCEL",
            TIMEINEFFECT_FILL_OR_KILL = "FILL_OR_KILL", CONDITION_NONE = "NONE", METHOD_PUBLIC = "pub", METHOD_KEY = "key",
            MARKET = "market", MARKETS = "markets",
            CURRENCY = "currency", CURRENCIES = "currencies", BALANCE = "balance", ORDERS = "orders",
            encryptionAlgorithm = "HmacSHA512", valid = "validLicense", empty = "[]",
            incorrectResponse = "We got some incorrect data from the exchange",
            eccUrl = "https://license.example/Bot/ecc.php",
            eccUrl2 = "https://license-backup.example/Bot/ecc.php",
            days = "days",
            connectionError = "We could not create a session. Please check your internet connection";

    /**
     * Created once when the class initialises, so its stack trace points there rather than to the
     * code that later throws it.
     */
    private final static Exception InvalidStringListException = new Exception("Must be in key-value pairs");

    public static String getKey() {
        return key;
    }

    public static String getExchange() {
        return exchange;
    }

    public static String getEccUrl() {
        return eccUrl;
    }

    public static String getEccUrl2() {
        return eccUrl2;
    }

    public static String getDays() {
        return days;
    }

    public static String getValid() {
        return valid;
    }

    public static String getEmpty() {
        return empty;
    }

    public static String getOrderLimit() {
        return ORDER_LIMIT;
    }

    public static String getTradeBuy() {
        return TRADE_BUY;
    }

    public static String getTradeSell() {
        return TRADE_SELL;
    }

    public static String getTimeineffectGoodTilCancelled() {
        return TIMEINEFFECT_GOOD_TIL_CANCELLED;
    }

    public static String getTimeineffectImmediateOrCancel() {
        return TIMEINEFFECT_IMMEDIATE_OR_CANCEL;
    }

    public static String getTimeineffectFillOrKill() {
        return TIMEINEFFECT_FILL_OR_KILL;
    }

    public static String getConditionNone() {
        return CONDITION_NONE;
    }

    /**
     * Returns the same shared instance on every call, not a new one.
     */
    public static Exception getInvalidStringListException() {
        return InvalidStringListException;
    }

    public static String getMETHOD_PUBLIC() {
        return METHOD_PUBLIC;
    }

    public static String getMETHOD_KEY() {
        return METHOD_KEY;
    }

    public static String getMARKET() {
        return MARKET;
    }

    public static String getMARKETS() {
        return MARKETS;
    }

    public static String getCURRENCY() {
        return CURRENCY;
    }

    public static String getCURRENCIES() {
        return CURRENCIES;
    }

    public static String getBALANCE() {
        return BALANCE;
    }

    public static String getORDERS() {
        return ORDERS;
    }

    /**
     * "HmacSHA512" is the standard Java algorithm name that Mac.getInstance accepts.
     */
    public static String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public static String getIncorrectResponse() {
        return incorrectResponse;
    }

    /**
     * User-facing text reported when a session cannot be created.
     */
    public static String getConnectionError() {
        return connectionError;
    }
}
