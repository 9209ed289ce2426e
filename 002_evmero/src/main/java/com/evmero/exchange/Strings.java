/*
 * Gathers the fixed text values the exchange code shares behind static getters: order types,
 * sides, time-in-force and condition names, REST path segments and API versions, an HMAC algorithm
 * name and message texts. It also holds two mutable static values, an optimized flag and a call
 * counter. The class is never instantiated; callers read the constants through the getters. The
 * flag and counter are process-wide state, written through setIsOptimized and addCall and read
 * through isIsOptimized and getCalls.
 */
package com.evmero.exchange;

public class Strings {
    /**
     * Shared flag that stays false until setIsOptimized is called. There is no volatile or
     * locking, so a write made on one thread is not guaranteed to be visible on another.
     */
    private static boolean isOptimized;
    /**
     * Starts at 0 and goes up by one per addCall. Being an int, it wraps to a negative value after
     * 2,147,483,647 increments.
     */
    private static int calls;
    private static final String optimized = "optimized";
    private static final String key = "key";
    private static final String exchange = "exchange";
    private static final String ORDER_LIMIT = "LIMIT";
    private static final String ORDER_MARKET = "MARKET";
    private static final String TRADE_BUY = "BUY";
    private static final String TRADE_SELL = "SELL";
    private static final String TIMEINEFFECT_GOOD_TIL_CANCELLED = "GOOD_TIL_CANCELLED";
    private static final String TIMEINEFFECT_IMMEDIATE_OR_CANCEL = "IMMEDIATE_OR_CANCEL";
    private static final String TIMEINEFFECT_FILL_OR_KILL = "FILL_OR_KILL";
    private static final String CONDITION_NONE = "NONE";
    private static final String CONDITION_GREATER_THAN = "GREATER_THAN";
    private static final String CONDITION_LESS_THAN = "LESS_THAN";
    private static final String CONDITION_STOP_LOSS_FIXED = "STOP_LOSS_FIXED";
    private static final String CONDITION_STOP_LOSS_PERCENTAGE = "STOP_LOSS_PERCENTAGE";
    /**
     * A single Exception created when the class loads and returned by every
     * getInvalidStringListException call. Its stack trace therefore points at class
     * initialisation, not at the code that later throws it, and every throw shares that same trace
     * and message.
     */
    private static final Exception InvalidStringListException = new Exception("Must be in key-value pairs");
    private static final String API_VERSION = "2.0";
    private static final String INITIAL_URL = "https://bittrex.com/api/";
    private static final String METHOD_PUBLIC = "pub";
    /**
     * Aliases the "key" value, so getMETHOD_KEY and getKey return the same string.
     */
    private static final String METHOD_KEY = Strings.key;
    private static final String MARKET = "market";
    private static final String MARKETS = "markets";
    private static final String CURRENCY = "currency";
    private static final String CURRENCIES = "currencies";
    private static final String BALANCE = "balance";
    private static final String ORDERS = "orders";
    /**
     * Standard Java Cryptography Architecture name for HMAC with SHA-512, in the form
     * Mac.getInstance accepts.
     */
    private static final String encryptionAlgorithm = "HmacSHA512";
    private static final String valid = "validLicense";
    /**
     * The two-character text of an empty JSON array.
     */
    private static final String empty = "[]";
    private static final String incorrectResponse = "We got some incorrect data from the exchange";
    private static final String API_VERSION1 = "1.1";
    private static final String agent = "javaagent";
    private static final String eccUrl = "https://license.vendor.example/Bot/ecc.php";
    private static final String eccUrl2 = "https://license-backup.vendor.example/Bot/ecc.php";
    private static final String days = "days";
    private static final String connectionError = "We could not create a session. Please check your internet connection";

    public static String getOptimized() {
        return Strings.optimized;
    }

    public static String getKey() {
        return Strings.key;
    }

    public static String getExchange() {
        return Strings.exchange;
    }

    public static String getEccUrl() {
        return Strings.eccUrl;
    }

    public static String getEccUrl2() {
        return Strings.eccUrl2;
    }

    public static String getDays() {
        return Strings.days;
    }

    public static String getValid() {
        return Strings.valid;
    }

    public static String getEmpty() {
        return Strings.empty;
    }

    public static boolean isIsOptimized() {
        return Strings.isOptimized;
    }

    /**
     * Replaces the shared flag for every caller in the process; the last write wins.
     */
    public static void setIsOptimized(final boolean optimized) {
        Strings.isOptimized = optimized;
    }

    public static int getCalls() {
        return Strings.calls;
    }

    /**
     * The ++ on a static int is a read-modify-write without locking. Callers on several threads
     * get an exact count only if they synchronise among themselves.
     */
    public static void addCall() {
        ++Strings.calls;
    }

    public static String getOrderLimit() {
        return Strings.ORDER_LIMIT;
    }

    public static String getOrderMarket() {
        return Strings.ORDER_MARKET;
    }

    public static String getTradeBuy() {
        return Strings.TRADE_BUY;
    }

    public static String getTradeSell() {
        return Strings.TRADE_SELL;
    }

    public static String getTimeineffectGoodTilCancelled() {
        return Strings.TIMEINEFFECT_GOOD_TIL_CANCELLED;
    }

    public static String getTimeineffectImmediateOrCancel() {
        return Strings.TIMEINEFFECT_IMMEDIATE_OR_CANCEL;
    }

    public static String getTimeineffectFillOrKill() {
        return Strings.TIMEINEFFECT_FILL_OR_KILL;
    }

    public static String getConditionNone() {
        return Strings.CONDITION_NONE;
    }

    public static String getConditionGreaterThan() {
        return Strings.CONDITION_GREATER_THAN;
    }

    public static String getConditionLessThan() {
        return Strings.CONDITION_LESS_THAN;
    }

    public static String getConditionStopLossFixed() {
        return Strings.CONDITION_STOP_LOSS_FIXED;
    }

    public static String getConditionStopLossPercentage() {
        return Strings.CONDITION_STOP_LOSS_PERCENTAGE;
    }

    public static Exception getInvalidStringListException() {
        return Strings.InvalidStringListException;
    }

    /**
     * Two version texts are kept apart: this getter returns "2.0", while getApiVersion1 returns
     * "1.1".
     */
    public static String getAPI_VERSION() {
        return Strings.API_VERSION;
    }

    public static String getINITIAL_URL() {
        return Strings.INITIAL_URL;
    }

    public static String getMETHOD_PUBLIC() {
        return Strings.METHOD_PUBLIC;
    }

    public static String getMETHOD_KEY() {
        return Strings.METHOD_KEY;
    }

    public static String getMARKET() {
        return Strings.MARKET;
    }

    public static String getMARKETS() {
        return Strings.MARKETS;
    }

    public static String getCURRENCY() {
        return Strings.CURRENCY;
    }

    public static String getCURRENCIES() {
        return Strings.CURRENCIES;
    }

    public static String getBALANCE() {
        return Strings.BALANCE;
    }

    public static String getORDERS() {
        return Strings.ORDERS;
    }

    public static String getEncryptionAlgorithm() {
        return Strings.encryptionAlgorithm;
    }

    public static String getIncorrectResponse() {
        return Strings.incorrectResponse;
    }

    public static String getApiVersion1() {
        return Strings.API_VERSION1;
    }

    public static String getAgent() {
        return Strings.agent;
    }

    public static String getConnectionError() {
        return Strings.connectionError;
    }
}
