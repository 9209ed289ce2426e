/*
 * Field holder for one futures order request: contract code, client order id, price, volume,
 * direction, offset, lever rate and price type, plus tp and sl trigger price, order price and
 * price type; the all-args constructor takes them in declaration order.
 */
package com.evmero.exchange.newstyle.huobifutures.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HuobiTradeBuySellReq {
    String contract_code;
    Long clientOrderId;
    BigDecimal price;
    BigDecimal volume;
    String direction;
    String offset;
    Integer leverRate;
    String orderPriceType;
    BigDecimal tpTriggerPrice;
    BigDecimal tpOrderPrice;
    String tpOrderPriceType;
    BigDecimal slTriggerPrice;
    BigDecimal slOrderPrice;
    String slOrderPriceType;
}
