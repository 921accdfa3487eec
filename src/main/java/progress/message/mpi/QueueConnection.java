package progress.message.mpi;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.ServerSessionPool;

/**
 * An instance of the QueueConnection class provides the Adaptive Pacing
 * constructs for a dependent QueueConnection.
 */
public class QueueConnection extends Connection implements progress.message.jclient.mp.QueueConnection {
	private progress.message.jclient.QueueConnection conn = null;
		
	/**
	 * Instantiates a new instance of the <code>QueueConnection</code> class
	 * using the supplied delegate connection.
	 * 
	 * @param connection
	 *            The connection to encapsulate.
	 * @param connectionName
	 *            A logical name for this connection.
	 */
	public QueueConnection(javax.jms.QueueConnection connection, String connectionName) {
		super(connection, connectionName);

		setConnectionName(connectionName);

		// The cast throws ClassCastException unless the supplied connection is the client
		// library's QueueConnection.
		conn = (progress.message.jclient.QueueConnection)connection;
	}

	/**
	 * Creates a <code>QueueSession</code> object.
	 * 
	 * @param transacted
	 *            Specifies whether the session is transacted.
	 * @param acknowledgeMode
	 *            The acknowledge mode for the session if not transacted.
	 * 
	 * @return A 'QueueSession' instance.
	 * 
	 * @throws JMSException
	 *             if a general purpose exception.
	 */
	public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
		return createQueueSession(transacted, acknowledgeMode, null);
	}

	/**
	 * Creates a <code>QueueSession</code> object.
	 * 
	 * @param transacted
	 *            Specifies whether the session is transacted.
	 * @param acknowledgeMode
	 *            The acknowledge mode for the session if not transacted.
	 * @param sessionName
	 *            A logical name for this session.
	 * 
	 * @return A 'QueueSession' instance.
	 * 
	 * @throws JMSException
	 *             if a general purpose exception.
	 */
	public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
		QueueSession session = null;
		// Every session created here gets this same fixed id.
		String			sessionId = "UNMANAGED/SessionID:default";

		if (conn == null) {
			throw new JMSException("Managed Client Illegal State exception. Connection is null.");
		}

		// The delegate session's name is the logical name plus "(MP Session)". A null name yields
		// just "(MP Session)".
		String delegateSessionName = (sessionName == null) ? "" : sessionName;
		delegateSessionName += "(MP Session)";

		if (getAdaptivePacing()) {
			// With pacing on, the caller must ask for a non-transacted session. The wrapper
			// commits batches itself on a transacted delegate.
			if (transacted) {
				throw new JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");
			}
			// Adaptive pacing commits batches itself, so the delegate session is always transacted.
			session = new QueueSession(conn.createQueueSession(true, acknowledgeMode, delegateSessionName), this, sessionId, sessionName);
		}
		else {
			session = new QueueSession(conn.createQueueSession(transacted, acknowledgeMode, delegateSessionName), this, sessionId, sessionName);
		}
		// Each new session is recorded in the inherited session list.
		sessionList.add(session);
		
		return session;
	}

    public ConnectionConsumer createConnectionConsumer(Queue queue,
            String messageSelector, ServerSessionPool serverSessionPool,
            int maxMessages) throws JMSException {
        // Created directly on the delegate connection, so messages delivered through it bypass the
        // paced consumer wrappers.
        return conn.createConnectionConsumer(queue, messageSelector, serverSessionPool, maxMessages); 
    }
}
