package com.bradetec.stream.impl;

/**
 * The read-ahead window that the streams of one input controller share: the
 * bytes and the number of the segments held and not yet read. Threads that
 * wait for room wait on this object; whatever frees room wakes them.
 */
class SizeLimiter
{
    private final long m_maxSize;
    private long m_size;
    private long m_count;

    SizeLimiter(long maxBytes)
    {
        m_maxSize = maxBytes;
    }

    /**
     * Count segments held (positive) or read or dropped (negative).
     */
    synchronized void add(long bytes, long count)
    {
        m_size += bytes;
        m_count += count;
        if ( bytes < 0 || count < 0 )
            notifyAll();
    }

    /**
     * True while the bytes held plus these stay below the window.
     */
    synchronized boolean hasRoom(long bytes)
    {
        return m_size + bytes < m_maxSize;
    }

    synchronized long getSize()
    {
        return m_size;
    }

    synchronized long getCount()
    {
        return m_count;
    }

    long getMaxSize()
    {
        return m_maxSize;
    }
}
