/*
 * Stand-in for the Sonic client (not Sonic's code): a session on the in-process broker. A
 * transacted session keeps what it sends until commit and acknowledges what it received at
 * commit; rollback drops the one and delivers the other again. Message listeners are called
 * on the session's own delivery thread, one message at a time. Sonic's own session settings
 * are kept and read back. Message selectors and run() are refused: the stand-in lacks them.
 */
package progress.message.jclient;

import static progress.message.jclient.Broker.BROKER;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.w3c.dom.Document;

/**
 * Sending and consumer registration run under the broker's monitor. A transacted send parks a copy
 * until commit hands it to the broker. Messages delivered to transacted or client-acknowledge
 * sessions are held until acknowledged, so rollback, recover and close push them back, last first,
 * onto the front of their queues and mark them redelivered. listen() starts one daemon thread that
 * polls the consumers in creation order and waits on the broker when none has a message.
 */
public class Session implements javax.jms.Session {
    final Connection connection;
    private final boolean transacted;
    private final int acknowledgeMode;
    private final String name;
    final List<MessageConsumer> consumers = new ArrayList<MessageConsumer>();
    private final List<MessageImpl> sent = new ArrayList<MessageImpl>();
    private final List<MessageImpl> unacknowledged = new ArrayList<MessageImpl>();
    private boolean closed;
    private Thread deliveryThread;
    private MessageListener messageListener;

    private int txnBatchSize;
    private boolean ackBatchingEnabled;
    private boolean flowControlDisabled;
    private boolean durableMessageOrder;
    private int flowToDisk;
    private boolean splitMultiTopicDelivery;
    private int sendTimeout;

    Session(Connection connection, boolean transacted, int acknowledgeMode, String name) {
        this.connection = connection;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
        this.name = name;
    }

    void checkOpen() throws JMSException {
        connection.checkOpen();
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
    }

    private <M extends MessageImpl> M made(M message) throws JMSException {
        checkOpen();
        return message;
    }

    public BytesMessage createBytesMessage() throws JMSException { return made(new BytesMessageImpl()); }
    public MapMessage createMapMessage() throws JMSException { return made(new MapMessageImpl()); }
    public javax.jms.Message createMessage() throws JMSException { return made(new MessageImpl()); }
    public ObjectMessage createObjectMessage() throws JMSException { return made(new ObjectMessageImpl()); }
    public StreamMessage createStreamMessage() throws JMSException { return made(new StreamMessageImpl()); }
    public TextMessage createTextMessage() throws JMSException { return made(new TextMessageImpl(null)); }
    public TextMessage createTextMessage(String text) throws JMSException { return made(new TextMessageImpl(text)); }
    public XMLMessage createXMLMessage() throws JMSException { return made(new XMLMessage((String) null)); }
    public XMLMessage createXMLMessage(String text) throws JMSException { return made(new XMLMessage(text)); }
    public XMLMessage createXMLMessage(Document document) throws JMSException { return made(new XMLMessage(document)); }
    public MultipartMessage createMultipartMessage() throws JMSException { return made(new MultipartMessage()); }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        ObjectMessage message = createObjectMessage();
        message.setObject(object);
        return message;
    }

    public boolean getTransacted() throws JMSException {
        checkOpen();
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        checkOpen();
        return transacted ? SESSION_TRANSACTED : acknowledgeMode;
    }

    /** Sends a copy of the message now, or at commit in a transacted session. */
    void send(MessageImpl message, long deliveryTime) throws JMSException {
        MessageImpl copy = message.copy();
        copy.connection = connection;
        copy.deliveryTime = deliveryTime;
        synchronized (BROKER) {
            checkOpen();
            if (transacted) {
                sent.add(copy);
            } else {
                BROKER.send(copy);
            }
        }
    }

    /** Hands out a copy of a message taken from a queue or subscription, which is kept until acknowledged. */
    MessageImpl delivered(MessageImpl message, LinkedList<MessageImpl> source) {
        if (transacted || acknowledgeMode == CLIENT_ACKNOWLEDGE) {
            message.source = source;
            unacknowledged.add(message);
        }
        MessageImpl copy = message.copy();
        copy.session = this;
        return copy;
    }

    void acknowledge() {
        synchronized (BROKER) {
            unacknowledged.clear();
        }
    }

    private void redeliver() {
        for (int i = unacknowledged.size() - 1; i >= 0; i--) {
            MessageImpl message = unacknowledged.get(i);
            message.redelivered = true;
            message.source.addFirst(message);
        }
        unacknowledged.clear();
        BROKER.notifyAll();
    }

    public void commit() throws JMSException {
        synchronized (BROKER) {
            checkTransacted(true);
            for (MessageImpl message : sent) {
                BROKER.send(message);
            }
            sent.clear();
            unacknowledged.clear();
        }
    }

    public void commit(String transactionID) throws JMSException {
        commit();
    }

    public void commit(String transactionID, long timeout) throws JMSException {
        commit();
    }

    public void rollback() throws JMSException {
        synchronized (BROKER) {
            checkTransacted(true);
            sent.clear();
            redeliver();
        }
    }

    public void recover() throws JMSException {
        synchronized (BROKER) {
            checkTransacted(false);
            redeliver();
        }
    }

    private void checkTransacted(boolean expected) throws JMSException {
        checkOpen();
        if (transacted != expected) {
            throw new IllegalStateException(transacted ? "Session is transacted" : "Session is not transacted");
        }
    }

    /** Closes the consumers; what a transacted session sent and did not commit is dropped. */
    public void close() throws JMSException {
        // Closing does not wait for a listener already running on the delivery thread, unlike JMS,
        // whose close blocks until that listener returns; the thread stops only at its next check
        // of closed.
        synchronized (BROKER) {
            if (closed) {
                return;
            }
            for (MessageConsumer consumer : new ArrayList<MessageConsumer>(consumers)) {
                consumer.close();
            }
            sent.clear();
            redeliver();
            closed = true;
            connection.sessions.remove(this);
        }
    }

    public MessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * The listener is only stored: run() is refused, so nothing ever calls it.
     */
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void run() {
        throw new UnsupportedOperationException("The stand-in Sonic client lacks Session.run()");
    }

    /** Starts the delivery thread, once one of the consumers has a message listener. */
    void listen() {
        if (deliveryThread == null) {
            deliveryThread = new Thread(this::deliver, "stand-in session " + name);
            deliveryThread.setDaemon(true);
            deliveryThread.start();
        }
    }

    private void deliver() {
        while (true) {
            MessageListener listener = null;
            javax.jms.Message message = null;
            synchronized (BROKER) {
                while (message == null) {
                    if (closed) {
                        return;
                    }
                    for (int i = 0; connection.started && message == null && i < consumers.size(); i++) {
                        listener = consumers.get(i).listener;
                        message = listener == null ? null : consumers.get(i).take();
                    }
                    if (message == null) {
                        try {
                            BROKER.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
            // A RuntimeException from a listener is only printed, and the message is not
            // redelivered, whereas JMS redelivers it at once in auto- and dups-ok-acknowledge
            // sessions.
            try {
                listener.onMessage(message);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {
        checkOpen();
        return new MessageProducer(this, destination);
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return createConsumer(destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return createConsumer(destination, messageSelector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
        return consumer(destination, messageSelector, noLocal, null, 0);
    }

    public MessageConsumer createDurableSubscriber(Topic topic, String name) throws JMSException {
        return consumer(topic, null, false, name, 0);
    }

    public MessageConsumer createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        return consumer(topic, messageSelector, noLocal, name, 0);
    }

    /** A durable subscriber whose held messages live at most timeToLive milliseconds. */
    public MessageConsumer createDurableSubscriber(Topic topic, String name, long timeToLive) throws JMSException {
        return consumer(topic, null, false, name, timeToLive);
    }

    public MessageConsumer createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal,
            long timeToLive) throws JMSException {
        return consumer(topic, messageSelector, noLocal, name, timeToLive);
    }

    private MessageConsumer consumer(Destination destination, String messageSelector, boolean noLocal,
            String durableName, long timeToLive) throws JMSException {
        noSelector(messageSelector);
        synchronized (BROKER) {
            checkOpen();
            DestinationImpl d = (DestinationImpl) destination;
            MessageConsumer consumer = new MessageConsumer(this, d, noLocal,
                    d instanceof Queue ? null : BROKER.subscribe(d.name, connection, noLocal, durableName, timeToLive));
            consumers.add(consumer);
            return consumer;
        }
    }

    private static void noSelector(String messageSelector) throws JMSException {
        if (messageSelector != null && messageSelector.length() > 0) {
            throw Connection.lacks("message selectors");
        }
    }

    public void unsubscribe(String name) throws JMSException {
        checkOpen();
        BROKER.unsubscribe(connection.getClientID(), name);
    }

    public Queue createQueue(String queueName) throws JMSException {
        checkOpen();
        return new DestinationImpl.QueueImpl(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        checkOpen();
        return new DestinationImpl.TopicImpl(topicName);
    }

    public MultiTopic createMultiTopic() throws JMSException {
        checkOpen();
        return new MultiTopic(BROKER.uniqueName("$MULTITOPIC"));
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        checkOpen();
        return new DestinationImpl.TempTopic(BROKER.uniqueName("$TMPTOPIC"));
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return createTemporaryQueue("$TMPQUEUE");
    }

    public TemporaryQueue createTemporaryQueue(String queueNameBase) throws JMSException {
        checkOpen();
        return new DestinationImpl.TempQueue(BROKER.uniqueName(queueNameBase));
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return createBrowser(queue, null);
    }

    /** A browser that lists copies of the messages waiting on the queue. */
    public QueueBrowser createBrowser(final Queue queue, String messageSelector) throws JMSException {
        noSelector(messageSelector);
        checkOpen();
        return new QueueBrowser() {
            public Queue getQueue() {
                return queue;
            }

            public String getMessageSelector() {
                return null;
            }

            public Enumeration getEnumeration() throws JMSException {
                List<MessageImpl> copies = new ArrayList<MessageImpl>();
                synchronized (BROKER) {
                    checkOpen();
                    long now = System.currentTimeMillis();
                    for (MessageImpl message : BROKER.queue(queue.getQueueName())) {
                        if (!message.expired(now)) {
                            copies.add(message.copy());
                        }
                    }
                }
                return Collections.enumeration(copies);
            }

            public void close() {
            }
        };
    }

    public void setTxnBatchSize(int value) { txnBatchSize = value; }
    public int getTxnBatchSize() { return txnBatchSize; }
    public void setAckBatchingEnabled(boolean value) { ackBatchingEnabled = value; }
    public void setFlowControlDisabled(boolean value) { flowControlDisabled = value; }
    public void setDurableMessageOrder(boolean value) { durableMessageOrder = value; }
    public boolean getDurableMessageOrder() { return durableMessageOrder; }
    public void setFlowToDisk(int value) { flowToDisk = value; }
    public int getFlowToDisk() { return flowToDisk; }
    public void setSplitMultiTopicDelivery(boolean value) { splitMultiTopicDelivery = value; }
    public boolean getSplitMultiTopicDelivery() { return splitMultiTopicDelivery; }
    public void setSendTimeout(int milliseconds) { sendTimeout = milliseconds; }
    public int getSendTimeout() { return sendTimeout; }
}
