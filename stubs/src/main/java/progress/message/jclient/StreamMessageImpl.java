/*
 * Stand-in for the Sonic client (not Sonic's code): a stream message, a list of values read back
 * in order.
 */
package progress.message.jclient;

import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

class StreamMessageImpl extends MessageImpl implements StreamMessage {
    private ArrayList<Object> items = new ArrayList<Object>();
    private int next;
    // how much of the byte array item readBytes has given so far; -1 while none is being read
    private int bytesRead = -1;

    /** The next item; it is passed over only once it has been read as the type asked for. */
    private Object peek() throws JMSException {
        checkReadable();
        if (bytesRead >= 0) {
            throw new MessageFormatException("A byte array is being read");
        }
        if (next >= items.size()) {
            throw new MessageEOFException("End of message body");
        }
        return items.get(next);
    }

    private <T> T passed(T value) {
        next++;
        return value;
    }

    public boolean readBoolean() throws JMSException { return passed(toBoolean(peek())); }
    public byte readByte() throws JMSException { return passed(toByte(peek())); }
    public short readShort() throws JMSException { return passed(toShort(peek())); }
    public char readChar() throws JMSException { return passed(toChar(peek())); }
    public int readInt() throws JMSException { return passed(toInt(peek())); }
    public long readLong() throws JMSException { return passed(toLong(peek())); }
    public float readFloat() throws JMSException { return passed(toFloat(peek())); }
    public double readDouble() throws JMSException { return passed(toDouble(peek())); }
    public String readString() throws JMSException { return passed(toText(peek())); }

    public Object readObject() throws JMSException {
        Object value = passed(peek());
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    /** Reads a byte array item in pieces; the piece shorter than the buffer is the last. */
    public int readBytes(byte[] value) throws JMSException {
        if (bytesRead < 0) {
            if (toBytes(peek()) == null) {
                return passed(-1);
            }
            bytesRead = 0;
        }
        byte[] item = (byte[]) items.get(next);
        int n = Math.min(value.length, item.length - bytesRead);
        System.arraycopy(item, bytesRead, value, 0, n);
        bytesRead += n;
        if (n < value.length) {
            bytesRead = -1;
            next++;
            return n == 0 ? -1 : n;
        }
        return n;
    }

    public void writeBoolean(boolean value) throws JMSException { writeObject(value); }
    public void writeByte(byte value) throws JMSException { writeObject(value); }
    public void writeShort(short value) throws JMSException { writeObject(value); }
    public void writeChar(char value) throws JMSException { writeObject(value); }
    public void writeInt(int value) throws JMSException { writeObject(value); }
    public void writeLong(long value) throws JMSException { writeObject(value); }
    public void writeFloat(float value) throws JMSException { writeObject(value); }
    public void writeDouble(double value) throws JMSException { writeObject(value); }
    public void writeString(String value) throws JMSException { writeObject(value); }
    public void writeBytes(byte[] value) throws JMSException { writeBytes(value, 0, value.length); }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        writeObject(Arrays.copyOfRange(value, offset, offset + length));
    }

    public void writeObject(Object value) throws JMSException {
        checkWritable();
        items.add(value(value, true));
    }

    /** Makes the body read-only and reads it from the first item. */
    public void reset() {
        bodyReadOnly = true;
        next = 0;
        bytesRead = -1;
    }

    public int getBodySize() throws JMSException {
        return serialize(items).length;
    }

    void copyBody() {
        items = new ArrayList<Object>(items);
        reset();
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        items = new ArrayList<Object>();
        next = 0;
        bytesRead = -1;
    }
}
