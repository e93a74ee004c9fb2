/*
 * A daemon thread that, once started, calls collectAllQueues on the CollectorServer, waits for the
 * server's queue collecting interval in milliseconds, and repeats until the thread is interrupted.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;

/**
 * Petals Datacollector daemon to check queues and collect data
 */
public class CollectorThread extends Thread {

  private int refreshFrequency = 10000; // 10s by default
  private CollectorServer cs;
  private boolean isRunning = false;

  public CollectorThread(CollectorServer cs) {
    super();
    this.cs = cs;
    this.refreshFrequency = cs.getQueuesCollectingInterval();
    setDaemon(true);
  }

  /* (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    isRunning = true;

    while(isRunning) {
      cs.collectAllQueues();
      try {
        synchronized(this) {
          // The interval is read on every round, so setRefreshFrequency affects the next wait; a
          // value of 0 makes wait block until notify is called on this thread object.
          wait(refreshFrequency);
        }
      } catch (InterruptedException ie) {
        isRunning = false;
      }
    }
  }

  public int getRefreshFrequency() {
    return refreshFrequency;
  }

  public void setRefreshFrequency(int refreshFrequency) {
    this.refreshFrequency = refreshFrequency;
  }
}
