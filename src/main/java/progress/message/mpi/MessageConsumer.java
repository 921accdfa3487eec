package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Wraps a client message consumer. When the session has adaptive pacing on, each consumer owns a
 * pacer thread and commits the session after every batch-size messages received.
 */
public class MessageConsumer implements progress.message.jclient.mp.MessageConsumer {
	private Session					session = null;

	private progress.message.jclient.MessageConsumer consumer = null;

	private String					ConsumerID;

    protected PacerThread			pacer = null; 

    private long					recvCount = 0;

    private long					batchCount = 0;

    private int						batchSize = 0;

    private int						timer = 0;
    
	MessageConsumer(javax.jms.MessageConsumer messageConsumer, String consumerId, Session consumerSession) {
		super();

		ConsumerID = consumerId;

		consumer = (progress.message.jclient.MessageConsumer)messageConsumer;
		session = consumerSession;
        // Pacing settings are read once, here. Without pacing, batch size and timer stay 0 and no
        // pacer exists, so the in-wait count and timer flush count report 0.
        if (session.getAdaptivePacing()) {
			batchSize = session.getAdaptivePacingBatchSize();
			timer = session.getAdaptivePacingTimer();
            pacer = new PacerThread(session); 
            pacer.start(); 
        }
	}

	/**
	 * Gets this message consumer's message selector.
	 * 
	 * @return The consumer's message selector expression.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public String getMessageSelector() throws JMSException {
		if (consumer == null) {
			return "";
		}

		return consumer.getMessageSelector();
	}

	/**
	 * Gets this message consumer's message listener.
	 * 
	 * @return The consumer's message listener.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public javax.jms.MessageListener getMessageListener() throws JMSException {
		if (consumer == null) {
			return null;
		}

		return consumer.getMessageListener();
	}

	/**
	 * Sets this message consumer's message listener.
	 * 
	 * @param messageListener
	 *            The message listener to associate with this consumer.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void setMessageListener(javax.jms.MessageListener messageListener) throws JMSException {
		if (consumer == null) {
			throw new JMSException("Managed Client Illegal State exception on Listener. Consumer is null.");
		}

	    synchronized (session) {
			// The application listener is wrapped together with this consumer. A null listener is
			// passed straight through, which clears the delegate's listener.
			consumer.setMessageListener(messageListener == null ? null : new MessageListener(messageListener, this));
	    }
	}

	/**
	 * Receives the next message produced for this message consumer. Blocks
	 * indefinitely until a message is produced.
	 * 
	 * @return The next message produced for this message consumer.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public Message receive() throws JMSException {
		if (consumer == null) {
			throw new JMSException("Managed Client Illegal State exception on Receive. Consumer is null.");
		}

	    Message msg; 
	    
	    // The session monitor serialises the delegate receive, both counters and any batch commit
	    // against other work on the same session, including close and listener changes.
	    synchronized (session) {
	    	msg = consumer.receive();
	        if (isAdaptivePacing()) {
		        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() +1);
		    }
	    	recvCount++;
	        if (isAdaptivePacing()) {
		        receiveBatch(); 
	        }
	    }	    
	    return msg; 
	}

	/**
	 * Receives the next message produced for this message consumer. Will expire
	 * after the specified number of milliseconds.
	 * 
	 * @return The next message produced for this message consumer.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public Message receive(long millis) throws JMSException {
		if (consumer == null) {
			throw new JMSException("Managed Client Illegal State exception on Receive. Consumer is null.");
		}

	    Message msg; 
	    
	    synchronized (session) {
	    	msg = consumer.receive(millis);
	    	// A timeout returns null. Nothing is counted and no batch is checked.
	    	if (msg != null) {
		        if (isAdaptivePacing()) {
			        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() +1);
			    }
		    	recvCount++;
		        if (isAdaptivePacing()) {
			        receiveBatch(); 
		        }
	    	}
	    }
	    return msg; 
	}

	/**
	 * Receives the next message from the message consumer if one is
	 * immediately available.
	 * 
	 * @return The next message produced for this message consumer; null if no
	 *         message is currently available.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public Message receiveNoWait() throws JMSException {
		if (consumer == null) {
			throw new JMSException("Managed Client Illegal State exception on Receive. Consumer is null.");
		}

	    Message msg; 
	    
	    synchronized (session) {
	    	msg = consumer.receiveNoWait();
	    	if (msg != null) {
		        if (isAdaptivePacing()) {
			        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() +1);
			    }
		    	recvCount++;
		        if (isAdaptivePacing()) {
			        receiveBatch(); 
		        }
	    	}
	    }
	    return msg; 
	}

	/**
	 * Closes the message consumer and all resources associated with it. Upon
	 * returning from this method, outstanding receive() and onMessage()
	 * operations are guaranteed to stop.
	 * 
	 * @throws javax.jms.JMSException
	 *             A general purpose exception.
	 */
	public void close() throws JMSException {
		if (consumer != null) {
		    synchronized (session) {
		    	try {
					// The pacer is stopped and the open batch committed before the delegate
					// closes. The finally block closes the delegate and drops this consumer from
					// the session's list even when that commit throws.
					if (isAdaptivePacing()) {
				        pacer.close(); 
				        session.consumerCommit();
					}
		    	} finally {
					consumer.close();
					
					if (isAdaptivePacing()) {
					    session.consumerList.remove(this);
					}
		    	}
		    }	
		}
	}

	/**
	 * Gets the consumer's prefetch count.
	 * 
	 * @return The client session's target prefetch count.
	 */
	public int getPrefetchCount() {
		if (consumer == null) {
			return 0;
		}

		return consumer.getPrefetchCount();
	}

	/**
	 * Gets the consumer's prefetch threshold.
	 * 
	 * @return The client session's target prefetch threshold.
	 */
	public int getPrefetchThreshold() {
		if (consumer == null) {
			return 0;
		}

		return consumer.getPrefetchThreshold();
	}

	/**
	 * Sets the message consumer's target prefetch count.
	 * 
	 * @param count
	 *            The target message prefetch count.
	 */
	public void setPrefetchCount(int count) throws JMSException {
		if (consumer != null) {
			consumer.setPrefetchCount(count);
		}
	}

	/**
	 * Sets the message consumer's target prefetch threshold.
	 * 
	 * @param threshold
	 *            The target message prefetch threshold.
	 */
	public void setPrefetchThreshold(int threshold) throws JMSException {
		if (consumer != null) {
			consumer.setPrefetchThreshold(threshold);
		}
	}
	
    /**
     * Send a BatchReceive event on the Consumer.
     */
	protected void receiveBatch() throws JMSException {
	    // Commits only when the in-wait count equals the batch size exactly. With a batch size of
	    // 10, the tenth counted message commits the session and the count restarts at 0.
	    if (pacer.getInWaitMessageCount() == getAdaptivePaceBatchSize()) {
	        // Callers already hold the session monitor. Java monitors are reentrant, so this nests
	        // without blocking and keeps the reset, commit and notify together.
	        synchronized (session) {
	            try {
	            	// The count is cleared before the commit. If the commit throws, that batch's
	            	// messages are not counted toward the next batch.
	            	pacer.setInWaitMessageCount(0);
	    	        session.consumerCommit();
	                setSendSkip();
	                session.notifyAll();
	    	    	batchCount++;
				}
				catch (JMSException ex) {
					// Only the commit failure's message text is kept, linked under a pacing
					// exception. The caller never receives the original exception object.
					throwPacingException(ex.getMessage()); 
				}
	        }
	    }
	}

    /**
     * Throw a JMSException on the Consumer.
     */
	private void throwPacingException(String msg) throws JMSException {
		JMSException excp;  

		// The outer message depends on the session's type: topic, queue, or generic.
		if (session instanceof progress.message.jclient.mp.TopicSession) {
	        excp = new JMSException("Managed Client Topic Subscriber pacing protocol exception (see Linked Exception for root cause).");
		}
		else if (session instanceof progress.message.jclient.mp.QueueSession) {
	        excp = new JMSException("Managed Client Queue Receiver pacing protocol exception (see Linked Exception for root cause).");
		}
		else {
	        excp = new JMSException("Managed Client Message Consumer pacing protocol exception (see Linked Exception for root cause).");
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
    	return recvCount;
    }

    public int getInWaitMessageCount() {
    	return (pacer == null) ? 0 : pacer.getInWaitMessageCount();
    }

    public String getAdaptivePaceStatistics() {
    	long tFlushCount = (pacer == null) ? 0 : pacer.tFlushCount;
    	try {
			// The listener's own message count is included only when a listener is set. If reading
			// the listener throws, that count is shown as [null].
			if (getMessageListener() != null) {
		    	return "Batch Receive[" + batchCount + "], Timer Flush[" + tFlushCount + 
		               "], Consumer Message Count[" + recvCount + "], Listener Message Count[" + 
		               ((MessageListener)getMessageListener()).getMessageCount() + "]";
			}
		} catch (JMSException ex) {
	    	return "Batch Receive[" + batchCount + "], Timer Flush[" + tFlushCount + 
		           "], Consumer Message Count[" + recvCount + "], Listener Message Count [null]";
		}
		return "Batch Receive[" + batchCount + "], Timer Flush[" + tFlushCount + 
        		"], Consumer Message Count[" + recvCount + "]";
    	
    }

	/**
	 * Leaves the delegate consumer and the session null. Methods that check the consumer then
	 * return defaults or throw.
	 */
	MessageConsumer() {}
}
