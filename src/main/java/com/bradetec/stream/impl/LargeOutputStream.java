/*
 * Splits the bytes a caller writes into a sequence of JMS bytes messages, which are sent through
 * the owning controller. Each write fills the current segment message up to the segment size. A
 * full segment, a flush or a close sends that segment with a rising sequence property and then
 * opens a fresh one. The first send also emits a header message that carries sequence 0, the
 * stream id and a creation timestamp, and every segment repeats that timestamp. Status, timings
 * and byte counts are kept in an LSStatus. Any failure marks the status as errored, so later
 * writes, flushes and the send in close throw instead of sending.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public class LargeOutputStream extends OutputStream implements SonicStream
{
    String      m_streamId;
    int         m_segmentSize;
    long        m_timeStamp;
    LargeOutputStreamController       m_parent;
    LSStatus  m_streamStatus;
    Message     m_headerMessage;
    String      m_debugName;
    
    boolean     DEBUG1;
    boolean     DEBUG2;

    /**
     * Number of bytes already written into m_segmentMessage; it stays between 0 and m_segmentSize.
     */
    private int             m_pos = 0;
    private BytesMessage    m_segmentMessage;
    /**
     * Sequence number the next message will carry. While it is 0 the header has not been sent yet.
     */
    private int             m_index = 0;
    /**
     * Volatile so that a close made on one thread is seen by the unsynchronized check at the top
     * of close on another.
     */
    private volatile boolean       m_closed;

    
    /**
     * Builds the header before the first segment, because createSegmentMessage copies the
     * m_timeStamp that createHeaderMessage sets.
     */
    LargeOutputStream(String id, int segmentSize, LargeOutputStreamController parent) throws SonicStreamException
    {
        m_streamId = id;
        m_segmentSize = segmentSize;
        m_parent = parent;
        m_debugName = "LargeOutputStream";
        
        m_streamStatus = new LSStatus(m_streamId);
        m_streamStatus.setStatus(StreamStatus.STR_STATUS_CREATED);
        createHeaderMessage();
        createSegmentMessage(); //pos== 0, m_index==0
        // When the stream is built through the controller's createStream, both debug flags are
        // still false here, because setDebug is called only after construction.
        if ( DEBUG1 )
            debug("Created stream " + id);
        if ( DEBUG1 )
            m_streamStatus.writeDebugInfo();
    }
    
    public Message getHeaderMessage()
    {
        return m_headerMessage;
    }
    
    /**
     * Get the out put stream for send 
     * @return OutputStream a handler for the opened stream
     */
    public OutputStream getOutputStream()
    {
        return this;
    }

    /**
     * Get the in put stream for receive 
     * @return InputStream a handler for the opened stream
     */
    public InputStream getInputStream()
    {
        // Always throws, since this stream can only send.
        throw new RuntimeException("Stream is output mode");
    }

    /**
     *  NotificationDestination
     */
    public Destination getNotificationDestination()
    {
        return m_parent.getNotificationDestination();
    }
    
    /**
     *  StreamStatus
     * @return a copy of the current stream status
     */
    public StreamStatus getStreamStatus()
    {
        return m_streamStatus.copy();
    }
    
    
    /**
     *  streamId
     * 
     */
    public String getStreamId()
    {
        return m_streamId;
    }
    
    
   /**
    * Close stream, send last segment message
    * unless the stream is in error.
    * 
    */

    public synchronized void close() throws SonicStreamException
    {
        // Repeated calls return quietly, so an error from the first close is reported only once.
        if ( m_closed )
            return;
        else
            m_closed = true;

        // A failure of the final send is held so that cleanup still runs, and it is rethrown at
        // the end.
        SonicStreamException sse = null;
        try
        {
            // An errored stream skips the final send but is still cleared and marked closed.
            checkError();
            // The last segment is sent even when it holds no bytes, so the receiver always gets a
            // flagged final message. Closing a stream that has never sent anything goes out as the
            // header (seq 0) followed by an empty final segment (seq 1).
            sendSegmentMessage(true);
        }
        catch ( SonicStreamException ex )
        {
            sse = ex;
        }

        // Drops the fresh segment message that sendSegmentMessage prepared and resets the
        // counters.
        clear();
        m_headerMessage = null;
        if ( DEBUG1 )
            debug("Close completed");
        if ( DEBUG1 )
            m_streamStatus.writeDebugInfo();
        if ( sse != null )
            throw sse;
    }

  
    public synchronized void flush() throws SonicStreamException
    {
 
        checkClosed();
        checkError();
        // An empty segment is not sent, so flushing before any data is written sends neither a
        // segment nor the header.
        if ( m_segmentMessage != null 
            && m_pos != 0 )
        {
            if ( DEBUG2 )
                debug("flush starting: m_pos= " + m_pos + " index= " + m_index);

            sendSegmentMessage( false);
            // Reset only after the send, because sendSegmentMessage reports m_pos to the status.
            m_pos = 0;
        }

    }

      
    public synchronized void write(byte[] b, int off, int len) throws SonicStreamException
    {
        checkClosed();
        checkError();
        // (off + len) < 0 catches int overflow when off + len wraps past Integer.MAX_VALUE.
        if ( 
            (off < 0) || (off > b.length) || (len < 0) 
            || ((off + len) > b.length) || ((off + len) < 0) 
            )
        {
            throw new IndexOutOfBoundsException();
        }
        if ( len == 0 ) 
            return;
         try {
            while ( len > 0 )
            {
                int newlen;
                // Example with segment size 100, m_pos 90 and len 25: this branch writes 10 bytes,
                // m_pos reaches 100, the segment is sent and m_pos is reset to 0. The next pass
                // writes the remaining 15 bytes, leaving m_pos at 15.
                if ( len > (m_segmentSize - m_pos) )
                {
                    newlen = m_segmentSize - m_pos;
                    m_segmentMessage.writeBytes(b, off, newlen);
                    m_pos += newlen;
                    off += newlen;
                    len -= newlen;
                    if ( m_pos >= m_segmentSize )
                    {
                        sendSegmentMessage(false);
                        m_pos = 0;
                    }
                }
                else if ( len <= (m_segmentSize - m_pos) )
                {
                    m_segmentMessage.writeBytes(b, off, len);
                    m_pos += len;
                    len = 0;
                    // A segment filled exactly is sent at once, unlike the single-byte write,
                    // which defers the send.
                    if ( m_pos >= m_segmentSize )
                    {
                        sendSegmentMessage(false);
                        m_pos = 0;
                    }
                }
            }

        }
        catch (JMSException ex)
        {
            SonicStreamException ssx = Util.createStreamException(ex);
            // Recording the error makes every later write, flush or close fail in checkError.
            saveError(ssx);
            throw ssx;
        }  
    }

    public void write(byte[] b) throws SonicStreamException
    {
        write(b, 0, b.length);
    }

    public synchronized void write(int b) throws SonicStreamException
    {
        checkClosed();
        checkError();

        if ( DEBUG2 )
            debug("write (int b) starting: m_pos= " + m_pos + " index= " + m_index);
        try
        {
            // A full segment is sent lazily, just before the next byte is added. With segment size
            // 4, the fifth call sends the four stored bytes and then writes its byte at position
            // 0, leaving m_pos at 1.
            if ( m_pos >= m_segmentSize )
            {
                sendSegmentMessage(false);
                m_pos = 0;
            }
            m_segmentMessage.writeByte((byte) b);
            m_pos++;
        }
        catch (JMSException ex)
        {
            SonicStreamException ssx = Util.createStreamException(ex, "Write to segment message: " +  m_index + " failed");
            saveError(ssx);
            throw ssx;
        } 
    }

    private void createHeaderMessage() throws SonicStreamException
    {
        try
        {
            // The header is an empty bytes message made on the controller's send session. Its
            // timestamp is also stamped on every segment, and its reply-to points at the
            // notification destination.
            Message msg = m_parent.getSendSession().createBytesMessage();
            m_timeStamp = System.currentTimeMillis();
            msg.setLongProperty("SonicStreamX_seq", 0);
            msg.setStringProperty(SonicStreamConstants.STR_ID, m_streamId);
            msg.setLongProperty("SonicStreamX_timestamp", m_timeStamp);
            msg.setJMSReplyTo(m_parent.getNotificationDestination());
            m_headerMessage = msg;
        }
        catch (JMSException ex)
        {
            // Marks the status as errored without error info; the exception then leaves the
            // constructor.
            m_streamStatus.setStatus(StreamStatus.STR_STATUS_ERROR);
            throw Util.createStreamException(ex, "Failed to create header message ");
        }

       
    }

    private void createSegmentMessage() throws SonicStreamException
    {
        try
        {
            // Each segment carries the stream id, the header's timestamp and the notification
            // reply-to, so a receiver can match it to its header.
            m_segmentMessage = m_parent.getSendSession().createBytesMessage();
            m_segmentMessage.setStringProperty(SonicStreamConstants.STR_ID, m_streamId);
            m_segmentMessage.setLongProperty("SonicStreamX_timestamp", m_timeStamp);
            m_segmentMessage.setJMSReplyTo(m_parent.getNotificationDestination());
        }
        catch (JMSException ex)
        {
        	SonicStreamException sse = Util.createStreamException(ex, "Failed to create segment message.");
        	saveError(sse);
        	throw sse;
        }

       
    }

 
    private void sendSegmentMessage(boolean isLastSegment) throws SonicStreamException
    {
        try
        {
            m_streamStatus.setStatus(StreamStatus.STR_STATUS_TRANSFERRING);
            // The header goes out lazily on the first send, so the first data segment carries
            // sequence 1.
            if ( m_index == 0 )
            {
                // the header message goes out before the first segment
                m_streamStatus.setStartTime(System.currentTimeMillis());
                 m_parent.sendMessage(m_headerMessage);
                m_streamStatus.update(0, 1);
                m_index++;
            }
      
            if ( isLastSegment )
            {
                // Flag value 1 marks the final segment for the receiver.
                m_segmentMessage.setIntProperty("SonicStreamX_flags", 1);
            }
            m_segmentMessage.setLongProperty("SonicStreamX_seq", m_index);
            m_parent.sendMessage(m_segmentMessage);
            m_index++;

            // Reports the segment's byte count m_pos, which is why callers reset m_pos only after
            // this method returns.
            m_streamStatus.update(m_pos, 1);
            if ( isLastSegment )
            {
                m_streamStatus.setStatus(StreamStatus.STR_STATUS_TRANSFER_COMPLETE);
                m_streamStatus.setEndTime(System.currentTimeMillis());
            }
            // A new empty segment is prepared so that writing can continue. m_index has already
            // moved on to the next sequence number.
            createSegmentMessage(); // m_index stays the same
            if ( ( DEBUG1 )
                    && ( m_index % 10000 == 0 ) )
                m_streamStatus.writeDebugInfo();
        }
        catch (JMSException jex)
        {
            SonicStreamException sse = Util.createStreamException(jex, "Send Failed");
            saveError(sse);
            throw sse;
        }
        catch (Exception ex)
        {
            SonicStreamException sse = Util.createStreamException("Send Failed", SonicStreamConstants.STRERROR_ERROR, ex);
            saveError(sse);
            throw sse;
        }
   }

  
    void setDebug(boolean flag1, boolean flag2)
    {
        this.DEBUG1 = flag1;
        this.DEBUG2 = flag2;
    }
    
    private void debug(String m)
    {
        Util.debug(m_debugName, m);
    }

    synchronized void saveError(SonicStreamException exc)
    {
        // Only the first error is kept; later errors do not overwrite its code or message. The
        // method is synchronized because the controller calls it from its connection exception
        // callback.
        if (m_streamStatus.getStreamStatus() != StreamStatus.STR_STATUS_ERROR )
        {
            m_streamStatus.setStatus(StreamStatus.STR_STATUS_ERROR);
            m_streamStatus.setErrorInfo(exc.getErrorCode(), exc.getMessage());
        }
    }
    
    public String toString()
    {
        return "LargeOutputStream " + m_streamId + " " + m_timeStamp;
    }
    
    private void checkClosed() throws SonicStreamException
    {
        if ( m_closed )
            throw new SonicStreamException("Stream has been closed", SonicStreamConstants.STRERROR_USAGE);
    }
	
    private void checkError() throws SonicStreamException
    {
        if ( m_streamStatus.getStreamStatus() == StreamStatus.STR_STATUS_ERROR )
        {
            int err = m_streamStatus.getErrorCode();
            // The error code is also used to look up a readable text in STREAM_ERRORS.
            throw new SonicStreamException("Stream Error: " + SonicStreamConstants.STREAM_ERRORS.get(err), err);
        }
 
    }
    
    /**
     * Nulling the segment message leaves any later write call on this stream to fail.
     */
    private void clear()
    {
        m_pos = 0;
        m_index = 0;
        m_segmentMessage = null;
    }

}
