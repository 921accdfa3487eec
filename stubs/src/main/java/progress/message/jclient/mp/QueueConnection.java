/*
 * Stand-in for the Sonic client (not Sonic's code): the managed-pacing queue connection type that
 * progress.message.mpi implements. Where the libraries are used, the real Sonic client provides it.
 */
package progress.message.jclient.mp;

public interface QueueConnection extends Connection, javax.jms.QueueConnection {
}
