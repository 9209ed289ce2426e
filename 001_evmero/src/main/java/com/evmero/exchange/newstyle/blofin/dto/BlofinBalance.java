/*
 * A balance type Jackson parses from any JSON object, ignoring every key.
 */
package com.evmero.exchange.newstyle.blofin.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlofinBalance {
}
