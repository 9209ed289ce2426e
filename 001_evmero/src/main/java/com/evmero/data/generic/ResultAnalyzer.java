/*
 * Checks raw exchange API responses after each call, turning error payloads into exceptions and
 * slowing the calling thread when recent call counts come close to a per-exchange budget. Each
 * public analyze method applies its exchange's rules, and several of them first upper-case the
 * text and run the shared private string check, which rejects blank, timed-out, exception-bearing
 * and HTML bodies. Bans are thrown as PTBanException with a resume time of getDateTime() plus a
 * delay, and other failures as PTHandledException or PTUseCacheException. Some branches also
 * change shared static state: BinanceRequest.timeDifference, PublicAPIClient.timeDifference and
 * PublicAPIClient.slowDown. Throttling either sleeps the current thread or throws a short ban,
 * based on call counts from HTTPClientManager.
 */
package com.evmero.data.generic;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.dto.binancecore.BinanceRequest;
import com.evmero.data.generic.exceptions.PTBanException;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.generic.exceptions.PTUseCacheException;
import com.evmero.data.utils.GsonHolder;
import com.evmero.data.utils.MessagesHandler;
import com.evmero.exchange.oldstyle.bitmex.BitmexRateLimitUpdateListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.knowm.xchange.exceptions.FundsExceededException;
import org.knowm.xchange.exceptions.InternalServerException;

import static com.evmero.data.generic.HTTPClientManager.totalCallsInLastSeconds;
import static com.evmero.data.generic.HTTPClientManager.totalCallsInLastSecondsMatching;
import static com.evmero.data.utils.LogUtil.cachedInfoLog;
import static com.evmero.data.utils.Util.getDateTime;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;

/**
 * Every method is static and returns normally when a response passes its checks.
 */
@Log4j2
public class ResultAnalyzer {

    /**
     * One shared Gson instance from GsonHolder is used for every parse in this class.
     */
    private static final Gson gson = GsonHolder.gsonWithNulls();
    /**
     * When true, the string check returns at once. Callers that rely on it skip only those generic
     * checks, and their own exchange-specific checks after it still run.
     */
    public static boolean testMode = false;
    public static List<Integer> errorCodetoPass = Arrays.asList(20002);

    /**
     * The markers are matched case-sensitively in upper case, so callers upper-case the text
     * first, while the JsonNode overload passes its toString() unchanged. Blank input is rejected
     * before any contains call. The REQUEST BLOCKED test must come before the plain HTML branch so
     * that a block becomes a 3-minute ban rather than an ordinary error.
     */
    private static void analyzeResult(String result) {
        if (testMode) { return; }
        if (StringUtils.isBlank(result)) { throw new PTHandledException("No value was returned"); }
        if (result.contains("READ TIMED OUT")) { throw new PTHandledException(result); }
        if (result.contains("CONNECTION TIMED OUT")) { throw new PTHandledException(result); }
        if (result.contains("EXCEPTION")) {
            log.debug(result);
            // Only the first 100 characters go into the message: a 250-character body is cut to
            // 100, and a 40-character body is kept whole.
            throw new PTHandledException("We got incorrect data --" + result.substring(0, Math.min(100, result.length())));
        }
        if (result.contains("<HTML>") && result.contains("REQUEST BLOCKED")) {
            log.debug(result);
            throw new PTBanException(result, getDateTime().plusMinutes(3));
        } else if (result.contains("<HTML>")) {
            log.debug(result);
            throw new PTHandledException("We got incorrect data " + result);
        }
    }

    /**
     * Huobi gets only the generic checks. upperCase turns null into null, which isBlank then
     * rejects.
     */
    public static void analyzeHuobiResult(String result) {
        String upperResult = StringUtils.upperCase(result);
        analyzeResult(upperResult);
    }

    public static void analyzePoloniexResult(String result) {
        String upperResult = StringUtils.upperCase(result);
        // The blank check runs before the switch, because switching on a null string throws
        // NullPointerException. Blank input here throws PTUseCacheException instead of the
        // PTHandledException the generic check would raise.
        if (StringUtils.isBlank(result)) {
            throw new PTUseCacheException("No value was returned");
        }
        switch (upperResult) {
            case "INVALID API KEY/SECRET PAIR.":
                throw new PTHandledException(MessagesHandler.getMessage("INVALID_APISECRET"));
        }

        analyzeResult(upperResult);
        // The markers are tried in order, and "ERROR:429" must come before the broader "ERROR:" or
        // rate-limit replies would become plain errors instead of a one-minute ban.
        if (upperResult.contains("8 API CALLS")) { throw new PTHandledException(upperResult); }
        if (upperResult.contains("NONCE")) { throw new PTHandledException("nonce error: " + result); }
        if (upperResult.contains("ERROR:429")) { throw new PTBanException("Let's slow down a bit 429", getDateTime().plusMinutes(1)); }
        if (upperResult.contains("ERROR:")) { throw new PTHandledException(upperResult); }
        if (upperResult.contains("SYSTEM ERROR")) { throw new PTBanException("Let's slow down a bit 500", getDateTime().plusMinutes(1)); }
        // The budget is 500 calls per 5 seconds. With 490 recent calls, 10 remain, so the thread
        // sleeps 2 s and then returns normally without throwing.
        int rateLimitRemaining = 500 - (totalCallsInLastSeconds(5));
        if (rateLimitRemaining <= 10) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the caller still see the interruption after
                // the sleep was cut short.
                Thread.currentThread().interrupt();
                log.error(e);
            }
        }
    }

    public static void analyzeBittrexResult(String result) {
        String upperResult = StringUtils.upperCase(result);
        analyzeResult(upperResult);
        // This is an else-if chain, so only the first matching marker throws. Throttle markers
        // give a one-minute ban, and the signature and API key markers map to localized messages.
        if (upperResult.contains("THROTTLED")  ||
            upperResult.contains("ERROR CODE: 1015") ||
            upperResult.contains("SLOWDOWNPT"))  {
            throw new PTBanException(upperResult, getDateTime().plusMinutes(1));
        } else if (upperResult.contains("EXCEPTION")) {
            log.debug(upperResult);
            throw new PTHandledException("We got incorrect data, retrying");
        }
        else if (upperResult.contains("8 API CALLS")) { throw new PTHandledException(upperResult); }
        else if (upperResult.contains("INSUFFICIENT_FUNDS")) { throw new PTHandledException(upperResult);}
        else if (upperResult.contains("ORDER_NOT_OPEN")) { throw new PTHandledException(upperResult);}
        else if (upperResult.contains("HOST")) { throw new PTHandledException(upperResult);}
        else if (upperResult.contains("INVALID_SIGNATURE")) { throw new PTHandledException(MessagesHandler.getMessage("INVALID_APISECRET"));}
        else if (upperResult.contains("APIKEY_INVALID")) { throw new PTHandledException(MessagesHandler.getMessage("INVALID_API"));}
        // The budget is 120 calls per 60 s. After 111 calls, 9 remain, which is under 10, so the
        // thread pauses for 5 s.
        int rateLimitRemaining = 120 - (totalCallsInLastSeconds(60));
        if (rateLimitRemaining < 10) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void analyzeBinanceResult(String result) {
        String upperResult = StringUtils.upperCase(result);
        analyzeResult(upperResult);
        JsonObject obj = new JsonObject();
        try{
            // The original-case text is parsed because the lower-case keys "code" and "msg" would
            // not match after upper-casing. If parsing fails, the empty object is kept, so the
            // code checks below are skipped.
            obj = gson.fromJson(result, JsonObject.class);
        } catch (Exception ex) {}
        // Only bodies with both code and msg are inspected. Codes -4048, -4046 and 200 pass, and
        // any code not listed throws with the upper-cased body.
        if (obj.has("code") && obj.has("msg")) {
            switch (obj.get("code").getAsString()) {
                case "-1021":
                    // Code -1021 clears the stored Binance time offset before the request-delay
                    // message is thrown.
                    BinanceRequest.timeDifference = 0L;
                    throw new PTHandledException(MessagesHandler.getMessage("REQUEST_DELAY"));
                case "-1003":
                    // Code -1003 sets the shared slowDown flag as well as throwing a one-minute
                    // ban.
                    PublicAPIClient.slowDown = true;
                    throw new PTBanException(upperResult, getDateTime().plusMinutes(1));
                case "-2015":
                    throw new PTHandledException(MessagesHandler.getMessage("INVALID_APIANDPERMISSION"));
                case "-2014":
                    throw new PTHandledException(MessagesHandler.getMessage("INVALID_API"));
                case "-2013":
                    throw new PTHandledException(MessagesHandler.getMessage("INVALID_ORDER"));
                case "-1013":
                    throw new PTHandledException(MessagesHandler.getMessage("DUST_LEVEL"));
                case "-4061":
                    throw new PTHandledException("You changed your hedging parameter, please restart your bot");
                case "-4048":
                case "-4046":
                case "200":
                    // All fine
                    break;
                default:
                    throw new PTHandledException(upperResult);
            }
        }

        // This runs even for a valid response. With 581 calls in the last 60 s, 19 remain, which
        // is below 20, so a 30-second ban is thrown.
        int rateLimitRemaining = 600 - (totalCallsInLastSeconds(60));
        if (rateLimitRemaining < 20) {
            throw new PTBanException("Let's slow down for a bit", getDateTime().plusSeconds(30));
        }
    }

    /**
     * When code is non-null, the method always throws after the JSON checks, so only calls with a
     * null code reach the throttle at the end.
     */
    public static void analyzeKucoinResult(String code, String result) {
        String upperResult = StringUtils.upperCase(result);
        analyzeResult(upperResult);

        JsonObject obj = new JsonObject();
        try{
            obj = gson.fromJson(result, JsonObject.class);
        } catch (Exception ex) {}

        // These tests use the original-case result and run before any JSON field check, so "SYMBOL
        // NOT FOUND" and "RATE LIMIT" match only when the body already has them in upper case.
        if (StringUtils.contains(result, "SYMBOL NOT FOUND")) { throw new PTUseCacheException(result); }
        if (StringUtils.contains(result, "Tag mismatch")) { throw new PTUseCacheException(result); }
        if (StringUtils.contains(result, "RATE LIMIT")) { throw new PTBanException(result, getDateTime().plusSeconds(65)); }

        if (obj.has("code") && obj.has("msg")) {
            String errorCode = obj.get("code").getAsString();
            // Code 429000 throws the fixed message "IGNORE". Code 400002 clears
            // PublicAPIClient.timeDifference and reports a request delay.
            if (errorCode.equalsIgnoreCase("429000")) { throw new PTHandledException("IGNORE"); }
            if (errorCode.equalsIgnoreCase("400002")) {
                PublicAPIClient.timeDifference = 0L;
                throw new PTHandledException(MessagesHandler.getMessage("REQUEST_DELAY"));
            }
        }
        // Any remaining msg field throws its own text, so a body that has msg never reaches the
        // status-code switch.
        if (obj.has("msg")) {
            String errorMessage = obj.get("msg").getAsString();
            throw new PTHandledException(errorMessage);
        }

        if (code != null) {
            switch (code) {
                case "UNAUTH":
                    // For UNAUTH, a lower-case "nonce" in the raw body selects the request-delay
                    // message; otherwise the permission message is used.
                    if (result.contains("nonce")) {
                        throw new PTHandledException(MessagesHandler.getMessage("REQUEST_DELAY"));
                    } else {
                        throw new PTHandledException(MessagesHandler.getMessage("INVALID_PERMISSION"));
                    }
                default:
                    throw new PTHandledException(code + ":" + result);
            }
        }

        // The budget is 200 calls per 10 s. At 199 recent calls, 1 remains, so the thread sleeps 5
        // s. The log line goes through cachedInfoLog under the key KCRATELIMIT.
        int rateLimitRemaining = 200 - (totalCallsInLastSeconds(10));
        if (rateLimitRemaining <= 1) {
            try {
                cachedInfoLog("KCRATELIMIT","Sleeping to prevent limit hit", 60, log);
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error(e);
            }
        }
    }

    /**
     * This overload has no status code, so only body checks and throttling apply.
     */
    public static void analyzeKucoinResult(String result) { analyzeKucoinResult(null, result); }

    /**
     * Returns true when Gson can parse the text as any JSON value. Only JsonSyntaxException is
     * caught.
     */
    private static boolean isJSONValid(String jsonInString) {
        try {
            gson.fromJson(jsonInString, Object.class);
            return true;
        } catch(JsonSyntaxException ex) {
            return false;
        }
    }

    /**
     * Without a listener, only the body text can trigger the slowDown branch.
     */
    public static void analyzeBitmexResult(String message) { analyzeBitmexResult( message, null); }

    /**
     * Skips the generic string check and works on the original-case text, and a null message
     * passes with no checks. The order is funds, then 2- and 10-minute rate bans, then server
     * error, then the JSON error field.
     */
    public static void analyzeBitmexResult(String message, BitmexRateLimitUpdateListener bitmexRateLimitUpdateListener) {
        JsonObject obj = new JsonObject();
        try{
            obj = gson.fromJson(message, JsonObject.class);
        } catch (Exception ex) {}
        if (message != null) {
            if (message.contains("Insufficient")) {
                // FundsExceededException and InternalServerException are XChange exceptions,
                // unlike the PT exceptions used elsewhere.
                throw new FundsExceededException(message);
            }
            if (message.contains("Rate limit exceeded")) {
                throw new PTBanException(message, getDateTime().plusMinutes(2));
            }
            if (message.contains("Too Many Requests")) {
                throw new PTBanException(message, getDateTime().plusMinutes(10));
            }
            if (message.contains("Internal server error")) { throw new InternalServerException(message);}

            // Overload replies are left out here so they fall through to the slowDown branch below
            // instead of throwing.
            if (obj.has("error") && !message.contains("The system is currently overloaded")) {
                // The message starts as the raw JSON of the error field and is replaced by
                // error.message when error is an object that holds one.
                String errorMessage = obj.get("error").toString();
                try {
                    errorMessage = obj.get("error").getAsJsonObject().get("message").getAsString();
                } catch (Exception ex) {}
                throw new PTHandledException(errorMessage);
            }

            // An overload reply, or a listener reporting 5 or fewer calls left, only sets slowDown
            // and returns. An HTML body gets a 10-minute ban, and a 403 sets slowDown and then
            // throws.
            if (message.contains("The system is currently overloaded") ||
                    (bitmexRateLimitUpdateListener != null && bitmexRateLimitUpdateListener.getRateLimitRemaining() <= 5)) {
                PublicAPIClient.slowDown = true;
            } else if (message.toLowerCase(Locale.ROOT).contains("<html>")) {
                throw new PTBanException("BitMEX is having some unknown problem, we will wait 10 minutes.\r\n" +
                        "Error:" + message, getDateTime().plusMinutes(10));
            } else if (message.toLowerCase(Locale.ROOT).contains("403 forbidden")) {
                PublicAPIClient.slowDown = true;
                throw new PTHandledException("BitMEX is having some unknown problem, we will slow down a bit.\r\n" +
                        "Error:" + message);
            }
        }
    }

    public static void analyzeBitpandaResult(String message) {
        JsonObject obj = new JsonObject();
        try{
            obj = gson.fromJson(message, JsonObject.class);
        } catch (Exception ex) {}
        // A null message skips the body checks, but the throttle below still runs.
        if (message != null) {
            if (message.contains("Insufficient")) {
                throw new FundsExceededException(message);
            }

            if (obj.has("error")) {
                String errorMessage = obj.get("error").getAsString();
                throw new PTHandledException(errorMessage);
            }
        }

        // With 101 calls in the last 60 s, 19 of the 120 remain, which is below 20, so a 30-second
        // ban is thrown.
        int rateLimitRemaining = 120 - (totalCallsInLastSeconds(60));
        if (rateLimitRemaining < 20) {
            throw new PTBanException("Let's slow down for a bit", getDateTime().plusSeconds(30));
        }
    }

    public static void analyzeBybitResultString(String result) {
        // Any HTML body, matched case-insensitively, gets a 15-minute ban, and all other text
        // passes.
        if (containsIgnoreCase(result, "<html>")) {
            throw new PTBanException(result, getDateTime().plusMinutes(15));
        }
    }

    public static void analyzeBybitResult(JsonObject object) {
        // The throttle runs before the retCode check, so even an error reply waits 5 s when
        // rateLimitStatus is below 10.
        if (object.has("rateLimitStatus")) {
            int rest = object.get("rateLimitStatus").getAsInt();
            if (rest < 10) {
                // rate limited slowdown
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }

        if (object.has("retCode")) {
            // Any non-zero retCode throws. A timestamp message clears
            // PublicAPIClient.timeDifference, and "Too many visits" is searched case-insensitively
            // across the whole object. Otherwise, retCode 10001 with retMsg "bad" becomes "10001
            // -- bad".
            if (object.get("retCode").getAsInt() != 0) {
                if (object.get("retMsg").getAsString().contains("please check your server timestamp or recv_window")) {
                    PublicAPIClient.timeDifference = 0L;
                    log.error(object.toString());
                    throw new PTHandledException(MessagesHandler.getMessage("REQUEST_DELAY"));
                }
                else if (containsIgnoreCase(object.toString(), "Too many visits")) {
                    throw new PTBanException(object.toString(), getDateTime().plusMinutes(2));
                }
                else {
                    throw new PTHandledException(object.get("retCode").getAsInt() + " -- " + object.get("retMsg").getAsString());
                }
            }
        }
    }

    public static void analyzeCoinbaseResult(JsonElement jsonElement) {
        // An object with a message always throws, and a primitive containing Unauthorized throws.
        // Arrays and other objects go on to the throttle.
        if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("message")) {
            if (jsonElement.getAsJsonObject().get("message").getAsString().contains("please check your timestamp and recv_window")) {
                PublicAPIClient.timeDifference = 0L;
                throw new PTHandledException (MessagesHandler.getMessage("REQUEST_DELAY"));
            } else {
                log.error(jsonElement.toString());
                throw new PTHandledException(jsonElement.getAsJsonObject().get("message").getAsString());
            }
        } else if (jsonElement.isJsonPrimitive() && containsIgnoreCase(jsonElement.getAsString(), "Unauthorized")){
            throw new PTHandledException(jsonElement.getAsString());
        }
        // The limit is 5, counted with the "accounts" overload. With 4 recent calls, 1 remains, so
        // the thread sleeps 1 s.
        int rateLimitRemaining = 5 - (totalCallsInLastSeconds(1, "accounts"));
        if (rateLimitRemaining <= 1) {
            try {
                cachedInfoLog("CBRATELIMIT","Sleeping to prevent limit hit", 60, log);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error(e);
            }
        }
    }

    public static void analyzeResult(JsonNode jsonNode, Integer callsLeft, Exchanges exchanges) {
        // The generic checks run on toString() without upper-casing. Enum values with no case
        // below pass once these checks are done.
        analyzeResult(jsonNode.toString());

        switch (exchanges) {
            case KUCOINFUTURES:
                // asLong turns a non-numeric code into 0, so any code other than 200000, including
                // text, throws.
                if (jsonNode.has("code") && jsonNode.get("code").asLong() != 200000) {
                    throw new PTHandledException(jsonNode.toString());
                }
                break;
            case HUOBIFUTURES:
            case HUOBIFUTURESISOLATED:
            case HUOBIFUTURESCOIN:
                // Either a status of "error" or a code other than 200 throws with the full node
                // text.
                if ((jsonNode.has("status") && jsonNode.get("status").asText().equalsIgnoreCase("error")) ||
                    (jsonNode.has("code") && jsonNode.get("code").asInt() != 200)) {
                    throw new PTHandledException(jsonNode.toString());
                }
                break;
            case BITHUMB:
                // The status is compared as text with "0000". The two ignored status and message
                // pairs return early, which also skips the callsLeft pause. Those same codes with
                // any other message throw.
                if (jsonNode.has("status") && !jsonNode.get("status").asText().equalsIgnoreCase("0000")) {
                    if (jsonNode.get("status").asInt() == 5600) {
                        // "거래 진행중인 내역이 존재하지 않습니다."
                        if (containsIgnoreCase(jsonNode.get("message").asText(), "거래 진행중인 내역이 존재하지 않습니다.")) {
                            // this error code can be ignored
                            return;
                        }
                    } else if (jsonNode.get("status").asInt() == 3000) {
                        if (containsIgnoreCase(jsonNode.get("message").asText(), "대기주문이 없습니다.")) {
                            // this error code can be ignored
                            return;
                        }
                    }
                    throw new PTHandledException(jsonNode.toString());
                }
                // A null callsLeft skips the pause, and a value below 10 sleeps 1 s.
                if (callsLeft != null) {
                    if (callsLeft < 10) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    }
                }
                break;

        }
    }

    public static void analyzeOandaResult(JsonElement jsonElement) {
        // The throttle runs before the error check. The limit is 100, counted with the ""
        // overload, so 99 recent calls leave 1 and trigger a 1-second sleep.
        int rateLimitRemaining = 100 - (totalCallsInLastSeconds(1, ""));
        if (rateLimitRemaining <= 1) {
            try {
                cachedInfoLog("OARATELIMIT","Sleeping to prevent limit hit", 60, log);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // A body with errorMessage throws its text, and anything else passes.
        if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("errorMessage")) {
            throw new PTHandledException(jsonElement.getAsJsonObject().get("errorMessage").getAsString());
        }
    }

    public static void analyzeKrakenResult(JsonObject object) {
        // The budget is 30 calls per 30 s. With 29 recent calls, 1 remains, so the thread sleeps
        // 10 s.
        int rateLimitRemaining = 30 - (totalCallsInLastSeconds(30));
        if (rateLimitRemaining <= 1) {
            try {
                cachedInfoLog("KRRATELIMIT","Sleeping to prevent limit hit", 60, log);
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Only the first error entry is examined. Rate-limit text gets a one-minute ban, and any
        // other text is thrown as is.
        if (object.has("error") && object.get("error").getAsJsonArray().size() > 0) {
            if (object.get("error").getAsJsonArray().get(0).getAsString().contains("Rate limit exceeded")) {
                throw new PTBanException(object.toString(), getDateTime().plusMinutes(1));
            } else {
                throw new PTHandledException(object.get("error").getAsJsonArray().get(0).getAsString());
            }
        }
    }

    public static void analyzeBlofinResult(JsonObject object) {
        // Local rate limit counter, only counting calls to the REST host
        int rateLimitRemaining = 400 - (totalCallsInLastSecondsMatching(60, "openapi.blofin.com"));
        // The budget is 400 calls per 60 s, so 399 matching calls leave 1 and trigger a 10-second
        // sleep.
        if (rateLimitRemaining <= 1) {
            try {
                cachedInfoLog("BLOFINRATELIMIT", "Sleeping to prevent limit hit", 60, log);
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Any positive code is an error: prefer data[0].msg with data[0].code, and fall back
        // to the top-level code and msg.
        if (object.has("code") && object.get("code").getAsInt() > 0 && object.has("msg")) {
            if (object.has("data") && object.get("data").isJsonArray()) {
                com.google.gson.JsonArray dataArray = object.getAsJsonArray("data");
                if (dataArray.size() > 0) {
                    JsonObject detail = dataArray.get(0).getAsJsonObject();
                    String innerMsg = detail.has("msg") ? detail.get("msg").getAsString() : null;
                    String innerCode = detail.has("code") ? detail.get("code").getAsString() : null;
                    // An empty or missing inner msg skips to the top-level fallback, even when
                    // data[0] exists.
                    if (innerMsg != null && !innerMsg.isEmpty()) {
                        // With a top-level code of 1 and data[0] holding code 5 and msg x, the
                        // message is "5: x". Without the inner code it becomes "1: x".
                        String prefix = (innerCode != null && !innerCode.isEmpty())
                                ? innerCode + ": "
                                : object.get("code").getAsString() + ": ";
                        throw new PTHandledException(prefix + innerMsg);
                    }
                }
            }
            // Fallback to top-level code + msg when no data array detail is available
            throw new PTHandledException(object.get("code").getAsString() + ": " + object.get("msg").getAsString());
        }
    }

}
