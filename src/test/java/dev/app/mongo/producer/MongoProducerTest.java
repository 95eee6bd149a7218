/*
 * Checks how MongoCredentialsProducer parses credential strings and how MongoAddressProducer turns
 * host strings into server addresses: accepted separators, skipped entries, error text and default
 * ports.
 */
package dev.app.mongo.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MongoProducerTest {

    @Test
    void credentialsComeFromEitherSeparatorSkippingEmptyEntries() {
        final var credential = MongoCredential.createCredential("user", "db", "password".toCharArray());

        // Both "user@db:password" and "user::db@password" give user, db and password; the empty
        // string and null add nothing.
        assertEquals(List.of(credential, credential),
                     MongoCredentialsProducer.produceCredentials(Arrays.asList("user@db:password", "", null, "user::db@password")));
    }

    @Test
    void anyOtherCountOfPiecesThrows() {
        // Splitting on both separators gives four pieces here, not three, so the whole call fails.
        final var exception = assertThrows(IllegalArgumentException.class,
                                           () -> MongoCredentialsProducer.produceCredentials(List.of("user@db:pass:word")));
        assertEquals("[MONGO] - Wrong credentials amount", exception.getMessage());
    }

    @Test
    void addressesComeInOrderWithTheDefaultPortWhenNoneIsGiven() {
        // Addresses keep the input order, and db2, which has no port, gets 27017.
        assertEquals(List.of(new ServerAddress("db1", 27018), new ServerAddress("db2", 27017)),
                     MongoAddressProducer.produceAddresses(List.of("db1:27018", "db2")));
    }
}
