/*
 * Wraps a session from the underlying client library and forwards most calls to it, adding a null
 * guard, usually a lock on this object, and an adaptive pacing mode fixed from the Connection at
 * construction. In pacing mode a session holds either producers or consumers: the HAS_PRODUCER and
 * HAS_CONSUMER flags block the other side, and created wrappers are kept in producerList or
 * consumerList. The public commit, rollback and getTransacted do nothing or report false in that
 * mode; the protected producerCommit and consumerCommit reset each listed pacer's waiting count
 * before committing, and close() shuts those pacers down. After close the session reference is
 * null, and methods then return a default such as null, -1, false or 0, or throw JMSException.
 */
package progress.message.mpi;

import java.io.Serializable;
import java.util.ListIterator;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.w3c.dom.Document;

import progress.message.jclient.MultiTopic;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;

public class Session implements progress.message.jclient.mp.Session {

	/**
	 * Null when built with the no-argument constructor and after close(); each method tests it
	 * before forwarding.
	 */
	private progress.message.jclient.Session session = null;
	private Connection connection = null;
	private String SessionID;
	private String SessionName;

	/**
	 * These defaults stay in effect only for the no-argument constructor; the other constructor
	 * replaces them with the connection's values.
	 */
	private final int ADAPTIVE_PACING_BATCH_SIZE_DEFAULT = 10;
	private final int ADAPTIVE_PACING_TIMER_DEFAULT = 1;

	private int ADAPTIVE_PACING_BATCH_SIZE = ADAPTIVE_PACING_BATCH_SIZE_DEFAULT;
	private int ADAPTIVE_PACING_TIMER = ADAPTIVE_PACING_TIMER_DEFAULT;
	/**
	 * Has no setter, so the pacing mode chosen at construction lasts for the life of the session.
	 */
	private boolean ENABLE_ADAPTIVE_PACING = false;

	
	/**
	 * Raw Vectors filled only in pacing mode; producerCommit and close cast producer entries to
	 * MessageProducer, and consumerCommit and close cast consumer entries to MessageConsumer, to
	 * reach their pacer.
	 */
	protected Vector producerList;
	protected Vector consumerList;
	
	/**
	 * Package-private so QueueSession can read and set them; they only go from false to true, and
	 * close() does not reset them.
	 */
	boolean HAS_PRODUCER = false;
	boolean HAS_CONSUMER = false;


	Session() {
		this.producerList = new Vector();
		this.consumerList = new Vector();		
	}


	/**
	 * Copies the pacing flag, batch size and timer from the connection once, so later changes on
	 * the connection are not seen here; Connection must not be null.
	 */
	Session(javax.jms.Session Session, Connection Connection, String SessionID, String SessionName) {
		this.producerList = new Vector();
		this.consumerList = new Vector();
		this.SessionID = SessionID;
		this.SessionName = SessionName;
		this.connection = Connection;
		this.session = (progress.message.jclient.Session) Session;
		this.ENABLE_ADAPTIVE_PACING = this.connection.getAdaptivePacing();
		this.ADAPTIVE_PACING_BATCH_SIZE = this.connection.getAdaptivePacingBatchSize();
		this.ADAPTIVE_PACING_TIMER = this.connection.getAdaptivePacingTimer();
	}


	public XMLMessage createXMLMessage() throws JMSException {
		// A closed session yields null rather than an exception, so callers must check the result.
		if (this.session == null) return null;
		return this.session.createXMLMessage();
	}


	public XMLMessage createXMLMessage(String text) throws JMSException {
		if (this.session == null) return null;
		return this.session.createXMLMessage(text);
	}


	public XMLMessage createXMLMessage(Document doc) throws JMSException {
		if (this.session == null) return null;
		return this.session.createXMLMessage(doc);
	}


	public MultipartMessage createMultipartMessage() throws JMSException {
		if (this.session == null) return null;
		return this.session.createMultipartMessage();
	}


	public void commit(String transactionID) throws JMSException {
		if (this.session == null) return;
		// In pacing mode this returns without committing and without raising an error.
		if (this.getAdaptivePacing()) return;
		synchronized (this) {
			this.session.commit(transactionID);
		}
	}


	public void commit(String transactionID, long timeout) throws JMSException {
		if (this.session == null) return;
		if (this.getAdaptivePacing()) return;
		synchronized (this) {
			this.session.commit(transactionID, timeout);
		}
	}


	public void setTxnBatchSize(int value) throws JMSException {
		if (this.session == null) return;
		this.session.setTxnBatchSize(value);
	}


	public int getTxnBatchSize() throws JMSException {
		// -1 stands for no session, since there is no underlying value to report.
		if (this.session == null) return -1;
		return this.session.getTxnBatchSize();
	}


	public void setAckBatchingEnabled(boolean batchAck) throws JMSException {
		if (this.session == null) return;
		this.session.setAckBatchingEnabled(batchAck);
	}


	public int getAcknowledgeMode() throws JMSException {
		if (this.session == null) return -1;
		return this.session.getAcknowledgeMode();
	}


	/**
	 * Every producer gets this same id, so it does not tell producers apart.
	 */
	public javax.jms.MessageProducer createProducer(Destination destination) throws JMSException {
		MessageProducer producer;
		String id = "UNMANAGED" + "/MessageProducerId:" + "default";
		// The mixed-mode check, the creation and the flag update share one lock, so two threads
		// cannot both pass the check. Example: with pacing on, createConsumer sets HAS_CONSUMER,
		// and a later createProducer throws here.
		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			if (getAdaptivePacing() && this.HAS_CONSUMER) {
				throw new JMSException("Adaptive Pacing session exception. Session already has a Consumer defined.  Mixed mode sessions not supported.");
			} else {
				producer = new MessageProducer(this.session.createProducer(destination), id, this);
			}
			if (getAdaptivePacing()) {
				this.producerList.add(producer);
			}
			this.HAS_PRODUCER = true;
			return producer;
		}
	}


	public javax.jms.MessageConsumer createConsumer(Destination destination) throws JMSException {
		MessageConsumer consumer;
		String id = "UNMANAGED" + "/MessageConsumerId:" + "default";		
		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is null.");
			}
			// Only this single-argument overload allows a consumer under pacing, and then only if
			// no producer exists; QueueSession.createSender also sets HAS_PRODUCER, so a sender
			// blocks it too.
			if (getAdaptivePacing() && this.HAS_PRODUCER) {
				throw new JMSException("Adaptive Pacing session exception. Session already has a Producer defined.  Mixed mode sessions not supported.");
			} else {
					consumer = new MessageConsumer(this.session.createConsumer(destination), id, this);
			}
			if (getAdaptivePacing()) {
				this.consumerList.add(consumer);
			}
			this.HAS_CONSUMER = true;
			return consumer;
		}
	}


	public javax.jms.MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		MessageConsumer consumer;
		String id = "UNMANAGED" + "/MessageConsumerId:" + "default";		
		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is null.");
			}
			// Unlike the single-argument overload, this one refuses a consumer under pacing even
			// with no producer present.
			if (getAdaptivePacing()) {
				throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			consumer = new MessageConsumer(this.session.createConsumer(destination, messageSelector), id, this);
			if (getAdaptivePacing()) {
				this.consumerList.add(consumer);
			}
			this.HAS_CONSUMER = true;
			return consumer;
		}
	}


	public javax.jms.MessageConsumer createConsumer(Destination destination, String messageSelector, boolean NoLocal) throws JMSException {
		MessageConsumer consumer;
		String id = "UNMANAGED" + "/MessageConsumerId:" + "default";				
		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is null.");
			}
			if (getAdaptivePacing()) {
				throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			consumer = new MessageConsumer(this.session.createConsumer(destination, messageSelector, NoLocal), id, this);
			if (getAdaptivePacing()) {
				this.consumerList.add(consumer);
			}
			this.HAS_CONSUMER = true;
			return consumer;
		}
	}


	public Queue createQueue(String queueName) throws JMSException {
		Queue queue;
		// The null test runs before the lock is taken; only the underlying call runs under it.
		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			queue = this.session.createQueue(queueName);
		}
		return queue;
	}


	public Topic createTopic(String topicName) throws JMSException {
		Topic topic;
		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			topic = this.session.createTopic(topicName);
		}
		return topic;
	}


	public MultiTopic createMultiTopic() throws JMSException {
		MultiTopic multiTopic;
		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			multiTopic = this.session.createMultiTopic();
		}
		return multiTopic;
	}


	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName) throws JMSException {
		TopicSubscriber topicSubscriber;
		String id = "UNMANAGED" + "/TopicDurableSubscriberId:" + "default";

		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			// All four durable-subscriber overloads refuse outright under pacing and otherwise
			// wrap the subscriber with a fixed id.
			if (getAdaptivePacing()) {
				throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			topicSubscriber = new TopicSubscriber(this.session.createDurableSubscriber(topic, subscriptionName), id, this);
			if (getAdaptivePacing()) {
				this.consumerList.add(topicSubscriber);
			}
			this.HAS_CONSUMER = true;
			return topicSubscriber;
		}
	}


	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector, boolean noLocal) throws JMSException {
		TopicSubscriber topicSubscriber;
		String id = "UNMANAGED" + "/TopicDurableSubscriberId:" + "default";

		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			if (getAdaptivePacing()) {
				throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			topicSubscriber = new TopicSubscriber(this.session.createDurableSubscriber(topic, subscriptionName, messageSelector, noLocal), id, this);
			if (getAdaptivePacing()) {
				this.consumerList.add(topicSubscriber);
			}
			this.HAS_CONSUMER = true;
			return topicSubscriber;
		}
	}


	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, long timeToLive) throws JMSException {
		TopicSubscriber topicSubscriber;
		String id = "UNMANAGED" + "/TopicDurableSubscriberId:" + "default";

		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			if (getAdaptivePacing()) {
				throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			topicSubscriber = new TopicSubscriber(this.session.createDurableSubscriber(topic, subscriptionName, timeToLive), id, this);
			if (getAdaptivePacing()) {
				this.consumerList.add(topicSubscriber);
			}
			this.HAS_CONSUMER = true;
			return topicSubscriber;
		}
	}


	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String subscriptionName, String messageSelector, boolean noLocal, long timeToLive) throws JMSException {
		TopicSubscriber topicSubscriber;
		String id = "UNMANAGED" + "/TopicDurableSubscriberId:" + "default";
		synchronized (this) {
			if (this.session == null) {
				throw new JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			if (getAdaptivePacing()) {
				throw new JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			topicSubscriber = new TopicSubscriber(this.session.createDurableSubscriber(topic, subscriptionName, messageSelector, noLocal, timeToLive), id, this);
			if (getAdaptivePacing())
				this.consumerList.add(topicSubscriber);
			this.HAS_CONSUMER = true;
			return topicSubscriber;
		}
	}


	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		QueueBrowser queueBrowser;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			queueBrowser = this.session.createBrowser(queue);
		}
		return queueBrowser;
	}


	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		QueueBrowser queueBrowser;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			queueBrowser = this.session.createBrowser(queue, messageSelector);
		}
		return queueBrowser;
	}


	public TemporaryTopic createTemporaryTopic() throws JMSException {
		TemporaryTopic temporaryTopic;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			temporaryTopic = this.session.createTemporaryTopic();
		}
		return temporaryTopic;
	}


	public TemporaryQueue createTemporaryQueue() throws JMSException {
		TemporaryQueue temporaryQueue;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			temporaryQueue = this.session.createTemporaryQueue();
		}
		return temporaryQueue;
	}


	public TemporaryQueue createTemporaryQueue(String queueNameBase) throws JMSException {
		TemporaryQueue temporaryQueue;

		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			temporaryQueue = this.session.createTemporaryQueue(queueNameBase);
		}
		return temporaryQueue;
	}


	public void unsubscribe(String name) throws JMSException {
		// A closed session returns silently here, whereas createQueue and the other factories
		// throw.
		if (this.session == null) return;
		synchronized (this) {
			this.session.unsubscribe(name);
		}
	}


	/**
	 * Forwards without taking the session lock, as do the flow-to-disk and durable-order
	 * accessors.
	 */
	public void setFlowControlDisabled(boolean value) {
		if (this.session == null) return;
		this.session.setFlowControlDisabled(value);
	}


	public void setDurableMessageOrder(boolean durableSubscriberMessageOrder) {
		if (this.session == null) return;
		this.session.setDurableMessageOrder(durableSubscriberMessageOrder);
	}


	public boolean getDurableMessageOrder() {
		if (this.session == null) return false;
		return this.session.getDurableMessageOrder();
	}


	public void setFlowToDisk(int type) {
		if (this.session == null) return;
		this.session.setFlowToDisk(type);
	}


	public int getFlowToDisk() {
		// -1 stands for no session.
		if (this.session == null) return -1;
		return this.session.getFlowToDisk();
	}


	public void setSplitMultiTopicDelivery(boolean value) {
		if (this.session == null) return;
		synchronized (this) {
			this.session.setSplitMultiTopicDelivery(value);
		}
	}


	public boolean getSplitMultiTopicDelivery() {
		boolean response;
		if (this.session == null) return false;
		synchronized (this) {
			response = this.session.getSplitMultiTopicDelivery();
		}
		return response;
	}


	public BytesMessage createBytesMessage() throws JMSException {
		BytesMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createBytesMessage();
		}
		return response;
	}


	public MapMessage createMapMessage() throws JMSException {
		MapMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createMapMessage();
		}
		return response;
	}


	public Message createMessage() throws JMSException {
		Message response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createMessage();
		}
		return response;
	}


	public ObjectMessage createObjectMessage() throws JMSException {
		ObjectMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createObjectMessage();
		}
		return response;
	}


	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		ObjectMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createObjectMessage(object);
		}
		return response;
	}


	public StreamMessage createStreamMessage() throws JMSException {
		StreamMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createStreamMessage();
		}
		return response;
	}


	public TextMessage createTextMessage() throws JMSException {
		TextMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createTextMessage();
		}
		return response;
	}


	public TextMessage createTextMessage(String text) throws JMSException {
		TextMessage response;
		if (this.session == null) return null;
		synchronized (this) {
			response = this.session.createTextMessage(text);
		}
		return response;
	}


	public boolean getTransacted() throws JMSException {
		if (this.session == null) return false;
		// Reports false under pacing whatever the underlying session's setting is.
		if (getAdaptivePacing()) return false;
		return this.session.getTransacted();
	}


	public void commit() throws JMSException {
		synchronized (this) {
			if (this.session == null) return;
			// Under pacing the commit is skipped silently; only producerCommit and consumerCommit
			// reach the underlying commit in that mode.
			if (getAdaptivePacing()) {
				return;
			}
			this.session.commit();
			return;
		}
	}


	/**
	 * Under pacing, sets each listed producer's pacer waiting count to 0, then commits the
	 * underlying session in every mode. The list is walked while holding the lock that
	 * createProducer also takes when adding.
	 */
	protected void producerCommit() throws JMSException {
		if (this.session == null) return;
		synchronized (this) {
			if (getAdaptivePacing()) {
				ListIterator iterator = this.producerList.listIterator();
				while (iterator.hasNext()) {
					((MessageProducer) iterator.next()).pacer.setInWaitMessageCount(0);
				}
			}
			this.session.commit();
		}
	}


	/**
	 * Same as producerCommit, but resets the pacers of the listed consumers before committing.
	 */
	protected void consumerCommit() throws JMSException {
		if (this.session == null) return;
		synchronized (this) {
			if (getAdaptivePacing()) {
				ListIterator iterator = this.consumerList.listIterator();
				while (iterator.hasNext()) {
					((MessageConsumer) iterator.next()).pacer.setInWaitMessageCount(0);  
				}
			}
			this.session.commit();
		}
	}


	public void rollback() throws JMSException {
		// Unlike commit, a closed session makes rollback throw instead of returning quietly.
		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		} 
		synchronized (this) {
			if (getAdaptivePacing()) {
				return;
			}
			this.session.rollback();
			return;
		}
	}


	/**
	 * Returns silently if either the connection or the session is null. Under pacing it pauses up
	 * to 200 ms, closes the pacer of each listed consumer, or if there are none each listed
	 * producer, and removes them from the list. It then closes the underlying session and nulls
	 * the reference, after which guarded methods take their closed path.
	 */
	public void close() throws JMSException {
		ListIterator iterator = null;

		if (this.connection == null) return;
		if (this.session == null) return;
		synchronized (this) {
			if (getAdaptivePacing()) {
				try {
					// wait releases this object's lock during the pause, so other synchronized
					// calls can run, and a notify on this object ends it early. If interrupted,
					// the JMSException is thrown before the underlying session is closed, so it
					// stays open.
					this.wait(200);
				} catch (InterruptedException ie) {
					throw new JMSException("Managed Client session close() exception. Interrupted Wait: " + ie.getMessage());
				}
			}
			if (getAdaptivePacing()) {
				// The else-if handles only one list; the mixed-mode checks at creation keep at
				// most one of them filled under pacing.
				if (!this.consumerList.isEmpty()) {
					iterator = this.consumerList.listIterator();
					MessageConsumer consumer;
					while (iterator.hasNext()) {
						consumer = (MessageConsumer) iterator.next();
						consumer.pacer.close();
						// Removing through the iterator avoids ConcurrentModificationException
						// while walking the Vector.
						iterator.remove();
					}
				} else if (!this.producerList.isEmpty()) {
					iterator = this.producerList.listIterator();
					MessageProducer producer;
					while (iterator.hasNext()) {
						producer = (MessageProducer) iterator.next();
						producer.pacer.close();
						iterator.remove();
					}
				}
			}
			this.session.close();
			// Nulling the reference makes a second close() return at the guard above instead of
			// closing twice.
			this.session = null;
		}
	}


	public void recover() throws JMSException {
		if (this.session == null) {
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}	
		synchronized (this) {
			this.session.recover();
		}
	}


	public javax.jms.MessageListener getMessageListener() throws JMSException {
		if (this.session == null) return null;
		return this.session.getMessageListener();
	}


	public void setMessageListener(javax.jms.MessageListener listener) throws JMSException {
		if (this.session == null) return;
		// Under pacing a session-wide listener is refused, even though a closed session just
		// returns above.
		if (getAdaptivePacing()) {
			throw new JMSException("Adaptive Pacing session Consumer exception. Session does not support dedicated Listeners.");
		}
		this.session.setMessageListener(listener);
	}


	public void run() {
		if (this.session == null) return;
		// The underlying run() executes while holding this session's lock, so other synchronized
		// calls wait until it returns.
		synchronized (this) {
			this.session.run();
		}
	}


	public String getSessionID() {
		return this.SessionID;
	}


	public String getSessionName() {
		return this.SessionName;
	}


	public boolean getAdaptivePacing() {
		return this.ENABLE_ADAPTIVE_PACING;
	}


	/**
	 * Only stored; within this class the value is read back only by the getter, so existing pacers
	 * are not changed here.
	 */
	public void setAdaptivePacingBatchSize(int adaptivePacingBatchSize) {
		this.ADAPTIVE_PACING_BATCH_SIZE = adaptivePacingBatchSize;
	}


	public int getAdaptivePacingBatchSize() {
		return this.ADAPTIVE_PACING_BATCH_SIZE;
	}


	public void setAdaptivePacingTimer(int adaptivePacingTimer) {
		this.ADAPTIVE_PACING_TIMER = adaptivePacingTimer;
	}


	public int getAdaptivePacingTimer() {
		return this.ADAPTIVE_PACING_TIMER;
	}


	public void setSendTimeout(int milliseconds) throws JMSException {
		if (this.session == null) return;
		// Under pacing only a positive timeout is refused: setSendTimeout(0) or a negative value
		// is still forwarded, while setSendTimeout(500) throws.
		if (getAdaptivePacing() && milliseconds > 0) {
			throw new JMSException("Send timeout not supported with Adaptive Pacing.");
		}
		this.session.setSendTimeout(milliseconds);
	}


	public int getSendTimeout() {
		// 0 stands for no session.
		if (this.session == null) return 0;
		return this.session.getSendTimeout();
	}


}
