/*
 * Wraps the XChange factory. createExchange builds an exchange from a class name, points its
 * default specification at the given host over HTTPS, sets the keys and the margin flag, then
 * applies the specification.
 */
package com.evmero.data.core;

import org.knowm.xchange.Exchange;
import org.knowm.xchange.ExchangeSpecification;

/** Builds an XChange exchange for a host, with keys and the margin flag as exchange parameter. */
public enum ExchangeFactory {
    INSTANCE;

    public Exchange createExchange(String exchangeClassName, String host, String apiKey, String secretKey, boolean marginTrading) {
        Exchange exchange = org.knowm.xchange.ExchangeFactory.INSTANCE.createExchangeWithoutSpecification(exchangeClassName);
        ExchangeSpecification spec = exchange.getDefaultExchangeSpecification();
        spec.setHost(host);
        spec.setSslUri("https://" + host);
        spec.setApiKey(apiKey);
        spec.setSecretKey(secretKey);
        spec.setExchangeSpecificParametersItem("marginTrading", marginTrading);
        exchange.applySpecification(spec);
        return exchange;
    }
}
