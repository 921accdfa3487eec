package progress.message.mpi;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * An instance of the Connection class provides the Adaptive Pacing
 * constructs for a dependent Connection. Pacing is turned on here, before
 * the sessions are created.
 */
public class Connection implements progress.message.jclient.mp.Connection {
	private progress.message.jclient.Connection conn = null;

	private String connectionName = null;

	private boolean ENABLE_ADAPTIVE_PACING = false;
	private int ADAPTIVE_PACING_BATCH_SIZE = 10;
	private int ADAPTIVE_PACING_TIMER = 1;

	/** The managed sessions this connection created; close() closes them. */
	protected Vector sessionList = new Vector();

	/**
	 * Instantiates a new instance of the <code>Connection</code> class
	 * using the supplied delegate connection.
	 * 
	 * @param connection
	 *            The connection to encapsulate.
	 * @param connectionName
	 *            A logical name for this connection.
	 */
	public Connection(javax.jms.Connection connection, String connectionName) {
		conn = (progress.message.jclient.Connection)connection;
		setConnectionName(connectionName);
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	/**
	 * Creates a <code>Session</code> object.
	 * 
	 * @param transacted
	 *            Specifies whether the session is transacted.
	 * @param acknowledgeMode
	 *            The acknowledge mode for the session if not transacted.
	 * 
	 * @return A 'Session' instance.
	 * 
	 * @throws JMSException
	 *             if a general purpose exception.
	 */
	public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		Session session = null;
		String sessionId = "UNMANAGED/SessionID:default";

		if (getAdaptivePacing()) {
			if (transacted) {
				throw new JMSException("Adaptive Pacing session creation exception. Session may not be transacted.");
			}
			// Adaptive pacing commits batches itself, so the delegate session is always transacted.
			session = new Session(conn.createSession(true, acknowledgeMode, "(MP Session)"), this, sessionId, null);
		}
		else {
			session = new Session(conn.createSession(transacted, acknowledgeMode, "(MP Session)"), this, sessionId, null);
		}
		sessionList.add(session);
		return session;
	}

	public boolean getAdaptivePacing() {
		return ENABLE_ADAPTIVE_PACING;
	}

	public void setAdaptivePacing(boolean adaptivePacing) {
		ENABLE_ADAPTIVE_PACING = adaptivePacing;
	}

	public int getAdaptivePacingBatchSize() {
		return ADAPTIVE_PACING_BATCH_SIZE;
	}

	public void setAdaptivePacingBatchSize(int adaptivePacingBatchSize) {
		ADAPTIVE_PACING_BATCH_SIZE = adaptivePacingBatchSize;
	}

	/**
	 * The time in milliseconds after which the pacer thread commits what is pending.
	 */
	public int getAdaptivePacingTimer() {
		return ADAPTIVE_PACING_TIMER;
	}

	public void setAdaptivePacingTimer(int adaptivePacingTimer) {
		ADAPTIVE_PACING_TIMER = adaptivePacingTimer;
	}

	public String getClientID() throws JMSException {
		return conn.getClientID();
	}

	public void setClientID(String clientID) throws JMSException {
		conn.setClientID(clientID);
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return conn.getMetaData();
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return conn.getExceptionListener();
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		conn.setExceptionListener(listener);
	}

	public void start() throws JMSException {
		conn.start();
	}

	public void stop() throws JMSException {
		conn.stop();
	}

	public void close() throws JMSException {
		for (int i = 0; i < sessionList.size(); i++) {
			((Session) sessionList.get(i)).close();
		}
		conn.close();
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool serverSessionPool,
			int maxMessages) throws JMSException {
		return conn.createConnectionConsumer(destination, messageSelector, serverSessionPool, maxMessages);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool serverSessionPool, int maxMessages) throws JMSException {
		return conn.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, serverSessionPool, maxMessages);
	}
}
