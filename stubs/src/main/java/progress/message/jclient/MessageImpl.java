/*
 * Stand-in for the Sonic client (not Sonic's code): a plain message, with the headers and
 * properties of every message that a stand-in session makes, and JMS's conversions of the
 * values of properties, map and stream messages.
 */
package progress.message.jclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

class MessageImpl implements Message, Cloneable {
    private static final List<Class<?>> PROPERTY_TYPES = Arrays.<Class<?>>asList(Boolean.class, Byte.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class, String.class);

    private String messageID;
    private long timestamp;
    private String correlationID;
    private Destination replyTo;
    Destination destination;
    private int deliveryMode = DeliveryMode.PERSISTENT;
    boolean redelivered;
    private String type;
    long expiration;
    int priority = DEFAULT_PRIORITY;
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private boolean propertiesReadOnly;
    boolean bodyReadOnly;

    // kept by the broker: the session that received it, the connection that sent it,
    // when it may be delivered, and the list it came from, for redelivery
    Session session;
    Connection connection;
    long deliveryTime;
    LinkedList<MessageImpl> source;

    /** A copy with its own body, both read-only, as the broker keeps and delivers it. */
    MessageImpl copy() {
        try {
            MessageImpl m = (MessageImpl) clone();
            m.properties = new LinkedHashMap<String, Object>(properties);
            m.copyBody();
            m.propertiesReadOnly = m.bodyReadOnly = true;
            m.session = null;
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives a copy a body of its own, ready to be read. */
    void copyBody() {
    }

    boolean expired(long now) {
        return expiration != 0 && expiration <= now;
    }

    public int getBodySize() throws JMSException {
        return 0;
    }

    public void acknowledge() throws JMSException {
        if (session != null) {
            session.acknowledge();
        }
    }

    public void clearBody() throws JMSException {
        bodyReadOnly = false;
    }

    void checkWritable() throws MessageNotWriteableException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("Message body is read-only");
        }
    }

    void checkReadable() throws MessageNotReadableException {
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("Message body is write-only");
        }
    }

    public String getJMSMessageID() { return messageID; }
    public void setJMSMessageID(String id) { messageID = id; }
    public long getJMSTimestamp() { return timestamp; }
    public void setJMSTimestamp(long value) { timestamp = value; }
    public byte[] getJMSCorrelationIDAsBytes() { return correlationID == null ? null : correlationID.getBytes(); }
    public void setJMSCorrelationIDAsBytes(byte[] id) { correlationID = id == null ? null : new String(id); }
    public String getJMSCorrelationID() { return correlationID; }
    public void setJMSCorrelationID(String id) { correlationID = id; }
    public Destination getJMSReplyTo() { return replyTo; }
    public void setJMSReplyTo(Destination value) { replyTo = value; }
    public Destination getJMSDestination() { return destination; }
    public void setJMSDestination(Destination value) { destination = value; }
    public int getJMSDeliveryMode() { return deliveryMode; }
    public void setJMSDeliveryMode(int value) { deliveryMode = value; }
    public boolean getJMSRedelivered() { return redelivered; }
    public void setJMSRedelivered(boolean value) { redelivered = value; }
    public String getJMSType() { return type; }
    public void setJMSType(String value) { type = value; }
    public long getJMSExpiration() { return expiration; }
    public void setJMSExpiration(long value) { expiration = value; }
    public int getJMSPriority() { return priority; }
    public void setJMSPriority(int value) { priority = value; }

    public void clearProperties() {
        properties.clear();
        propertiesReadOnly = false;
    }

    public boolean propertyExists(String name) { return properties.containsKey(name); }
    public boolean getBooleanProperty(String name) throws JMSException { return toBoolean(properties.get(name)); }
    public byte getByteProperty(String name) throws JMSException { return toByte(properties.get(name)); }
    public short getShortProperty(String name) throws JMSException { return toShort(properties.get(name)); }
    public int getIntProperty(String name) throws JMSException { return toInt(properties.get(name)); }
    public long getLongProperty(String name) throws JMSException { return toLong(properties.get(name)); }
    public float getFloatProperty(String name) throws JMSException { return toFloat(properties.get(name)); }
    public double getDoubleProperty(String name) throws JMSException { return toDouble(properties.get(name)); }
    public String getStringProperty(String name) throws JMSException { return toText(properties.get(name)); }
    public Object getObjectProperty(String name) { return properties.get(name); }

    public Enumeration getPropertyNames() {
        return Collections.enumeration(new ArrayList<String>(properties.keySet()));
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException { setObjectProperty(name, value); }
    public void setByteProperty(String name, byte value) throws JMSException { setObjectProperty(name, value); }
    public void setShortProperty(String name, short value) throws JMSException { setObjectProperty(name, value); }
    public void setIntProperty(String name, int value) throws JMSException { setObjectProperty(name, value); }
    public void setLongProperty(String name, long value) throws JMSException { setObjectProperty(name, value); }
    public void setFloatProperty(String name, float value) throws JMSException { setObjectProperty(name, value); }
    public void setDoubleProperty(String name, double value) throws JMSException { setObjectProperty(name, value); }
    public void setStringProperty(String name, String value) throws JMSException { setObjectProperty(name, value); }

    /**
     * This stub accepts any property name, unlike the JMS specification, which requires property
     * names to obey the identifier rules of message selectors.
     */
    public void setObjectProperty(String name, Object value) throws JMSException {
        if (propertiesReadOnly) {
            throw new MessageNotWriteableException("Message properties are read-only");
        }
        properties.put(name, value(value, false));
    }

    /** A value that a property may hold, or, where items may, also a char or a byte array. */
    static Object value(Object v, boolean item) throws MessageFormatException {
        if (v == null || PROPERTY_TYPES.contains(v.getClass()) || item && (v instanceof Character || v instanceof byte[])) {
            return v;
        }
        throw new MessageFormatException("Not a JMS value: " + v.getClass().getName());
    }

    // JMS's conversions: a string (or null) is parsed, a number is only widened

    static boolean toBoolean(Object v) throws JMSException {
        return v instanceof Boolean ? (Boolean) v : Boolean.valueOf(text(v));
    }

    static byte toByte(Object v) throws JMSException {
        return isText(v) ? Byte.valueOf(text(v)) : number(v, Byte.class).byteValue();
    }

    static short toShort(Object v) throws JMSException {
        return isText(v) ? Short.valueOf(text(v)) : number(v, Byte.class, Short.class).shortValue();
    }

    static int toInt(Object v) throws JMSException {
        return isText(v) ? Integer.valueOf(text(v)) : number(v, Byte.class, Short.class, Integer.class).intValue();
    }

    static long toLong(Object v) throws JMSException {
        return isText(v) ? Long.valueOf(text(v)) : number(v, Byte.class, Short.class, Integer.class, Long.class).longValue();
    }

    static float toFloat(Object v) throws JMSException {
        return isText(v) ? Float.valueOf(text(v)) : number(v, Float.class).floatValue();
    }

    static double toDouble(Object v) throws JMSException {
        return isText(v) ? Double.valueOf(text(v)) : number(v, Float.class, Double.class).doubleValue();
    }

    static char toChar(Object v) throws JMSException {
        if (v == null) {
            throw new NullPointerException("No value");
        }
        if (v instanceof Character) {
            return (Character) v;
        }
        throw cannotConvert(v);
    }

    static String toText(Object v) throws JMSException {
        if (v instanceof byte[]) {
            throw cannotConvert(v);
        }
        return v == null ? null : v.toString();
    }

    static byte[] toBytes(Object v) throws JMSException {
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        throw cannotConvert(v);
    }

    private static boolean isText(Object v) {
        return v == null || v instanceof String;
    }

    private static String text(Object v) throws JMSException {
        if (!isText(v)) {
            throw cannotConvert(v);
        }
        return (String) v;
    }

    private static Number number(Object v, Class<?>... from) throws JMSException {
        for (Class<?> c : from) {
            if (c.isInstance(v)) {
                return (Number) v;
            }
        }
        throw cannotConvert(v);
    }

    private static MessageFormatException cannotConvert(Object v) {
        return new MessageFormatException("Cannot convert a " + v.getClass().getSimpleName());
    }

    static JMSException jmsException(Exception e) {
        JMSException jex = new JMSException(e.toString());
        jex.setLinkedException(e);
        return jex;
    }

    static byte[] serialize(Object o) throws JMSException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw jmsException(e);
        }
    }
}
