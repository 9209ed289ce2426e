/*
 * Immutable market fill read through a Jackson creator that accepts several spellings for each
 * key, for example the price under Price, P, R or Rate.
 */
package com.evmero.data.dto.bittrex.websocketapidto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evmero.exchange.oldstyle.bittrex.DateTimeDeserializer;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import lombok.Getter;

/**
 * A market fill; total is price times quantity in the quote currency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Fill {

    @Getter
    private final ZonedDateTime timeStamp;

    @Getter
    private final BigDecimal price;

    @Getter
    private final BigDecimal quantity;

    @Getter
    private final BigDecimal total;

    @JsonCreator
    public Fill(@JsonProperty("TimeStamp") @JsonAlias("T") @JsonDeserialize(using = DateTimeDeserializer.class) ZonedDateTime timeStamp,
                @JsonProperty("Price") @JsonAlias({"P", "R", "Rate"}) BigDecimal price,
                @JsonProperty("Quantity") @JsonAlias("Q") BigDecimal quantity,
                @JsonProperty("Total") @JsonAlias("t") BigDecimal total) {
        this.timeStamp = timeStamp;
        this.price = price;
        this.quantity = quantity;
        // total is stored as received and is not computed from price and quantity, so a reply with
        // price 2, quantity 3 and total 5 keeps 5.
        this.total = total;
    }
}
