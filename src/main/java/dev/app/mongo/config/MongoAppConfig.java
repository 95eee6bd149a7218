/*
 * Declares accessors for a named Mongo configuration: host and credential string lists, an idle
 * time, and optional sizes, waits and threshold.
 */
package dev.app.mongo.config;

import java.util.List;
import java.util.Optional;

public interface MongoAppConfig {

    String name();

    List<String> hosts();

    List<String> credentials();

    Integer idleTime();

    Optional<Integer> maxSize();

    Optional<Integer> minSize();

    Optional<Integer> maxWaitQueueSize();

    Optional<Long> maxWaitTime();

    Optional<Long> slowQueryThresholdMillis();
}
