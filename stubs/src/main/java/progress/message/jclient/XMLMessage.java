/*
 * Stand-in for the Sonic client (not Sonic's code): an XML message, a text message whose text
 * is XML, made from a string or from a DOM document.
 */
package progress.message.jclient;

import java.io.StringWriter;

import javax.jms.JMSException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLMessage extends TextMessageImpl {
    XMLMessage(String text) {
        super(text);
    }

    XMLMessage(Document document) throws JMSException {
        super(null);
        try {
            StringWriter text = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(text));
            setText(text.toString());
        } catch (TransformerException e) {
            throw jmsException(e);
        }
    }
}
