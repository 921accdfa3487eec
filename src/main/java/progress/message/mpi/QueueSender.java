package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

/**
 * An instance of the QueueSender class provides the Adaptive Pacing constructs
 * for a dependent QueueSender.
 */
public class QueueSender extends MessageProducer implements progress.message.jclient.mp.QueueSender {
	private javax.jms.QueueSender sender;

	private String                SenderID;
	
	private Session	              session = null;

	QueueSender(javax.jms.MessageProducer messageSender, String senderId, Session senderSession) {
		super(messageSender, senderId, senderSession);

		SenderID = senderId;

		sender = (javax.jms.QueueSender)messageSender;
		session = senderSession; 
	}

	/**
	 * Gets the queue associated with this queue sender.
	 * 
	 * @return The queue destination associated with this sender.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public Queue getQueue() throws JMSException {
		if (sender == null) {
			return null;
		}

		return sender.getQueue();
	}

	/**
	 * Sends a message to the queue using the default delivery mode, priority
	 * and time to live.
	 * 
	 * @param message
	 *            The message to send.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void send(Message message) throws JMSException {
		if (sender == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			sender.send(message);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a message to the queue using the specified delivery mode, priority
	 * and time to live.
	 * 
	 * @param message
	 *            The message to send.
	 * @param deliveryMode
	 *            The delivery mode to use for sending the message.
	 * @param priority
	 *            The priority to use for sending the message.
	 * @param timeToLive
	 *            The max time to live for the message (in milliseconds).
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if (sender == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			sender.send(message, deliveryMode, priority, timeToLive);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a message to the specified queue using the producer's default
	 * delivery mode, priority and time to live.
	 * 
	 * @param queue
	 *            The queue to send this message to.
	 * @param message
	 *            The message to send.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void send(Queue queue, Message message) throws JMSException {
		if (sender == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			sender.send(queue, message);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a message to the specified queue using the specified delivery mode,
	 * priority and time to live.
	 * 
	 * @param queue
	 *            The queue to send this message to.
	 * @param message
	 *            The message to send.
	 * @param deliveryMode
	 *            The delivery mode to use for sending the message.
	 * @param priority
	 *            The priority to use for sending the message.
	 * @param timeToLive
	 *            The max time to live for the message (in milliseconds).
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if (sender == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			sender.send(queue, message, deliveryMode, priority, timeToLive);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}
}
