/*
 * Gson model of one aggregated trade, mapping the one-letter JSON keys to named fields.
 */
package com.evmero.data.dto.binancecore.datatype;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class BinanceAggregatedTrades {

    @SerializedName("a")
    public long tradeId;
    @SerializedName("p")
    public BigDecimal price;
    @SerializedName("q")
    public BigDecimal quantity;
    /**
     * Together with lastTradeId, gives the range of trade ids merged into this entry.
     */
    @SerializedName("f")
    public long firstTradeId;
    @SerializedName("l")
    public long lastTradeId;
    @SerializedName("T")
    public long timestamp;
    @SerializedName("m")
    public boolean maker;
    @SerializedName("M")
    public boolean bestMatch;
}
