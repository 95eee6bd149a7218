/*
 * Writes an ObjectId as a JSON string in hex form, the same text ObjectIdDeserializer accepts, so
 * an id written and read back is equal to the original.
 */
package dev.app.mongo.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Writes an ObjectId as its 24-character hex string.
 */
public class ObjectIdSerializer extends JsonSerializer<ObjectId> {

    @Override
    public void serialize(final ObjectId value,
                          final JsonGenerator generator,
                          final SerializerProvider provider) throws IOException {
        // The output is always 24 lowercase hex characters, wrapped in quotes by writeString.
        generator.writeString(value.toHexString());
    }
}
