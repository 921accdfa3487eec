/*
 * Stand-in for the Sonic client (not Sonic's code): a text message.
 */
package progress.message.jclient;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Keeps the body as one string, whose size is its UTF-8 byte count.
 */
class TextMessageImpl extends MessageImpl implements TextMessage {
    private String text;

    TextMessageImpl(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) throws JMSException {
        checkWritable();
        text = value;
    }

    public int getBodySize() {
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        text = null;
    }
}
