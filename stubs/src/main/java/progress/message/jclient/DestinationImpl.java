/*
 * Stand-in for the Sonic client (not Sonic's code): the topics and queues of the in-process
 * broker (see Broker), each known by its kind and name.
 */
package progress.message.jclient;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

class DestinationImpl implements Destination, Serializable {
    final String name;

    DestinationImpl(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((DestinationImpl) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    static class TopicImpl extends DestinationImpl implements Topic {
        TopicImpl(String name) {
            super(name);
        }

        public String getTopicName() {
            return name;
        }
    }

    static class QueueImpl extends DestinationImpl implements Queue {
        QueueImpl(String name) {
            super(name);
        }

        public String getQueueName() {
            return name;
        }
    }

    static class TempTopic extends TopicImpl implements TemporaryTopic {
        TempTopic(String name) {
            super(name);
        }

        /** Nothing is held for a topic: its subscribers hold what was published. */
        public void delete() {
        }
    }

    static class TempQueue extends QueueImpl implements TemporaryQueue {
        TempQueue(String name) {
            super(name);
        }

        /**
         * Unlike JMS, this stub never throws while receivers still use the temporary queue.
         */
        public void delete() {
            Broker.BROKER.deleteQueue(name);
        }
    }
}
