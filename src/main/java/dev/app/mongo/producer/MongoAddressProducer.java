/*
 * Turns host strings into driver ServerAddress objects, one per string and in the same order; the
 * class offers only this static method.
 */
package dev.app.mongo.producer;

import com.mongodb.ServerAddress;

import java.util.List;
import java.util.stream.Collectors;

public class MongoAddressProducer {

    private MongoAddressProducer() {
        throw new IllegalArgumentException("[MONGO] - Can't produce address");
    }

    public static List<ServerAddress> produceAddresses(final List<String> addresses) {
        return addresses.stream()
                        .map(ServerAddress::new)
                        .collect(Collectors.toList());
    }
}
