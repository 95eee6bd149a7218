/*
 * Collects Mongo driver options through chained setters and turns them into a MongoClientSettings
 * in build. Each setter stores its value in a field and returns the same builder, so a later call
 * replaces an earlier one. Command listeners instead accumulate in the order added. build reads
 * the current fields every time it runs, so it can be called repeatedly and reflects every setter
 * call made before it.
 */
package dev.app.mongo.builder;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.StreamFactoryFactory;
import com.mongodb.event.CommandListener;

import dev.app.mongo.settings.MongoSettings;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.configuration.CodecRegistry;

public class DefaultMongoBuilder implements MongoSettings {

    /**
     * Kept in insertion order, and build registers them on the driver builder in that same order;
     * adding the same listener twice keeps both entries.
     */
    private final List<CommandListener> commandListeners = new ArrayList<>();

    private CodecRegistry codecRegistry;

    private ConnectionPoolSettings connectionPoolSettings;

    private ClusterSettings clusterSettings;

    private StreamFactoryFactory streamFactoryFactory;

    private MongoCredential credential;

    @Override
    public DefaultMongoBuilder withCodecRegistry(final CodecRegistry codecRegistry) {
        this.codecRegistry = codecRegistry;
        return this;
    }

    @Override
    public DefaultMongoBuilder withConnectionPoolSettings(final ConnectionPoolSettings connectionPoolSettings) {
        this.connectionPoolSettings = connectionPoolSettings;
        return this;
    }

    @Override
    public DefaultMongoBuilder withClusterSettings(final ClusterSettings clusterSettings) {
        this.clusterSettings = clusterSettings;
        return this;
    }

    @Override
    public DefaultMongoBuilder withStreamFactoryFactory(final StreamFactoryFactory streamFactoryFactory) {
        this.streamFactoryFactory = streamFactoryFactory;
        return this;
    }

    @Override
    public DefaultMongoBuilder withMongoCredential(final MongoCredential credential) {
        this.credential = credential;
        return this;
    }

    @Override
    public MongoSettings withCommandListener(final CommandListener commandListener) {
        // Appends rather than replaces, so two calls register two listeners.
        commandListeners.add(commandListener);
        return this;
    }

    @Override
    public MongoClientSettings build() {
        // A fresh driver builder on each call, so nothing from a previous build carries over into
        // this one.
        final var mongoClientBuilder = MongoClientSettings.builder();
        commandListeners.forEach(mongoClientBuilder::addCommandListener);
        // Only the settings that were given are passed to the driver builder. The others keep the
        // driver's defaults.
        if (credential != null) {
            mongoClientBuilder.credential(credential);
        }
        if (codecRegistry != null) {
            mongoClientBuilder.codecRegistry(codecRegistry);
        }
        if (streamFactoryFactory != null) {
            mongoClientBuilder.streamFactoryFactory(streamFactoryFactory);
        }
        if (connectionPoolSettings != null) {
            // applySettings copies every value of the given pool settings onto the driver's pool
            // builder, replacing its defaults as a whole rather than field by field.
            mongoClientBuilder.applyToConnectionPoolSettings(connectionPoolSettingsBuilder ->
                                                                     connectionPoolSettingsBuilder.applySettings(connectionPoolSettings));
        }
        if (clusterSettings != null) {
            mongoClientBuilder.applyToClusterSettings(clusterSettingsBuilder -> clusterSettingsBuilder.applySettings(clusterSettings));
        }
        return mongoClientBuilder.build();
    }
}
