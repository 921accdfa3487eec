/*
 * Owns the JMS sessions, producer and notification consumer that serve at most one
 * LargeOutputStream at a time. The constructor reads topic names, segment size, delivery mode and
 * debug flags from the environment table. It then opens a send session with a producer on the
 * stream destination and a receive session whose consumer delivers notifications to onMessage, and
 * starts the connection. createStream builds a stream only while none is active. That stream calls
 * back into getSendSession and sendMessage to build and publish its messages, and releaseStream or
 * close ends it. Connection exceptions are recorded on the active stream and passed to the
 * registered exception listener.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicOutputStreamController;
import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;
import com.bradetec.stream.SonicStreamListener;
import com.bradetec.stream.StreamStatus;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

public class LargeOutputStreamController implements SonicOutputStreamController, ExceptionListener, MessageListener
{
	/**
	 * The sleeponsend system property is read in seconds and converted to milliseconds once, at
	 * class load. For example, "2" gives 2000; it defaults to 0.
	 */
	private static final int SLEEP_TIME = new Integer(System.getProperty("sleeponsend","0")).intValue() * 1000;
	private boolean       		    DEBUG2;
    private boolean       		    DEBUG1;
    private String                  m_debugName;
    
    private Session                 m_sendSession;
    private Session                 m_receiveSession;
    private MessageProducer         m_producer;
    private MessageConsumer         m_consumer;
    private int                     m_segmentSize;
    private String                  m_streamTopic;
    private Destination             m_streamDest;
    private String                  m_notifyTopic;
    private Destination             m_notifyDest;
    private int                     m_deliveryMode;
    /**
     * The only active stream, or null. createStream refuses to run while it is set.
     */
    private LargeOutputStream         m_currentStream;
    private SonicStreamExceptionListener  m_errorListener;
    private SonicStreamListener           m_notificationListener;
    private boolean                 m_closed;
   
    /**
     * Passes null destinations, so both destinations are resolved from the environment table.
     */
    public LargeOutputStreamController(Hashtable env, Connection con) 
        throws SonicStreamException
    {
        this(env, con, null, null);
    }
    
    public LargeOutputStreamController(Hashtable env, Connection con, Destination streamDestination, Destination notificationDestination) 
        throws SonicStreamException
    {
        try
        {
            m_debugName = "LargeOutputStreamController";
            m_streamDest = streamDestination;
            // A supplied destination must be a Topic, because the code casts it to read its name.
            if ( m_streamDest != null )
                m_streamTopic = ((Topic)m_streamDest).getTopicName();
            else
                m_streamTopic = (String)env.get("StreamTopicProperty");
                
            m_notifyDest = notificationDestination;
            if ( m_notifyDest != null )
                m_notifyTopic = ((Topic)m_notifyDest).getTopicName();
            else
                m_notifyTopic = (String)env.get("StreamNotifictionTopicProperty");
             
            // SegmentSizeProperty and DeliveryModeProperty must be present as Integers. A missing
            // entry throws a NullPointerException, which the JMSException handler below does not
            // catch.
            m_segmentSize = ((Integer)env.get("SegmentSizeProperty")).intValue(); 
            m_deliveryMode = ((Integer)env.get("DeliveryModeProperty")).intValue(); 
            
            Integer debugFlags = (Integer)env.get("DebugFlagsProperty");
            if ( debugFlags != null )
               setDebug(debugFlags.intValue());

            // The controller registers itself as the connection's exception listener, replacing
            // any listener set before.
            con.setExceptionListener(this);
            
            String appName= (String)env.get("ApplicationNameProperty");
            // The connection must be a progress.message.jclient.Connection, whose createSession
            // takes a name. Both sessions are named after the application name.
            m_sendSession = ((progress.message.jclient.Connection)con).createSession(false, Session.DUPS_OK_ACKNOWLEDGE, appName+"-OutSend(Stream)");
            if (m_streamDest == null)
            {
            	m_streamDest = m_sendSession.createTopic(m_streamTopic);
            }

            m_producer = m_sendSession.createProducer(m_streamDest);
            m_producer.setDeliveryMode(m_deliveryMode);  
            m_receiveSession= ((progress.message.jclient.Connection) con).createSession(false, Session.DUPS_OK_ACKNOWLEDGE, appName+"-OutReceive(Stream)");
            // The notification destination is the one supplied if any, otherwise the named topic,
            // otherwise a temporary topic that lives only as long as the connection.
            if (m_notifyDest == null)
            {
	            if ( m_notifyTopic == null )
	                m_notifyDest = m_receiveSession.createTemporaryTopic();
	            else
	                m_notifyDest = m_receiveSession.createTopic(m_notifyTopic);              
            }
            m_consumer = m_receiveSession.createConsumer(m_notifyDest);
            m_consumer.setMessageListener(this);
           
            // The connection must be started for notifications to reach onMessage.
            con.start();
            
            if ( DEBUG1 )
            {
                debug("created; m_streamDest= " + m_streamDest);
                debug("created; m_streamTopic= " + m_streamTopic);
                debug("created; m_notifyDest= " + m_notifyDest);
                debug("created; m_notifyTopic= " + m_notifyTopic);
                debug("created; m_segmentSize= " + m_segmentSize);
                debug("created; m_deliveryMode= " + m_deliveryMode);
            }
        }
        catch (JMSException ex)
        {
            // On a JMS failure, the sessions opened so far are closed, close errors are ignored,
            // and the original failure is rethrown wrapped.
            try
            {
                if ( m_sendSession != null )
                    m_sendSession.close();
                if ( m_receiveSession != null )
                    m_receiveSession.close();
            }
            catch (JMSException e)
            {}
            throw Util.createStreamException(ex, "Controller Initialization failed ");
        }
    }
    
    
    public void registerExceptionListener(SonicStreamExceptionListener list)
    {
        m_errorListener = list;
    }

    public void registerNotificationListener(SonicStreamListener list) 
    {
        m_notificationListener = list;
    }
    
    /**
     * Checks closed state first, then refuses a second concurrent stream.
     */
    public SonicStream createStream(String streamId) 
        throws SonicStreamException
    {
        checkClosed();
        checkStreamActive();
        LargeOutputStream ss = new LargeOutputStream(streamId, m_segmentSize, this);
        // Debug flags are copied onto the stream only after construction.
        ss.setDebug(this.DEBUG1, this.DEBUG2);
        m_currentStream = ss;
        return ss;
    }
    
    
    public void releaseStream(SonicStream ss) 
        throws SonicStreamException
    {
    	// Releasing a stream that is not the current one does nothing.
    	if (m_currentStream == ss)
    	{
	        m_currentStream.close();
	        if ( DEBUG1 )
	            debug("Closed " + ss.getStreamId());
	        m_currentStream = null;
    	}    
    }

    
     /*
     * Close current stream and controller
     */
    public void close() 
        throws SonicStreamException
    {

        // Repeated calls return without touching the sessions again.
        if ( m_closed )
            return;

        try
        {
            if ( m_currentStream != null )
            {
                m_currentStream.close();
                if ( DEBUG1 )
                    debug("Closed " + m_currentStream.getStreamId());
                m_currentStream = null;
            }
        }
        finally
        {
            try
            {
                m_sendSession.close();
            }
            catch (JMSException ex)
            {}
            try
            {
                m_receiveSession.close();
            }
            catch (JMSException ex)
            {}
            m_closed = true;
        }
    }
    
    
    public StreamStatus getCurrentStreamStatus()
    {
        // The field is read once so that the null check and the call use the same reference.
        SonicStream current = m_currentStream;
        if (current == null)
            return null;
        else
            return current.getStreamStatus();
    }
    
    
	public void onMessage(Message msg) 
    {
        String strid = null;
        try
        {
            // If reading the id fails, strid stays null and the listener is still called.
            strid = msg.getStringProperty(SonicStreamConstants.STR_ID); 
        }
        catch (JMSException jex)
        {}
        if ( m_notificationListener != null )
            m_notificationListener.onStreamNotification(strid, msg);
	}  
    
	/**
	 * Runs on the JMS provider's callback thread when the connection reports a failure.
	 */
	public void onException(JMSException ex)
	{
        if ( DEBUG1 )
            debug("onException " + ex.toString());
		SonicStreamException sse = Util.createStreamException(ex);
		LargeOutputStream current = m_currentStream;
		if ( current != null )
			current.saveError(sse);
            // This call runs whether or not a stream is active, passing a null stream when there
            // is none.
            notifyErrorListener(current, sse);
	}
	
	MessageProducer getProducer()
    {
        return m_producer;
    }
    
    Session getSendSession()
    {
        return m_sendSession;
    }

    
    public Destination getNotificationDestination()
    {
        return m_notifyDest;
    }

    
    public Destination getStreamDestination()
    {
        return m_streamDest;
    }
   
    /**
     * Used for the header and for every segment. Each send is followed by a pause of SLEEP_TIME
     * milliseconds.
     */
    void sendMessage(Message msg) throws JMSException
    { 
        m_producer.send(msg);
        Util.sleep(LargeOutputStreamController.SLEEP_TIME);
        if ( DEBUG2 )
            Util.debug(msg.getStringProperty(SonicStreamConstants.STR_ID), "Send message. Message index: " 
                    + msg.getLongProperty("SonicStreamX_seq"));
    }

    /**
     * Bit 1 enables DEBUG1; bit 2 enables both flags. For example, flags 2 or 3 give DEBUG1 and
     * DEBUG2 true, while 1 gives DEBUG1 only.
     */
    private void setDebug(int flags)
    {
        DEBUG1 = DEBUG2 = false;
      
        if ( (flags & 1) > 0 )
            DEBUG1 = true;
        if ( (flags & 2)  > 0 )
        {
            DEBUG2 = true;
            DEBUG1 = true;
        }
    }
    
    private void debug(String m)
    {
        Util.debug(m_debugName, m);
    }
    
    private void checkClosed() throws SonicStreamException
    {
        if ( m_closed )
            throw new SonicStreamException("Controller has been closed", SonicStreamConstants.STRERROR_USAGE);
    }
	
    private void checkStreamActive() throws SonicStreamException
    {
        if ( m_currentStream != null )
            throw Util.createStreamException("Stream already active " + m_currentStream.getStreamId(), SonicStreamConstants.STRERROR_USAGE);
    }
    
    /**
     * The listener receives the stream that was active, possibly null, together with the wrapped
     * exception.
     */
    private void notifyErrorListener(SonicStream ss, SonicStreamException sse)
    {
        if ( DEBUG1 )
            debug(" NotifyListener: got exception " + sse.toString() + (m_errorListener != null?" ;calling StreamListener ":""));
        if ( m_errorListener != null )
            m_errorListener.onStreamException(ss, sse);
    }
}
