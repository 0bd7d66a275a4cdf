package com.cyvevia.util;

import javax.swing.SwingUtilities;

/**
 * A task that is performed at the end of the Swing event queue.
 * 
 * <p>Scheduling the task appends it to the Swing event queue with
 * {@link SwingUtilities#invokeLater(Runnable)}. Scheduling it again before
 * it has run has no effect, so the task runs once for any number of
 * schedule calls made before it is performed.
 * 
 * <p>Standard usage:
 * 
 * <p><blockquote><code>
 * EventLoopEndTask task = new EventLoopEndTask() {
 * public void performTask() {
 * ...
 * };
 * };
 * task.schedule();
 * </code></blockquote>
 */
public abstract class EventLoopEndTask implements Runnable
{
  
  /**
   * Default constructor. Constructs an empty task.
   */
  public EventLoopEndTask()
  { super(); }
  
  /**
   * Schedules this task to be performed at the end of the Swing event queue.
   */
  public void schedule()
  {
    // Repeat calls before the run are dropped, so one run serves them all.
    if (mScheduled)
      return;
    mScheduled = true;
    SwingUtilities.invokeLater(this);
  }
  
  /**
   * Sub type implementation performing its desired task.
   */
  public abstract void performTask();
  
  public final void run()
  {
    // Clearing the flag before performTask lets a schedule call made during the task queue one
    // more run instead of being ignored.
    mScheduled = false;
    performTask();
  }
  
  private boolean mScheduled = false;
}
