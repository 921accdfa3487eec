package com.bradetec.stream;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Receives streams over a JMS connection and sends notifications back to
 * their senders.
 */
public interface SonicInputStreamController
{
    /**
     * Register the listener that receives JMSExceptions and other connection problems.
     * Only the last registered listener is valid.
     */
    void registerExceptionListener(SonicStreamExceptionListener list);

    /**
     * Send a notification to the sender of a particular stream, on the notification
     * destination of that stream.
     */
    void sendNotification(SonicStream ss, Message msg) throws SonicStreamException;

    /**
     * Send a notification to the sender on the default notification destination.
     */
    void sendNotification(Message msg) throws SonicStreamException;

    /**
     * Build a notification that can be sent to the sender; it is not sent.
     */
    Message buildSenderNotification(int type, SonicStreamException ssx) throws SonicStreamException;

    /**
     * Build a notification about a stream that can be sent to its sender; it is not sent.
     */
    Message buildSenderNotification(int type, SonicStream ss, SonicStreamException ssx) throws SonicStreamException;

    /**
     * Wait until there is a stream available, full or partial, or return null
     * when the timeout (in seconds) runs out.
     */
    SonicStream getNextStream(long timeout) throws SonicStreamException;

    /**
     * Wait until the whole of a stream is available, or return null when the timeout
     * (in seconds) runs out. Throws an exception if the window for the stream to
     * accumulate is too small.
     */
    SonicStream getNextFullStream(long timeout) throws SonicStreamException;

    /**
     * Indicates if there is a full stream available.
     */
    boolean isFullStreamAvailable() throws SonicStreamException;

    /**
     * Indicates if there is a partial or full stream available.
     */
    boolean isPartStreamAvailable() throws SonicStreamException;

    /**
     * Release a stream got from this controller; it is not usable afterwards.
     */
    void releaseStream(SonicStream ss) throws SonicStreamException;

    /**
     * Close the controller.
     */
    void close() throws SonicStreamException;

    /**
     * The stream destination associated with this controller.
     */
    Destination getStreamDestination();

    /**
     * The default notification destination.
     */
    Destination getNotificationDestination();
}
