/*
 * Static helpers for the stream implementation: debug lines on standard output, a pause that keeps
 * the thread's interrupt status, and factories for SonicStreamException that attach the cause and
 * pick an error code from a JMSException's own code.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Debug output, pauses and the making of SonicStreamExceptions for the
 * SonicStream implementation.
 */
class Util
{
    static void debug(String msg)
    {
        System.out.println(msg);
    }

    static void debug(String name, String msg)
    {
        System.out.println(name + ": " + msg);
    }

    /**
     * The properties of a message and their values, a line each.
     */
    static String getPropValues(Message msg) throws JMSException
    {
        // Each property becomes one line "name= value", in the order getPropertyNames gives them.
        StringBuffer sb = new StringBuffer();
        Enumeration names = msg.getPropertyNames();
        while ( names.hasMoreElements() )
        {
            String name = (String)names.nextElement();
            sb.append(name).append("= ").append(msg.getObjectProperty(name)).append('\n');
        }
        return sb.toString();
    }

    static void sleep(long ms)
    {
        // Zero or negative pauses return at once, so they never reach Thread.sleep, which rejects
        // a negative time.
        if ( ms <= 0 )
            return;
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            // An interrupt ends the pause early; setting the flag again lets the caller still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    static SonicStreamException createStreamException(String msg, int code)
    {
        return new SonicStreamException(msg, code);
    }

    static SonicStreamException createStreamException(String msg, int code, Exception cause)
    {
        SonicStreamException sse = new SonicStreamException(msg, code);
        sse.setLinkedException(cause);
        return sse;
    }

    /**
     * CONNECTION_LOST where the JMSException reports a lost connection, else JMS_EXCEPTION.
     */
    static SonicStreamException createStreamException(JMSException ex)
    {
        return createStreamException(ex.getMessage(), errorCode(ex), ex);
    }

    static SonicStreamException createStreamException(JMSException ex, String msg)
    {
        // The text is the caller's message, a colon, then the JMS message, so "send" and "timeout"
        // give "send: timeout".
        return createStreamException(msg + ": " + ex.getMessage(), errorCode(ex), ex);
    }

    private static int errorCode(JMSException ex)
    {
        // equals is called on the constant, so a JMSException that has no error code falls through
        // to JMS_EXCEPTION.
        if ( progress.message.jclient.Connection.CONNECTION_DROPPED.equals(ex.getErrorCode()) )
            return SonicStreamConstants.STRERROR_CONNECTION_LOST;
        return SonicStreamConstants.STRERROR_JMS_EXCEPTION;
    }
}
