/*
 * Carries a base URL and an API key pair for Huobi futures. getSignaturePairs reads the key pair.
 * Jackson skips unknown JSON properties, and Lombok's @Data supplies the accessors.
 */
package com.evmero.exchange.newstyle.huobifutures.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class HuobiInfo {
    String baseURL;
    String accessKeyId;
    String secretKey;

    public HuobiInfo(String baseURL, String accessKeyId, String secretKey) {
        this.baseURL = baseURL;
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    public HuobiInfo() {
    }

}
