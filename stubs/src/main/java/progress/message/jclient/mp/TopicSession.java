/*
 * Stand-in for the Sonic client (not Sonic's code): the managed-pacing topic session type that
 * progress.message.mpi implements. Where the libraries are used, the real Sonic client provides it.
 */
package progress.message.jclient.mp;

public interface TopicSession extends Session, javax.jms.TopicSession {
}
