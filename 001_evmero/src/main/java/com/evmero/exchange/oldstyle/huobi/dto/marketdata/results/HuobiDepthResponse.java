/*
 * Depth envelope that also reads the currency pair out of its channel name.
 */
package com.evmero.exchange.oldstyle.huobi.dto.marketdata.results;

import com.evmero.exchange.oldstyle.huobi.dto.HuobiResponse;
import com.evmero.exchange.oldstyle.huobi.dto.marketdata.HuobiDepth;

public class HuobiDepthResponse extends HuobiResponse<HuobiDepth> {

    /** Channel market.btcusdt.depth.step0 gives btcusdt. */
    public String getCurrencyPair() {
        // Splits on dots and takes the second part. A ch with no dot throws
        // ArrayIndexOutOfBoundsException.
        return getCh() == null ? null : getCh().split("\\.")[1];
    }

    public String getChannel() {
        return getCh();
    }
}
