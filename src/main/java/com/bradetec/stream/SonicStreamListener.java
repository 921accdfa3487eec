package com.bradetec.stream;

import javax.jms.Message;

/**
 * Hears the notifications that receivers send back to the sender of streams.
 */
public interface SonicStreamListener
{
    /**
     * @param streamId the id of the stream the notification is about, or null
     * @param msg the notification message
     */
    void onStreamNotification(String streamId, Message msg);
}
