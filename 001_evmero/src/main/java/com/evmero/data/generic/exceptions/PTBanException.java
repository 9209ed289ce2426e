package com.evmero.data.generic.exceptions;

import java.time.LocalDateTime;

import lombok.Getter;

/**
 * Unchecked; banUntil is the UTC time from which calls may resume.
 */
public class PTBanException extends RuntimeException {

    @Getter private final LocalDateTime banUntil;

    public PTBanException(String message, LocalDateTime banUntil) {
        super(message);
        this.banUntil = banUntil;
    }
}
