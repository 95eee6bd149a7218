/*
 * Reads a JSON string value into a LocalDate by passing the parser's text straight to
 * LocalDate.parse, with no state kept between reads.
 */
package dev.app.mongo.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Reads a LocalDate from ISO-8601 text, such as "2024-02-29".
 */
public class LocalDateJsonDeserializer extends JsonDeserializer<LocalDate> {

    @Override
    public LocalDate deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        // Text that LocalDate.parse rejects ends the read with its DateTimeParseException rather
        // than a Jackson error.
        return LocalDate.parse(parser.getValueAsString());
    }
}
