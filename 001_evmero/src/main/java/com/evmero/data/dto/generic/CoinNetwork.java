/*
 * Settings of one coin on one network, such as whether deposits and withdrawals are open, and the
 * withdrawal fee and limits.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * One network a coin can be deposited or withdrawn on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CoinNetwork {

    @Getter @Setter private String network;
    @Getter @Setter private String coin;
    @Getter @Setter private String name;
    /**
     * Lombok names the accessors isDefault() and setDefault, so Jackson binds this field under the
     * key default, not isDefault.
     */
    @Getter @Setter private boolean isDefault;
    @Getter @Setter private boolean depositEnable;
    @Getter @Setter private boolean withdrawEnable;
    @Getter @Setter private BigDecimal withdrawFee;
    @Getter @Setter private BigDecimal withdrawMin;
    @Getter @Setter private BigDecimal withdrawMax;
    @Getter @Setter private int minConfirm;
}
