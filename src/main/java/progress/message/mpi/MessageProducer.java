package progress.message.mpi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Wraps a client message producer. When the session has adaptive pacing on, each producer owns a
 * pacer thread and commits the session after every batch-size messages sent.
 */
public class MessageProducer implements progress.message.jclient.mp.MessageProducer {
	private Session					session = null;

	private progress.message.jclient.MessageProducer producer = null;

	private String					ProducerID;

    protected PacerThread			pacer = null;

    protected long					sendCount = 0;

    protected long					batchCount = 0;

    private int						batchSize = 0;

    private int						timer = 0;

	MessageProducer(javax.jms.MessageProducer messageProducer, String producerId, Session producerSession) {
		super();

		ProducerID = producerId;

		producer = (progress.message.jclient.MessageProducer)messageProducer;
		session = producerSession;
        // Pacing settings are read once, here. Without pacing, batch size and timer stay 0 and no
        // pacer thread is started.
        if (session.getAdaptivePacing()) {
			batchSize = session.getAdaptivePacingBatchSize();
			timer = session.getAdaptivePacingTimer();
            pacer = new PacerThread(session); 
            pacer.start(); 
        }
	}

	/**
	 * Sets if message IDs should be disabled on outgoing messages.
	 * <P>
	 * Upon returning, future messages sent by this producer will have a null
	 * message ID header.
	 * 
	 * @param value
	 *            If true, message IDs should be disabled; otherwise,
	 *            automatically set for all outgoing messages.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void setDisableMessageID(boolean value) throws JMSException {
		// Every setter on this class does nothing when there is no delegate producer.
		if (producer != null) {
			producer.setDisableMessageID(value);
		}
	}

	/**
	 * Gets if message IDs are disabled for outgoing messages.
	 * 
	 * @return True if message IDs are disabled; otherwise, false.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public boolean getDisableMessageID() throws JMSException {
		// Every getter on this class returns a zero, false or null default when there is no
		// delegate producer.
		if (producer != null) {
			return producer.getDisableMessageID();
		}

		return false;
	}

	/**
	 * Sets if timestamps should be disabled on outgoing messages.
	 * <P>
	 * Upon returning, future messages sent by this producer will have a null
	 * timestamp. Timestamps are enabled by default.
	 * 
	 * @param value
	 *            If true, timestamps should be disabled; otherwise,
	 *            automatically set for all outgoing messages.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		if (producer != null) {
			producer.setDisableMessageTimestamp(value);
		}
	}

	/**
	 * Gets if timestamps are disabled for outgoing messages.
	 * 
	 * @return True if timestamps are disabled; otherwise, false.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public boolean getDisableMessageTimestamp() throws JMSException {
		if (producer != null) {
			return producer.getDisableMessageTimestamp();
		}

		return false;
	}

	/**
	 * Sets the producer's default delivery mode.
	 * <P>
	 * The delivery mode is set to DeliveryMode.PERSISTENT by default.
	 * <P>
	 * Upon returning, future messages sent by this producer will have the
	 * specified delivery mode.
	 * 
	 * @param deliveryMode
	 *            The default delivery mode.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 * @see javax.jms.DeliveryMode
	 */
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		if (producer != null) {
			producer.setDeliveryMode(deliveryMode);
		}
	}

	/**
	 * Gets the producer's default delivery mode.
	 * <P>
	 * The delivery mode is set to DeliveryMode.PERSISTENT by default.
	 * 
	 * @return The producer's default delivery mode.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 * @see javax.jms.DeliveryMode
	 */
	public int getDeliveryMode() throws JMSException {
		if (producer != null) {
			return producer.getDeliveryMode();
		}

		return 0;
	}

	/**
	 * Sets the producer's default delivery delay.
	 * <P>
	 * The delivery delay is set to zero milliseconds by default.
	 * <P>
	 * Upon returning, future messages sent by this producer will have the
	 * specified delivery delay.
	 * 
	 * @param deliveryDelay
	 *            The default delivery delay.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */

	public void setDeliveryDelay(long deliveryDelay) throws JMSException {

		if (producer != null) {
			producer.setDeliveryDelay(deliveryDelay);
		}

	}

	/**
	 * Gets the producer's default delivery delay. The delivery delay is set to
	 * zero milliseconds by default.
	 * 
	 * @return The producer's default delivery delay.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public long getDeliveryDelay() throws JMSException {
		if (producer != null) {
			return producer.getDeliveryDelay();
		}

		return 0L;
	}

	/**
	 * Sets the producer's default priority on outgoing messages.
	 * <P>
	 * Priority values range from 0 to 9, where 0 is the lowest and 9 is the
	 * highest priority.
	 * <P>
	 * Upon returning, messages sent by this producer will have the specified
	 * priority.
	 * 
	 * @param defaultPriority
	 *            The default priority.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void setPriority(int defaultPriority) throws JMSException {
		if (producer != null) {
			producer.setPriority(defaultPriority);
		}
	}

	/**
	 * Gets the producer's default priority on outgoing messages.
	 * 
	 * @return The producer's default priority.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public int getPriority() throws JMSException {
		if (producer != null) {
			return producer.getPriority();
		}

		return 0;
	}

	/**
	 * Sets the producer's default max time to live on outgoing messages.
	 * <P>
	 * By default, the time to live is set to 0, which means that messages don't
	 * expire.
	 * <P>
	 * Upon returning, messages sent by this producer will have the specified
	 * max time to live.
	 * 
	 * @param timeToLive
	 *            The default time to live (in milliseconds).
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void setTimeToLive(long timeToLive) throws JMSException {
		if (producer != null) {
			producer.setTimeToLive(timeToLive);
		}
	}

	/**
	 * Gets the producer's default max time to live on outgoing messages. By
	 * default, the time to live is set to 0, which means that messages don't
	 * expire.
	 * 
	 * @return The producer's max time to live.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public long getTimeToLive() throws JMSException {
		if (producer != null) {
			return producer.getTimeToLive();
		}

		// Here the 0 default coincides with the documented meaning "never expires".
		return 0;
	}

	/**
	 * Gets the producer's default destination.
	 * 
	 * @return The producer's default destination.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public javax.jms.Destination getDestination() throws JMSException {
		if (producer != null) {
			return producer.getDestination();
		}

		return null;
	}

	/**
	 * Closes the message producer and all associated resources. Upon returning
	 * from this method, outstanding send() and publish() operations are
	 * guaranteed to stop.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void close() throws JMSException {
		if (producer != null) {
		    synchronized (session) {
		    	try {
				    // The pacer is stopped and the open batch committed before the delegate
				    // closes. The finally block closes the delegate and removes this producer from
				    // the session's list even if that commit throws.
				    if (isAdaptivePacing()) {
				        pacer.close(); 
				        session.producerCommit();
				    }
		    	} finally {
					producer.close();
					
					if (isAdaptivePacing()) {
					    session.producerList.remove(this);
					}
		    	}
		    }
		}
	}

	/**
	 * Sends a message to the producer's default destination using the default
	 * delivery mode, priority and time to live.
	 * 
	 * @param message
	 *            The message to send.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void send(Message message) throws JMSException {
		// Without a delegate producer the call returns quietly: nothing is sent, counted or paced.
		if (producer == null)
			return;

		// The session monitor serialises the delegate send, both counters and any batch commit
		// against other producers, consumers and close on the same session.
		synchronized (session) {
		    // The in-wait count rises before the delegate send. If the send throws, the in-wait
		    // count keeps the increment while sendCount does not.
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			producer.send(message);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a message to the producer's default destination using the specified
	 * delivery mode, priority and time to live.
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
		if (producer == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			producer.send(message, deliveryMode, priority, timeToLive);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a message to the specified destination using the producer's default
	 * delivery mode, priority and time to live.
	 * 
	 * @param destination
	 *            The destination to send this message to.
	 * @param message
	 *            The message to send.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void send(Destination destination, Message message) throws JMSException {
		if (producer == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			producer.send(destination, message);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a message to the specified destination using the specified delivery
	 * mode, priority and time to live.
	 * 
	 * @param destination
	 *            The destination to send this message to.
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
	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if (producer == null)
			return;

		synchronized (session) {
		    if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		    }
			producer.send(destination, message, deliveryMode, priority, timeToLive);
			sendCount++;
			if (isAdaptivePacing()) {
			    sendBatch(); 
		    }
		}
	}

	/**
	 * Sends a batch event on the Producer.
	 */
	protected void sendBatch() throws JMSException {
	    // Commits only when the in-wait count equals the batch size exactly. With a batch size of
	    // 5, the fifth counted send commits the session and the count restarts at 0.
	    if (pacer.getInWaitMessageCount() == getAdaptivePaceBatchSize()) {
	        // Callers already hold the session monitor. This reentrant lock keeps the reset,
	        // commit and notify together when the method is called on its own.
	        synchronized (session) {
	            try {
	            	// The count is cleared before the commit. If the commit throws, that batch's
	            	// sends are not counted toward the next batch.
	            	pacer.setInWaitMessageCount(0);
	    	        session.producerCommit();
	                setSendSkip();
	                // Wakes every thread waiting on the session monitor once the batch has been
	                // committed.
	                session.notifyAll();
	    	    	batchCount++;
				}
				catch (JMSException ex) {
					// Only the commit failure's message text survives, linked under a pacing
					// exception.
					throwPacingException(ex.getMessage()); 
				}
	        }
	    }
	}

	/**
	 * Throws a JMS exception based on the produced exception string.
	 */
	private void throwPacingException(String msg) throws JMSException {
		JMSException excp;  

		// The outer message depends on the session's type: topic, queue, or generic.
		if (session instanceof progress.message.jclient.mp.TopicSession) {
	        excp = new JMSException("Topic Publisher pacing protocol exception (see Linked Exception for root cause).");
		}
		else if (session instanceof progress.message.jclient.mp.QueueSession) {
	        excp = new JMSException("Queue Sender pacing protocol exception (see Linked Exception for root cause).");
		}
		else {
	        excp = new JMSException("Message Producer pacing protocol exception (see Linked Exception for root cause).");
		}
        excp.setLinkedException(new JMSException(msg));
	    
        throw excp; 
	}

    public boolean isAdaptivePacing() {
    	return session.getAdaptivePacing();
    }

    protected void setSendSkip() {
    	pacer.setSendSkip(true);
    }

    public int getAdaptivePaceBatchSize() {
    	return batchSize;
    }

    public int getAdaptivePaceTimer() {
    	return timer;
    }

	public long getMessageCount() {
		return sendCount;
	}

    public int getInWaitMessageCount() {
    	return (pacer == null) ? 0 : pacer.getInWaitMessageCount();
    }

    public String getAdaptivePaceStatistics() {
    	// The timer flush count is 0 when no pacer exists.
    	return "Batch Send[" + batchCount + "], Timer Flush[" + ((pacer == null) ? 0 : pacer.tFlushCount) + 
    	       "], Message Count[" + sendCount + "]";
    }
}
