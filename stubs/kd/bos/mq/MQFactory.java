/*
 * Stand-in for the host platform's message-queue factory: publishers for a queue on a route.
 */
package kd.bos.mq;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }
}
