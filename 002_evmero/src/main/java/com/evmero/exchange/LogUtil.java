/*
 * Rate-limits error messages per key, and runs debug calls only when debug logging is enabled.
 */
package com.evmero.exchange;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class LogUtil {

    /**
     * For each key, the time after which its error may be logged again.
     */
    private static Map<String, LocalDateTime> lastDisplayedDate = new ConcurrentHashMap<>();

    /**
     * Logs and returns true when the key is new or its time has passed, then sets that time
     * delayInMinutes ahead. With a delay of 5, a log at 10:00 silences that key until 10:05.
     * Synchronized so the check and the update cannot interleave.
     */
    public static synchronized boolean cachedErrorLog(String key, String error, int delayInMinutes, Logger logger){
        LocalDateTime lastDisplayDate = lastDisplayedDate.get(key);
        if( (lastDisplayDate == null) || lastDisplayDate.isBefore(Util.getDateTime())) {
            logger.error(error);
            lastDisplayedDate.put(key, Util.getDateTime().plusMinutes(delayInMinutes));
            return true;
        }
        return false;
    }

    public static void debugLog(Logger logger, String message, Object...params){
        if(logger.isDebugEnabled()){
            logger.debug(message, params);
        }
    }

    public static void debugLog(Logger logger, Throwable e){
        if(logger.isDebugEnabled()){
            logger.debug(e);
        }
    }
}
