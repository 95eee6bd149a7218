/*
 * Wraps another settings builder and adds an OpenTracing command listener when settings are built.
 * Every setter forwards to the delegate and returns this wrapper, so chained calls keep going
 * through the wrapper and end at build here. All settings state lives in the delegate; this class
 * holds only the tracer and a one-time flag. build returns whatever the delegate builds.
 */
package dev.app.mongo.builder;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.StreamFactoryFactory;
import com.mongodb.event.CommandListener;

import dev.app.mongo.settings.MongoSettings;

import io.opentracing.Tracer;
import io.opentracing.contrib.mongo.common.TracingCommandListener;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.codecs.configuration.CodecRegistry;

public class TraceableMongoBuilder implements MongoSettings {

    private static final Logger logger = LogManager.getLogger();

    private final Tracer tracer;

    private final MongoSettings delegate;

    /**
     * Set once the tracing listener has been handed to the delegate, so repeated build calls on
     * this instance do not register it again.
     */
    private boolean tracingListenerAdded;

    /**
     * A null delegate fails at once with a NullPointerException carrying the given message; a null
     * tracer is accepted and turns tracing off.
     */
    public TraceableMongoBuilder(final MongoSettings mongoSettings, final Tracer tracer) {
        Objects.requireNonNull(mongoSettings, "Delegate MongoSettings should not be null");
        this.delegate = mongoSettings;
        this.tracer = tracer;
    }

    /**
     * Uses a new DefaultMongoBuilder as the delegate, so this instance owns all of the settings
     * state.
     */
    public TraceableMongoBuilder(final Tracer tracer) {
        this.delegate = new DefaultMongoBuilder();
        this.tracer = tracer;
    }

    @Override
    public TraceableMongoBuilder withCodecRegistry(final CodecRegistry codecRegistry) {
        delegate.withCodecRegistry(codecRegistry);
        return this;
    }

    @Override
    public TraceableMongoBuilder withConnectionPoolSettings(final ConnectionPoolSettings connectionPoolSettings) {
        delegate.withConnectionPoolSettings(connectionPoolSettings);
        return this;
    }

    @Override
    public TraceableMongoBuilder withClusterSettings(final ClusterSettings clusterSettings) {
        delegate.withClusterSettings(clusterSettings);
        return this;
    }

    @Override
    public TraceableMongoBuilder withStreamFactoryFactory(final StreamFactoryFactory streamFactoryFactory) {
        delegate.withStreamFactoryFactory(streamFactoryFactory);
        return this;
    }

    @Override
    public TraceableMongoBuilder withMongoCredential(final MongoCredential mongoCredential) {
        delegate.withMongoCredential(mongoCredential);
        return this;
    }

    @Override
    public MongoSettings withCommandListener(final CommandListener commandListener) {
        delegate.withCommandListener(commandListener);
        return this;
    }

    @Override
    public MongoClientSettings build() {
        // The tracing listener is registered on the delegate only at the first build. With the
        // default delegate, it therefore comes after all listeners added earlier.
        if (tracer != null && !tracingListenerAdded) {
            // Passed through the delegate's own listener method, so it ends up in the same
            // settings as the listeners added earlier.
            delegate.withCommandListener(new TracingCommandListener.Builder(tracer).build());
            tracingListenerAdded = true;
            logger.info("Creating Mongo Client with Tracer");
        }
        // With a null tracer this is a plain pass-through to the delegate.
        return delegate.build();
    }
}
