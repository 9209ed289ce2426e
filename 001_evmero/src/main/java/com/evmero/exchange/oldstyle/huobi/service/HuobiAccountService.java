/*
 * Subclass of the library's Huobi account service with no added behavior, built for an Exchange.
 */
package com.evmero.exchange.oldstyle.huobi.service;

import org.knowm.xchange.Exchange;

public class HuobiAccountService extends org.knowm.xchange.huobi.service.HuobiAccountService {

    public HuobiAccountService(Exchange exchange) {
        super(exchange);
    }
}
