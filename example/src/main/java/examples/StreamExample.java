package examples;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.SonicStreamExceptionListener;
import com.bradetec.stream.SonicStreamListener;
import com.bradetec.stream.StreamStatus;
import com.bradetec.stream.impl.LargeInputStreamController;
import com.bradetec.stream.impl.LargeOutputStreamController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import progress.message.jclient.Connection;

/**
 * Sends each file as one stream over one stand-in Sonic connection, receives it over
 * another, writes its bytes to the output folder under the file's name and notifies
 * the sender. Arguments: the output folder, then one or more files.
 */
public class StreamExample
{
    public static void main(String[] args) throws Exception
    {
        if ( args.length < 2 )
        {
            System.err.println("usage: StreamExample <output folder> <file>...");
            System.exit(2);
        }
        File outDir = new File(args[0]);
        // Makes the folder and any missing parents, since the copies in the loop below write into
        // it.
        outDir.mkdirs();

        // Both controllers are built from this one table, so sender and receiver get the same
        // topics, segment settings and delivery mode.
        Hashtable env = new Hashtable();
        env.put("StreamTopicProperty", "StreamExample.streams");
        env.put("StreamNotifictionTopicProperty", "StreamExample.notifications");
        env.put("UseTempStreamTopicProperty", Boolean.FALSE);
        env.put("ApplicationNameProperty", "StreamExample");
        env.put("SegmentSizeProperty", new Integer(8192));
        env.put("SegmentTimeoutProperty", new Integer(10));
        env.put("ReadaheadWindowSizeProperty", new Integer(1024));
        env.put("DeliveryModeProperty", new Integer(DeliveryMode.NON_PERSISTENT));
        env.put("DebugFlagsProperty", new Integer(0));

        LargeInputStreamController receiver = new LargeInputStreamController(env, new Connection());
        LargeOutputStreamController sender = new LargeOutputStreamController(env, new Connection());
        SonicStreamExceptionListener errors = new SonicStreamExceptionListener() {
            public void onStreamException(SonicStream ss, SonicStreamException sse) {
                System.out.println("error on " + ss + ": " + sse.getMessage());
            }
        };
        receiver.registerExceptionListener(errors);
        sender.registerExceptionListener(errors);
        // The notification listener hands each message to the main thread through this queue,
        // which the poll in the loop waits on.
        final BlockingQueue<Message> notifications = new LinkedBlockingQueue<Message>();
        sender.registerNotificationListener(new SonicStreamListener() {
            public void onStreamNotification(String streamId, Message msg) {
                notifications.add(msg);
            }
        });

        // Starts at 1 because args[0] is the output folder, so for example "out a.txt b.bin" sends
        // two streams.
        for ( int i = 1; i < args.length; i++ )
        {
            File file = new File(args[i]);
            SonicStream out = sender.createStream(file.getName());
            Files.copy(file.toPath(), out.getOutputStream());
            sender.releaseStream(out);

            SonicStream in = receiver.getNextStream(10);
            // REPLACE_EXISTING lets a rerun overwrite an earlier copy; without it Files.copy
            // throws FileAlreadyExistsException when the target already exists.
            Files.copy(in.getInputStream(), new File(outDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            receiver.sendNotification(in, receiver.buildSenderNotification(SonicStreamConstants.NOTIFY_REC_COMPLETED, in, null));
            StreamStatus received = in.getStreamStatus();
            receiver.releaseStream(in);

            System.out.println(in.getStreamId());
            print("  sent:     ", out.getStreamStatus());
            print("  received: ", received);
            // Waits up to ten seconds for the completion notice that the receiver sent above to
            // arrive through the sender's listener.
            Message note = notifications.poll(10, TimeUnit.SECONDS);
            System.out.println("  notification: stream " + note.getStringProperty(SonicStreamConstants.STR_ID)
                + ", type " + note.getIntProperty(SonicStreamConstants.STR_NOTIFY_TYPE)
                + ", from " + note.getStringProperty(SonicStreamConstants.STR_RECEIVER_NAME));
        }
        sender.close();
        receiver.close();
    }

    private static void print(String label, StreamStatus status)
    {
        System.out.println(label + status.getBytesTransferred() + " bytes, " + status.getSegmentsTransferred()
            + " segments, " + StreamStatus.STR_STATUS.get(status.getStreamStatus()));
    }
}
