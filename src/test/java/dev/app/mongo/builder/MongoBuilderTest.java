/*
 * Tests DefaultMongoBuilder and TraceableMongoBuilder against one in-memory mongo-java-server that
 * all tests share. configure applies the base settings needed to reach that server, and
 * storeAndFind runs a real insert and query with the built settings. Each test then checks one of
 * the following: listener order, the driver defaults, tracing spans, or how nulls are handled.
 */
package dev.app.mongo.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.SocketStreamFactory;
import com.mongodb.event.CommandListener;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import dev.app.mongo.settings.MongoSettings;

import io.opentracing.contrib.mongo.common.TracingCommandListener;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoBuilderTest {

    private static MongoServer server;

    @BeforeAll
    static void startServer() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 picks a free port; configure reads it back through getLocalAddress.
        server.bind("127.0.0.1", 0);
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    /**
     * Returns the chain without building, so each test can add listeners or a credential before
     * calling build.
     */
    private static MongoSettings configure(final MongoSettings settings) {
        // The port is read on each call, so configure works only after startServer has bound the
        // server.
        final var address = new ServerAddress("127.0.0.1", server.getLocalAddress().getPort());
        return settings.withCodecRegistry(MongoClientSettings.getDefaultCodecRegistry())
                       .withConnectionPoolSettings(ConnectionPoolSettings.builder().maxSize(2).build())
                       .withClusterSettings(ClusterSettings.builder().hosts(List.of(address)).build())
                       .withStreamFactoryFactory(SocketStreamFactory::new);
    }

    /**
     * Opens a fresh client for each call and closes it on return. The result is the name field of
     * the document matched by the find.
     */
    private static String storeAndFind(final MongoClientSettings settings) {
        try (var client = MongoClients.create(settings)) {
            final var collection = client.getDatabase("test").getCollection("items");
            collection.insertMany(List.of(new Document("name", "first"), new Document("name", "second")));
            // The insert and the find each pass through the registered listeners; these are the
            // two spans the tracing test expects.
            return collection.find(Filters.eq("name", "second")).first().getString("name");
        }
    }

    @Test
    void defaultBuilderSettingsStoreAndFindDocumentsWithListenersInOrder() {
        // The empty anonymous listeners rely on CommandListener's default methods; they matter
        // here only by identity.
        final var first = new CommandListener() { };
        final var second = new CommandListener() { };
        // first is added twice to show that duplicates are kept and that order follows the calls.
        final var settings = configure(new DefaultMongoBuilder()).withCommandListener(first)
                                                                 .withCommandListener(second)
                                                                 .withCommandListener(first)
                                                                 .build();

        assertEquals(List.of(first, second, first), settings.getCommandListeners());
        assertEquals("second", storeAndFind(settings));
    }

    @Test
    void settingsNotGivenKeepTheDriverDefaults() {
        final var credential = MongoCredential.createCredential("user", "db", "password".toCharArray());
        // A bare driver builder provides the reference defaults.
        final var defaults = MongoClientSettings.builder().build();
        final var settings = new DefaultMongoBuilder().build();

        assertNull(settings.getCredential());
        assertEquals(defaults.getCodecRegistry(), settings.getCodecRegistry());
        assertEquals(defaults.getConnectionPoolSettings(), settings.getConnectionPoolSettings());
        assertEquals(defaults.getClusterSettings(), settings.getClusterSettings());
        // The two credentials compare equal because MongoCredential compares by value.
        assertEquals(credential, configure(new DefaultMongoBuilder()).withMongoCredential(credential).build().getCredential());
    }

    @Test
    void traceableBuilderAddsTracingListenerLastAndEachCommandBecomesASpan() {
        final var tracer = new MockTracer();
        final var own = new CommandListener() { };
        // The one-argument constructor takes only the tracer and no delegate, yet build still
        // works.
        final var settings = configure(new TraceableMongoBuilder(tracer)).withCommandListener(own).build();

        // The listener added by the caller comes first, and the tracing listener is added last, at
        // build.
        assertEquals(2, settings.getCommandListeners().size());
        assertEquals(own, settings.getCommandListeners().get(0));
        assertInstanceOf(TracingCommandListener.class, settings.getCommandListeners().get(1));
        assertEquals("second", storeAndFind(settings));
        // Exactly two spans are expected, in order, each named after its driver command.
        assertEquals(List.of("insert", "find"), tracer.finishedSpans().stream().map(MockSpan::operationName).toList());
    }

    @Test
    void tracerIsOptionalAndDelegateIsNot() {
        final var own = new CommandListener() { };
        // A null tracer is accepted and adds no tracing listener.
        final var settings = configure(new TraceableMongoBuilder(new DefaultMongoBuilder(), null)).withCommandListener(own)
                                                                                                   .build();

        assertEquals(List.of(own), settings.getCommandListeners());
        // The delegate is required: the constructor rejects null at once with this message, even
        // though the tracer is valid.
        final var exception = assertThrows(NullPointerException.class, () -> new TraceableMongoBuilder(null, new MockTracer()));
        assertEquals("Delegate MongoSettings should not be null", exception.getMessage());
    }
}
