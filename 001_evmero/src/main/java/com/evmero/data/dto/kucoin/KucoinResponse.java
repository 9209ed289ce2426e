/*
 * Reply status fields: success flag, code and message. Other keys are ignored.
 */
package com.evmero.data.dto.kucoin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class KucoinResponse<D> {
    private boolean success;
    private String code;
    private String msg;
}
