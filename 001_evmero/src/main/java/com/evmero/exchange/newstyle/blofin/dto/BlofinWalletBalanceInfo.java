/*
 * Holds one wallet-balance reply as plain fields, with every amount and rate kept as text rather
 * than a number. Unrecognised JSON fields are skipped when Jackson reads it.
 */
package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinWalletBalanceInfo {

    private String totalEquity;

    private String accountIMRate;

    private String totalMarginBalance;

    private String totalInitialMargin;

    private String accountType;

    private String totalAvailableBalance;

    private String accountMMRate;

    private String totalPerpUPL;

    private String totalWalletBalance;

    private String totalMaintenanceMargin;

    /**
     * Gson fills this list from the JSON key "coin". Jackson does not read the Gson annotation, so
     * it would look for "coins".
     */
    @SerializedName("coin")
    private List<BlofinBalance> coins;

}
