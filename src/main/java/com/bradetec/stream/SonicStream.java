package com.bradetec.stream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * A stream of bytes sent over JMS as a header message and numbered segments.
 * A sender writes it through its OutputStream, a receiver reads it through
 * its InputStream.
 */
public interface SonicStream
{
    /**
     * The message that began the stream.
     */
    Message getHeaderMessage();

    /**
     * The unique id associated with the stream.
     */
    String getStreamId();

    /**
     * The stream to read the bytes from, on the receiving side.
     */
    InputStream getInputStream();

    /**
     * The stream to write the bytes to, on the sending side.
     */
    OutputStream getOutputStream();

    /**
     * The status of the stream.
     */
    StreamStatus getStreamStatus();

    /**
     * The destination on which notifications for this stream are sent to its sender.
     */
    Destination getNotificationDestination();
}
