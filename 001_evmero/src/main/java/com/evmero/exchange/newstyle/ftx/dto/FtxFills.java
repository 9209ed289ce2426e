package com.evmero.exchange.newstyle.ftx.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * One entry of the fills result. convertTime is not in the JSON: it holds time as epoch millis,
 * set by the trading client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class FtxFills {
    private String market;
    private String side;
    private Double price;
    private Double size;
    private Double fee;
    private Long orderId;
    private String time;
    private Long convertTime;
}
