/*
 * Checks a JSON string against ObjectId's own validity test before building the id, so text that
 * is not an id ends the read as a Jackson mapping error.
 */
package dev.app.mongo.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Reads an ObjectId from its 24-character hex string. Any other text fails the read.
 */
public class ObjectIdDeserializer extends JsonDeserializer<ObjectId> {

    @Override
    public ObjectId deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
        final var text = parser.getValueAsString();
        // The null check comes first, so isValid is only ever asked about real text.
        if (text == null || !ObjectId.isValid(text)) {
            // weirdStringException returns an InvalidFormatException, which is a
            // JsonMappingException; MongoModuleTest relies on that type.
            throw context.weirdStringException(text, ObjectId.class, "not a 24-character hex ObjectId");
        }
        return new ObjectId(text);
    }
}
