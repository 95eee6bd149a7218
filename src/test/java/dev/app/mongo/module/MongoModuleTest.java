/*
 * Round-trips an ObjectId and reads ISO date texts through an ObjectMapper that carries
 * MongoModule, and checks that text which is not an id fails the read.
 */
package dev.app.mongo.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

class MongoModuleTest {

    private final ObjectMapper mapper = new ObjectMapper().registerModule(new MongoModule());

    @Test
    void objectIdRoundTripsAsHexAndDatesAreReadFromIsoText() throws Exception {
        // A new ObjectId differs on each run, so the test compares against the id's own hex form
        // rather than a fixed value.
        final var id = new ObjectId();
        final var json = mapper.writeValueAsString(id);

        assertEquals("\"" + id.toHexString() + "\"", json);
        assertEquals(id, mapper.readValue(json, ObjectId.class));
        // 2024-02-29 is a valid leap day, so the read succeeds.
        assertEquals(LocalDate.of(2024, 2, 29), mapper.readValue("\"2024-02-29\"", LocalDate.class));
        assertEquals(LocalDateTime.of(2024, 2, 29, 23, 59, 58), mapper.readValue("\"2024-02-29T23:59:58\"", LocalDateTime.class));
    }

    @Test
    void textThatIsNoObjectIdFailsTheRead() {
        // The id check in ObjectIdDeserializer makes this read fail as a JsonMappingException.
        assertThrows(JsonMappingException.class, () -> mapper.readValue("\"not-an-object-id\"", ObjectId.class));
    }
}
