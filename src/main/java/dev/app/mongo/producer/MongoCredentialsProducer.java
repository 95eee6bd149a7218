/*
 * Parses credential strings into Mongo driver credentials. Null or empty entries are dropped
 * before each remaining entry is parsed.
 */
package dev.app.mongo.producer;

import com.google.common.base.Strings;
import com.mongodb.MongoCredential;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MongoCredentialsProducer {

    private MongoCredentialsProducer() {
    }

    public static List<MongoCredential> produceCredentials(final List<String> credentials) {
        // Each nonempty entry becomes one credential, in input order.
        return credentials.stream()
                          .filter(it -> !Strings.isNullOrEmpty(it))
                          .map(MongoCredentialsProducer::produceCredential)
                          .collect(Collectors.toList());
    }

    // Expects user name, database and password separated by '@' or ':'
    private static MongoCredential produceCredential(final String rawCredentials) {
        // Empty pieces are dropped, so "user@@admin:secret" still yields user, admin and secret. A
        // password containing '@' or ':' yields extra pieces.
        var credentials = Stream.of(rawCredentials.split("[@:]"))
                                .filter(it -> !Strings.isNullOrEmpty(it))
                                .collect(Collectors.toList());

        // Anything other than exactly three pieces is rejected, so one malformed entry makes the
        // whole list fail.
        if (credentials.size() != 3) {
            throw new IllegalArgumentException("[MONGO] - Wrong credentials amount");
        }

        return MongoCredential.createCredential(credentials.get(0),
                                                credentials.get(1),
                                                credentials.get(2).toCharArray());
    }
}
