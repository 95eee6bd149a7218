/*
 * Checks that MongoClientExample.settings carries each config value into the built
 * MongoClientSettings: hosts, credential, pool timing and sizes, and the slow-query listener.
 */
package dev.app.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import dev.app.mongo.listener.MongoSlowQueryListener;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MongoClientExampleTest {

    @Test
    void everyMemberOfTheConfigReachesTheClientSettings() {
        final var config = new MongoClientExample.ExampleConfig("service",
                                                                List.of("db1:27018"),
                                                                List.of("user@admin:secret"),
                                                                60_000,
                                                                Optional.of(20),
                                                                Optional.of(2),
                                                                Optional.empty(),
                                                                Optional.of(500L),
                                                                Optional.of(100L));
        // A null tracer adds no tracing listener, so the slow-query listener is the only one and
        // sits at index 0.
        final var settings = MongoClientExample.settings(config, null);
        final var pool = settings.getConnectionPoolSettings();

        assertEquals(List.of(new ServerAddress("db1", 27018)), settings.getClusterSettings().getHosts());
        // "user@admin:secret" yields user name user, source database admin and password secret.
        assertEquals(MongoCredential.createCredential("user", "admin", "secret".toCharArray()), settings.getCredential());
        // The int sizes are cast to long so that both lists hold Long values; List.equals would
        // treat Integer 20 and Long 20 as different.
        assertEquals(List.of(60_000L, 20L, 2L, 500L), List.of(pool.getMaxConnectionIdleTime(TimeUnit.MILLISECONDS),
                                                              (long) pool.getMaxSize(),
                                                              (long) pool.getMinSize(),
                                                              pool.getMaxWaitTime(TimeUnit.MILLISECONDS)));
        assertInstanceOf(MongoSlowQueryListener.class, settings.getCommandListeners().get(0));
    }
}
