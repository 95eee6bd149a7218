/*
 * A Jackson module that plugs Mongo and date types into an ObjectMapper. When the module is
 * registered, setupModule adds one serializer lookup and one deserializer lookup, and Jackson then
 * asks them about each type it meets. ObjectId gets custom handling both ways. LocalDate and
 * LocalDateTime get custom handling only when reading. Every other type falls through to the base
 * lookups.
 */
package dev.app.mongo.module;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.ser.Serializers;

import dev.app.mongo.deserializer.LocalDateJsonDeserializer;
import dev.app.mongo.deserializer.LocalDateTimeJsonDeserializer;
import dev.app.mongo.deserializer.ObjectIdDeserializer;
import dev.app.mongo.serializer.ObjectIdSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.bson.types.ObjectId;

public class MongoModule extends Module {

    @Override
    public String getModuleName() {
        return "mongo";
    }

    @Override
    public Version version() {
        // No version is tracked for this module.
        return Version.unknownVersion();
    }

    @Override
    public void setupModule(final SetupContext context) {
        context.addSerializers(new MongoSerializers());
        context.addDeserializers(new MongoDeserializers());
    }

    private static class MongoSerializers extends Serializers.Base {

        @Override
        public JsonSerializer<?> findSerializer(final SerializationConfig config,
                                                final JavaType type,
                                                final BeanDescription beanDescription) {
            final var rawClass = type.getRawClass();
            // isAssignableFrom matches ObjectId and any subclass of it; a new serializer instance
            // is returned on each lookup.
            if (ObjectId.class.isAssignableFrom(rawClass)) {
                return new ObjectIdSerializer();
            } else {
                // The base implementation returns no serializer, leaving the choice to Jackson's
                // other serializers.
                return super.findSerializer(config, type, beanDescription);
            }
        }
    }

    private static class MongoDeserializers extends Deserializers.Base {

        @Override
        public JsonDeserializer<?> findBeanDeserializer(final JavaType type,
                                                        final DeserializationConfig config,
                                                        final BeanDescription beanDesc) throws JsonMappingException {
            final var rawClass = type.getRawClass();
            // Checked in order, and the first matching type wins.
            if (ObjectId.class.isAssignableFrom(rawClass)) {
                return new ObjectIdDeserializer();
            } else if (LocalDate.class.isAssignableFrom(rawClass)) {
                return new LocalDateJsonDeserializer();
            } else if (LocalDateTime.class.isAssignableFrom(rawClass)) {
                return new LocalDateTimeJsonDeserializer();
            } else {
                // Same fallback: the base returns no deserializer, and Jackson uses its defaults.
                return super.findBeanDeserializer(type, config, beanDesc);
            }
        }
    }
}
