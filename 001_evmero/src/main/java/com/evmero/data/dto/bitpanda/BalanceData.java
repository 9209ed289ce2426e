/*
 * Jackson target that pairs an account_id with its list of CompleteBalance entries; unknown
 * properties are ignored and missing ones stay null.
 */
package com.evmero.data.dto.bitpanda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evmero.data.dto.generic.CompleteBalance;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceData {

    private String account_id;
    private List<CompleteBalance> balances;

}
