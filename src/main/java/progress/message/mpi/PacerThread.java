/*
 * A background thread that periodically commits a session's pending work. Each pass waits on the
 * session's monitor for up to the session's adaptive pacing timer. Unless a skip was requested, it
 * then commits consumers and producers when the in-wait count is positive, resets that count and
 * bumps the flush counter. Commit failures are rewrapped into a role-specific JMSException and
 * printed while running.
 */
package progress.message.mpi;

import javax.jms.JMSException;

public class PacerThread extends Thread {
	/**
	 * Volatile so a close() call from another thread is seen by the loop, which exits after its
	 * current wait and pass.
	 */
	private volatile boolean RUNNING = true;
    private Session session; 

    private boolean sendSkip = false;
    
	/**
	 * A value of 0 makes session.wait(0) block until the session is notified, with no timed
	 * wake-up.
	 */
	private long waitInterval = 0; 
    
	protected long tFlushCount = 0; 

    private int inWait = 0; 

    private static int ctr;

	private static Object syncObj = new Object();

	public PacerThread(Session pacedSession) {
		super("PacerThread " + getNextCounter());
		session   = pacedSession;
		waitInterval = session.getAdaptivePacingTimer();
	}

	public void close() {
		this.RUNNING = false; 
	}
	
	public void run() {
	    while (RUNNING) {
	        // The commit runs while holding the session's monitor; wait releases it while idle.
	        synchronized (session) {
		        try {
					session.wait(waitInterval);
				} 
				catch (InterruptedException e) {
					 System.out.println(e.getMessage()); 
				}
		    	if (!sendSkip) {
	                try {
	                    if (getInWaitMessageCount() > 0) {
	    			        if (!session.consumerList.isEmpty()) {
	    				        session.consumerCommit();
	    				    }
	    			        if (!session.producerList.isEmpty()) {
	    				        session.producerCommit();
	    				    }
	        	            setInWaitMessageCount(0);
	                        tFlushCount++;
	                    }
				    }
					catch (JMSException ex) {
						try {
							throwPacingException(ex.getMessage()); 
						} 
						catch (JMSException pacingEx) {
							// Only report while the pacer is still running.
							if (RUNNING) {
								pacingEx.printStackTrace();
							}
						}
					}
					catch (Exception e) {
						if (RUNNING) {
							System.out.println("Managed Client Pacer Thread Exception: " + e.getMessage());
							e.printStackTrace(); 
						}
					}
		    	}
				else {
	    	        // A skip suppresses exactly one pass, then flushing resumes.
	    	        sendSkip = false;
				}
	        }
	    }
	}
	
	public void setSendSkip(boolean value) {
		sendSkip = value;	
	}
	
	private void throwPacingException(String msg) throws JMSException {
		JMSException excp = new JMSException("General Pacing Thread Exception: " + msg);  

		if (!session.consumerList.isEmpty()) {
			if (session instanceof progress.message.jclient.mp.TopicSession) {
		        excp = new JMSException("Topic Subscriber Pacer Thread protocol exception: " + msg);
			}
			else if (session instanceof progress.message.jclient.mp.QueueSession) {
		        excp = new JMSException("Queue Receiver Pacer Thread protocol exception: " + msg);
			}
			else {
		        excp = new JMSException("Message Consumer Pacer Thread protocol exception: " + msg);
			}
		}
	    // Checked after consumers, so a session with both consumers and producers gets the
	    // producer message.
	    if (!session.producerList.isEmpty()) {
			if (session instanceof progress.message.jclient.mp.TopicSession) {
		        excp = new JMSException("Topic Publisher Pacer Thread protocol exception: " + msg);
			}
			else if (session instanceof progress.message.jclient.mp.QueueSession) {
		        excp = new JMSException("Queue Sender Pacer Thread protocol exception: " + msg);
			}
			else {
		        excp = new JMSException("Message Producer Pacer Thread protocol exception: " + msg);
			}
	    }
        // The linked exception carries the bare original message without the prefix.
        excp.setLinkedException(new JMSException(msg));
	    
        throw excp; 
	}

	public synchronized void setInWaitMessageCount(int inWaitMsg) {
		inWait = inWaitMsg;
	}

	public int getInWaitMessageCount() {
		return inWait;
	}

    private static int getNextCounter() {
    	int res = 0;

    	synchronized (syncObj) {
    		// Incremented under the lock so each thread name gets a distinct number, the first
    		// being "PacerThread 1".
    		res = ++ctr;
		}
		
		return res; 
    }
}
