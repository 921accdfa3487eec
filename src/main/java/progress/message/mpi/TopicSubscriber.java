package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * An instance of the TopicSubscriber class provides the Adaptive Pacing
 * constructs for a dependent TopicSubscriber.
 */
public class TopicSubscriber extends MessageConsumer implements progress.message.jclient.mp.TopicSubscriber {
	private javax.jms.TopicSubscriber subscriber = null;

	TopicSubscriber(javax.jms.TopicSubscriber topicSubscriber, String subscriberId, Session subscriberSession) {
		super(topicSubscriber, subscriberId, subscriberSession);

		subscriber = topicSubscriber;
	}

	/**
	 * Gets the Topic associated with this subscriber.
	 * 
	 * @return The subscriber's topic.
	 * 
	 * @exception javax.jms.JMSException
	 *                A general purpose exception.
	 */
	public Topic getTopic() throws JMSException {
		if (subscriber != null) {
			return subscriber.getTopic();
		}

		return null;
	}

	/**
	 * Gets whether messages published by its own connection are delivered to this subscriber.
	 * 
	 * @return The subscriber's noLocal attribute.
	 * 
	 * @exception javax.jms.JMSException
	 *                A general purpose exception.
	 */
	public boolean getNoLocal() throws JMSException {
		if (subscriber != null) {
			return subscriber.getNoLocal();
		}

		return false;
	}
}
