/*
 * Stand-in for the Sonic client (not Sonic's code): a producer on the in-process broker, which
 * also serves as the queue sender. It sets the headers of what it sends and honours its delivery
 * mode, priority, time to live, delivery delay and disabled message ids and timestamps.
 */
package progress.message.jclient;

import static progress.message.jclient.Broker.BROKER;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * Stamps the JMS headers onto the caller's message, with a broker-made id unless disabled, and
 * passes it to its session due at now plus the delivery delay; every overload ends in the last
 * send.
 */
public class MessageProducer implements QueueSender {
    private final Session session;
    private final Destination destination;
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private int priority = javax.jms.Message.DEFAULT_PRIORITY;
    private long timeToLive;
    private long deliveryDelay;
    private boolean disableMessageID;
    private boolean disableMessageTimestamp;
    private boolean closed;

    MessageProducer(Session session, Destination destination) {
        this.session = session;
        this.destination = destination;
    }

    public void setDisableMessageID(boolean value) { disableMessageID = value; }
    public boolean getDisableMessageID() { return disableMessageID; }
    public void setDisableMessageTimestamp(boolean value) { disableMessageTimestamp = value; }
    public boolean getDisableMessageTimestamp() { return disableMessageTimestamp; }
    public void setDeliveryMode(int value) { deliveryMode = value; }
    public int getDeliveryMode() { return deliveryMode; }
    public void setPriority(int value) { priority = value; }
    public int getPriority() { return priority; }
    public void setTimeToLive(long value) { timeToLive = value; }
    public long getTimeToLive() { return timeToLive; }
    public void setDeliveryDelay(long value) { deliveryDelay = value; }
    public long getDeliveryDelay() { return deliveryDelay; }
    public Destination getDestination() { return destination; }
    public Queue getQueue() { return (Queue) destination; }

    public void close() {
        closed = true;
    }

    public void send(javax.jms.Message message) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, javax.jms.Message message) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Queue queue, javax.jms.Message message) throws JMSException {
        send((Destination) queue, message);
    }

    public void send(Queue queue, javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send((Destination) queue, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Any destination given is used even on a producer made with one, where the JMS API throws
     * UnsupportedOperationException.
     */
    public void send(Destination destination, javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
            throws JMSException {
        if (closed) {
            throw new IllegalStateException("Producer is closed");
        }
        if (destination == null) {
            throw new InvalidDestinationException("No destination to send to");
        }
        long now = System.currentTimeMillis();
        message.setJMSDestination(destination);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        message.setJMSExpiration(timeToLive > 0 ? now + timeToLive : 0);
        message.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
        message.setJMSMessageID(disableMessageID ? null : "ID:" + BROKER.uniqueName("stand-in"));
        session.send((MessageImpl) message, now + deliveryDelay);
    }
}
