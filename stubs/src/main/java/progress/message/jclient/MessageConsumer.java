/*
 * Stand-in for the Sonic client (not Sonic's code): a consumer of a queue or of a topic
 * subscription on the in-process broker. It also serves as the queue receiver and the topic
 * subscriber that a session hands out. Prefetch count and threshold are kept and read back.
 */
package progress.message.jclient;

import static progress.message.jclient.Broker.BROKER;

import java.util.LinkedList;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class MessageConsumer implements QueueReceiver, TopicSubscriber {
    private final Session session;
    private final DestinationImpl destination;
    private final boolean noLocal;
    private final Broker.Subscription subscription;
    MessageListener listener;
    private boolean closed;
    private int prefetchCount;
    private int prefetchThreshold;

    MessageConsumer(Session session, DestinationImpl destination, boolean noLocal, Broker.Subscription subscription) {
        this.session = session;
        this.destination = destination;
        this.noLocal = noLocal;
        this.subscription = subscription;
    }

    private void checkOpen() throws JMSException {
        session.checkOpen();
        if (closed) {
            throw new IllegalStateException("Consumer is closed");
        }
    }

    /** The next message that is due, if any; called holding the broker. */
    MessageImpl take() {
        LinkedList<MessageImpl> source = subscription != null ? subscription.held : BROKER.queue(destination.name);
        long now = System.currentTimeMillis();
        for (MessageImpl message; (message = source.poll()) != null; ) {
            if (!message.expired(now)) {
                return session.delivered(message, source);
            }
        }
        return null;
    }

    public String getMessageSelector() {
        return null;
    }

    public MessageListener getMessageListener() {
        return listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        synchronized (BROKER) {
            checkOpen();
            this.listener = listener;
            session.listen();
            BROKER.notifyAll();
        }
    }

    public javax.jms.Message receive() throws JMSException {
        return receive(0);
    }

    /** Waits at most timeout milliseconds, or for ever where it is 0; gives null once this consumer closes. */
    public javax.jms.Message receive(long timeout) throws JMSException {
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        synchronized (BROKER) {
            checkOpen();
            for (long now = System.currentTimeMillis(); !closed; now = System.currentTimeMillis()) {
                MessageImpl message = session.connection.started ? take() : null;
                if (message != null || now >= end) {
                    return message;
                }
                try {
                    BROKER.wait(end - now);
                } catch (InterruptedException e) {
                    throw MessageImpl.jmsException(e);
                }
            }
            return null;
        }
    }

    public javax.jms.Message receiveNoWait() throws JMSException {
        return receive(-1);
    }

    public void close() {
        synchronized (BROKER) {
            closed = true;
            listener = null;
            if (subscription != null) {
                BROKER.unsubscribe(subscription);
            }
            session.consumers.remove(this);
            BROKER.notifyAll();
        }
    }

    public Queue getQueue() {
        return (Queue) destination;
    }

    public Topic getTopic() {
        return (Topic) destination;
    }

    public boolean getNoLocal() {
        return noLocal;
    }

    public int getPrefetchCount() { return prefetchCount; }
    public void setPrefetchCount(int count) { prefetchCount = count; }
    public int getPrefetchThreshold() { return prefetchThreshold; }
    public void setPrefetchThreshold(int threshold) { prefetchThreshold = threshold; }
}
