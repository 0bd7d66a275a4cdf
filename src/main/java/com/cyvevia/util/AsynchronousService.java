/*
 * Runs queued Runnables one at a time on a daemon worker thread. enqueueEntry puts entries on the
 * shared WaitingQueue, and the Worker loop takes and runs them, reporting failures as "error"
 * property changes rather than stopping.
 */
package com.cyvevia.util;

import com.cyvevia.util.model.ModelPropertyChangeSupport;

public abstract class AsynchronousService extends ModelPropertyChangeSupport implements Service
{
  Worker mWorker = null;

  WaitingQueue mWaitingQueue = null;

  protected AsynchronousService()
  {
    super(true, true, true);
    mWaitingQueue = new WaitingQueue();
    setWorker(new Worker());
  }

  protected AsynchronousService(Worker inWorker)
  {
    super(true, true, true);
    mWaitingQueue = new WaitingQueue();
    setWorker(inWorker);
  }

  /**
   * The old worker is terminated before the new thread starts, so only one loop consumes the
   * queue; the daemon flag keeps it from holding the JVM open.
   */
  protected void setWorker(Worker inWorker)
  {
    if (mWorker != null) mWorker.terminate();
    mWorker = inWorker;
    Thread thread = new Thread(mWorker, getClass().getName() + " worker");
    thread.setDaemon(true);
    thread.start();
  }

  protected void finalize() throws Throwable
  {
    mWorker.terminate();
    super.finalize();
  }

  protected void enqueueEntry(Runnable inEntry)
  {
    mWaitingQueue.enqueue(inEntry);
  }

  public class Worker implements Runnable
  {
    boolean mIsRunning = true;

    public void terminate()
    {
      mIsRunning = false;
      mWaitingQueue.terminate();
    }

    public void run()
    {
      while (mIsRunning) {
        Object entry = mWaitingQueue.dequeue();
        // mIsRunning is checked again after dequeue so an entry obtained after terminate() is not
        // run.
        if (mIsRunning && entry != null && entry instanceof Runnable) {
          try {
            ((Runnable) entry).run();
          }
          catch (Throwable t) {
            // Catching Throwable keeps the worker loop alive after a failing entry.
            t.printStackTrace();
            firePropertyChange("error", null, t);
          }
        }
      }
    }
  }

}
