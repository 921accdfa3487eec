package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageListener implements javax.jms.MessageListener {
	private javax.jms.MessageListener listener = null;

    private MessageConsumer consumer = null;

    private long msgCounter = 0L;

	/**
	 * Initializes a new instance of the MessageListener class.
	 * 
	 * @param messageListener
	 *            The message listener to encapsulate.
	 * @param consumerObject 
	 * 			  The message consumer for this listener.
	 */
	MessageListener(javax.jms.MessageListener messageListener, MessageConsumer consumerObject) {
		super();

		listener = messageListener;
		consumer = consumerObject; 
	}

	/**
	 * Handles the delivery of a message to the listener.
	 * 
	 * @param message
	 *            The message to deliver.
	 */
	public void onMessage(Message message) {
		listener.onMessage(message);
        msgCounter++;
		if (consumer.isAdaptivePacing()) {
		    consumer.pacer.setInWaitMessageCount(consumer.pacer.getInWaitMessageCount() + 1);
	    	try {
				consumer.receiveBatch();
			} catch (JMSException ex) {
				System.out.println("Listener Adaptive Pacing protocol exception. " + ex.getMessage()); 
				ex.printStackTrace(); 
			} 
	    }
	}
	
	/**
	 * Returns the number of messages delivered to this listener.
	 */
	public long getMessageCount() {
		return msgCounter;
	}
}
