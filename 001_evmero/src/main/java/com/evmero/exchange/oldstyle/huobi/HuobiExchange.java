package com.evmero.exchange.oldstyle.huobi;

import com.evmero.data.core.dto.meta.ExchangeMetaData;
import com.evmero.exchange.oldstyle.huobi.service.HuobiAccountService;
import com.evmero.exchange.oldstyle.huobi.service.HuobiMarketDataService;
import com.evmero.exchange.oldstyle.huobi.service.HuobiTradeService;

import java.io.IOException;

import org.knowm.xchange.service.marketdata.MarketDataService;

/** The library's Huobi exchange with this program's services and meta data view. */
public class HuobiExchange extends org.knowm.xchange.huobi.HuobiExchange {

    @Override
    protected void initServices() {
        this.marketDataService = new HuobiMarketDataService(this);
        this.tradeService = new HuobiTradeService(this);
        this.accountService = new HuobiAccountService(this);
    }

    /** The library's remote init reads pairs and currencies through its own market data service. */
    @Override
    public void remoteInit() throws IOException {
        MarketDataService own = marketDataService;
        marketDataService = new org.knowm.xchange.huobi.service.HuobiMarketDataService(this);
        try {
            super.remoteInit();
        } finally {
            marketDataService = own;
        }
    }

    @Override
    public ExchangeMetaData getExchangeMetaData() {
        return new ExchangeMetaData(super.getExchangeMetaData());
    }
}
