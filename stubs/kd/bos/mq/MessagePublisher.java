/*
 * Stand-in for the host platform's message publisher: each message is kept
 * (Registry.calls("mq/" + queue)) and handed to the consumer registered for the queue when the
 * outermost transaction commits, at once when there is none.
 */
package kd.bos.mq;

import java.util.function.Consumer;

import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public class MessagePublisher implements AutoCloseable {

    private final String region;
    private final String queue;
    private boolean closed;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher of " + queue + " is closed");
        }
        Registry.record("mq/" + queue, message, region);
        Store.afterCommit(() -> {
            Consumer<Object> consumer = Registry.consumer(queue);
            if (consumer != null) {
                consumer.accept(message);
            }
        });
    }

    @Override
    public void close() {
        closed = true;
    }
}
