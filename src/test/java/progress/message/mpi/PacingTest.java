/*
 * Exercises the wrappers of this package around the Sonic client: plain wrapped connections must
 * pass calls through, while paced ones commit sends and receives in batches of a set size or when
 * a timer fires. Paced ones must also refuse transacted, mixed and unsupported sessions, commit
 * what is pending when a producer or consumer closes, and stop their pacer threads when a session
 * or connection closes. Before each test, two started Sonic connections and a queue with a fresh
 * name are opened. The wrapped objects use one connection, while a plain session on the other puts
 * messages and counts, by consuming them, what has been committed.
 */
package progress.message.mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PacingTest {
	/**
	 * Static because JUnit makes a new instance for each test; incrementing it gives every test
	 * its own queue name (PacingTest1, PacingTest2, …), so messages left by one test are never
	 * counted by another.
	 */
	private static int counter;
	private progress.message.jclient.QueueConnection sonic;
	/**
	 * Never wrapped: it only puts and drains messages, so it sees just what the paced side has
	 * committed.
	 */
	private progress.message.jclient.QueueConnection plain;
	private javax.jms.QueueSession plainSession;
	private Queue queue;

	@Before
	public void connect() throws JMSException {
		sonic = new progress.message.jclient.QueueConnection();
		sonic.start();
		plain = new progress.message.jclient.QueueConnection();
		plain.start();
		plainSession = plain.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		queue = plainSession.createQueue("PacingTest" + (++counter));
	}

	@After
	public void disconnect() throws JMSException {
		sonic.close();
		plain.close();
	}

	/**
	 * Builds a paced wrapper over the shared Sonic connection; batchSize is the number of sends or
	 * receives per commit, and the tests expect a timer of 50 to flush a partial batch well inside
	 * the five-second wait of await.
	 */
	private QueueConnection paced(int batchSize, int timer) {
		QueueConnection connection = new QueueConnection(sonic, "paced");
		connection.setAdaptivePacing(true);
		connection.setAdaptivePacingBatchSize(batchSize);
		connection.setAdaptivePacingTimer(timer);
		return connection;
	}

	/** How many messages a plain receiver can take from the queue now. */
	private int drain() throws JMSException {
		javax.jms.QueueReceiver receiver = plainSession.createReceiver(queue);
		int n = 0;
		while (receiver.receiveNoWait() != null) {
			n++;
		}
		receiver.close();
		return n;
	}

	/**
	 * The sender is left open; closing the plain connection after the test closes it.
	 */
	private void put(int count) throws JMSException {
		javax.jms.QueueSender sender = plainSession.createSender(queue);
		for (int i = 0; i < count; i++) {
			sender.send(plainSession.createTextMessage("m" + i));
		}
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 10 ms and fails the test once five seconds pass without the condition holding,
	 * so conditions that consume, such as drain, must accumulate their counts.
	 */
	private static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			assertTrue("waited in vain", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private interface Call {
		Object run() throws JMSException;
	}

	/**
	 * fail throws an AssertionError, which is not a JMSException and so escapes the catch; a
	 * refusal passes only if its message contains the expected text.
	 */
	private static void assertRefused(String expected, Call call) {
		try {
			call.run();
			fail("not refused");
		} catch (JMSException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void wrappedConnectionsPassCallsToTheSonicObjects() throws Exception {
		QueueConnection connection = new QueueConnection(sonic, "plain");
		javax.jms.QueueSession session = connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		javax.jms.QueueSender sender = session.createSender(queue);
		// assertSame shows that the wrapper hands back the very Queue object it was given, not a
		// copy.
		assertSame(queue, sender.getQueue());
		TextMessage sent = session.createTextMessage("hello");
		sent.setIntProperty("n", 7);
		sender.send(sent);
		QueueBrowser browser = session.createBrowser(queue);
		assertEquals(1, Collections.list(browser.getEnumeration()).size());
		javax.jms.QueueReceiver receiver = session.createReceiver(queue);
		assertSame(queue, receiver.getQueue());
		TextMessage got = (TextMessage) receiver.receive(1000);
		assertEquals("hello", got.getText());
		assertEquals(7, got.getIntProperty("n"));
		// Clearing the listener must leave the receiver usable for synchronous receive, which the
		// second send checks.
		receiver.setMessageListener(null);
		assertNull(receiver.getMessageListener());
		sender.send(sent);
		assertEquals("hello", ((TextMessage) receiver.receive(1000)).getText());

		progress.message.jclient.Connection topicSonic = new progress.message.jclient.Connection();
		Connection topics = new Connection(topicSonic, "topics");
		// The client id is set before start because a durable subscription is found again by
		// client id and name.
		topics.setClientID("client");
		topics.start();
		javax.jms.Session ts = topics.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		Topic topic = ts.createTopic("PacingTest.topic" + counter);
		javax.jms.TopicSubscriber durable = ts.createDurableSubscriber(topic, "sub");
		assertSame(topic, durable.getTopic());
		assertFalse(durable.getNoLocal());
		durable.close();
		// Sent while the durable subscriber is closed; reopening it under the same name must still
		// deliver the message.
		ts.createProducer(topic).send(ts.createTextMessage("while away"));
		durable = ts.createDurableSubscriber(topic, "sub");
		assertEquals("while away", ((TextMessage) durable.receive(1000)).getText());
		durable.close();
		ts.unsubscribe("sub");
		topics.close();
	}

	@Test
	public void pacedSendsAreCommittedExactlyAtTheBatchSize() throws Exception {
		javax.jms.QueueSession session = paced(3, 5000).createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		// The paced session reports itself as not transacted even though it commits in batches.
		assertFalse(session.getTransacted());
		QueueSender sender = (QueueSender) session.createSender(queue);
		sender.send(session.createTextMessage("1"));
		sender.send(session.createTextMessage("2"));
		// Two of a batch of three are still uncommitted, so the plain receiver sees nothing; the
		// third send commits all three at once.
		assertEquals(0, drain());
		sender.send(session.createTextMessage("3"));
		assertEquals(3, drain());
		assertEquals("Batch Send[1], Timer Flush[0], Message Count[3]", sender.getAdaptivePaceStatistics());
		session.close();
	}

	@Test
	public void theTimerFlushesAPartialBatch() throws Exception {
		// A batch of 10 is never filled by one message, so only the 50 timer can commit it.
		javax.jms.Session session = paced(10, 50).createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		final MessageProducer producer = (MessageProducer) session.createProducer(queue);
		producer.send(session.createTextMessage("alone"));
		final AtomicInteger received = new AtomicInteger();
		await(new Condition() {
			public boolean holds() throws Exception {
				// Adds each drain to the running total, since drain consumes what it counts.
				return received.addAndGet(drain()) == 1;
			}
		});
		assertTrue(producer.getAdaptivePaceStatistics().contains("Timer Flush[1]"));
		session.close();
	}

	@Test
	public void pacingRefusesTransactedAndMixedSessions() throws Exception {
		final QueueConnection connection = paced(3, 5000);
		assertRefused("may not be transacted", new Call() {
			public Object run() throws JMSException {
				return connection.createQueueSession(true, javax.jms.Session.AUTO_ACKNOWLEDGE);
			}
		});
		assertRefused("may not be transacted", new Call() {
			public Object run() throws JMSException {
				return connection.createSession(true, javax.jms.Session.AUTO_ACKNOWLEDGE);
			}
		});
		// Once a session has made a sender it refuses consumers, and one that has made a consumer
		// refuses both senders and producers.
		final javax.jms.QueueSession senderFirst = connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		senderFirst.createSender(queue);
		assertRefused("Mixed mode", new Call() {
			public Object run() throws JMSException {
				return senderFirst.createConsumer(queue);
			}
		});
		final javax.jms.QueueSession consumerFirst = connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		consumerFirst.createConsumer(queue);
		assertRefused("Mixed mode", new Call() {
			public Object run() throws JMSException {
				return consumerFirst.createSender(queue);
			}
		});
		assertRefused("Mixed mode", new Call() {
			public Object run() throws JMSException {
				return consumerFirst.createProducer(queue);
			}
		});
		senderFirst.close();
		consumerFirst.close();
	}

	@Test
	public void pacedReceivesAreCommittedInBatches() throws Exception {
		// Five messages with a batch of three: the first three receives, whether blocking, timed
		// or no-wait, make one committed batch.
		put(5);
		javax.jms.Session session = paced(3, 5000).createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = (MessageConsumer) session.createConsumer(queue);
		assertEquals("m0", ((TextMessage) consumer.receive()).getText());
		consumer.receive(1000);
		consumer.receiveNoWait();
		assertTrue(consumer.getAdaptivePaceStatistics().startsWith("Batch Receive[1]"));
		// The fourth receive is still uncommitted when the session closes, so it returns to the
		// queue beside the never-received fifth: 5 − 3 = 2.
		consumer.receive(1000);
		session.close();
		assertEquals("the uncommitted receive and the unreceived message", 2, drain());
	}

	@Test
	public void aPacedListenerCommitsInBatches() throws Exception {
		put(3);
		javax.jms.Session session = paced(3, 5000).createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		final MessageConsumer consumer = (MessageConsumer) session.createConsumer(queue);
		final AtomicInteger heard = new AtomicInteger();
		consumer.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				heard.incrementAndGet();
			}
		});
		// Waits for the batch to be committed, not for the listener, so that the count of three
		// and drain of 0 are checked after the commit.
		await(new Condition() {
			public boolean holds() {
				return consumer.getAdaptivePaceStatistics().startsWith("Batch Receive[1]");
			}
		});
		assertEquals(3, heard.get());
		assertTrue(consumer.getAdaptivePaceStatistics().endsWith("Listener Message Count[3]"));
		session.close();
		assertEquals(0, drain());
	}

	@Test
	public void pacingRefusesTheConsumersItDoesNotSupport() throws Exception {
		final javax.jms.QueueSession session = paced(3, 5000).createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		final Topic topic = session.createTopic("PacingTest.refused");
		// A selector, a queue receiver, a durable subscriber and a session-wide listener are each
		// refused, although createConsumer without a selector is allowed elsewhere.
		Call[] calls = {
			new Call() { public Object run() throws JMSException { return session.createConsumer(queue, "a = 1"); } },
			new Call() { public Object run() throws JMSException { return session.createReceiver(queue); } },
			new Call() { public Object run() throws JMSException { return session.createDurableSubscriber(topic, "sub"); } },
			new Call() { public Object run() throws JMSException { session.setMessageListener(null); return null; } },
		};
		for (Call call : calls) {
			assertRefused("Adaptive Pacing session", call);
		}
		session.close();
	}

	@Test
	public void closingAPacedProducerOrConsumerCommitsWhatIsPending() throws Exception {
		javax.jms.Session sending = paced(5, 5000).createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		javax.jms.MessageProducer producer = sending.createProducer(queue);
		producer.send(sending.createTextMessage("1"));
		producer.send(sending.createTextMessage("2"));
		assertEquals(0, drain());
		// Closing the producer commits the two pending sends without waiting for the timer or a
		// full batch.
		producer.close();
		assertEquals(2, drain());

		put(2);
		javax.jms.Session receiving = paced(5, 5000).createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		javax.jms.MessageConsumer consumer = receiving.createConsumer(queue);
		consumer.receive(1000);
		// The consumer is closed before its session so that its single receive is committed,
		// leaving just 1 of the 2 put messages.
		consumer.close();
		receiving.close();
		assertEquals("only the message never received", 1, drain());
	}

	@Test
	public void closingAPacedSessionOrItsConnectionStopsItsPacers() throws Exception {
		javax.jms.Session session = paced(5, 20).createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = (MessageProducer) session.createProducer(queue);
		// pacer is the thread that flushes on the timer; it must be running from the moment the
		// producer exists.
		assertTrue(producer.pacer.isAlive());
		session.close();
		producer.pacer.join(2000);
		assertFalse(producer.pacer.isAlive());
		// A closed paced session is expected to give null rather than throw.
		assertNull(session.createTextMessage("closed"));

		QueueConnection sending = paced(5, 20);
		javax.jms.QueueSession queueSession = sending.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
		QueueSender sender = (QueueSender) queueSession.createSender(queue);
		// Leaves a send pending so that the connection closes with an uncommitted batch.
		sender.send(queueSession.createTextMessage("1"));
		Connection receiving = paced(5, 20);
		MessageConsumer consumer = (MessageConsumer) receiving.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
		// Closing only the connections, not their sessions, must still end both pacer threads,
		// each given two seconds to finish.
		sending.close();
		receiving.close();
		sender.pacer.join(2000);
		consumer.pacer.join(2000);
		assertFalse(sender.pacer.isAlive());
		assertFalse(consumer.pacer.isAlive());
	}
}
