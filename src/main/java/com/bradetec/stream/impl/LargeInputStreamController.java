package com.bradetec.stream.impl;

import com.bradetec.stream.SonicInputStreamController;
import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.BytesMessage;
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

/** 
* 
* <p> 
* Implements the SonicInputStreamController interface. 
* A Input stream controller is associated with a Connection and is responsible 
* for managing the transfer of a Stream using that connection. 
* <p>
* The base class handles all basic features of the Stream. It can be used directly or as a base class to
* provide extension functionality as required.
*/
public class LargeInputStreamController implements SonicInputStreamController, 
									ExceptionListener, MessageListener
{
    private boolean     	    	DEBUG1 						= false;
    private boolean     	    	DEBUG2 						= false;

	private String					m_debugName;
	private String					m_appName;
    private Session              	m_sendSession;
    private Session               	m_receiveSession;
    private MessageProducer         m_producer;
    private MessageConsumer         m_consumer;

    private SonicStreamExceptionListener m_errorListener;

    private long					m_windowSize;
    private SizeLimiter             m_sizeLimiter;

    private String					m_streamTopic;
    private Destination 			m_streamDest;

    private String					m_defaultNotifyTopic;
    private Destination 			m_defaultNotifyDest;

    private long					m_segmentTimeout;
    private int						m_producerDeliveryMode;


    private volatile boolean		m_closed 					= false;
    private volatile boolean		m_connectionDropped 		= false;
    private ActiveStreams 			m_activeStreams 			= new ActiveStreams();

    private LargeInputStream		m_currentStream;
    
    // streams whose incoming segments are being discarded, by stream id
    private HashMap					m_discardingStreams 		= new HashMap();


/**
 * Constructor using properties in @param env to create an InputStreamController object.
 * 
 * @param env Hashtable that is used to pass in configuration settings for the controller.
 * @param con JMS Connection
 * @throws SonicStreamException 
 */

public	LargeInputStreamController(Hashtable env, Connection con) throws SonicStreamException 
{
	this(env, con, null, null);
}

/**
 * Constructor using properties in @param env to create an InputStreamController object.
 * 
 * @param env
 *            Hashtable that is used to pass in configuration settings for the
 *            controller.
 * @param con
 *            JMS Connection
 * @param streamDest
 *            JMS Topic for the stream. If null, the stream topic is taken from
 *            the env HashTable ("StreamTopicProperty"), or a temporary topic is
 *            created if "UseTempStreamTopicProperty" is set.
 * @param notifyDest
 *            JMS Topic for notifications. If null, the notification topic is
 *            taken from the env HashTable ("StreamNotifictionTopicProperty").
 * @throws SonicStreamException 
 */

public	LargeInputStreamController(Hashtable env, 
		Connection con, 
		Destination streamDest, 
		Destination notifyDest) throws SonicStreamException 
{
	try {
		m_debugName = "LargeInputStreamController";

		m_streamDest = streamDest;
		if( m_streamDest != null ) {
			// A passed-in stream destination must be a Topic, or this cast fails.
			m_streamTopic = ((Topic)m_streamDest).getTopicName();
		}
		else {
			// assumes use Topic for now
			boolean useTempTopic = ((Boolean)env.get("UseTempStreamTopicProperty")).booleanValue();
			if( !useTempTopic ) {
				m_streamTopic = (String)env.get("StreamTopicProperty");
				if( m_streamTopic == null ) {
					throw Util.createStreamException(
						"Stream topic is missing", SonicStreamConstants.STRERROR_ERROR);
				}
			}
		}

		m_defaultNotifyDest = notifyDest;
		if( m_defaultNotifyDest != null ) {
			m_defaultNotifyTopic = ((Topic)m_defaultNotifyDest).getTopicName();
		}
		else {
			m_defaultNotifyTopic = (String)env.get("StreamNotifictionTopicProperty");
		}

		m_appName = (String)env.get("ApplicationNameProperty");
    	m_segmentTimeout = ((Integer)env.get("SegmentTimeoutProperty")).intValue();
    	// The property is in seconds and is stored in milliseconds; for example 30 becomes 30000.
    	m_segmentTimeout *= 1000;

    	int winsize = ((Integer)env.get("ReadaheadWindowSizeProperty")).intValue();
    	// The property is in kilobytes and is stored in bytes; for example 64 becomes 65536. The
    	// same limiter is shared by every stream this controller creates.
    	m_windowSize = winsize * 1024L;
    	m_sizeLimiter = new SizeLimiter(m_windowSize);

    	m_producerDeliveryMode = ((Integer)env.get("DeliveryModeProperty")).intValue();

		int debugFlags = ((Integer)env.get("DebugFlagsProperty")).intValue();
		setDebug(debugFlags);


		// The listener is registered before any session is created, so a lost connection during
		// setup still reaches onException.
		con.setExceptionListener(this);

		m_sendSession = ((progress.message.jclient.Connection)con).createSession(
												false, 
												Session.DUPS_OK_ACKNOWLEDGE, 
												m_appName+"-InSend(Stream)");

		// for sending back the ack/nack, or in case of "directed response"
		if( m_defaultNotifyDest == null && m_defaultNotifyTopic != null ) {
			m_defaultNotifyDest = m_sendSession.createTopic(m_defaultNotifyTopic);
		}
		// The producer has no fixed destination; each send names its own, either the stream's
		// notification destination or the default one.
		m_producer = m_sendSession.createProducer(null);


    	m_receiveSession = ((progress.message.jclient.Connection)con).createSession(
													false, 
													Session.DUPS_OK_ACKNOWLEDGE, 
													m_appName+"-InReceive(Stream)");

		if( m_streamDest == null ) {
			if( m_streamTopic != null ) {
				m_streamDest = m_receiveSession.createTopic(m_streamTopic);
			}
			else {
				m_streamDest = m_receiveSession.createTemporaryTopic();
			}
		}

		m_consumer = m_receiveSession.createConsumer(m_streamDest);

		// The listener is set before the connection starts, so every delivered segment goes
		// through onMessage.
		m_consumer.setMessageListener(this);

		con.start();

if( DEBUG1 ) {
	debug("created; m_streamDest= "+m_streamDest);
	debug("created; m_streamTopic= "+m_streamTopic);
	debug("created; m_defaultNotifyDest= "+m_defaultNotifyDest);
	debug("created; m_defaultNotifyTopic= "+m_defaultNotifyTopic);
	debug("created; m_appName= "+m_appName);
	debug("created; m_segmentTimeout(msec)= "+m_segmentTimeout);
	debug("created; m_windowSize(bytes)= "+m_windowSize);
}
	}
	catch (JMSException ex) {
		// Only JMS failures are cleaned up here; a missing or wrongly typed env value throws past
		// this handler.
		try {
			if( m_sendSession != null ) {
				m_sendSession.close();
			}
			if( m_receiveSession != null ) {
				m_receiveSession.close();
			}
		}
		catch( JMSException e ) {} // ignore
		throw Util.createStreamException(
            	ex, "Initialization failed ");
	}
}

/**
 * Register the exception listener to receive JMSExceptions and other connection problems. 
 * The listener provides a single point to receive those exceptions. 
 * <p> 
 * Only the last registered listener is valid. 
 *
 * @param list SonicStreamExeceptionListener
 */

public void registerExceptionListener(SonicStreamExceptionListener list)
{
	m_errorListener = list;
}

/**
 * Send a notification to the sender of a particular stream, 
 * on the notification destination of that stream. 
 * 
 * @param ss SonicStream 
 * @param msg notification message 
 */
public void sendNotification(SonicStream ss, Message msg) throws SonicStreamException
{ 
try {
	Destination dest = ss.getNotificationDestination();
			
if( DEBUG1 ) {
	debug("StreamId "+ss.getStreamId()+
			" Sending notification to sender; dest= "+
			dest+"\n"+ Util.getPropValues(msg) );
}
	m_producer.send(dest, msg, m_producerDeliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
}
catch (JMSException ex) {
	throw Util.createStreamException(
            	ex, "Failed to send message");
}
}

/**
 * Send a notification to the sender on the default notification destination for this handler. 
 * 
 * @param msg notification message 
 */
public void sendNotification(Message msg) throws SonicStreamException
{ 
try {
	if( DEBUG1 ) {
		debug("Stream=null;  Sending notification to sender; dest= "+
			m_defaultNotifyDest+"\n"+ Util.getPropValues(msg) );
	}
	if( m_defaultNotifyDest == null ) {
		throw Util.createStreamException(
            	"can't send notification; default notification destination is not specified",
				SonicStreamConstants.STRERROR_USAGE);
	}
	m_producer.send(m_defaultNotifyDest, msg, m_producerDeliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
}
catch (JMSException ex) {
	throw Util.createStreamException(
            	ex, "Failed to send message");
}
}

/**
 * Build a notification that can be sent to the sender.
 * This does not actually send the notification message.
 * @param type  notification type 
 */
public Message
buildSenderNotification(int type, SonicStreamException ssx) throws SonicStreamException
{ 
	return buildSenderNotification(type, null, ssx);
}
	
/**
 * Build a notification that can be sent to the sender.
 * This does not actually send the notification message.
 */
public Message
buildSenderNotification(int type, SonicStream ss, SonicStreamException ssx) throws SonicStreamException
{ 
Message	msg = null;
try {
    msg = m_sendSession.createTextMessage();
    
    if( ss != null ) {
    	msg.setStringProperty(SonicStreamConstants.STR_ID, ss.getStreamId());
    }

    msg.setIntProperty(SonicStreamConstants.STR_NOTIFY_TYPE, type);
    msg.setStringProperty(SonicStreamConstants.STR_RECEIVER_NAME, m_appName);

    switch( type ) {

    	case SonicStreamConstants.NOTIFY_REC_ERROR:
    		break;

    	case SonicStreamConstants.NOTIFY_REC_RETRY_REQ:
    		// A retry request carries the stream destination as its reply-to, so the sender learns
    		// where to resend.
    		msg.setJMSReplyTo(m_streamDest);
    		break;

    	// Other notification types are returned with only the id, type and receiver name set.
    	default: 
    		return msg;
    }


    // error info for the sender

	int errorCode=0;
	String errorMsg = null;

	if( ss != null ) {
    	errorCode = ((LSStatus)(ss.getStreamStatus())).getErrorCode();
    	errorMsg = ((LSStatus)(ss.getStreamStatus())).getErrorMsg();
	}

	// An explicit exception overrides the error stored in the stream status. A code of 0 or a null
	// message is left off the notification.
	if( ssx != null ) {
		errorCode = ssx.getErrorCode();
		errorMsg = ssx.getMessage();
	}

	if( errorCode != 0 ) {
		msg.setIntProperty(SonicStreamConstants.STR_RECEIVER_ERRORCODE, errorCode);
	}
	if( errorMsg != null ) {
		msg.setStringProperty(SonicStreamConstants.STR_RECEIVER_ERRORMSG, errorMsg);
	}			
}
catch (JMSException ex) {
	throw Util.createStreamException(
            	ex, "Failed to create notification message for sender");
}

	return msg;
}

/**
 * Wait until there is a stream available. Can return a stream whose
 * contents are not fully available. 
 * 
 * @return SonicStream the next stream, full or partial, or null on timeout 
 * @param timeout wait time in seconds. 
 */

public SonicStream    
getNextStream(long timeout) throws SonicStreamException 
{
	checkState();
	checkCurrentStream();
	// The timeout is in seconds; 5 waits 5000 ms, and 0 or less waits with no limit.
	m_currentStream = m_activeStreams.waitStream(timeout*1000);
	return m_currentStream;
}

/**
 * Wait until there is a stream available, which also waits till the 
 * entire stream is available. Can throw an exception if the window 
 * available for the stream to accumulate is too small. 
 * 
 * @return SonicStream that has the content of the next stream available 
 * @param timeout wait time in seconds. 
 */
public SonicStream    
getNextFullStream(long timeout) throws SonicStreamException 
{
	checkState();
	checkCurrentStream();	
	m_currentStream = m_activeStreams.waitFullStream(timeout*1000);
	return m_currentStream;
}

/**
 * Indicates if there is a full stream available. 
 * @return true if stream is available otherwise false 
 */
public boolean 
isFullStreamAvailable() throws SonicStreamException
{
	checkState();
	return (m_activeStreams.getCountFullStreams() > 0);
}

/**
 * Indicates if there is a partial stream available or full stream available. 
 * @return true if stream is available otherwise false 
 */
public boolean 
isPartStreamAvailable() throws SonicStreamException
{
	checkState();
	return m_activeStreams.getCountAllStreams() > 0;
}

/**
 * Once the stream info is processed, it can be released. The caller should call 
 * this method for every stream it gets, regardless of whether it fully read the 
 * stream or not. The stream is not usable after this call. 
 * 
 * @param ss part or full stream 
 */
public void 
releaseStream(SonicStream ss) throws SonicStreamException
{
	// Only the stream last handed out is released; any other stream, or null, is ignored without
	// error.
	if( ss !=null && m_currentStream == ss ) {
		// Removal is keyed on id and timestamp, so releasing an older stream cannot remove a
		// restarted stream with the same id.
		m_activeStreams.remove(ss.getStreamId(), ((LargeInputStream)ss).getTimeStamp());		
		m_currentStream.close();
		m_currentStream = null;

if( DEBUG1 ) {
	debug("Closed "+ss.toString());
}
	}
}

/**
 * Close the controller. to be called when we are done. 
 */
public void 
close() throws SonicStreamException
{
	// A second call returns at once.
	if( m_closed ) {
		return;
	}
	m_closed = true;

	// Waiters are woken after the closed flag is set, so their checkState call throws instead of
	// waiting again.
	m_activeStreams.notifyWaiters();
	synchronized( m_sizeLimiter ) {
		// This wakes a delivery thread blocked in onMessage, which then leaves its loop because
		// m_closed is set.
		m_sizeLimiter.notifyAll();
	}

	// This iterates a copy of the map, so the delivery thread can change the live map while
	// streams are closed. A stream that fails to close does not stop the others.
	Iterator it = m_activeStreams.getAllStreams().values().iterator();
	while( it.hasNext() ) {
		LargeInputStream ss = (LargeInputStream)it.next();
		try {
			ss.close();
		}
		catch (SonicStreamException ex) {
			continue;
		}
	}

	// should cause consumer's listener to return
try {
	m_sendSession.close();
}
catch( JMSException ex ) {} // ignore

try {
	m_receiveSession.close();
}
catch( JMSException ex ) {} // ignore


}


/** 
 * Return the stream destination associated with this controller.
 */
public
Destination getStreamDestination()  
{
	return m_streamDest;
}

/** 
 * returns the default notification destination. 
 */
public
Destination 
getNotificationDestination()  
{
	return m_defaultNotifyDest;
}


/* for use by ExceptionListener */

public void
onException(JMSException ex)
{
if( DEBUG1 ) {
	debug("onException "+ex.toString());
}

	SonicStreamException sse = Util.createStreamException(ex);
	
// test for connection dropped
	if( sse.getErrorCode() == SonicStreamConstants.STRERROR_CONNECTION_LOST ) {
		// Both kinds of waiter are woken so that readers throw from checkState and the delivery
		// thread stops blocking.
		m_connectionDropped = true;
		m_activeStreams.notifyWaiters();
	
		synchronized( m_sizeLimiter ) {
			m_sizeLimiter.notifyAll();
		}
	}

	// The field is read once, so a concurrent release cannot null it between the check and the
	// use.
	LargeInputStream current = m_currentStream;
	if( current != null ) {
	  current.saveError(sse);
	}
	notifyErrorListener(current, sse);
}


/* blocks the delivery thread while the read-ahead window is full */

public void
onMessage(Message msg)
{
	processMessage(msg);

	// Readers are woken first when the window is full; only a reader draining data can make room
	// again.
	if( !m_sizeLimiter.hasRoom(0) ) {
		m_activeStreams.notifyWaiters();
	}

	synchronized( m_sizeLimiter ) {
		
		// This loop holds the delivery thread, so no further segments arrive until the window has
		// room, the controller closes or the connection drops. An interrupt does not end the wait.
		while( !m_sizeLimiter.hasRoom(0) ) {

			if( DEBUG1 ) {
				debug("Limiter: currentSize= "+m_sizeLimiter.getSize() +
						"; count= "+m_sizeLimiter.getCount()
						+" maxSize= "+
						m_sizeLimiter.getMaxSize());
			}

			try {
				m_sizeLimiter.wait();
    			if( m_closed || m_connectionDropped ) {
    				break;
    			}
			}
			catch(InterruptedException ex ){
				// continue
				continue;
			}
		}
	}

}



public void 
processMessage(Message msg)
{
	String strid = null;
	long segmentNum = 0;
	int flags = 0;
	int  size = 0;
	long timeStamp = 0;


	// process properties
	try {
		strid 	 	= msg.getStringProperty(SonicStreamConstants.STR_ID);
    	segmentNum 	= msg.getLongProperty("SonicStreamX_seq");
    	// Every segment after the first must be a BytesMessage; segment 0 may be any message type.
    	if( segmentNum > 0 && !checkMessageType(msg) ) {
    		notifyErrorListener(Util.createStreamException(
        		"Detected wrong message type for incoming segment. Expecting BytesMessage.", 
        		SonicStreamConstants.STRERROR_USAGE));
    		return;
    	}
    	timeStamp = msg.getLongProperty("SonicStreamX_timestamp");


		try {
			// A missing flags property or an unreadable body size leaves the value at 0.
			flags = msg.getIntProperty("SonicStreamX_flags");
		}
		catch( Exception ex ) {};

		try {
			size	= ((progress.message.jclient.Message)msg).getBodySize();
		}
		catch( Exception ex ) {};

		if( strid == null ) {
			notifyErrorListener(Util.createStreamException(
                "Received message with missing streamId; message discarded", 
				SonicStreamConstants.STRERROR_ERROR));
			return;
		}
		
		// A timestamp of 0 counts as missing. The timestamp tells two runs of the same stream id
		// apart.
		if( timeStamp == 0 ) {
			notifyErrorListener(Util.createStreamException(
                "Received message with missing timestamp; message discarded", 
				SonicStreamConstants.STRERROR_ERROR));
			return;
		}
	}
	catch( JMSException jex ) {
		notifyErrorListener(Util.createStreamException(
            jex, "Error extracting stream properties from incoming message"));
		return;
	}
	catch( NumberFormatException nfe ) {
		notifyErrorListener(Util.createStreamException(
			"Error extracting properties from incoming stream message",
			SonicStreamConstants.STRERROR_ERROR, nfe));
		return;
	}

if(DEBUG2) {
	debug("Stream "+strid+" seg= "+segmentNum);
}

	LargeInputStream lis = m_activeStreams.get(strid);
	try {
		Destination notifyDest = null;
		try {
			notifyDest = msg.getJMSReplyTo();
		}
		catch (JMSException ex) {
			notifyErrorListener(Util.createStreamException(
				ex, "Error getting JMSReplyTo"));
			return;
		}

		if( lis == null ) {

			if( segmentNum > 0        ) {

				// stream must already exist, so init must have been set

				if( (flags & 1)>0 ) {

					// stream already closed -- possibly an Ack for this stream
					// another possibility - stream failed and this is the "terminate on next segment"
if( DEBUG1 ) {
	debug("Received stream end; stream probably closed; discarding");
}

					return;
				}
				
					// Only the first orphan segment for an id reports an error; later ones are
					// only counted by the existing DiscardStream.
					DiscardStream ds = 
						(DiscardStream)m_discardingStreams.get(strid);
					if( ds == null ) {
						String errmsg = " Received segment "+segmentNum+
							" for stream " + strid+" ; stream does not exist; msg discarded";

if( DEBUG1 ) {
debug(errmsg);
}

						ds = new DiscardStream(
								strid, notifyDest
								);
						m_discardingStreams.put(strid, ds);
						notifyErrorListener(ds, Util.createStreamException(errmsg,
							SonicStreamConstants.STRERROR_NO_INITCONTENT));
						return;
					}
					else {
	
						ds.onNewSegment(segmentNum, msg);						
						return;
					}


			}

			// stream does not exist and segment==0, must be first segment, so create stream
			// remove any discarders

			DiscardStream ds = (DiscardStream)m_discardingStreams.remove(strid);
if( DEBUG1 ) {
	if( ds != null ) {
		debug("DiscardStream For "+strid+" discarded "+
					ds.getStreamStatus().getSegmentsDiscarded());
	}
}

			lis = new LargeInputStream(
					strid, timeStamp, 
					this, msg, notifyDest, 
					m_segmentTimeout, m_sizeLimiter);
			lis.setDebug(DEBUG1, DEBUG2);

if( DEBUG1 ) {
debug("New Stream: segment "+ segmentNum + " for stream " + strid + " bodysize= "+
		size+" flags= "+flags+" numStreams= "+m_activeStreams.getCountAllStreams());
}

if( DEBUG1 ) {
debug(" stream "+ strid + " notifyDest= "+notifyDest);
}


			// The check of the current stream and the add happen under one lock, so a waiting
			// reader never sees the old stream still present next to the new one.
			synchronized( m_activeStreams ) {

				// any current stream must be complete
				if( m_currentStream != null && !m_currentStream.isFullStreamAvailable() ) {
					m_currentStream.saveError(
						Util.createStreamException(
		 					"Incomplete Stream; closing",
		 					SonicStreamConstants.STRERROR_INCOMPLETE_STREAM));
					m_activeStreams.remove(
							m_currentStream.getStreamId(), 
							m_currentStream.getTimeStamp());
				}

				m_activeStreams.add(strid, lis);
			}
		}
		else {

			// stream exists -- same time stamp?

			if( lis.getTimeStamp() == timeStamp ) {
				lis.onNewSegment(segmentNum, msg);
				if(DEBUG2) {
				debug("Existing Stream: segment "+ segmentNum + " for stream " + strid + " bodysize= "+
					size+" flags= "+flags);
				}
			}
			else {

				// if first segment received and old stream is incomplete, 
				// -- then restart by closing old one

				if( segmentNum == 0 && !lis.isFullStreamAvailable() ) {

					synchronized( m_activeStreams ) {

						// kill existing stream
						lis.saveError(
							Util.createStreamException(
		 					"Incomplete Stream; closing",
		 					SonicStreamConstants.STRERROR_INCOMPLETE_STREAM));
						m_activeStreams.remove(lis.getStreamId(), lis.getTimeStamp());

						// A stream held by the caller is left open for the caller to release; any
						// other stream is closed here.
						if( lis != m_currentStream ) {
							lis.close();
						}

						// create new stream with the new timeStamp, and new segment received
						lis = new LargeInputStream(
							strid, timeStamp, 
							this, msg, 
							notifyDest, m_segmentTimeout,
							m_sizeLimiter);
						lis.setDebug(DEBUG1, DEBUG2);

						m_activeStreams.add(strid, lis);

if( DEBUG1 ) {
debug("Restarted Stream: segment "+ segmentNum + " for stream " + lis.toString() +
			" bodysize= "+size+" flags= "+flags+
			" numStreams= "+m_activeStreams.getCountAllStreams());
}

					}

				}
				else { 
		
						DiscardStream ds = (DiscardStream)m_discardingStreams.get(strid);
						if( ds == null ) {
							String errmsg = " Received segment "+segmentNum+
								" for stream " + strid+" ; duplicate stream; msg discarded";
if( DEBUG1 ) {
debug(errmsg);
}
							ds = new DiscardStream(
									strid, notifyDest
									);
							m_discardingStreams.put(strid, ds);
							notifyErrorListener(ds, Util.createStreamException(errmsg,
								SonicStreamConstants.STRERROR_DUPLICATE_STREAMID));
							return;
						}
						else {
			
							ds.onNewSegment(segmentNum, msg);						
							return;
						}
					
				}
	
			}

		}

		if( lis.isFullStreamAvailable() ) {
			// This only moves streams still queued as partial. A stream already handed out stays
			// in the map, so its later segments are still found, but it is not queued again.
			m_activeStreams.moveToFull(lis);
			if(DEBUG2) {
			debug("All segments received: id= "+strid+" lastSegment= "+segmentNum);
			}
		}
	}
	catch( SonicStreamException ex ) {
		notifyErrorListener(null, ex);
	}

}


private void 
setDebug( int flags ) 
{
	DEBUG1 = false;
	DEBUG2 = false;

	// Bit 1 enables DEBUG1. Bit 2 enables both levels, so a value of 2 acts like 3.
	if( (flags & 1) > 0 ) {
		DEBUG1 = true;
	}
	if( (flags & 2) > 0 ) {
		DEBUG2 = true;
		DEBUG1 = true;
	}
}

private void 
debug( String message ) 
{
	Util.debug(m_debugName, message);
}


private void 
checkCurrentStream() throws SonicStreamException
{
	if( m_currentStream != null ) {
 		throw Util.createStreamException(
 			"In order to get the next stream, the stream with the following id: "+
 			m_currentStream.getStreamId()+" must be released", 
 			SonicStreamConstants.STRERROR_USAGE);
	}
}

private void 
checkState() throws SonicStreamException
{
	if( m_closed ) {
 		throw new SonicStreamException(
 			"Controller has been closed", 
 			SonicStreamConstants.STRERROR_USAGE);
 		}

	// A dropped connection uses the same text as a close; only the error code tells the two apart.
	if( m_connectionDropped ) {
 		throw new SonicStreamException(
 			"Controller has been closed", 
			SonicStreamConstants.STRERROR_CONNECTION_LOST);
	}
}


private boolean 
checkMessageType( Message msg ) 
{
    if( msg instanceof BytesMessage ) {
    	return true;
    }
    return false;
}


/* 
  ----------------------------------------------------------------------
*/

private void
notifyErrorListener(SonicStream ss, SonicStreamException sse)
{
if( DEBUG1 ) {
debug(" NotifyListener: got exception "+
		sse.toString()+((m_errorListener!=null)?
		" ;calling StreamExceptionListener ":""));
}
	if( m_errorListener != null ) {
		m_errorListener.onStreamException(ss, sse);
	}
}

/* 
 ---------------
*/
private void
notifyErrorListener(SonicStreamException sse)
{
	notifyErrorListener(null, sse);
}

/* 
  ----------------------------------------------------------------------
*/

private class ActiveStreams 
{
	/**
	 * The map holds every live stream by id, including one already handed out. The two lists hold
	 * only streams not yet handed out. Readers wait on this object's monitor.
	 */
	HashMap m_allStreams = new HashMap();
	ArrayList m_partStreams = new ArrayList();
	ArrayList m_fullStreams = new ArrayList();

	// blocks until next stream available
	private synchronized 
	LargeInputStream waitStream(long timeout) throws SonicStreamException
	{
		try {

			if( timeout <= 0 ) {
				// If the map has streams but neither queue does, control falls through to the
				// timed loop with no time left and null is returned.
				while( m_allStreams.isEmpty() ) {
		    		wait();
					checkState();
				}

				// we have a stream!
   				if( !m_fullStreams.isEmpty() ) {
   					return (LargeInputStream)m_fullStreams.remove(0);
   				}

   				if( !m_partStreams.isEmpty() ) {
   					return (LargeInputStream)m_partStreams.remove(0);
   				}				
			}

			// loop until we timeout
			long strtWait = System.currentTimeMillis();
			long timeToWait = timeout;

			// Each wake subtracts the time actually waited, so spurious wakeups do not stretch the
			// total wait.
			while( m_allStreams.isEmpty() && timeToWait > 0 ) {
				wait(timeToWait);
				
				checkState();
				
				long now = System.currentTimeMillis();
				long waited = (now - strtWait); 
				timeToWait -= waited;
				strtWait = now;
			}
		}
		catch(InterruptedException ex ){
			throw Util.createStreamException(
					"Thread Interrupted ",
					SonicStreamConstants.STRERROR_INTERRUPTED,
					ex);
		}

   		if( !m_fullStreams.isEmpty() ) {
   			return (LargeInputStream)m_fullStreams.remove(0);
   		}

   		if( !m_partStreams.isEmpty() ) {
   			return (LargeInputStream)m_partStreams.remove(0);
   		}

   		return null;
	}

	// blocks until next stream available that is Full, 
	// and throws exception if window size is too small
	private synchronized 
	LargeInputStream waitFullStream(long timeout) throws SonicStreamException
	{
		try {

			if( timeout <= 0 ) {
				while( m_fullStreams.isEmpty() ) {

					// A full window blocks the delivery thread in onMessage, so no segment could
					// ever complete a stream; waiting is refused with a usage error instead.
					if( !m_sizeLimiter.hasRoom(0) ) {
						throw Util.createStreamException(
							"Window size ("+m_windowSize/1024+"K) too small to wait for full stream", 
							SonicStreamConstants.STRERROR_USAGE);
					}

		    		wait();

					checkState();
				}

   				return (LargeInputStream)m_fullStreams.remove(0);
			}

			// loop until we timeout
			long strtWait = System.currentTimeMillis();
			long timeToWait = timeout;

			while( m_fullStreams.isEmpty() && timeToWait > 0 ) {

				if( !m_sizeLimiter.hasRoom(0) ) {
					throw Util.createStreamException(
						"Window size ("+m_windowSize/1024+"K) too small to wait for full stream", 
						SonicStreamConstants.STRERROR_USAGE);
				}

				wait(timeToWait);
				
				checkState();
				
				long now = System.currentTimeMillis();
				long waited = (now - strtWait); 
				timeToWait -= waited;
				strtWait = now;
			}
		}
		catch(InterruptedException ex ){
			throw Util.createStreamException(
					"Thread Interrupted ",
					SonicStreamConstants.STRERROR_INTERRUPTED,
					ex);
		}

   		if( !m_fullStreams.isEmpty() ) {
   			return (LargeInputStream)m_fullStreams.remove(0);
   		}

   		return null;
	}

	private synchronized 
	int getCountFullStreams() 
	{
		return m_fullStreams.size();
	}
	
	private synchronized 
	int getCountAllStreams() 
	{
		return m_allStreams.size();
	}

	private synchronized void
	remove(String id, long timeStamp)
	{
		LargeInputStream lis = (LargeInputStream)m_allStreams.get(id);
		if( lis == null ) {
			return;
		}
		long ts = lis.getTimeStamp();

		// A stale timestamp leaves the newer stream with the same id in place.
		if( timeStamp != ts ) {
			return;
		}

		lis = (LargeInputStream)m_allStreams.remove(id);
	
		boolean removed = m_fullStreams.remove(lis);
		if( removed ) {
if( DEBUG1 ) {
	debug("ActiveStreams.remove: removed full stream "+id);
}
			return;
		}

		removed = m_partStreams.remove(lis);
		if( removed ) {
if( DEBUG1 ) {
	debug("ActiveStreams.remove: removed part stream "+id);
}
			return;
		}
	}

	/* don't call if stream already exists -- need remove first */

	private synchronized void
	add(String id, LargeInputStream value)
	{
		// An existing entry for the id is overwritten in the map but stays in its list, so callers
		// remove it first.
		m_allStreams.put(id, value);
		m_partStreams.add(value);
		notifyAll();
	}

	private synchronized LargeInputStream
	get(String id)
	{
		return (LargeInputStream)m_allStreams.get(id);
	}

	private synchronized void
	moveToFull(LargeInputStream lis)
	{
		boolean removed = m_partStreams.remove(lis);
		if( removed ) {
			m_fullStreams.add(lis);
			notifyAll();
		}
	}

	private synchronized void
	notifyWaiters()
	{
		notifyAll();
	}

	private synchronized HashMap
	getAllStreams()
	{
		// This is a shallow copy; the streams themselves are shared.
		return (HashMap)m_allStreams.clone();
	}

}

/* ----------------------------------------------------------------------
	user interface to store error info for a discarded stream
*/

public
class DiscardStream implements SonicStream
{
	private String      m_streamId;
	private LSStatus m_streamStatus;
	private Destination m_notifyDest;


			DiscardStream(
		                 String streamId, 
		                 Destination notifyDest
		            ) 
		                 	throws SonicStreamException
            {
            	m_streamId 		= streamId;
            	m_streamStatus	= new LSStatus(m_streamId);
            	m_notifyDest 		= notifyDest;

				m_streamStatus.setStartTime( System.currentTimeMillis() );
				// The segment that created this object counts as the first one discarded.
				m_streamStatus.updateDiscarded(1);

			}

    public Message getHeaderMessage() {
		return null;
	}


    public String getStreamId()
	{
		return m_streamId;	
	}

    public InputStream getInputStream()
	{
		// A discarded stream has no content to read.
		return null;	
	}

	/* Input stream only */
	public OutputStream getOutputStream()
	{
		throw new RuntimeException("Stream is input mode");
	}

	public void release() throws SonicStreamException
	{
		// Releasing only writes debug output; the entry stays in m_discardingStreams until a
		// segment 0 arrives for the id.
		if( DEBUG1 ) {
			debug("Released: "+m_streamId);
		}
		if( DEBUG1 ) {
			m_streamStatus.writeDebugInfo();
		}
	}


     /**
      * Return a reference to a VALUE class LSStatus
     */
    public StreamStatus getStreamStatus()	
	{
		return m_streamStatus;	
	}

	void onNewSegment(long segnum, Message msg) throws SonicStreamException
	{
		m_streamStatus.updateDiscarded(1);
	}

	public Destination 
	getNotificationDestination()  
	{
		return m_notifyDest;	
	}	

	public String
	toString()
	{
		return "DiscardStream "+	m_streamId;
	}

}

}// end of class controller
