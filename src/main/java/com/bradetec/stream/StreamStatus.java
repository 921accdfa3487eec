package com.bradetec.stream;

import java.util.Arrays;
import java.util.List;

/**
 * Status information about a stream.
 * If an instance of this class is retrieved on the sender side,
 * getTransferEnd() and getTransferTime() represent the time taken
 * to transmit the stream to the Sonic ESB.
 *
 * On the receiver side, the segment information (number of bytes and segments)
 * reflects what segments the receiver actually got. The status - receiving or
 * transfer complete - is about the stream transfer between the Sonic ESB runtime
 * and the receiver. The transfer time measures the time between the sender
 * started sending the stream and the receiver started necessary processing
 * of the data.
 */

public interface StreamStatus {

    /**
     * Transferring data to the ESB or from the ESB. In this state, the sending
     * or receiving application is waiting to send/receive chunks of data to/from
     * the ESB.
     */
    public static final int STR_STATUS_TRANSFERRING = 2;

    /**
     * Transfer is completed. For a sender, this means all the data has been
     * transferred to the ESB. On the receiver side, this means a receiver has been
     * created in the ESB and a thread started on the consumer to input the bytes.
     * Note; if the consumer has not consumed any segments even though the status
     * is TRANSFER_COMPLETE, a timeout exception will be thrown if the timeout period
     * is exceeded..
     */
    public static final int STR_STATUS_TRANSFER_COMPLETE = 3;

    /**
     * A stream in erro state will always reset to throw a SonicStreamException with
     * the appropriate error code.
     */
    public static final int STR_STATUS_ERROR = 4;

    /**
     * Status of stream created. For stream objects on the sender side that are
     * not bound to a notification - STATUS_TRANSFERRING will probably be a
     * transitory state. Sender streams created by the netServer, however, must
     * wait for a notification that the receiver has started before writing bytes.
     */
    public static final int STR_STATUS_CREATED = 1;

    /**
     * Status of receiver unknown
     */
    public static final int STR_STATUS_UNKNOWN = 0;


    /**
     * get the bytes transferred from the time the transfer started to the
     * time this instance of status was fetched or the time the transfer
     * ended, whichever was earlier.
     */
    long getBytesTransferred();

    /**
     * get the number of segments transferred during this stream exchange
     */
    long getSegmentsTransferred();

    /**
     * get the time the transfer started
     */
    long getTransferStart();

    /**
     * get the time the transfer ended. This is set to zero if the transfer
     * has not completed
     */
    long getTransferEnd();

    /**
     * get the transfer time. This will be zero if the transfer has not started.
     * The elapsed time so far will be returned if the transfer has not finished
     * at the time of this invocation
     */
    long getTransferTime();

    /**
     * Get stream status
     */
    int getStreamStatus();

    /**
     * The unique id associated with the stream
     */
    String getStreamId();


    /**
     * Get a count of the number of segments discarded by this object. Such segments
     * can be duplicates or out-of-sequence segments in the case of the receiver.
     */
    long getSegmentsDiscarded();


    /**
     * Stream status strings
     */
    public static final List<String> STR_STATUS = Arrays.asList(new String[] {
        "UNKNOWN",
        "CREATED",
        "TRANSFERRING",
        "TRANSFER_COMPLETE",
        "ERROR",
    });

}
