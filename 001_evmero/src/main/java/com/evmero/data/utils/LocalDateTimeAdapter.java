/*
 * Converts LocalDateTime to and from JSON for Gson, with every instant read and written at offset
 * UTC. The object form needs nonzero year, month and day. Its time part is optional and defaults
 * to midnight. A number is read as epoch seconds. Any other element, neither object nor primitive,
 * falls back to the epoch start. A value written by serialize and read back by deserialize loses
 * any fraction of a second.
 */
package com.evmero.data.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

// reads either epoch seconds or an object with "date" and "time" parts; writes epoch seconds (UTC)
public class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {

    @Override
    public JsonElement serialize(LocalDateTime date, Type typeOfSrc, JsonSerializationContext context) {
        // Treats the local value as UTC and drops nanoseconds; 1970-01-02T00:00 becomes 86400.
        return new JsonPrimitive(date.toEpochSecond(ZoneOffset.UTC));
    }

    @Override
    public LocalDateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Zero marks a part as unset; the date fields are checked against zero below, and time
        // fields left at zero mean midnight.
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (jsonElement.isJsonObject()) {
            JsonObject object = jsonElement.getAsJsonObject();
            if (object.has("date")) {
                JsonObject dateObject = object.get("date").getAsJsonObject();
                year = dateObject.get("year").getAsInt();
                month = dateObject.get("month").getAsInt();
                day = dateObject.get("day").getAsInt();
            }
            if (object.has("time")) {
                JsonObject dateObject = object.get("time").getAsJsonObject();
                hour = dateObject.get("hour").getAsInt();
                minute = dateObject.get("minute").getAsInt();
                second = dateObject.get("second").getAsInt();
            }
            // Any missing or zero date field rejects the object. Out-of-range values such as month
            // 13 still pass this check and fail inside LocalDateTime.of.
            if (year != 0 && month != 0 && day != 0) {
                return LocalDateTime.of(year, month, day, hour, minute, second);
            } else {
                throw new JsonParseException("We could not parse this data: " + jsonElement);
            }
        } else if (jsonElement.isJsonPrimitive()) {
            // The primitive must read as a long; 86400 gives 1970-01-02T00:00.
            return LocalDateTime.ofEpochSecond(jsonElement.getAsLong(), 0, ZoneOffset.UTC);
        } else {
            // Gives 1970-01-01T00:00.
            return LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC);
        }
    }
}
