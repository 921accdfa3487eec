/*
 * Stand-in for the Sonic client (not Sonic's code): a connection to the in-process broker (see
 * Broker), opened with its public constructor. start and stop release and hold the delivery of
 * its consumers; dropConnection loses it as a broker going away would. Connection consumers with
 * server session pools and connection metadata are refused: the stand-in lacks them.
 */
package progress.message.jclient;

import static progress.message.jclient.Broker.BROKER;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

public class Connection implements javax.jms.Connection {
    /** The error code of the JMSException that tells of a lost connection. */
    public static final String CONNECTION_DROPPED = "CONNECTION_DROPPED";

    final List<Session> sessions = new ArrayList<Session>();
    boolean started;
    private boolean closed;
    private boolean dropped;
    private String clientID;
    private ExceptionListener exceptionListener;

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createSession(transacted, acknowledgeMode, null);
    }

    public Session createSession(boolean transacted, int acknowledgeMode, String name) throws JMSException {
        return opened(new Session(this, transacted, acknowledgeMode, name));
    }

    <S extends Session> S opened(S session) throws JMSException {
        synchronized (BROKER) {
            checkOpen();
            sessions.add(session);
        }
        return session;
    }

    void checkOpen() throws JMSException {
        if (dropped) {
            throw new JMSException("Connection to the broker was lost", CONNECTION_DROPPED);
        }
        if (closed) {
            throw new IllegalStateException("Connection is closed");
        }
    }

    static JMSException lacks(String what) {
        return new JMSException("The stand-in Sonic client lacks " + what);
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        throw lacks("connection metadata");
    }

    public ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) {
        exceptionListener = listener;
    }

    public void start() throws JMSException {
        setStarted(true);
    }

    public void stop() throws JMSException {
        setStarted(false);
    }

    private void setStarted(boolean value) throws JMSException {
        synchronized (BROKER) {
            checkOpen();
            started = value;
            BROKER.notifyAll();
        }
    }

    public void close() throws JMSException {
        synchronized (BROKER) {
            closeSessions();
            closed = true;
        }
    }

    private void closeSessions() throws JMSException {
        for (Session session : new ArrayList<Session>(sessions)) {
            session.close();
        }
    }

    /**
     * Loses this connection, as a broker going away would: its sessions end, whatever it is
     * asked to do fails with CONNECTION_DROPPED, and its exception listener is told so.
     */
    public void dropConnection() throws JMSException {
        synchronized (BROKER) {
            if (dropped || closed) {
                return;
            }
            closeSessions();
            dropped = true;
        }
        if (exceptionListener != null) {
            exceptionListener.onException(new JMSException("Connection to the broker was lost", CONNECTION_DROPPED));
        }
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw lacks("connection consumers");
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw lacks("connection consumers");
    }
}
