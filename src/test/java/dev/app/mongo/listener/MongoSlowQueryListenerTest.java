/*
 * Drives MongoSlowQueryListener directly with hand-built driver events and captures its warnings
 * through a Log4j appender on the root logger. The start and succeed helpers pair events by
 * request id. The tests check the logged duration text and JSON, the strict threshold, a failure
 * clearing a start, and a success with no start.
 */
package dev.app.mongo.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterId;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerId;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MongoSlowQueryListenerTest {

    /**
     * Every event uses this connection, so events differ only by request id.
     */
    private static final ConnectionDescription CONNECTION =
            new ConnectionDescription(new ServerId(new ClusterId(), new ServerAddress()));

    private final List<String> warnings = new ArrayList<>();

    /**
     * The threshold is 1000 ms. JUnit makes a new instance for each test, so no started commands
     * carry over from one test to another.
     */
    private final MongoSlowQueryListener listener = new MongoSlowQueryListener(1000L);

    @BeforeEach
    void captureWarnings() {
        // The appender stores each event's formatted text; it has no filter or layout, and
        // ignoreExceptions is true.
        final var appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(final LogEvent event) {
                warnings.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // The appender is attached at WARN, so only warnings and higher reach the list.
        LoggerContext.getContext(false).getConfiguration().getRootLogger().addAppender(appender, Level.WARN, null);
    }

    @AfterEach
    void releaseWarnings() {
        // The appender is removed by name after each test, so appenders don't pile up on the
        // shared root logger.
        LoggerContext.getContext(false).getConfiguration().getRootLogger().removeAppender("capture");
    }

    private void start(final int requestId, final BsonDocument command) {
        // Only the request id and the command vary between calls; the operation id stays 1 and the
        // request context is null.
        listener.commandStarted(new CommandStartedEvent(null, 1L, requestId, CONNECTION, "db", "find", command));
    }

    private void succeed(final int requestId, final long millis) {
        // The elapsed time is passed in nanoseconds; for example, 2345 ms becomes 2_345_000_000.
        listener.commandSucceeded(new CommandSucceededEvent(null, 1L, requestId, CONNECTION, "db", "find",
                                                            new BsonDocument(), TimeUnit.MILLISECONDS.toNanos(millis)));
    }

    @Test
    void slowCommandIsLoggedWithItsTimeAndIndentedJsonWithBinaryAsNull() {
        start(1, new BsonDocument("find", new BsonString("items")).append("data", new BsonBinary(new byte[] {1, 2})));
        // 2345 ms is over the 1000 ms threshold and is shown as "2 seconds 345 milliseconds ",
        // trailing space included.
        succeed(1, 2345L);

        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("[2 seconds 345 milliseconds ]"), warnings.get(0));
        // The JSON is indented by two spaces and the binary field is written as null instead of
        // its bytes.
        assertTrue(warnings.get(0).contains("{\n  \"find\": \"items\",\n  \"data\": null\n}"), warnings.get(0));
    }

    @Test
    void nothingIsLoggedAtTheThresholdAfterAFailureOrWithoutAStart() {
        final var command = new BsonDocument("find", new BsonString("items"));
        start(1, command);
        // Exactly 1000 ms logs nothing, so only times strictly above the threshold count as slow.
        succeed(1, 1000L);
        start(2, command);
        // The failure for request 2 clears its start, so the later 5000 ms success has nothing to
        // pair with.
        listener.commandFailed(new CommandFailedEvent(null, 1L, 2, CONNECTION, "db", "find",
                                                      TimeUnit.SECONDS.toNanos(5), new RuntimeException("failed")));
        succeed(2, 5000L);
        // Request 3 was never started, so even a long success logs nothing.
        succeed(3, 5000L);

        assertEquals(List.of(), warnings);
    }
}
