/*
 * Reassembles a stream that arrives as numbered JMS bytes messages and serves it as a blocking
 * InputStream. The controller pushes each segment into onNewSegment, which parks it in
 * ReceivedSegments and wakes readers; the reading thread pulls segments in order through
 * waitNextSegment, copies each body into m_buff and hands out bytes from it. Reading starts at
 * segment 1, because m_currentSegment starts at 0. The object's monitor guards the shared state,
 * and close, saveError and onNewSegment all call notifyAll so that waiting readers re-check for a
 * new segment, a closed stream or an error. Every segment held or released is also reported to the
 * shared SizeLimiter.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * SonicStream implementation. Applications should not instantiate this class.
 *
 * Segments arriving for the stream are held until the reading thread consumes
 * them in sequence.
 */

public class LargeInputStream extends InputStream  implements SonicStream {
    /**
     * The header message is not read as data, but its body size and one segment go into the status
     * counts, so the totals include it.
     */
    LargeInputStream(String streamId, long timestamp,  LargeInputStreamController parent, Message msg, Destination notifyDest,
        long timeout, SizeLimiter limiter) throws SonicStreamException
    {
        m_streamId = streamId;
        m_timeStamp = timestamp;
        m_segmentTimeout = timeout;
        m_parent = parent;
        m_debugName = "LargeInputStream";
        m_streamStatus = new LSStatus(m_streamId);
        m_headerMessage = msg;
        m_notifyDest = notifyDest;
        m_sizeLimiter = limiter;

        // The start time must be set before close can record an end time, because
        // LSStatus.setEndTime ignores the call while no start time is set.
        m_streamStatus.setStartTime(System.currentTimeMillis());
        m_streamStatus.setStatus(StreamStatus.STR_STATUS_TRANSFERRING);
        try {
            m_streamStatus.update(((progress.message.jclient.Message) msg).getBodySize(), 1);
        } catch(JMSException ex) {
            throw Util.createStreamException(ex, "Failed to initialize stream");
        }
        if(DEBUG1) debug("Created stream " + streamId);
        if(DEBUG1)  m_streamStatus.writeDebugInfo();
    }

    public Message getHeaderMessage() {
        return m_headerMessage;
    }

    /**
     * Get the id of this stream.
     */
    public String getStreamId() { return m_streamId; }

    /**
     * Has all of the segments in a stream been received by the ESB runtime
     */
    public boolean isFullStreamAvailable() {
        return m_allSegmentsReceivedByRuntime;
    }

    /**
     * get the InputStream object. If the same object is fetched more than
     * once then the same instance is returned. The byte reads are not synchronized
     * with Stream reads and writes (so the OutputStream and InputStream methods are
     * not thread-safe by themselves)
     *
     */
    public InputStream getInputStream() { return this; }

    /**
     * Not supported; this stream is input only.
     */
    public OutputStream getOutputStream(){ throw new RuntimeException("Stream is input mode"); }

    /**
     * get a status object that displays the current status of this stream
     */
    public StreamStatus getStreamStatus() { return m_streamStatus.copy(); }

    /**
     * close the stream. After closing the stream it is not possible to read bytes from it.
     * Close() should be invoked when the byte stream is no longer needed as this releases
     * the segments still held by the stream.
     */
    public synchronized void close() throws SonicStreamException {
        // A second close returns at once, so the end time and the SizeLimiter release happen only
        // once.
        if(m_closed) return;
        m_closed = true;
        m_streamStatus.setEndTime(System.currentTimeMillis());
        if(DEBUG1) debug("Stream closed: " + m_streamId + " ts= " + m_timeStamp);
        if(DEBUG1)  m_streamStatus.writeDebugInfo();
        // clear() hands the sizes of all segments still held back to the SizeLimiter and resets
        // the read position.
        clear();
        m_headerMessage = null;
        // Wakes any reader blocked in waitNextSegment; it then fails in checkClosed instead of
        // waiting out its timeout.
        notifyAll();
    }

    /**
     * @see InputStream.available
     */
    public synchronized int available() throws SonicStreamException {

        checkClosed();
        // Bytes left in the current segment; when it is used up, the size of the next segment is
        // reported only if that segment has already arrived, without removing it, so the call
        // never blocks and returns 0 when the next segment is missing.
        int avail = m_buff.length - m_pos;
        if(avail <= 0) {
            try {
                avail = peekNextSegmentSize();
            } catch(JMSException ex) {
                throw Util.createStreamException(ex, "Internal Error");
            }
        }
        if(DEBUG2) debug("Available() returning; avail= " + avail);
        return  avail;
    }
    /*
    @see InputStream.skip
    */
    public synchronized long skip(long n) throws SonicStreamException {
        checkClosed();
        if(n <= 0) return 0;
        if(DEBUG2) debug("skip starting: m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment);
        long bytesSkipped = n;
        // Skipping works by reading into an 8192-byte scratch buffer, so it can block or time out
        // the same way read does, and it stops early at end of stream.
        byte b[] = new byte[8192];
        int readBytes = 0;
        while (bytesSkipped > 0) {
          int toRead = bytesSkipped > 8192 ? 8192 : (int)bytesSkipped;
          readBytes = read(b, 0, toRead);
          if(readBytes < 0) { //EOF
               break;
          }
          bytesSkipped -= readBytes;
        }
        if(DEBUG2) debug("Skip completed: skipped " + (n-bytesSkipped));
        return n - bytesSkipped;
    }


    /*
    @see InputStream.read
    */
    public synchronized int read(byte[] b) throws SonicStreamException {
        return read(b, 0, b.length);
    }

    /**
     * @see InputStream.read
     */
    public synchronized int read(byte[] b, int off, int len) throws SonicStreamException{
        checkClosed();
        checkError();
        if(off <0 || off > b.length || (len < 0) || (off + len > b.length) || (off + len < 0)) {
          throw new IndexOutOfBoundsException();
        } else if(len == 0) {
          return 0;
        }

        int count = read1(b, off, len);
        if(count <= 0) {
          if(DEBUG2) debug("read(byte[], off, len) returning " + count + " m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment + " m_buff.length = " + m_buff.length + " len = " + len + " bytesRead = " + count);
          return count;
        }

        // Only the first read1 may block. After that it copies more only while available() says
        // the next segment is already here, so a request for 10000 bytes against a 4000-byte
        // segment with no later segment present returns 4000 at once.
        while (count < len) {
          if(available() > 0 ) {
                int ct = read1(b, off + count, len - count);
                // A non-positive count here means end of stream, which is reached after some bytes
                // were already copied, so those bytes are returned and the -1 is left for the next
                // call.
                if(ct <= 0) break;
                count += ct;
          } else {
              break;
          }
        }
        if(DEBUG2) debug("read(byte[], off, len) m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment + " m_buff.length = " + m_buff.length + " len = " + len + " bytesRead = " + count);
        return count;
    }


    /**
     * Copies from the current segment only, taking min(bytes left, len); for example, with 100
     * bytes left and len 250 it copies 100 and moves m_pos to the end of m_buff.
     */
    private int read1(byte[] b, int off, int len) throws SonicStreamException {

         if(DEBUG2) debug("read1 starting: m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment + " off= " + off + " len= " + len);
         try {
            if(m_pos >= m_buff.length) {
                waitNextSegment();
                // waitNextSegment returns without loading a segment once the final segment has
                // been consumed, so an unchanged position means end of stream.
                if(m_pos >= m_buff.length) { //EOF
                    if(DEBUG2) debug("read1(byte[], off, len)  returning (EOF)");
                    return -1;
                }
            }
        } catch(InterruptedException ex) {
            throw Util.createStreamException("Thread Interrupted ", SonicStreamConstants.STRERROR_INTERRUPTED, ex);
        }
        int available = m_buff.length - m_pos;
        int bytesToCopy = available < len ? available : len;
        System.arraycopy( m_buff, m_pos, b, off, bytesToCopy);
        m_pos += bytesToCopy;
        if(DEBUG2) debug("read1 returning; m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment + " bytesCopied= " + bytesToCopy);
        return bytesToCopy;

    }
    /*
    @see InputStream.read
    */
    public synchronized int read() throws SonicStreamException {

        checkClosed();
        checkError();
        if(DEBUG2) debug("read() m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment );
        try {
            if(m_pos >= m_buff.length) {
                waitNextSegment();
                if(m_pos >= m_buff.length) { //EOF
                    if(DEBUG2) debug("read():  returning (EOF)");
                    return -1;
                }
            }
        } catch(InterruptedException ex) {
            throw Util.createStreamException("Thread Interrupted ", SonicStreamConstants.STRERROR_INTERRUPTED, ex);
        }

        if(DEBUG2) debug("read() about to read byte;  m_pos=" + m_pos + " m_currentSegment= " + m_currentSegment );
        // The mask turns the signed byte into the 0 to 255 range that InputStream.read() promises,
        // keeping -1 free to mean end of stream.
        return m_buff[m_pos++] & 0xff;
    }


    /**
     * Called when a new segment arrives. The segment is stored until the
     * reading thread consumes it; duplicates and segments arriving after
     * close are counted as discarded.
     */
    synchronized void onNewSegment(long segnum, Message msg) throws SonicStreamException {

         // Segments that arrive after close are only counted, which keeps them out of the map and
         // off the SizeLimiter totals.
         if(m_closed) {
             if(DEBUG1)  debug("onNewSegment; receivedAfterClose " + segnum);
             m_streamStatus.updateDiscarded(1);
             return;
         }

         // add refuses duplicates and any segment at or below the last one read; only accepted
         // segments add to the byte and segment counts.
         boolean added = m_unreadSegments.add(segnum, msg);
         try {
            if(added) {
                m_streamStatus.update(((BytesMessage)msg).getBodyLength(), 1);
                if(msg.propertyExists("SonicStreamX_flags")) {
                    int flags = msg.getIntProperty("SonicStreamX_flags");
                    // Bit 1 of the flags property marks the last segment and fixes the stream's
                    // final number; m_finalSegnum stays 0 until then.
                    if( (flags & 1) > 0) { //last segment flag
                        m_finalSegnum = segnum;
                        if(DEBUG1) debug("Segment #" + segnum + " is last segment in stream " + m_streamId);
                    }
                }

                // The completeness check runs on every later arrival too, because the last segment
                // may arrive before the ones in front of it.
                if(m_finalSegnum > 0) {
                    if(m_unreadSegments.receivedAll(m_finalSegnum)) {
                        m_allSegmentsReceivedByRuntime = true;
                        if(DEBUG1) debug("Segment #" + segnum + " m_allSegmentsReceivedByRuntime= " + m_allSegmentsReceivedByRuntime);
                    }
                }
            } else {
                if(DEBUG1) debug("onNewSegment; Discarded duplicate " + segnum);
                m_streamStatus.updateDiscarded(1);
            }
         } catch(JMSException ex) {
            throw Util.createStreamException(ex, "Failed to read segment message with index:  " + m_currentSegment);
         }
         // Wakes readers waiting for this segment number.
         notifyAll();
    }

	/**
	* @return the destination on which notifications will be sent for this stream.
	*/
    public Destination getNotificationDestination()
    {
        return m_notifyDest;
    }

    long getTimeStamp() {
        return m_timeStamp;
    }

    /**
     *  read the message indicated by m_currentSegment;
     *  Invoked with this object locked
     */
    private void setCurrentSegment(long segnum, Message msg) throws SonicStreamException{
        try {
            BytesMessage bmsg = (BytesMessage)msg;
            long bodyLength = bmsg.getBodyLength();
            // The whole body is copied into a new array that replaces the previous segment's
            // buffer, and reading restarts at index 0.
            m_buff = new byte[(int)bodyLength];
            bmsg.readBytes(m_buff);
            m_pos = 0;
            m_currentSegment = segnum;
            if(DEBUG2) debug(": m_currentSegment= " + segnum + " size= " + m_buff.length);
        } catch(JMSException ex) {
            throw Util.createStreamException(ex, "Failed to read segment message with index:  " + segnum);
        }
    }

    /*
     * Invoked with this object locked
     */
    private int peekNextSegmentSize() throws JMSException {
        // Segments are numbered one after another, so the next one to read is always the current
        // number plus one.
        long next = m_currentSegment + 1;
        Object obj = m_unreadSegments.getSegment(next);
        if(obj != null) {
            return (int)((BytesMessage)obj).getBodyLength();
        }
        return 0;
    }

    /**
     * Waits for the segment following the current one and makes it current.
     * Returns without a new segment when no more segments are expected.
     */
    private synchronized void waitNextSegment() throws SonicStreamException, InterruptedException {
        long nextSegment = m_currentSegment + 1;
        long timeout = m_segmentTimeout;

        // Returning without a new segment tells read1 and read() that the stream has ended; this
        // depends on the final segment number being known and every segment up to it having
        // arrived.
        if( m_allSegmentsReceivedByRuntime && nextSegment > m_finalSegnum) {
            if(DEBUG2) debug("waitNextSegment: currentSegment= " + m_currentSegment + " no more segments are expected");
            return;
        }

        Message bmsg = null;
        // A timeout of zero or less waits with no time limit, ending only when the segment arrives
        // or when close or an error wakes the thread and the checks throw.
        if(timeout <= 0) {
            while( (bmsg = (Message)m_unreadSegments.remove(nextSegment)) == null) {
                wait();
                checkClosed();
                checkError();
            }
            setCurrentSegment(nextSegment, bmsg);
        } else {
            long strt = System.currentTimeMillis();
            long timeToWait = timeout;

            // Each loop pass takes away the time actually waited, so spurious or unrelated wakeups
            // do not restart the timeout; with 5000 ms and a wakeup after 2000 ms, the next wait
            // is 3000 ms.
            while( (bmsg = (Message)m_unreadSegments.remove(nextSegment)) == null && timeToWait > 0) {
                wait(timeToWait);
                checkClosed();
                checkError();
                long now = System.currentTimeMillis();
                long waited = now - strt;
                timeToWait -= waited;
                strt = now;
            }
            if(bmsg != null) {
                setCurrentSegment(nextSegment, bmsg);
            } else {

                if(DEBUG1) debug("waitNextSegment: currentSegment= " + m_currentSegment + " throwing timeout exception");
                SonicStreamException exc = new SonicStreamException("TimeoutExpired ", SonicStreamConstants.STRERROR_TIMEOUT);
                // Recording the timeout puts the stream into the error state, so later reads fail
                // through checkError without waiting again.
                saveError(exc);
                throw exc;
            }
        }
    }
    /**
     * Also resets m_currentSegment to 0, matching the reset of the map's last-removed number, so
     * the two stay in step.
     */
    private void clear() {
        m_unreadSegments.clear();
        m_currentSegment = 0;
        m_pos = 0;
    }

    void setDebug(boolean enableDebug1, boolean enableDebug2) {
        DEBUG1 = enableDebug1;
        DEBUG2 = enableDebug2;
    }

    private void debug(String message) {
        Util.debug(m_debugName, message);
    }


    /**
     *
     *  Customized data structure for holding the received segments. They are held
     * in a memory map by segment number. The received segments are used to determine
     * if all segments in a stream are present
     */

   class ReceivedSegments {
       /**
        * The rule segnum <= m_lastRemoved keeps every held key above the last segment read, which
        * receivedAll relies on when it counts keys.
        */
       boolean add(long segnum, Message msg)  {
          Long key = new Long(segnum);
          if(m_segments.containsKey(key) || segnum <= m_lastRemoved) {
               return false;
          } else {
               m_segments.put(key, msg);
               long msize = 0;
               try {
                  msize = ((BytesMessage)msg).getBodyLength();
               } catch(JMSException ex) {}
               m_size += msize;
               // Each segment held raises the SizeLimiter's totals by its size and one; remove and
               // clear take back the same amounts.
               m_sizeLimiter.add(msize, 1);
              return true;
          }
    }

    /**
     * Tells whether every segment up to segnum has been read or is held.
     */
    boolean receivedAll(long segnum) {
        if( DEBUG1 ) debug("receivedAll: m_lastRemoved= " + m_lastRemoved + " m_segments.size()= " + m_segments.size());
        if(m_lastRemoved < 0 || segnum < 0) return false;
        // A segment already read means everything up to it was present.
        if(segnum <= m_lastRemoved) return true;

        if(m_segments.isEmpty()) {
            return false;
        } else {
             Object obj = m_segments.get(new Long(segnum));
             if(obj == null) return false;
             SortedMap smaller = m_segments.headMap(new Long(segnum));
             // Held keys all exceed m_lastRemoved, so the count below segnum is complete only when
             // it fills the gap exactly; with 3 read and 4, 5, 6 and 7 held, 3 + 3 = 6 = 7 - 1
             // gives true, while with 5 missing, 3 + 2 = 5 gives false.
             if(m_lastRemoved + smaller.size() == segnum - 1) {
                 return true;
             } else return false;
        }
    }

    Object remove(long key) {
        Object obj =  m_segments.remove(new Long(key));
        if(obj != null) {
            long msize = 0;
            try {
                  msize = ((BytesMessage)obj).getBodyLength();
               } catch(JMSException ex) {}
            m_size -= msize;
            m_sizeLimiter.add(-msize, -1);
            // Only a successful removal moves m_lastRemoved forward, so a failed lookup while
            // waiting leaves the dedupe limit unchanged.
            m_lastRemoved = key;
        }
        if(DEBUG2) debug("Remove segment: " + key + " last removed = " + m_lastRemoved);
        return obj;
    }

    Object getSegment(long key) {
        return m_segments.get(new Long(key));
    }

    void clear() {
        int ct = m_segments.size();
        m_segments.clear();
        // Gives back to the SizeLimiter the total bytes and the count of segments still held, in
        // one call.
        m_sizeLimiter.add(-m_size, -ct);
        m_size = 0;
        m_lastRemoved = 0;
    }
    private TreeMap  m_segments = new TreeMap(); //segment no
    private long m_lastRemoved = 0;
    private long m_size = 0;

   }
    private String m_streamId;
    private long m_timeStamp;
    private long m_segmentTimeout;
    private LargeInputStreamController m_parent;
    private SizeLimiter m_sizeLimiter;
    private LSStatus m_streamStatus;
    private Message m_headerMessage;
    private Destination m_notifyDest;
    /**
     * Number of the segment now in m_buff; 0 means none has been loaded, so the first segment to
     * read is 1.
     */
    private long m_currentSegment = 0;
    private int  m_pos = 0;
    private long m_finalSegnum;
    private boolean m_allSegmentsReceivedByRuntime;
    private String m_debugName;
    private boolean DEBUG1, DEBUG2;
    /**
     * Starts empty so the first read finds no bytes and waits for segment 1.
     */
    private byte[] m_buff = new byte[0];
    /**
     * Volatile so the flag set by close is visible to threads that read it.
     */
    private volatile boolean m_closed;
    private ReceivedSegments m_unreadSegments = new ReceivedSegments();

    /**
     * Only the first error is kept; later errors do not replace its code or message, but readers
     * are still woken so they can fail in checkError.
     */
    synchronized void saveError(SonicStreamException exc) {
        if(m_streamStatus.getStreamStatus() !=  StreamStatus.STR_STATUS_ERROR) {
            m_streamStatus.setStatus(StreamStatus.STR_STATUS_ERROR);
            m_streamStatus.setErrorInfo(exc.getErrorCode(), exc.getMessage());
        }
        notifyAll();
    }

    private void checkClosed() throws SonicStreamException {
        if(m_closed) {
            throw new SonicStreamException("Stream has been closed", SonicStreamConstants.STRERROR_USAGE);
        }
    }
    /**
     * Only the first error is kept; later errors do not replace its code or message, but readers
     * are still woken so they can fail in checkError.
     */
    private void checkError() throws SonicStreamException {
        if(m_streamStatus.getStreamStatus() ==  StreamStatus.STR_STATUS_ERROR) {
            int err = m_streamStatus.getErrorCode();
            switch(err) {
               // A timeout fails every read at once, even when bytes are still buffered.
               case SonicStreamConstants.STRERROR_TIMEOUT:
                  throw new SonicStreamException("Timeout Error", SonicStreamConstants.STRERROR_TIMEOUT);
               default:
                  {
                     // For any other error, reads go on while the current segment has bytes or the
                     // next one has arrived, and fail only once nothing more is ready.
                     if(available() == 0) {
                          throw new SonicStreamException("Stream Error: " + SonicStreamConstants.STREAM_ERRORS.get(err), err);
                     }
                  }
            }
        }
    }
    public String toString() {
        return "LargeInputStream " + m_streamId + " " + m_timeStamp;
    }

}
