package examples;

import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Sends messages through a managed queue sender with adaptive pacing on, and shows
 * after each send how many of them a plain receiver on a second stand-in Sonic
 * connection has been able to take. Arguments: message count, batch size, timer (ms).
 */
public class PacingExample {
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: PacingExample <message count> <batch size> <timer ms>");
			System.exit(2);
		}
		int count = Integer.parseInt(args[0]);
		int timer = Integer.parseInt(args[2]);

		progress.message.mpi.QueueConnection connection = new progress.message.mpi.QueueConnection(
				new progress.message.jclient.QueueConnection(), "PacingExample");
		connection.setAdaptivePacing(true);
		connection.setAdaptivePacingBatchSize(Integer.parseInt(args[1]));
		connection.setAdaptivePacingTimer(timer);
		QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue("PacingExample");
		QueueSender sender = session.createSender(queue);

		progress.message.jclient.QueueConnection plain = new progress.message.jclient.QueueConnection();
		QueueReceiver receiver = plain.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
		plain.start();

		int received = 0;
		for (int i = 1; i <= count; i++) {
			sender.send(session.createTextMessage("message " + i));
			while (receiver.receiveNoWait() != null) {
				received++;
			}
			System.out.println("sent " + i + ", received so far " + received);
		}
		// the pacer passes over the timer tick that follows a batch, so wait two
		Thread.sleep(2 * timer + 500);
		while (receiver.receiveNoWait() != null) {
			received++;
		}
		System.out.println("received in all " + received);
		System.out.println(((progress.message.mpi.QueueSender) sender).getAdaptivePaceStatistics());

		sender.close();
		session.close();
		connection.close();
		plain.close();
	}
}
