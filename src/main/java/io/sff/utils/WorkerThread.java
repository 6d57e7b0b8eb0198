/*
 * Runs a task repeatedly on its own thread, pausing between runs, until asked to stop. While work
 * is switched off, it idles in one-second waits instead of running the task. The loop reads the
 * run and work flags and the delay, which the synchronized setters change. forcedStop also
 * interrupts any wait, so the loop sees the stop flag sooner.
 */
package io.sff.utils;

import android.os.Looper;
import android.util.Log;

public class WorkerThread
 extends Thread{

	protected static String LOGTAG = "WorkerThread";

	private Boolean doRun;

	private Boolean doWork;

  private long delay;

	protected Runnable runnable;

  public WorkerThread(Runnable runnable, Long delay){
    this.runnable = runnable;
    this.doRun = true;
    this.doWork = true;
    this.delay = delay;
  }

  public WorkerThread(Runnable runnable){
    // The default pause between runs is 1000 ms.
    this(runnable, (long)1000);
  }

  protected WorkerThread(){
    this(null);
  } 

  @Override
  public void run(){
    // Gives this thread a Looper, which some Android APIs require on the calling thread.
    Looper.prepare();
    while(this.doRun){
      try{
        if(this.doWork){
          this.runnable.run();
          synchronized(this){
            // Waits on this object, so the pause ends after the delay or early on interrupt; a
            // delay of 0 waits until interrupted.
            wait(this.delay);
          }
        }
        else{
          synchronized(this){
            wait(1000);
          }
        }
      }
      catch(Exception e){
        Log.e(LOGTAG, app.android.telemedi.co.telemedico.api.Guard.g(e.getLocalizedMessage()), e);
      }
    }
  }

  synchronized public long getDelay(){
    Log.i(LOGTAG, "getDelay(), value is :" + this.delay);
    return this.delay;
  }

  synchronized public void setDelay(long delay){
    Log.i(LOGTAG, "setDelay to: " + delay);
    this.delay = delay;
  }

  synchronized public void doWork(){
  	Log.i(LOGTAG, "set doWork to true");
    this.doWork = true;
  }

  synchronized public void dontWork(){
  	Log.i(LOGTAG, "dontWork(), set doWork to false");
    this.doWork = false;
  }

  synchronized public boolean isWorking(){
  	Log.i(LOGTAG, "isWorking(), doWork is: " + this.doWork);
    return this.doWork;
  }

  synchronized public void gracefullStop(){
  	Log.i(LOGTAG, "gracefullStop WorkerThread, doRun sets to false");
    this.doRun = false;
  }

  synchronized public void forcedStop(){
    // Clears the run flag before interrupting, so when the interrupt wakes the thread, the loop
    // condition already fails.
    gracefullStop();
    Log.i(LOGTAG, "forcedStop()");
    try{
      this.interrupt();
    }
    catch (Exception e){
      Log.e(LOGTAG, app.android.telemedi.co.telemedico.api.Guard.g(e.getLocalizedMessage()), e);
    }
  }

  synchronized public boolean isRunning(){
  	Log.i(LOGTAG, "isRunning(), value is: " + this.doRun);
  	return this.doRun;
  }
}
