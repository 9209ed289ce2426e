// Stand-in for the Binance DEX client library's market (an entry of GET /api/v1/markets).
package binancedex.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Market {
    @JsonProperty("base_asset_symbol")
    private String baseAssetSymbol;
    @JsonProperty("quote_asset_symbol")
    private String quoteAssetSymbol;
    @JsonProperty("tick_size")
    private String tickSize;
    @JsonProperty("lot_size")
    private String lotSize;
}
