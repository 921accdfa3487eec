/*
 * Stand-in for the Sonic client (not Sonic's code): a connection to the in-process broker that
 * also makes queue sessions.
 */
package progress.message.jclient;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;

public class QueueConnection extends Connection implements javax.jms.QueueConnection {
    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createQueueSession(transacted, acknowledgeMode, null);
    }

    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode, String name) throws JMSException {
        return opened(new QueueSession(this, transacted, acknowledgeMode, name));
    }

    public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw lacks("connection consumers");
    }
}
