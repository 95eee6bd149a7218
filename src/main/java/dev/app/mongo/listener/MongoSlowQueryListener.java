/*
 * Logs a warning for Mongo commands that succeed after more than a set number of milliseconds.
 * commandStarted stores each command under its request id. commandSucceeded and commandFailed
 * remove that entry, so the map holds only commands still in flight. Only a success can log, and
 * only when the stored command is found.
 */
package dev.app.mongo.listener;

import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.json.JsonWriterSettings;
import org.bson.json.StrictJsonWriter;

public class MongoSlowQueryListener implements CommandListener {

    private static final long MILLIS_PER_SECOND = 1000L;

    private static final Logger logger = LogManager.getLogger();

    // Binary values are rendered as null in the logged command
    private static final JsonWriterSettings SETTINGS =
            JsonWriterSettings.builder()
                              .binaryConverter((BsonBinary binary, StrictJsonWriter strictJsonWriter) -> strictJsonWriter.writeNull())
                              .indent(true)
                              .build();

    private final long slowQueryThresholdMillis;

    /**
     * A ConcurrentHashMap lets start and finish callbacks update it from separate threads without
     * external locking.
     */
    private final Map<Integer, BsonDocument> queries = new ConcurrentHashMap<>();

    public MongoSlowQueryListener(final long slowQueryThresholdMillis) {
        this.slowQueryThresholdMillis = slowQueryThresholdMillis;
    }

    @Override
    public void commandStarted(final CommandStartedEvent event) {
        queries.put(event.getRequestId(), event.getCommand());
    }

    @Override
    public void commandSucceeded(final CommandSucceededEvent event) {
        var command = queries.remove(event.getRequestId());
        var executionTime = event.getElapsedTime(TimeUnit.MILLISECONDS);
        // Splits the elapsed time for the message: 2350 ms gives 2 seconds and 350 milliseconds.
        var seconds = executionTime / MILLIS_PER_SECOND;
        var milliseconds = executionTime % MILLIS_PER_SECOND;
        // Strictly greater: with a threshold of 2000, a 2000 ms command is not logged but a 2001
        // ms one is. A null command means no start event was recorded for this id.
        if (executionTime > this.slowQueryThresholdMillis && command != null) {
            var rendered = renderCommand(event, command);
            logger.warn("Slow MONGO query [{} seconds {} milliseconds ].\nUse Explain to optimize rows in query: {}",
                                   seconds,
                                   milliseconds,
                                   rendered);
            logger.debug(rendered);
        }
    }

    @Override
    public void commandFailed(final CommandFailedEvent event) {
        queries.remove(event.getRequestId());
    }

    private String renderCommand(final CommandSucceededEvent event, final BsonDocument command) {
        String rendered;
        try {
            // Any failure while converting to JSON falls back to a minimal document holding only
            // the command name, so the slow command is still reported.
            rendered = command.toJson(SETTINGS);
        } catch (Exception ex) {
            logger.warn("Error serialization for {}, {}", command.getClass(), ex.getMessage());
            rendered = "{ \"command\": \"" + event.getCommandName() + "\"}";
        }
        return rendered;
    }
}
