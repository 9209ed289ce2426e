package com.evmero.data.dto.binancecore;

/**
 * Reads settings from the environment.
 */
public class BinanceConfig {

    public String getVariable(String key) {
        return System.getenv(key);
    }
}
