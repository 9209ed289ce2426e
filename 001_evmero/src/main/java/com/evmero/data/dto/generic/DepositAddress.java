/*
 * Mutable Jackson target for a coin's deposit address with optional tag and url, filled by
 * setters. Unknown keys are ignored.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DepositAddress {

    @Getter @Setter private String address;
    @Getter @Setter private String coin;
    @Getter @Setter private String tag;
    @Getter @Setter private String url;
}
