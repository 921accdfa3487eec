/*
 * Wraps a queue session from the underlying client library and hands out wrapped receivers and
 * senders, each built with a fixed unmanaged id and a reference back to this session. It keeps a
 * queue-typed reference to the same session object the base Session holds, so queue-only factory
 * calls reach it directly. Under adaptive pacing, which the base constructor reads from the
 * connection, every receiver is refused, a sender is refused once any receiver or consumer exists,
 * and senders are added to the inherited producerList.
 */
package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Queue;

public class QueueSession extends Session implements progress.message.jclient.mp.QueueSession {

	/**
	 * Cast from the session passed to the constructor; the cast throws ClassCastException if that
	 * object is not a queue session.
	 */
	private progress.message.jclient.QueueSession session = null;
	private String      SessionID;
	private boolean HAS_SENDER = false;
	private boolean HAS_RECEIVER = false;


	/**
	 * The super call reads the pacing settings from Connection, so Connection must not be null.
	 */
	QueueSession(javax.jms.Session Session, QueueConnection Connection, String SessionID, String SessionName) {
		super (Session, Connection, SessionID, SessionName);
		this.SessionID = SessionID;
		this.session = (progress.message.jclient.QueueSession) Session;
	}


	public javax.jms.QueueReceiver createReceiver(Queue queue) throws JMSException {
		// Every receiver gets this same id, so it does not tell receivers apart.
		String id = "UNMANAGED" + "/QueueReceiverId:" + "default";
		QueueReceiver receiver;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
		}
		if (getAdaptivePacing()) {
			throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
		}
		receiver = new QueueReceiver(this.session.createReceiver(queue), id, this);

		if (getAdaptivePacing()) {
			this.consumerList.add(receiver);
		}
		this.HAS_RECEIVER = true;

		return receiver;
	}


	public javax.jms.QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
		String id = "UNMANAGED" + "/QueueReceiverId:" + "default";
		QueueReceiver receiver;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
		}
		if (getAdaptivePacing()) {
			throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
		}
		receiver = new QueueReceiver(this.session.createReceiver(queue, messageSelector), id, this);

		if (getAdaptivePacing()) {
			this.consumerList.add(receiver);
		}
		this.HAS_RECEIVER = true;

		return receiver;
	}


	public javax.jms.QueueSender createSender(Queue queue) throws JMSException {
		javax.jms.QueueSender sender;
		String id = "UNMANAGED" + "/QueueSenderId:" + "default";

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
		}
		// Tests this class's receiver flag and the base consumer flag, so a receiver or a generic
		// consumer both block a sender.
		if (getAdaptivePacing() && (this.HAS_RECEIVER || this.HAS_CONSUMER)) {
			throw new JMSException("Managed Client Adaptive Pacing session exception. Queue Session already has a Receiver defined.  Mixed mode sessions not supported.");
		} else {
			sender = new QueueSender(this.session.createSender(queue), id, this);
		}

		if (getAdaptivePacing()) {
			this.producerList.add(sender);
		}
		this.HAS_SENDER = true;
		// Setting the base flag lets the base createConsumer see the sender and refuse a consumer
		// under pacing.
		this.HAS_PRODUCER = true;

		return sender;
	}

}
