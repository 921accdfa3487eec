/*
 * Stand-in for the Sonic client (not Sonic's code): a session that also makes queue senders and
 * receivers, which are the stand-in's producers and consumers.
 */
package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.Queue;

public class QueueSession extends Session implements javax.jms.QueueSession {
    QueueSession(QueueConnection connection, boolean transacted, int acknowledgeMode, String name) {
        super(connection, transacted, acknowledgeMode, name);
    }

    public MessageConsumer createReceiver(Queue queue) throws JMSException {
        return createConsumer(queue);
    }

    public MessageConsumer createReceiver(Queue queue, String messageSelector) throws JMSException {
        return createConsumer(queue, messageSelector);
    }

    public MessageProducer createSender(Queue queue) throws JMSException {
        return createProducer(queue);
    }
}
