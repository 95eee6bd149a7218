/*
 * Runs the library end to end against an in-memory MongoDB. settings maps a MongoAppConfig onto
 * pool, cluster, credential and listener settings through a TraceableMongoBuilder that wraps a
 * DefaultMongoBuilder. main binds a server to a free port, connects with those settings, stores
 * and finds documents, and prints them through an ObjectMapper that carries MongoModule. The
 * MockTracer collects command spans while the client runs, and they are printed once the client
 * and server have shut down.
 */
package dev.app.mongo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.SocketStreamFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import dev.app.mongo.builder.DefaultMongoBuilder;
import dev.app.mongo.builder.TraceableMongoBuilder;
import dev.app.mongo.config.MongoAppConfig;
import dev.app.mongo.listener.MongoSlowQueryListener;
import dev.app.mongo.module.MongoModule;
import dev.app.mongo.producer.MongoAddressProducer;
import dev.app.mongo.producer.MongoCredentialsProducer;

import io.opentracing.Tracer;
import io.opentracing.mock.MockTracer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * The README's example: a caller that sets up a MongoDB client from MongoAppConfig with every part
 * of the library, stores documents, finds one back and writes it as JSON.
 */
public class MongoClientExample {

    /**
     * The caller's raw settings, in the plainest form.
     */
    public record ExampleConfig(String name,
                                List<String> hosts,
                                List<String> credentials,
                                Integer idleTime,
                                Optional<Integer> maxSize,
                                Optional<Integer> minSize,
                                Optional<Integer> maxWaitQueueSize,
                                Optional<Long> maxWaitTime,
                                Optional<Long> slowQueryThresholdMillis) implements MongoAppConfig {
    }

    /**
     * A small class of the caller's own, read from JSON.
     */
    public static class Event {

        /**
         * Filled from a 24-character hex string; any other text fails the read.
         */
        public ObjectId id;

        /**
         * Filled from ISO date text such as "2024-02-29".
         */
        public LocalDate day;

        public LocalDateTime at;
    }

    /**
     * Turns the raw settings into client settings, as a service would. The driver has no setting
     * for the wait queue size, so it is not read.
     */
    public static MongoClientSettings settings(final MongoAppConfig config, final Tracer tracer) {
        // idleTime is unboxed into a long, so a null idleTime throws NullPointerException; the
        // Optional members below change the pool only when present and otherwise leave the
        // driver's defaults.
        final var pool = ConnectionPoolSettings.builder()
                                               .maxConnectionIdleTime(config.idleTime(), TimeUnit.MILLISECONDS);
        config.maxSize().ifPresent(pool::maxSize);
        config.minSize().ifPresent(pool::minSize);
        // Both the idle time and the wait time are in milliseconds; for example,
        // Optional.of(2_000L) lets a caller wait up to two seconds for a pooled connection.
        config.maxWaitTime().ifPresent(maxWaitTime -> pool.maxWaitTime(maxWaitTime, TimeUnit.MILLISECONDS));
        // Each host string becomes a ServerAddress in list order: "db1:27018" gives host db1 on
        // port 27018, and a bare host gets port 27017.
        final var cluster = ClusterSettings.builder()
                                           .hosts(MongoAddressProducer.produceAddresses(config.hosts()))
                                           .build();
        // Given a tracer, the wrapper adds a tracing listener after every listener added here;
        // with a null tracer it adds none. The SocketStreamFactory constructor serves as the
        // factory that builds streams from the driver's socket and SSL settings.
        final var builder = new TraceableMongoBuilder(new DefaultMongoBuilder(), tracer)
                .withCodecRegistry(MongoClientSettings.getDefaultCodecRegistry())
                .withConnectionPoolSettings(pool.build())
                .withClusterSettings(cluster)
                .withStreamFactoryFactory(SocketStreamFactory::new);
        // Only the first parsed credential is used, because the settings hold a single one; an
        // empty list leaves the credential unset.
        MongoCredentialsProducer.produceCredentials(config.credentials())
                                .stream()
                                .findFirst()
                                .ifPresent(builder::withMongoCredential);
        // Any threshold, even 0, installs the slow-query listener; with 0, every command that
        // takes longer than zero milliseconds is logged.
        config.slowQueryThresholdMillis()
              .map(MongoSlowQueryListener::new)
              .ifPresent(builder::withCommandListener);
        // build runs after every with-call, so all of them reach the returned settings.
        return builder.build();
    }

    public static void main(final String[] args) throws Exception {
        // mongo-java-server stands in for MongoDB: in memory, in-process, on a free port. It has no
        // users, so the config gives no credentials.
        final var server = new MongoServer(new MemoryBackend());
        // Port 0 lets the operating system choose a free port, which is read back below through
        // getLocalAddress.
        server.bind("127.0.0.1", 0);
        // The server must be bound before this line, because the host string is built from its
        // actual port.
        final var config = new ExampleConfig("example",
                                             List.of("127.0.0.1:" + server.getLocalAddress().getPort()),
                                             List.of(),
                                             60_000,
                                             Optional.of(10),
                                             Optional.of(1),
                                             Optional.empty(),
                                             Optional.of(2_000L),
                                             Optional.of(0L));
        // MockTracer stands in for a tracing back end and records the spans.
        final var tracer = new MockTracer();
        // With MongoModule registered, the found document's ObjectId is written as hex text, and
        // Event's id and dates can be read.
        final var mapper = new ObjectMapper().registerModule(new MongoModule());
        // Try-with-resources closes the client before finally shuts the server down.
        try (var client = MongoClients.create(settings(config, tracer))) {
            final var events = client.getDatabase(config.name()).getCollection("events");
            // The driver adds a generated _id to each document; the find below reads one of these
            // back.
            events.insertMany(List.of(new Document("name", "first"),
                                      new Document("name", "second"),
                                      new Document("name", "third")));
            // first returns the only match here, the document named "second"; it would return null
            // if nothing matched.
            final var found = events.find(Filters.eq("name", "second")).first();
            System.out.println("Found: " + mapper.writeValueAsString(found));

            // The id in this JSON is the found document's real _id in hex, so ObjectIdDeserializer
            // accepts it.
            final var json = "{\"id\": \"" + found.getObjectId("_id").toHexString() + "\", "
                    + "\"day\": \"2024-02-29\", \"at\": \"2024-02-29T23:59:58\"}";
            final var event = mapper.readValue(json, Event.class);
            System.out.println("Read: id " + event.id + ", day " + event.day + ", at " + event.at);
        } finally {
            server.shutdown();
        }
        // Spans are read only after the client is closed, so every traced command has finished.
        tracer.finishedSpans().forEach(span -> System.out.println("Span: " + span.operationName()));
    }
}
