/*
 * Drives LargeOutputStreamController and LargeInputStreamController end to end, and checks what
 * each side puts on the wire, reads back, refuses and reports. Each test runs on topics named
 * after a fresh counter value, so no test reads another's messages. Helpers build the controllers
 * from an env table and record everything they open in toClose, which teardown closes in reverse.
 * Both listeners feed blocking queues that tests poll for up to five seconds. Raw sessions on the
 * same topics either watch the sender's segments or inject hand-made ones, which reach the
 * receiver's reorder, duplicate, restart and error paths.
 */
package com.bradetec.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradetec.stream.impl.LargeInputStreamController;
import com.bradetec.stream.impl.LargeOutputStreamController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.jclient.Connection;

public class SonicStreamTest {
    private static int counter;
    private String topic;
    /**
     * Kept in creation order; each connection is added before the controller built on it.
     */
    private final List<Object> toClose = new ArrayList<Object>();
    /**
     * Each entry pairs the stream an error concerns (or null) with the exception; listener threads
     * add, nextError polls.
     */
    private final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<Object[]>();
    private final BlockingQueue<Message> notifications = new LinkedBlockingQueue<Message>();
    /**
     * One listener is shared by every controller of a test, so nextError hears input-side and
     * output-side errors alike.
     */
    private final SonicStreamExceptionListener errorListener = new SonicStreamExceptionListener() {
        public void onStreamException(SonicStream ss, SonicStreamException sse) {
            errors.add(new Object[] {ss, sse});
        }
    };

    @Before
    public void uniqueTopics() {
        // Pre-increment makes the first topic SonicStreamTest1, with its streams on
        // SonicStreamTest1.stream and notifications on SonicStreamTest1.notify.
        topic = "SonicStreamTest" + (++counter);
    }

    /** Controllers, then their connections; a controller whose stream failed may refuse to close. */
    @After
    public void closeAll() {
        // Walking backwards reaches each controller before the connection that was added just
        // ahead of it.
        for (int i = toClose.size() - 1; i >= 0; i--) {
            try {
                // Reflection lets one loop close Connections and controllers, which share no
                // common type here.
                toClose.get(i).getClass().getMethod("close").invoke(toClose.get(i));
            } catch (Exception e) {
                // closing what a test left failed
            }
        }
    }

    /**
     * segmentSize is in bytes, timeoutSeconds bounds waits for segments, and windowKB is the
     * read-ahead window in kilobytes; the window test passes 1 and expects under 1024 bytes plus
     * one segment to be held.
     */
    private Hashtable env(int segmentSize, int timeoutSeconds, int windowKB) {
        Hashtable env = new Hashtable();
        env.put("StreamTopicProperty", topic + ".stream");
        env.put("StreamNotifictionTopicProperty", topic + ".notify");
        // Named topics rather than temporary ones let the raw producer and the wire consumer reach
        // the same stream topic.
        env.put("UseTempStreamTopicProperty", Boolean.FALSE);
        // This name comes back to the sender as STR_RECEIVER_NAME on every notification.
        env.put("ApplicationNameProperty", "receiverApp");
        env.put("SegmentSizeProperty", segmentSize);
        env.put("SegmentTimeoutProperty", timeoutSeconds);
        env.put("ReadaheadWindowSizeProperty", windowKB);
        env.put("DeliveryModeProperty", DeliveryMode.NON_PERSISTENT);
        env.put("DebugFlagsProperty", 0);
        return env;
    }

    private <T> T closing(T o) {
        toClose.add(o);
        return o;
    }

    private Connection connection() throws Exception {
        return closing(new Connection());
    }

    private LargeOutputStreamController sender(int segmentSize) throws Exception {
        // Only the segment size varies for senders; the timeout and window are fixed at 5 seconds
        // and 1024.
        LargeOutputStreamController out = closing(new LargeOutputStreamController(env(segmentSize, 5, 1024), connection()));
        out.registerExceptionListener(errorListener);
        out.registerNotificationListener(new SonicStreamListener() {
            public void onStreamNotification(String streamId, Message msg) {
                notifications.add(msg);
            }
        });
        return out;
    }

    private LargeInputStreamController receiver(Connection con, int timeoutSeconds, int windowKB) throws Exception {
        LargeInputStreamController in = closing(new LargeInputStreamController(env(100, timeoutSeconds, windowKB), con));
        in.registerExceptionListener(errorListener);
        return in;
    }

    private LargeInputStreamController receiver() throws Exception {
        return receiver(connection(), 5, 1024);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes bytes(n) repeatable, so sent and expected data match
        // without being stored twice.
        new Random(n).nextBytes(b);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[300];
        // A 300-byte buffer does not line up with segment sizes, so reads cross segment
        // boundaries; the loop stops only at -1.
        for (int n; (n = in.read(buf, 0, buf.length)) >= 0; ) {
            all.write(buf, 0, n);
        }
        return all.toByteArray();
    }

    /**
     * Releasing after one write is what ends the stream, so the receiver sees it complete.
     */
    private static SonicStream send(LargeOutputStreamController out, String id, byte[] data) throws IOException {
        SonicStream ss = out.createStream(id);
        ss.getOutputStream().write(data);
        out.releaseStream(ss);
        return ss;
    }

    /** A raw stream message on the stream topic, as a sender would make it. */
    private Message segment(Session session, String id, long seq, long timestamp, byte[] body, boolean last) throws Exception {
        BytesMessage msg = session.createBytesMessage();
        msg.writeBytes(body);
        msg.setStringProperty("SonicStream_streamId", id);
        // Sequence 0 marks the header; the timestamp ties all segments to one run of the stream.
        msg.setLongProperty("SonicStreamX_seq", seq);
        msg.setLongProperty("SonicStreamX_timestamp", timestamp);
        // Flag value 1 marks the last segment, as the sender's own last segment is checked to
        // carry.
        if (last) {
            msg.setIntProperty("SonicStreamX_flags", 1);
        }
        // The reply-to lets notifications about raw streams reach a sender(100) listening on the
        // notify topic.
        msg.setJMSReplyTo(session.createTopic(topic + ".notify"));
        return msg;
    }

    private MessageProducer rawProducer(Session session) throws Exception {
        return session.createProducer(session.createTopic(topic + ".stream"));
    }

    private Session rawSession() throws Exception {
        Connection con = connection();
        // Started before use so raw consumers receive without further calls.
        con.start();
        return con.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /** The next error heard: the stream it concerns and the exception. */
    private Object[] nextError(int code) throws InterruptedException {
        // Null after five seconds means nothing was reported.
        Object[] error = errors.poll(5, TimeUnit.SECONDS);
        assertNotNull("no error heard", error);
        SonicStreamException sse = (SonicStreamException) error[1];
        // The exception's message doubles as the assertion text, so a wrong code shows what was
        // reported.
        assertEquals(sse.getMessage(), code, sse.getErrorCode());
        return error;
    }

    private interface Call {
        void run() throws Exception;
    }

    /** The SonicStreamException the call throws, which must carry this code. */
    private static SonicStreamException assertFails(int code, Call call) throws Exception {
        // Returns the exception so callers can check its message; other exception types escape and
        // fail the test, and a normal return ends in AssertionError.
        try {
            call.run();
        } catch (SonicStreamException sse) {
            assertEquals(sse.getMessage(), code, sse.getErrorCode());
            return sse;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void sendsHeaderAndNumberedSegmentsOfAtMostTheSegmentSize() throws Exception {
        Session raw = rawSession();
        MessageConsumer wire = raw.createConsumer(raw.createTopic(topic + ".stream"));
        LargeOutputStreamController out = sender(1000);
        byte[] data = bytes(2500);

        SonicStream ss = out.createStream("s1");
        // Status is CREATED before any byte, TRANSFERRING after writes, and null once released.
        assertEquals(StreamStatus.STR_STATUS_CREATED, out.getCurrentStreamStatus().getStreamStatus());
        OutputStream os = ss.getOutputStream();
        os.write(data, 0, 1);
        os.write(data, 1, 1499);
        os.flush();
        for (int i = 1500; i < data.length; i++) {
            os.write(data[i]);
        }
        assertEquals(StreamStatus.STR_STATUS_TRANSFERRING, out.getCurrentStreamStatus().getStreamStatus());
        out.releaseStream(ss);
        assertNull(out.getCurrentStreamStatus());

        Message header = wire.receive(2000);
        assertEquals(0, header.getLongProperty("SonicStreamX_seq"));
        assertEquals("s1", header.getStringProperty("SonicStream_streamId"));
        // The header names the sender's notification destination as its reply-to.
        assertSame(out.getNotificationDestination(), header.getJMSReplyTo());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Writing 1 then 1499 bytes fills segment 1 with 1000 bytes; flush sends the other 500 as
        // segment 2; the last 1000 single-byte writes form segment 3, sent as the last one on
        // release.
        int[] sizes = {1000, 500, 1000};
        for (int seq = 1; seq <= sizes.length; seq++) {
            BytesMessage segment = (BytesMessage) wire.receive(2000);
            assertEquals(seq, segment.getLongProperty("SonicStreamX_seq"));
            // Every segment carries the header's timestamp.
            assertEquals(header.getLongProperty("SonicStreamX_timestamp"), segment.getLongProperty("SonicStreamX_timestamp"));
            assertEquals(seq == sizes.length, segment.propertyExists("SonicStreamX_flags"));
            byte[] b = new byte[(int) segment.getBodyLength()];
            assertEquals(sizes[seq - 1], segment.readBytes(b));
            body.write(b);
        }
        assertArrayEquals(data, body.toByteArray());
        StreamStatus status = ss.getStreamStatus();
        assertEquals(StreamStatus.STR_STATUS_TRANSFER_COMPLETE, status.getStreamStatus());
        assertEquals(2500, status.getBytesTransferred());
        // Four counts the header along with the three data segments.
        assertEquals(4, status.getSegmentsTransferred());
        assertTrue(status.getTransferEnd() >= status.getTransferStart());
    }

    @Test
    public void receivesPartialAndFullStreamsByteForByte() throws Exception {
        LargeInputStreamController in = receiver();
        LargeOutputStreamController out = sender(1000);
        // Nothing has been sent, so a one-second wait yields null.
        assertNull(in.getNextStream(1));

        byte[] first = bytes(3000);
        SonicStream sent = out.createStream("partial");
        sent.getOutputStream().write(first);
        // The stream is handed out while its sender is still writing.
        SonicStream partial = in.getNextStream(5);
        assertEquals("partial", partial.getStreamId());
        InputStream is = partial.getInputStream();
        assertEquals(first[0] & 0xff, is.read());
        // One byte read plus 100 skipped leaves indices 101 to 2999, which is 2899 bytes.
        assertEquals(100, is.skip(100));
        assertTrue(is.available() > 0);
        byte[] rest = new byte[2899];
        for (int off = 0; off < rest.length; ) {
            off += is.read(rest, off, rest.length - off);
        }
        assertArrayEquals(java.util.Arrays.copyOfRange(first, 101, 3000), rest);
        // No full stream yet, since the sender has not released its stream.
        assertFalse(in.isFullStreamAvailable());
        out.releaseStream(sent);
        // Releasing on the sender side turns the reader's next read into end of stream.
        assertEquals(-1, is.read());
        in.releaseStream(partial);

        byte[] second = bytes(7777);
        send(out, "full", second);
        SonicStream full = in.getNextFullStream(5);
        assertEquals("full", full.getStreamId());
        assertArrayEquals(second, readAll(full.getInputStream()));
        assertEquals(7777, full.getStreamStatus().getBytesTransferred());
        in.releaseStream(full);
        // After its release the stream no longer counts as available.
        assertFalse(in.isPartStreamAvailable());
    }

    @Test
    public void notifiesTheSenderOnTheStreamsAndTheDefaultDestination() throws Exception {
        LargeInputStreamController in = receiver();
        LargeOutputStreamController out = sender(100);
        send(out, "n1", bytes(10));
        SonicStream ss = in.getNextFullStream(5);

        // A notification built for the stream goes to that stream's notification destination; with
        // no exception it carries no error code.
        in.sendNotification(ss, in.buildSenderNotification(SonicStreamConstants.NOTIFY_REC_COMPLETED, ss, null));
        Message done = notifications.poll(5, TimeUnit.SECONDS);
        assertEquals("n1", done.getStringProperty(SonicStreamConstants.STR_ID));
        assertEquals(SonicStreamConstants.NOTIFY_REC_COMPLETED, done.getIntProperty(SonicStreamConstants.STR_NOTIFY_TYPE));
        assertEquals("receiverApp", done.getStringProperty(SonicStreamConstants.STR_RECEIVER_NAME));
        assertFalse(done.propertyExists(SonicStreamConstants.STR_RECEIVER_ERRORCODE));

        SonicStreamException cause = new SonicStreamException("try again", SonicStreamConstants.STRERROR_ERROR);
        // Without a stream it goes to the default destination, its reply-to is the receiver's
        // stream destination, and the code and text come from the cause.
        in.sendNotification(in.buildSenderNotification(SonicStreamConstants.NOTIFY_REC_RETRY_REQ, cause));
        Message retry = notifications.poll(5, TimeUnit.SECONDS);
        assertEquals(SonicStreamConstants.NOTIFY_REC_RETRY_REQ, retry.getIntProperty(SonicStreamConstants.STR_NOTIFY_TYPE));
        assertSame(in.getStreamDestination(), retry.getJMSReplyTo());
        assertEquals(SonicStreamConstants.STRERROR_ERROR, retry.getIntProperty(SonicStreamConstants.STR_RECEIVER_ERRORCODE));
        assertEquals("try again", retry.getStringProperty(SonicStreamConstants.STR_RECEIVER_ERRORMSG));
    }

    @Test
    public void reordersSegmentsAndDiscardsDuplicates() throws Exception {
        LargeInputStreamController in = receiver();
        Session raw = rawSession();
        MessageProducer producer = rawProducer(raw);
        // The header is followed by segment 2 ahead of 1 and then a second copy of 1.
        producer.send(segment(raw, "o", 0, 7, new byte[0], false));
        producer.send(segment(raw, "o", 2, 7, new byte[] {3, 4}, false));
        producer.send(segment(raw, "o", 1, 7, new byte[] {1, 2}, false));
        producer.send(segment(raw, "o", 1, 7, new byte[] {9, 9}, false));

        SonicStream ss = in.getNextStream(5);
        byte[] firstFour = new byte[4];
        // The four bytes come back in sequence order, and the copy's 9s never appear.
        assertEquals(4, ss.getInputStream().read(firstFour, 0, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, firstFour);
        // A copy arriving after its sequence was read is dropped too, making two discarded; 2+2+1
        // bytes make the five transferred.
        producer.send(segment(raw, "o", 1, 7, new byte[] {9, 9}, false));
        producer.send(segment(raw, "o", 3, 7, new byte[] {5}, true));
        assertArrayEquals(new byte[] {5}, readAll(ss.getInputStream()));
        assertEquals(2, ss.getStreamStatus().getSegmentsDiscarded());
        assertEquals(5, ss.getStreamStatus().getBytesTransferred());
    }

    @Test
    public void reportsSegmentsOfAStreamNeverBegunAndLetsTheSenderBeNotified() throws Exception {
        LargeInputStreamController in = receiver();
        // Created only so its notification listener hears on the notify topic.
        sender(100);
        Session raw = rawSession();
        MessageProducer producer = rawProducer(raw);

        // A segment with no header before it is reported as NO_INITCONTENT, with a stream object
        // for the id.
        producer.send(segment(raw, "ghost", 2, 7, new byte[] {1}, false));
        Object[] error = nextError(SonicStreamConstants.STRERROR_NO_INITCONTENT);
        SonicStream ds = (SonicStream) error[0];
        assertEquals("ghost", ds.getStreamId());
        producer.send(segment(raw, "ghost", 3, 7, new byte[] {1}, false));
        producer.send(segment(raw, "ghost", 4, 7, new byte[] {1}, true));
        Thread.sleep(200);
        // Later segments of that id raise no further error; the test expects them counted as
        // discarded and the stream never offered.
        assertTrue("heard once only", errors.isEmpty());
        assertEquals(2, ds.getStreamStatus().getSegmentsDiscarded());
        assertFalse(in.isPartStreamAvailable());

        // The stream from the error can still address the sender through the reply-to its segments
        // carried.
        in.sendNotification(ds, in.buildSenderNotification(SonicStreamConstants.NOTIFY_REC_ERROR, ds, (SonicStreamException) error[1]));
        Message note = notifications.poll(5, TimeUnit.SECONDS);
        assertEquals("ghost", note.getStringProperty(SonicStreamConstants.STR_ID));
        assertEquals(SonicStreamConstants.STRERROR_NO_INITCONTENT, note.getIntProperty(SonicStreamConstants.STR_RECEIVER_ERRORCODE));
    }

    @Test
    public void reportsMessagesThatAreNotStreamSegments() throws Exception {
        receiver();
        Session raw = rawSession();
        MessageProducer producer = rawProducer(raw);

        Message text = raw.createTextMessage("not bytes");
        text.setStringProperty("SonicStream_streamId", "t");
        text.setLongProperty("SonicStreamX_seq", 1);
        // A non-bytes message with stream properties is reported as a usage error.
        producer.send(text);
        nextError(SonicStreamConstants.STRERROR_USAGE);

        Message noId = segment(raw, "x", 1, 7, new byte[1], false);
        // Clearing properties removes those segment() set while JMSReplyTo, a header field, stays;
        // the missing streamId is reported as ERROR naming it.
        noId.clearProperties();
        noId.setLongProperty("SonicStreamX_seq", 1);
        noId.setLongProperty("SonicStreamX_timestamp", 7);
        producer.send(noId);
        assertTrue(nextError(SonicStreamConstants.STRERROR_ERROR)[1].toString().contains("streamId"));

        // The same with the timestamp missing.
        Message noTimestamp = segment(raw, "x", 1, 7, new byte[1], false);
        noTimestamp.clearProperties();
        noTimestamp.setStringProperty("SonicStream_streamId", "x");
        noTimestamp.setLongProperty("SonicStreamX_seq", 1);
        producer.send(noTimestamp);
        nextError(SonicStreamConstants.STRERROR_ERROR);
    }

    @Test
    public void refusesASecondStreamUnderALiveId() throws Exception {
        LargeInputStreamController in = receiver();
        Session raw = rawSession();
        MessageProducer producer = rawProducer(raw);
        // This stream received its last segment and was taken but not released.
        producer.send(segment(raw, "d", 0, 7, new byte[0], false));
        producer.send(segment(raw, "d", 1, 7, new byte[] {1}, true));
        SonicStream first = in.getNextFullStream(5);

        // A new header under the same id with another timestamp is refused as a duplicate, and the
        // first stream stays readable; contrast the next test, where the old stream lacked its
        // last segment.
        producer.send(segment(raw, "d", 0, 8, new byte[0], false));
        Object[] error = nextError(SonicStreamConstants.STRERROR_DUPLICATE_STREAMID);
        assertEquals("d", ((SonicStream) error[0]).getStreamId());
        assertArrayEquals(new byte[] {1}, readAll(first.getInputStream()));
    }

    @Test
    public void aRestartWithANewTimestampEndsTheOldStreamAsIncomplete() throws Exception {
        LargeInputStreamController in = receiver();
        Session raw = rawSession();
        MessageProducer producer = rawProducer(raw);
        producer.send(segment(raw, "r", 0, 7, new byte[0], false));
        producer.send(segment(raw, "r", 1, 7, new byte[] {1, 2}, false));
        SonicStream old = in.getNextStream(5);
        final InputStream is = old.getInputStream();
        assertEquals(1, is.read());

        // Restarting an unfinished stream with timestamp 8 ends the old one: the byte it already
        // holds is read, then the next read fails as incomplete.
        producer.send(segment(raw, "r", 0, 8, new byte[0], false));
        producer.send(segment(raw, "r", 1, 8, new byte[] {3}, true));
        // Gives the restart time to arrive before the old stream is read.
        Thread.sleep(200);
        assertEquals(2, is.read());
        assertFails(SonicStreamConstants.STRERROR_INCOMPLETE_STREAM, new Call() {
            public void run() throws Exception {
                is.read();
            }
        });
        // The restarted stream is offered only after the old one is released.
        in.releaseStream(old);
        SonicStream restarted = in.getNextFullStream(5);
        assertArrayEquals(new byte[] {3}, readAll(restarted.getInputStream()));
    }

    @Test
    public void aReaderWaitingPastTheSegmentTimeoutGetsTimeoutAndCanTellTheSender() throws Exception {
        // A 1-second segment timeout, and a 2-byte segment size so the two written bytes form one
        // whole segment.
        LargeInputStreamController in = receiver(connection(), 1, 1024);
        LargeOutputStreamController out = sender(2);
        SonicStream sent = out.createStream("slow");
        sent.getOutputStream().write(new byte[] {1, 2});
        SonicStream ss = in.getNextStream(5);
        final InputStream is = ss.getInputStream();
        assertEquals(1, is.read());
        assertEquals(2, is.read());
        long start = System.currentTimeMillis();
        // With no third byte coming, the read waits out the timeout; 900 ms allows for timer slack
        // under one second.
        assertFails(SonicStreamConstants.STRERROR_TIMEOUT, new Call() {
            public void run() throws Exception {
                is.read();
            }
        });
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals(StreamStatus.STR_STATUS_ERROR, ss.getStreamStatus().getStreamStatus());

        // Even with no exception passed, the notification carries the stream's timeout code and
        // message.
        in.sendNotification(ss, in.buildSenderNotification(SonicStreamConstants.NOTIFY_REC_ERROR, ss, null));
        Message note = notifications.poll(5, TimeUnit.SECONDS);
        assertEquals(SonicStreamConstants.STRERROR_TIMEOUT, note.getIntProperty(SonicStreamConstants.STR_RECEIVER_ERRORCODE));
        assertEquals("TimeoutExpired ", note.getStringProperty(SonicStreamConstants.STR_RECEIVER_ERRORMSG));
    }

    @Test
    public void theReadAheadWindowHoldsBackDeliveryUntilTheReaderReads() throws Exception {
        // 10240 bytes in 256-byte segments make 40 segments against a 1 KB window.
        final LargeInputStreamController in = receiver(connection(), 5, 1);
        LargeOutputStreamController out = sender(256);
        byte[] data = bytes(10240);
        send(out, "big", data);

        // The whole stream can't fit the window, so waiting for it full is refused as a usage
        // error.
        assertFails(SonicStreamConstants.STRERROR_USAGE, new Call() {
            public void run() throws Exception {
                in.getNextFullStream(5);
            }
        });
        SonicStream ss = in.getNextStream(5);
        Thread.sleep(200);
        // Delivery stalls near the window: at most 1024 bytes plus one 256-byte segment.
        assertTrue(ss.getStreamStatus().getBytesTransferred() < 1024 + 256);
        // Reading frees the window and lets the rest through, until all 10240 bytes arrive.
        assertArrayEquals(data, readAll(ss.getInputStream()));
        assertEquals(10240, ss.getStreamStatus().getBytesTransferred());
    }

    @Test
    public void aLostConnectionIsHeardAndRefusedWithItsCode() throws Exception {
        // Separate connections let each side lose its own connection alone.
        Connection inCon = connection();
        final LargeInputStreamController in = receiver(inCon, 5, 1024);
        Connection outCon = connection();
        // Built directly to keep outCon, which sender() does not return.
        LargeOutputStreamController out = closing(new LargeOutputStreamController(env(100, 5, 1024), outCon));
        out.registerExceptionListener(errorListener);
        final SonicStream sending = out.createStream("lost");

        // The loss is heard by the listener, then refused on the next call with the same code.
        inCon.dropConnection();
        nextError(SonicStreamConstants.STRERROR_CONNECTION_LOST);
        assertFails(SonicStreamConstants.STRERROR_CONNECTION_LOST, new Call() {
            public void run() throws Exception {
                in.getNextStream(1);
            }
        });

        outCon.dropConnection();
        // The output side reports the loss against the stream being sent, and writes to it fail.
        assertSame(sending, nextError(SonicStreamConstants.STRERROR_CONNECTION_LOST)[0]);
        assertFails(SonicStreamConstants.STRERROR_CONNECTION_LOST, new Call() {
            public void run() throws Exception {
                sending.getOutputStream().write(1);
            }
        });
    }

    @Test
    public void closedControllersAndReleasedStreamsRefuse() throws Exception {
        final LargeInputStreamController in = receiver();
        final LargeOutputStreamController out = sender(100);
        send(out, "c", bytes(10));
        final SonicStream ss = in.getNextFullStream(5);
        in.releaseStream(ss);
        // A released stream refuses reads with this message.
        assertEquals("Stream has been closed", assertFails(SonicStreamConstants.STRERROR_USAGE, new Call() {
            public void run() throws Exception {
                ss.getInputStream().read();
            }
        }).getMessage());

        out.close();
        in.close();
        // Once closed, both kinds of controller refuse new work with the same message.
        for (Call call : new Call[] {
                new Call() { public void run() throws Exception { out.createStream("c2"); } },
                new Call() { public void run() throws Exception { in.getNextStream(1); } } }) {
            assertEquals("Controller has been closed", assertFails(SonicStreamConstants.STRERROR_USAGE, call).getMessage());
        }
    }
}
