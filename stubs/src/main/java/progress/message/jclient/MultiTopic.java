/*
 * Stand-in for the Sonic client (not Sonic's code): a multi-topic. The project only creates one
 * and uses it as a topic, so here it is a topic of its own, with a name that the broker makes.
 */
package progress.message.jclient;

public class MultiTopic extends DestinationImpl.TopicImpl {
    MultiTopic(String name) {
        super(name);
    }
}
