/*
 * A daemon thread that retries initServer(true) on the CollectorServer until it succeeds, the
 * attempt limit is reached or the thread is interrupted, logging each outcome and waiting the
 * server's reconnection interval in milliseconds between tries.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

import org.apache.log4j.Logger;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;

/**
 * Petals Datacollector daemon to try to reconnect to PEtALS when connection fails
 */
public class ReconnectionThread extends Thread {
  private static Logger log = Logger.getLogger(ReconnectionThread.class);

  private int maxAttempts = 30;
  private int refreshFrequency = 10000; // 10s by default
  private int attemptCount = 0;
  private final CollectorServer cs;
  private boolean isRunning = false;

  public ReconnectionThread(CollectorServer cs) {
    super();
    this.cs = cs;
    this.attemptCount = 0;

    this.refreshFrequency = cs.getReconnectionInterval();
    // The server's reconnection attempts value is the maximum number of tries.
    this.maxAttempts = cs.getReconnectionAttempts();
    setDaemon(true);
  }

  /* (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    isRunning = true;
    while(isRunning) {
      attemptCount++;
      // The stop flag is set before the try, so the final attempt still runs: with maxAttempts 3,
      // attempts 1 and 2 keep looping and attempt 3 is the last, giving at most maxAttempts tries
      // when maxAttempts is at least 1, and exactly one try otherwise.
      if(attemptCount >= maxAttempts) {
        isRunning = false;
      }

      try {
        cs.initServer(true);
        log.info("PEtALS connection re-established!");
        isRunning = false;
      } catch (DataCollectorServerException e) {
        log.info("Can't reconnect to PEtALS (" + (maxAttempts - attemptCount) + " attempts left)");
      }

      // The pause also follows a success or the last attempt, so the thread ends only after one
      // more interval.
      try {
        synchronized(this) {
          wait(refreshFrequency);
        }
      } catch (InterruptedException ie) {
        isRunning = false;
      }
    }
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public void setMaxAttempts(int maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  public int getRefreshFrequency() {
    return refreshFrequency;
  }

  public void setRefreshFrequency(int refreshFrequency) {
    this.refreshFrequency = refreshFrequency;
  }
}
