package com.bradetec.stream;

import java.io.IOException;

/**
 * This exception is thrown by the SonicStream API in various circumstances.
 *
 * A SonicStreamException always has a error code. The following error codes
 * are currently used:
 *
 * <ul>
 * <li> TIMEOUT: a timeout occurred waiting to receive the next segment.
 * <li> NO_INITCONTENT: this receiver was not initialized as the first segment
 * was not received. 
 * <li> INCOMPLETE_STREAM: the last segment of the stream was received but not 
 * all segments were received by the receiver. 
 * </ul>
 *
 *
 */
public class SonicStreamException extends IOException
{
    public SonicStreamException(String msg, int error) {
        super(msg);
        errorCode = error;
    }

    public int getErrorCode() { return errorCode; }
    public void setLinkedException(Exception exc) { linkedException = exc; }
    public Exception getLinkedException() { return linkedException; }

    private int errorCode;
    private Exception linkedException;
}
