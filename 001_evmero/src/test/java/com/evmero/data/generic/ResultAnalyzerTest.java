/*
 * Checks how ResultAnalyzer turns raw responses from Binance, BitMEX, Poloniex, Bybit and Kucoin
 * into a PTBanException with a ban deadline, a PTHandledException, an XChange exception, or no
 * exception. Some responses set the static PublicAPIClient.slowDown flag, so it is reset after
 * every test. Ban lengths are measured from the current time with a small tolerance.
 */
package com.evmero.data.generic;

import com.evmero.data.core.PublicAPIClient;
import com.evmero.data.generic.exceptions.PTBanException;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.knowm.xchange.exceptions.FundsExceededException;
import org.knowm.xchange.exceptions.InternalServerException;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class ResultAnalyzerTest {

    @AfterEach
    void reset() {
        PublicAPIClient.slowDown = false;
    }

    /**
     * Measures from Util.getDateTime() to the ban deadline and allows 2 seconds for time spent
     * before the check; a 3-minute ban measured at 179 s passes, since |179 − 180| = 1.
     */
    private static void assertBannedFor(Duration expected, PTBanException e) {
        long seconds = Duration.between(Util.getDateTime(), e.getBanUntil()).getSeconds();
        assertTrue(Math.abs(seconds - expected.getSeconds()) <= 2, "ban of " + seconds + " s, expected " + expected);
    }

    @Test
    void genericChecksComeBeforeTheExchangeCodes() {
        // An empty response is rejected.
        assertThrows(PTHandledException.class, () -> ResultAnalyzer.analyzeBinanceResult(""));
        // HTML that says "request blocked" brings a 3-minute ban, while other HTML gives an
        // "incorrect data" message; these checks come before any code is read.
        assertBannedFor(Duration.ofMinutes(3), assertThrows(PTBanException.class,
                () -> ResultAnalyzer.analyzeBinanceResult("<html>request blocked</html>")));
        PTHandledException html = assertThrows(PTHandledException.class, () -> ResultAnalyzer.analyzeBinanceResult("<html>oops</html>"));
        assertTrue(html.getMessage().startsWith("We got incorrect data"));
    }

    @Test
    void binanceCodesMapToBansMessagesOrPass() {
        // Code -1003 bans for 1 minute and also sets slowDown.
        assertBannedFor(Duration.ofMinutes(1), assertThrows(PTBanException.class,
                () -> ResultAnalyzer.analyzeBinanceResult("{\"code\":-1003,\"msg\":\"Too many requests\"}")));
        assertTrue(PublicAPIClient.slowDown);
        PTHandledException unknownOrder = assertThrows(PTHandledException.class,
                () -> ResultAnalyzer.analyzeBinanceResult("{\"code\":-2013,\"msg\":\"Order does not exist.\"}"));
        // Code -2013 is reported as an order that is no longer open.
        assertTrue(unknownOrder.getMessage().contains("no longer open"));
        PTHandledException other = assertThrows(PTHandledException.class,
                () -> ResultAnalyzer.analyzeBinanceResult("{\"code\":-1100,\"msg\":\"Illegal characters\"}"));
        // Other codes pass the exchange's msg on in upper case.
        assertTrue(other.getMessage().contains("ILLEGAL CHARACTERS"));
        // Code 200, or a body with no code at all, passes.
        assertDoesNotThrow(() -> ResultAnalyzer.analyzeBinanceResult("{\"code\":200,\"msg\":\"success\"}"));
        assertDoesNotThrow(() -> ResultAnalyzer.analyzeBinanceResult("{\"symbol\":\"BTCUSDT\"}"));
    }

    @Test
    void bitmexFundsRateLimitsServerErrorsAndOverload() {
        // An insufficient balance raises XChange's FundsExceededException.
        assertThrows(FundsExceededException.class, () -> ResultAnalyzer.analyzeBitmexResult("{\"error\":{\"message\":\"Account has Insufficient Available Balance\"}}"));
        // The rate-limit text brings a 2-minute ban, and an HTTP 429 a 10-minute one.
        assertBannedFor(Duration.ofMinutes(2), assertThrows(PTBanException.class, () -> ResultAnalyzer.analyzeBitmexResult("Rate limit exceeded, retry in 1 seconds.")));
        assertBannedFor(Duration.ofMinutes(10), assertThrows(PTBanException.class, () -> ResultAnalyzer.analyzeBitmexResult("429 Too Many Requests")));
        assertThrows(InternalServerException.class, () -> ResultAnalyzer.analyzeBitmexResult("Internal server error"));
        PTHandledException error = assertThrows(PTHandledException.class,
                () -> ResultAnalyzer.analyzeBitmexResult("{\"error\":{\"message\":\"Invalid orderID\",\"name\":\"HTTPError\"}}"));
        // For other errors, the error object's message becomes the exception message.
        assertEquals("Invalid orderID", error.getMessage());
        // Overload throws nothing but sets slowDown, which the next line checks.
        assertDoesNotThrow(() -> ResultAnalyzer.analyzeBitmexResult("{\"error\":\"The system is currently overloaded\"}"));
        assertTrue(PublicAPIClient.slowDown);
        // HTML in upper-case tags also brings a 10-minute ban.
        assertBannedFor(Duration.ofMinutes(10), assertThrows(PTBanException.class, () -> ResultAnalyzer.analyzeBitmexResult("<HTML>bad gateway</HTML>")));
    }

    @Test
    void poloniexRateLimitAndNonce() {
        // "ERROR:429" bans for 1 minute.
        assertBannedFor(Duration.ofMinutes(1), assertThrows(PTBanException.class, () -> ResultAnalyzer.analyzePoloniexResult("ERROR:429")));
        // A nonce error gets its own message prefix.
        assertTrue(assertThrows(PTHandledException.class, () -> ResultAnalyzer.analyzePoloniexResult("{\"error\":\"Invalid nonce\"}"))
                .getMessage().startsWith("nonce error"));
    }

    @Test
    void bybitRetCodesAndKucoinRateLimit() {
        // Bybit results are checked from a parsed Gson JsonObject rather than from raw text.
        com.google.gson.JsonObject ok = com.google.gson.JsonParser.parseString("{\"retCode\":0,\"retMsg\":\"OK\"}").getAsJsonObject();
        assertDoesNotThrow(() -> ResultAnalyzer.analyzeBybitResult(ok));
        com.google.gson.JsonObject busy = com.google.gson.JsonParser.parseString("{\"retCode\":10006,\"retMsg\":\"Too many visits!\"}").getAsJsonObject();
        // retCode 10006 bans for 2 minutes.
        assertBannedFor(Duration.ofMinutes(2), assertThrows(PTBanException.class, () -> ResultAnalyzer.analyzeBybitResult(busy)));
        com.google.gson.JsonObject bad = com.google.gson.JsonParser.parseString("{\"retCode\":110007,\"retMsg\":\"not enough\"}").getAsJsonObject();
        // Other non-zero codes give "retCode -- retMsg".
        assertEquals("110007 -- not enough", assertThrows(PTHandledException.class, () -> ResultAnalyzer.analyzeBybitResult(bad)).getMessage());
        // Kucoin's "RATE LIMIT" bans for 65 seconds.
        assertBannedFor(Duration.ofSeconds(65), assertThrows(PTBanException.class, () -> ResultAnalyzer.analyzeKucoinResult("RATE LIMIT")));
    }
}
