/*
 * Jackson-read result of a cancel request, holding a single integer success code.
 */
package com.evmero.data.dto.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * success is 1 when the order was cancelled, 0 otherwise.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CancelOrderResult implements Serializable {
    public final int success;

    @JsonCreator
    public CancelOrderResult(@JsonProperty("success") int success) {
        this.success = success;
    }
}
