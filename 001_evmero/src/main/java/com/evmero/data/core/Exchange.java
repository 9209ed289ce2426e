package com.evmero.data.core;

import java.io.IOException;
import java.util.List;

import org.knowm.xchange.ExchangeSpecification;
import org.knowm.xchange.currency.CurrencyPair;
import org.knowm.xchange.dto.meta.ExchangeMetaData;
import org.knowm.xchange.exceptions.ExchangeException;
import org.knowm.xchange.service.account.AccountService;
import org.knowm.xchange.service.marketdata.MarketDataService;
import org.knowm.xchange.service.trade.TradeService;
import si.mazi.rescu.SynchronizedValueFactory;

/**
 * One exchange connection: its specification, metadata, symbols and the market, trade and account
 * services.
 */
public interface Exchange {

    /**
     * Returns a specification with the settings of this exchange provided by the
     * exchange implementation.
     *
     * @return The specification of this exchange.
     */
    ExchangeSpecification getExchangeSpecification();

    ExchangeMetaData getExchangeMetaData();

    /**
     * Returns a list of all exchange symbols supported by the exchange
     *
     * @return All available exchange symbols.
     */
    List<CurrencyPair> getExchangeSymbols();

    /**
     * Supplies the nonce values used by this exchange.
     */
    SynchronizedValueFactory<Long> getNonceFactory();

    /**
     * Creates a basic <code>ExchangeSpecification</code> for this exchange implementation, holding the exchange
     * specific defaults.
     *
     * @return An instance of an exchange specification that contains the exchange specific defaults
     */
    ExchangeSpecification getDefaultExchangeSpecification(String _api);

    /** Applies the connection and authentication specification to the exchange. */
    void applySpecification(ExchangeSpecification spec);

    /**
     * Provides access to the data part of an exchange.
     *
     * @return The market data service.
     */
    MarketDataService getMarketDataService();

    /**
     * Provides access to the trade part of an exchange.
     *
     * @return The trade service.
     */
    TradeService getTradeService();

    /**
     * Provides access to the account part of an exchange.
     *
     * @return The account service.
     */
    AccountService getAccountService();

    /**
     * Performs the network part of setup and can fail with I/O or exchange errors.
     */
    void remoteInit() throws IOException, ExchangeException;

}
