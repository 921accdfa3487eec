package com.bradetec.stream.impl;

import com.bradetec.stream.StreamStatus;

/**
 * Status information about an incoming or outgoing stream.
 *
 * If an instance of this class is retrieved on the sender side,
 * the transfer time values represent the time taken
 * to transmit the stream to the Sonic ESB. On the receiver side,
 * the transfer time values measure the time between the sender
 * started sending the stream and the receiver started necessary processing
 * of the data.
 */

public class LSStatus implements StreamStatus {



    LSStatus(String id) {
        m_streamId = id;
    }

    LSStatus(LSStatus lss) {
        m_streamId = lss.m_streamId;
    }

    /**
     * get the bytes transferred from the time the transfer started to the
     * time this instance of status was fetched or the time the transfer
     * ended, whichever was earlier.
     */
    public long getBytesTransferred() { return m_bytesTransferred; }

    /**
     * get the time the transfer started
     */
    public long getTransferStart() { return m_transferStart; }

    /**
     * get the time the transfer ended.
     */
    public long getTransferEnd() { return m_transferEnd; }

    /**
     * Discarded segments; segments which were not added to the stream
     */
    public long getSegmentsDiscarded() { return m_segmentsDiscarded; }

    /**
     * get the transfer time. This will be zero if the transfer has not started.
     * The elapsed time so far will be returned if the transfer has not finished
     * at the time of this invocation
     */
    public synchronized long getTransferTime() {
        if(m_transferStart == 0) return 0;
        if(m_transferEnd > 0) return m_transferEnd - m_transferStart;
        return System.currentTimeMillis() - m_transferStart;
    }

    /**
     * Get stream status
     */
    public int getStreamStatus() { return m_status; }

    /**
     * The unique id associated with the stream
     */
    public String getStreamId() { return m_streamId; }

    /**
     * get the number of segments transferred during this stream exchange
     */
    public long getSegmentsTransferred() { return m_segmentsTransferred; }

    public int getErrorCode() { return m_errorCode; }

    public String getErrorMsg() { return m_errorMsg; }

    synchronized void setStatus(int status) { m_status = status; }

    synchronized void setErrorInfo(int error, String msg) {
        m_errorCode = error;
        m_errorMsg = msg;
    }


    synchronized void setStartTime(long time) { m_transferStart = time; }

    synchronized void setEndTime(long time) {
        if (m_transferStart <=0 || m_transferEnd>0) { return; }
        m_transferEnd = time;
    }

    synchronized void update(long bytesReceived, long segmentsReceived) {
        m_bytesTransferred += bytesReceived;
        m_segmentsTransferred += segmentsReceived;
    }

    synchronized void updateDiscarded(long segmentsDiscarded) {
        m_segmentsDiscarded += segmentsDiscarded;
    }

    synchronized StreamStatus copy() {
        LSStatus lss = new LSStatus(m_streamId);
        lss.update(m_bytesTransferred, m_segmentsTransferred);
        lss.setStartTime(m_transferStart);
        lss.setEndTime(m_transferEnd);
        lss.setStatus(m_status);
        lss.setErrorInfo(m_errorCode, m_errorMsg);
        lss.updateDiscarded(m_segmentsDiscarded);
        return lss;
    }

    void writeDebugInfo() {
        Util.debug("Id: " + m_streamId + "; status= " +  STR_STATUS.get(m_status) +
            "; bytes= " + m_bytesTransferred + "; segments= " + m_segmentsTransferred +
            "; segmentsDiscarded= " + m_segmentsDiscarded + "; time(msec)= " + getTransferTime());
    }

    private long m_bytesTransferred ;
    private long m_transferStart;
    private long m_transferEnd;
    private long m_segmentsTransferred;
    private long m_segmentsDiscarded;
    private String m_streamId;
    private int m_status; //transfer status
    private int m_errorCode;
    private String m_errorMsg; //free text error message
}
