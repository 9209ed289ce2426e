/*
 * Jackson deserializer that builds a ZonedDateTime from either a JSON integer token or a text
 * token.
 */
package com.evmero.exchange.oldstyle.bittrex;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

/**
 * Reads epoch milliseconds, ISO times with a zone, or zone-less ISO times (taken as UTC).
 */
public class DateTimeDeserializer extends JsonDeserializer<ZonedDateTime> {

    @Override
    public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Integer tokens are epoch milliseconds, e.g. 0 gives 1970-01-01T00:00Z.
        if (p.currentToken() == JsonToken.VALUE_NUMBER_INT)
            return Instant.ofEpochMilli(p.getLongValue()).atZone(ZoneOffset.UTC);
        String text = p.getText().trim();
        // Blank or whitespace-only text yields null rather than an error.
        if (text.isEmpty())
            return null;
        try {
            // Text with an offset or zone parses here. Text without one throws and falls to the
            // zone-less parse, which throws DateTimeParseException in turn when it also fails.
            return ZonedDateTime.parse(text);
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(text).atZone(ZoneOffset.UTC);
        }
    }
}
