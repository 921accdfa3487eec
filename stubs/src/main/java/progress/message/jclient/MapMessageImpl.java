/*
 * Stand-in for the Sonic client (not Sonic's code): a map message.
 */
package progress.message.jclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

class MapMessageImpl extends MessageImpl implements MapMessage {
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public boolean getBoolean(String name) throws JMSException { return toBoolean(map.get(name)); }
    public byte getByte(String name) throws JMSException { return toByte(map.get(name)); }
    public short getShort(String name) throws JMSException { return toShort(map.get(name)); }
    public char getChar(String name) throws JMSException { return toChar(map.get(name)); }
    public int getInt(String name) throws JMSException { return toInt(map.get(name)); }
    public long getLong(String name) throws JMSException { return toLong(map.get(name)); }
    public float getFloat(String name) throws JMSException { return toFloat(map.get(name)); }
    public double getDouble(String name) throws JMSException { return toDouble(map.get(name)); }
    public String getString(String name) throws JMSException { return toText(map.get(name)); }
    public byte[] getBytes(String name) throws JMSException { return toBytes(map.get(name)); }
    public Object getObject(String name) { return map.get(name); }
    public boolean itemExists(String name) { return map.containsKey(name); }

    public Enumeration getMapNames() {
        return Collections.enumeration(new ArrayList<String>(map.keySet()));
    }

    public void setBoolean(String name, boolean value) throws JMSException { setObject(name, value); }
    public void setByte(String name, byte value) throws JMSException { setObject(name, value); }
    public void setShort(String name, short value) throws JMSException { setObject(name, value); }
    public void setChar(String name, char value) throws JMSException { setObject(name, value); }
    public void setInt(String name, int value) throws JMSException { setObject(name, value); }
    public void setLong(String name, long value) throws JMSException { setObject(name, value); }
    public void setFloat(String name, float value) throws JMSException { setObject(name, value); }
    public void setDouble(String name, double value) throws JMSException { setObject(name, value); }
    public void setString(String name, String value) throws JMSException { setObject(name, value); }
    public void setBytes(String name, byte[] value) throws JMSException { setBytes(name, value, 0, value.length); }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        setObject(name, Arrays.copyOfRange(value, offset, offset + length));
    }

    /**
     * A null name is stored here as a key, unlike JMS MapMessage, whose setters reject a null name
     * with IllegalArgumentException.
     */
    public void setObject(String name, Object value) throws JMSException {
        checkWritable();
        map.put(name, value(value, true));
    }

    public int getBodySize() throws JMSException {
        return serialize(map).length;
    }

    void copyBody() {
        map = new LinkedHashMap<String, Object>(map);
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        map = new LinkedHashMap<String, Object>();
    }
}
