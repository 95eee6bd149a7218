/*
 * Reads a JSON string value into a LocalDateTime by handing the parser's text to
 * LocalDateTime.parse; each read stands alone and nothing is shared.
 */
package dev.app.mongo.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Reads a LocalDateTime from ISO-8601 text, such as "2024-02-29T23:59:58".
 */
public class LocalDateTimeJsonDeserializer extends JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        // Text with an offset or zone part fails here, because LocalDateTime.parse takes only a
        // date and a time.
        return LocalDateTime.parse(parser.getValueAsString());
    }
}
