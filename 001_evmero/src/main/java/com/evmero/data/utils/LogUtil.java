/*
 * Rate-limits repeated messages by key. A shared map stores, for each key, the earliest moment at
 * which that key may fire again. Each cached method lets a call through and pushes that moment
 * forward only when no entry exists or the stored moment has passed. The three cached methods are
 * synchronized on the class, so a check and its update happen together. clearCache removes a key
 * so its next call passes at once. The debug helpers are separate and do not use the map.
 */
package com.evmero.data.utils;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class LogUtil {

    /**
     * Key to next allowed time, shared by all three cached methods, so one key used across them
     * shares a single timer.
     */
    private static Map<String, LocalDateTime> lastDisplayedDate = new ConcurrentHashMap<>();

    public synchronized static boolean cachedDelay(String key, int delayInSeconds) {
        LocalDateTime lastDisplayDate = lastDisplayedDate.get(key);
        // isBefore is strict: a call at exactly the stored moment is still held back.
        if (lastDisplayDate == null || lastDisplayDate.isBefore(Util.getDateTime())) {
            lastDisplayedDate.put(key, Util.getDateTime().plusSeconds(delayInSeconds));
            return true;
        }
        return false;
    }

    /**
     * With delay 60 and a first call at 10:00:00, it logs and stores 10:01:00; a call at 10:00:30
     * returns false, and one at 10:01:01 logs again.
     */
    public synchronized static boolean cachedInfoLog(String key, String infoMessage, int delayInSeconds, Logger logger) {
        LocalDateTime lastDisplayDate = lastDisplayedDate.get(key);
        if (lastDisplayDate == null || lastDisplayDate.isBefore(Util.getDateTime())) {
            logger.info(infoMessage);
            lastDisplayedDate.put(key, Util.getDateTime().plusSeconds(delayInSeconds));
            return true;
        }
        return false;
    }

    /**
     * Unlike the other two cached methods, the delay here is in minutes.
     */
    public synchronized static boolean cachedErrorLog(String key, String error, int delayInMinutes, Logger logger) {
        LocalDateTime lastDisplayDate = lastDisplayedDate.get(key);
        if (lastDisplayDate == null || lastDisplayDate.isBefore(Util.getDateTime())) {
            logger.error(error);
            lastDisplayedDate.put(key, Util.getDateTime().plusMinutes(delayInMinutes));
            return true;
        }
        return false;
    }

    public static void debugLog(Logger logger, String message, Object... params) {
        // Checks the level first so the message is not formatted when debug is off.
        if (logger.isDebugEnabled()) logger.debug(message, params);
    }

    public static void debugLog(Logger logger, Throwable e) {
        if (logger.isDebugEnabled()) logger.debug(e);
    }

    public static void clearCache(String key) {
        lastDisplayedDate.remove(key);
    }
}
