package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * An instance of the QueueReceiver class provides the Adaptive Pacing
 * constructs for a dependent QueueReceiver.
 */
public class QueueReceiver extends MessageConsumer implements progress.message.jclient.mp.QueueReceiver {
	private javax.jms.QueueReceiver receiver = null;

	private String            		ReceiverID;
	
	private QueueSession	  		session = null;

	QueueReceiver(javax.jms.QueueReceiver messageReceiver, String receiverId, Session receiverSession) {
		super(messageReceiver, receiverId, receiverSession);

		ReceiverID = receiverId;

		receiver = messageReceiver;
		session = (QueueSession)receiverSession; 
	}

	/**
	 * Gets the Queue associated with this queue receiver.
	 * 
	 * @return The receiver's queue.
	 * 
	 * @exception javax.jms.JMSException
	 *                A general purpose exception.
	 */
	public Queue getQueue() throws JMSException {
		if (receiver != null) {
			return receiver.getQueue();
		}

		return null;
	}
}
