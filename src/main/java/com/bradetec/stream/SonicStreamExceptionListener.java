package com.bradetec.stream;

/**
 * Hears of the errors that a stream controller meets outside the calls of its
 * user: segments it can't place, and JMS and connection problems.
 */
public interface SonicStreamExceptionListener
{
    /**
     * @param ss the stream the error concerns, or null
     * @param sse the error, with its error code
     */
    void onStreamException(SonicStream ss, SonicStreamException sse);
}
