package com.evmero.data.core.dto.marketdata;

/**
 * Marker for the order book snapshots and updates kept in PublicAPIClient.orderBookMap.
 */
public interface IOrderBook {
}
