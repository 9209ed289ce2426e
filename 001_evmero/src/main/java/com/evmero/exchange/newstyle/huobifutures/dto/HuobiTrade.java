/*
 * Holds one trade record mapped to and from JSON with snake_case keys by Jackson, while Lombok
 * generates accessors, equals, hashCode, toString and both constructors. On reading, unknown keys
 * are skipped; on writing, null fields are left out and the remaining keys follow the listed
 * order.
 */
package com.evmero.exchange.newstyle.huobifutures.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-arguments constructor takes the 20 fields in declaration order, so adding or
 * reordering a field changes its parameters for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "match_id",
        "order_id",
        "symbol",
        "contract_code",
        "direction",
        "offset",
        "trade_volume",
        "trade_price",
        "trade_turnover",
        "trade_fee",
        "offset_profitloss",
        "create_date",
        "role",
        "order_source",
        "order_id_str",
        "id",
        "fee_asset",
        "margin_mode",
        "margin_account",
        "real_profit"
})
public class HuobiTrade {
    // Fields use boxed types so a key missing from the input stays null, and is then dropped on
    // output by the non-null inclusion rule.
    @JsonProperty("match_id")
    public Long matchId;
    @JsonProperty("order_id")
    public Long orderId;
    @JsonProperty("symbol")
    public String symbol;
    @JsonProperty("contract_code")
    public String contractCode;
    @JsonProperty("direction")
    public String direction;
    @JsonProperty("offset")
    public String offset;
    @JsonProperty("trade_volume")
    public Double tradeVolume;
    @JsonProperty("trade_price")
    public Double tradePrice;
    @JsonProperty("trade_turnover")
    public Double tradeTurnover;
    @JsonProperty("trade_fee")
    public Double tradeFee;
    @JsonProperty("offset_profitloss")
    public Double offsetProfitloss;
    @JsonProperty("create_date")
    public Long createDate;
    @JsonProperty("role")
    public String role;
    @JsonProperty("order_source")
    public String orderSource;
    // The order id is carried both as this string and as the numeric orderId; nothing here keeps
    // the two in agreement.
    @JsonProperty("order_id_str")
    public String orderIdStr;
    @JsonProperty("id")
    public String id;
    @JsonProperty("fee_asset")
    public String feeAsset;
    @JsonProperty("margin_mode")
    public String marginMode;
    @JsonProperty("margin_account")
    public String marginAccount;
    @JsonProperty("real_profit")
    public Double realProfit;

}
