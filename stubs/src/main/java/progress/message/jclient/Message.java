/*
 * Stand-in for the Sonic client (not Sonic's code): the type of every message that a stand-in
 * session makes.
 */
package progress.message.jclient;

import javax.jms.JMSException;

public interface Message extends javax.jms.Message {
    /** The size of the message body in bytes. */
    int getBodySize() throws JMSException;
}
