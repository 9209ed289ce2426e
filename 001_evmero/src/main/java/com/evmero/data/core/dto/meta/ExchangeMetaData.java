/*
 * Copies the library's exchange meta data into this subclass and adds getCurrencyPairs. That
 * method builds a new map on each call, from each currency-pair instrument to its price and volume
 * scale.
 */
package com.evmero.data.core.dto.meta;

import java.util.HashMap;
import java.util.Map;

import org.knowm.xchange.currency.CurrencyPair;

/** The library's meta data with a view of its currency pairs and their precisions. */
public class ExchangeMetaData extends org.knowm.xchange.dto.meta.ExchangeMetaData {

    public ExchangeMetaData(org.knowm.xchange.dto.meta.ExchangeMetaData m) {
        super(m.getInstruments(), m.getCurrencies(), m.getPublicRateLimits(), m.getPrivateRateLimits(), m.isShareRateLimits());
    }

    public Map<CurrencyPair, CurrencyPairMetaData> getCurrencyPairs() {
        Map<CurrencyPair, CurrencyPairMetaData> result = new HashMap<>();
        getInstruments().forEach((instrument, meta) -> {
            // Instruments that are not CurrencyPair, and entries whose meta is null, are left out
            // of the map.
            if (instrument instanceof CurrencyPair && meta != null) {
                // A missing scale becomes 0, so price scale 2 with a null volume scale gives (2,
                // 0).
                result.put((CurrencyPair) instrument, new CurrencyPairMetaData(meta.getPriceScale() == null ? 0 : meta.getPriceScale(),
                        meta.getVolumeScale() == null ? 0 : meta.getVolumeScale()));
            }
        });
        return result;
    }
}
