/*
 * Describes a chained builder for MongoDB client settings: each with-call records one part and
 * returns a MongoSettings so the calls chain, and build is called last to produce the
 * MongoClientSettings.
 */
package dev.app.mongo.settings;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.StreamFactoryFactory;
import com.mongodb.event.CommandListener;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Chained client settings that build into MongoClientSettings.
 */
public interface MongoSettings {

    MongoSettings withCodecRegistry(CodecRegistry codecRegistry);

    MongoSettings withConnectionPoolSettings(ConnectionPoolSettings connectionPoolSettings);

    MongoSettings withClusterSettings(ClusterSettings clusterSettings);

    MongoSettings withStreamFactoryFactory(StreamFactoryFactory streamFactoryFactory);

    /**
     * If no credential is given, getCredential on the built settings is null, as MongoBuilderTest
     * checks.
     */
    MongoSettings withMongoCredential(MongoCredential credential);

    /**
     * Unlike the other with-calls this one adds rather than replaces: MongoBuilderTest shows that
     * repeated calls keep every listener, duplicates included, in call order.
     */
    MongoSettings withCommandListener(CommandListener commandListener);

    MongoClientSettings build();
}
