package com.evmero.exchange.oldstyle.kucoin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The data of a page of orders or fills (items), or of a placed order (orderId).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinOrderHolder {
  private String orderId;
  private List<KucoinOrder> items = new ArrayList<>();
}
