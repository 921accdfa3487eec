/*
 * Stand-in for the Sonic client (not Sonic's code): the managed-pacing message consumer type that
 * progress.message.mpi implements. Where the libraries are used, the real Sonic client provides it.
 */
package progress.message.jclient.mp;

public interface MessageConsumer extends javax.jms.MessageConsumer {
}
