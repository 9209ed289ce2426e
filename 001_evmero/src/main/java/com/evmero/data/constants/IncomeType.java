/*
 * Two income categories, API rebates and funding fees, with no fields.
 */
package com.evmero.data.constants;

public enum IncomeType {
    API_REBATE,
    FUNDING_FEE;
}
