/*
 * Stand-in for the Sonic client (not Sonic's code): an object message, which holds its object
 * serialized from the moment it is set.
 */
package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

class ObjectMessageImpl extends MessageImpl implements ObjectMessage {
    private byte[] serialized;

    public void setObject(Serializable object) throws JMSException {
        checkWritable();
        serialized = object == null ? null : serialize(object);
    }

    public Serializable getObject() throws JMSException {
        if (serialized == null) {
            return null;
        }
        try {
            return (Serializable) new ObjectInputStream(new ByteArrayInputStream(serialized)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw jmsException(e);
        }
    }

    public int getBodySize() {
        return serialized == null ? 0 : serialized.length;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        serialized = null;
    }
}
