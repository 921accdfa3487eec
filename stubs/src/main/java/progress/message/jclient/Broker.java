/*
 * Stand-in for the Sonic broker (not Sonic's code): one in-process broker per JVM, so that the
 * stand-in connections of a sender and a receiver in one JVM reach each other. It holds the
 * messages of each queue and of each topic subscription. This one object guards its own state
 * and that of every stand-in connection, session and consumer; whoever changes any of it wakes
 * all waiters with notifyAll.
 */
package progress.message.jclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.InvalidDestinationException;
import javax.jms.Queue;

final class Broker {
    static final Broker BROKER = new Broker();

    /** What is published on a topic while a subscriber is there, or away for a durable one. */
    static final class Subscription {
        final String topic;
        final boolean noLocal;
        final long timeToLive;
        Connection connection;
        final LinkedList<MessageImpl> held = new LinkedList<MessageImpl>();

        Subscription(String topic, Connection connection, boolean noLocal, long timeToLive) {
            this.topic = topic;
            this.connection = connection;
            this.noLocal = noLocal;
            this.timeToLive = timeToLive;
        }
    }

    private final Map<String, LinkedList<MessageImpl>> queues = new HashMap<String, LinkedList<MessageImpl>>();
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();
    private final Map<String, Subscription> durables = new HashMap<String, Subscription>();
    private Timer timer;
    private long counter;

    synchronized String uniqueName(String base) {
        return base + "$" + (++counter);
    }

    synchronized LinkedList<MessageImpl> queue(String name) {
        LinkedList<MessageImpl> queue = queues.get(name);
        if (queue == null) {
            queues.put(name, queue = new LinkedList<MessageImpl>());
        }
        return queue;
    }

    synchronized void deleteQueue(String name) {
        queues.remove(name);
    }

    /** A subscription of its own for a plain subscriber; a durable one is found again by client id and name. */
    synchronized Subscription subscribe(String topic, Connection connection, boolean noLocal, String durableName, long timeToLive) {
        if (durableName == null) {
            Subscription s = new Subscription(topic, connection, noLocal, timeToLive);
            subscriptions.add(s);
            return s;
        }
        String key = connection.getClientID() + ":" + durableName;
        Subscription s = durables.get(key);
        if (s == null || !s.topic.equals(topic) || s.noLocal != noLocal) {
            durables.put(key, s = new Subscription(topic, connection, noLocal, timeToLive));
        }
        s.connection = connection;
        return s;
    }

    /** Ends a plain subscription as its subscriber closes; a durable one stays. */
    synchronized void unsubscribe(Subscription s) {
        subscriptions.remove(s);
    }

    /**
     * Unlike JMS unsubscribe, which throws a JMSException while a subscriber is still active, this
     * stub removes the durable subscription even when a subscriber still uses it.
     */
    synchronized void unsubscribe(String clientID, String durableName) throws InvalidDestinationException {
        if (durables.remove(clientID + ":" + durableName) == null) {
            throw new InvalidDestinationException("No durable subscription " + durableName);
        }
    }

    /** Delivers a sent message now, or once its delivery delay is over. */
    synchronized void send(final MessageImpl m) {
        long delay = m.deliveryTime - System.currentTimeMillis();
        if (delay <= 0) {
            route(m);
            return;
        }
        if (timer == null) {
            timer = new Timer("stand-in broker delivery delay", true);
        }
        timer.schedule(new TimerTask() {
            public void run() {
                route(m);
            }
        }, delay);
    }

    private synchronized void route(MessageImpl m) {
        DestinationImpl d = (DestinationImpl) m.destination;
        if (d instanceof Queue) {
            add(queue(d.name), m);
        } else {
            List<Subscription> all = new ArrayList<Subscription>(subscriptions);
            all.addAll(durables.values());
            for (Subscription s : all) {
                if (s.topic.equals(d.name) && !(s.noLocal && s.connection == m.connection)) {
                    MessageImpl copy = m.copy();
                    long end = System.currentTimeMillis() + s.timeToLive;
                    if (s.timeToLive > 0 && (copy.expiration == 0 || copy.expiration > end)) {
                        copy.expiration = end;
                    }
                    add(s.held, copy);
                }
            }
        }
        notifyAll();
    }

    /** Adds a message behind those of its priority or higher. */
    private static void add(LinkedList<MessageImpl> list, MessageImpl m) {
        ListIterator<MessageImpl> it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            if (it.previous().priority >= m.priority) {
                it.next();
                break;
            }
        }
        it.add(m);
    }
}
