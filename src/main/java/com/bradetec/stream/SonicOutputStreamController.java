package com.bradetec.stream;

import javax.jms.Destination;

/**
 * Sends streams over a JMS connection, one at a time, and hands the
 * notifications of their receivers to a listener.
 */
public interface SonicOutputStreamController
{
    /**
     * Register the listener that hears of JMS exceptions and other connection problems.
     * Only the last registered listener is valid.
     */
    void registerExceptionListener(SonicStreamExceptionListener list);

    /**
     * Register the listener that hears the notifications sent back by receivers.
     * Only the last registered listener is valid.
     */
    void registerNotificationListener(SonicStreamListener list);

    /**
     * Create the stream to send next; the stream created before must be released.
     */
    SonicStream createStream(String streamId) throws SonicStreamException;

    /**
     * Finish sending the stream and release it.
     */
    void releaseStream(SonicStream ss) throws SonicStreamException;

    /**
     * Close the current stream and the controller.
     */
    void close() throws SonicStreamException;

    /**
     * The status of the stream being sent, or null if there is none.
     */
    StreamStatus getCurrentStreamStatus();

    /**
     * The destination on which this controller hears notifications.
     */
    Destination getNotificationDestination();

    /**
     * The destination to which this controller sends streams.
     */
    Destination getStreamDestination();
}
