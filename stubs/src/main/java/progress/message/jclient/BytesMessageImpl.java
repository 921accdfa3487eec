/*
 * Stand-in for the Sonic client (not Sonic's code): a bytes message. Written through a data
 * output stream, read, after reset or delivery, through a data input stream.
 */
package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

class BytesMessageImpl extends MessageImpl implements BytesMessage {
    private interface Read<T> {
        T read() throws IOException;
    }

    private interface Write {
        void write() throws IOException;
    }

    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(bytes);
    private byte[] body;
    private DataInputStream in;

    private <T> T read(Read<T> read) throws JMSException {
        checkReadable();
        try {
            return read.read();
        } catch (EOFException e) {
            throw new MessageEOFException("End of message body");
        } catch (IOException e) {
            throw jmsException(e);
        }
    }

    private void write(Write write) throws JMSException {
        checkWritable();
        try {
            write.write();
        } catch (IOException e) {
            throw jmsException(e);
        }
    }

    public int getBodySize() {
        return bodyReadOnly ? body.length : bytes.size();
    }

    public long getBodyLength() throws JMSException {
        checkReadable();
        return body.length;
    }

    public boolean readBoolean() throws JMSException { return read(() -> in.readBoolean()); }
    public byte readByte() throws JMSException { return read(() -> in.readByte()); }
    public int readUnsignedByte() throws JMSException { return read(() -> in.readUnsignedByte()); }
    public short readShort() throws JMSException { return read(() -> in.readShort()); }
    public int readUnsignedShort() throws JMSException { return read(() -> in.readUnsignedShort()); }
    public char readChar() throws JMSException { return read(() -> in.readChar()); }
    public int readInt() throws JMSException { return read(() -> in.readInt()); }
    public long readLong() throws JMSException { return read(() -> in.readLong()); }
    public float readFloat() throws JMSException { return read(() -> in.readFloat()); }
    public double readDouble() throws JMSException { return read(() -> in.readDouble()); }
    public String readUTF() throws JMSException { return read(() -> in.readUTF()); }
    public int readBytes(byte[] value) throws JMSException { return readBytes(value, value.length); }
    public int readBytes(byte[] value, int length) throws JMSException { return read(() -> in.read(value, 0, length)); }

    public void writeBoolean(boolean value) throws JMSException { write(() -> out.writeBoolean(value)); }
    public void writeByte(byte value) throws JMSException { write(() -> out.writeByte(value)); }
    public void writeShort(short value) throws JMSException { write(() -> out.writeShort(value)); }
    public void writeChar(char value) throws JMSException { write(() -> out.writeChar(value)); }
    public void writeInt(int value) throws JMSException { write(() -> out.writeInt(value)); }
    public void writeLong(long value) throws JMSException { write(() -> out.writeLong(value)); }
    public void writeFloat(float value) throws JMSException { write(() -> out.writeFloat(value)); }
    public void writeDouble(double value) throws JMSException { write(() -> out.writeDouble(value)); }
    public void writeUTF(String value) throws JMSException { write(() -> out.writeUTF(value)); }
    public void writeBytes(byte[] value) throws JMSException { write(() -> out.write(value)); }
    public void writeBytes(byte[] value, int offset, int length) throws JMSException { write(() -> out.write(value, offset, length)); }

    public void writeObject(Object value) throws JMSException {
        if (value instanceof Boolean) {
            writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            writeByte((Byte) value);
        } else if (value instanceof Short) {
            writeShort((Short) value);
        } else if (value instanceof Character) {
            writeChar((Character) value);
        } else if (value instanceof Integer) {
            writeInt((Integer) value);
        } else if (value instanceof Long) {
            writeLong((Long) value);
        } else if (value instanceof Float) {
            writeFloat((Float) value);
        } else if (value instanceof Double) {
            writeDouble((Double) value);
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value == null) {
            throw new NullPointerException("No value");
        } else {
            throw new MessageFormatException("Not a JMS value: " + value.getClass().getName());
        }
    }

    /** Makes the body read-only and reads it from the start. */
    public void reset() {
        if (!bodyReadOnly) {
            body = bytes.toByteArray();
        }
        bodyReadOnly = true;
        in = new DataInputStream(new ByteArrayInputStream(body));
    }

    void copyBody() {
        reset();
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        body = null;
        in = null;
    }
}
