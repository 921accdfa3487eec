/*
 * Stand-in for the Sonic client (not Sonic's code): a multipart message. The project only makes
 * one, so it carries headers and properties and no parts of its own.
 */
package progress.message.jclient;

public class MultipartMessage extends MessageImpl {
    MultipartMessage() {
    }
}
