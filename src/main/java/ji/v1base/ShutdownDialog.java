package ji.v1base;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.util.ArrayUtil;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Platform;

import static valritor.logging.jiLogManager.handleException;
import static valritor.logging.jiLogManager.isTrace;
import static valritor.logging.jiLogManager.logText;

/**
 * Dialog that is shown and disposed through worker threads.  A modal dialog
 * is waited for until it closes, optionally with a timeout after which it is
 * closed automatically.
 * 
 * The boolean setting e9 for the dialog name decides whether dispose() runs
 * in a worker thread rather than the calling thread.
 */
public abstract class ShutdownDialog extends Dialog {
  
  /**
   * Name passed to settings lookup, logging, worker threads and exception handling.
   */
  protected String dialogName;

  /**
   * When set, the show task does not show the dialog.
   */
  protected boolean released = false;

  /**
   * Fixed at construction from the e9 setting for dialogName.
   */
  private boolean runAsync = true;

  /**
   * Set while a dispose is in progress, to protect against a secondary call
   * to dispose while the primary call is still active (since we invoke in
   * another thread).
   */
  private ArrayUtil disposeState = new ArrayUtil(true, false);
  
  protected String getDialogName() {
    return dialogName;
  }

  public ShutdownDialog(String dialogName, Frame owner, String title,
      boolean modal) {
    super(owner, title, modal);
    this.dialogName = dialogName;
    // The setting is read once here, so later changes to it do not affect this dialog.
    runAsync = DocumentSettings.getBooleanSetting(
        DocumentFlags.e9, dialogName);
  }
  
  public ShutdownDialog(String dialogName, Dialog owner, String title,
      boolean modal) {
    super(owner, title, modal);
    this.dialogName = dialogName;
    runAsync = DocumentSettings.getBooleanSetting(
        DocumentFlags.e9, dialogName);
  }
  
  /**
   * Returns the container holding the content of the dialog; by default the
   * dialog itself.
   * @return a Container which contains the content of the dialog.
   */
  /** A dialog that cannot be resized keeps the fixed size its subclass gives. */
  protected boolean isFixedSize() {
    return !isResizable();
  }

  public Container asContainer() {
    return this;
  }
  
  public abstract String getTypeName();

  /**
   * Runs releaseResources() in a worker thread (or in the calling thread when
   * runAsync is off).  A call made while a dispose is in progress disposes the
   * underlying dialog instead.
   */
  public final void dispose() {
    // A call made while releaseResources() runs does not start a second release. It disposes the
    // underlying Dialog when Config allows it, and returns either way.
    synchronized (disposeState) {
      if (disposeState.get()) {
        if (Config.canDispose()) {
          if (isTrace(2)) {
            logText(dialogName, "Shutdown dialog: disposing super of " + getTypeName() + " dialog");
          }
          super.dispose();
        }
        return;
      }
    }
    Runnable r = new Runnable() {
      public void run() {
        boolean acquired = false;
        try {
          // Checked again under the lock because in async mode the worker may run after another
          // dispose has begun. The check and the set happen together, so only one runner gets
          // through.
          synchronized (disposeState) {
            if (disposeState.get())
              return;
            disposeState.set(true);
            acquired = true;
          }
          if (isTrace(2)) {
            logText(dialogName, "Shutdown dialog: disposing " + getTypeName() + " dialog");
          }
          releaseResources();
        } catch (Exception e) {
          handleException(dialogName, e);
        } finally {
          // Cleared even when releaseResources() throws, so a later dispose() releases again.
          synchronized (disposeState) {
            if (acquired)
              disposeState.set(false);
          }
        }
      }
    };
    if (runAsync) {
      Config.runInWorker(r, dialogName);
    } else {
      // Synchronous mode: releaseResources() runs in the caller's thread before dispose() returns.
      r.run();
    }
  }
  
  /**
   * This is the routine in child classes which releases resources.  It is
   * called from dispose(), possibly in a worker thread; a call to dispose()
   * made while it runs disposes the underlying dialog.
   */
  public abstract void releaseResources();
  
  /**
   * Hides the dialog in a worker thread if it is visible.
   */
  public void requestHide() {
    if (isVisible()) {
      if (isTrace(2)) {
        logText(dialogName, "Shutdown dialog: request for hide() " +
            Thread.currentThread().getName());
      }
      Runnable r = new Runnable() {
        public void run() {
          try {
            // Visibility is checked again because it may change before the worker runs. The super
            // call reaches Dialog.hide() directly and skips any subclass override.
            if (ShutdownDialog.super.isVisible()) {
              if (isTrace(2)) {
                logText(dialogName, "Shutdown dialog: hiding dialog in " +
                    Thread.currentThread().getName());
              }
              ShutdownDialog.super.hide();
            } else {
              if (isTrace(2)) {
                logText(dialogName, "Shutdown dialog: ignoring request to hide (" +
                    "already hidden) in " + Thread.currentThread().getName());
              }
            }
          } catch (Exception e) {
            handleException(dialogName, e);
          }
        }
      };
      Config.runInWorker(r, dialogName);
    } else {
      if (isTrace(2)) {
        logText(dialogName, "Shutdown dialog: ignoring request to hide, " +
            "we're already hidden");
      }
    }
  }
  
  /**
   * This is a replacement for the show method of Dialog.  It tracks the
   * opening and closing of a dialog (modal or not).  If the dialog is modal,
   * it waits for the dialog to close and closes it itself when the wait
   * times out.
   *  
   * @param maxSeconds - the number of seconds to wait for the dialog to close
   * (0 or less waits without this limit)
   */
  public void showWithTimeout(final int maxSeconds) {
    int awaitShowVisible = 0;
    if (Platform.isLockupProne() && Thread.currentThread().getName().indexOf(
        "jiApplet.class") > -1) {
      if (isTrace(2)) {
        logText(dialogName, "Shutdown dialog: attempt to show dialog from " +
            "applet thread - may cause lockup");
      }
      // Caps the modal wait at 120 seconds when a lockup-prone platform shows the dialog from a
      // thread whose name contains "jiApplet.class".
      awaitShowVisible = 120;
    }
    try {
      Config.hideOnInterval(this, dialogName);
      if (isTrace(2)) {
        logText(dialogName, "Shutdown dialog: creating dialog listener");
      }
      CloseListener listener = new CloseListener();
      NamedThread listenerThread = null;
      listenerThread = new NamedThread(dialogName, listener);
      if (isTrace(2)) {
        logText(dialogName, "Shutdown dialog: starting listener thread");
      }
      // The listener thread only waits to be notified, so it needs little CPU.
      listenerThread.setPriority(Thread.MIN_PRIORITY);
      listenerThread.start();
      // Registered after the thread starts. A close event arriving before the thread waits still
      // sets finished, and run() then skips the wait.
      this.addWindowListener(listener);
      if (isTrace(2)) {
        logText(dialogName, "Shutdown dialog: invoking runnable");
      }
      if (isModal()) {
        Config.runTask(listener.createShowTask(), false, dialogName);
        if (isTrace(2)) {
          logText(dialogName, "Shutdown dialog: modal, waiting");
        }
        if (isTrace(2)) {
          logText(dialogName, "Shutdown dialog: about to wait for modal " +
              "dialog to close in " + Thread.currentThread().getName());
        }
        // Two limits apply independently and the first one passed ends the wait. For example,
        // seconds 30 and maxSeconds 60 end it after about 30 s.
        if (listenerThread != null && listenerThread.isAlive()) {
          int seconds = awaitShowVisible;
          if (AppUtil.isSecondFlag(dialogName)) {
            if (isTrace(2)) {
              logText(dialogName, "Shutdown dialog: parent is not visible, " +
                  "setting timeout 30s");
            }
            seconds = 30;
          }
          long initialTime = System.currentTimeMillis();
          while (listenerThread.isAlive()) {
            if (seconds > 0) {
              if (System.currentTimeMillis() - initialTime > seconds*1000) {
                break;
              }
            }
            if (maxSeconds > 0) {
              if (System.currentTimeMillis() - initialTime > maxSeconds*1000) {
                if (isTrace(2)) {
                  logText(dialogName, "Shutdown dialog: closing due to " +
                      "seconds timeout");
                }
                break;
              }
            }
            // Wakes at least once a second to recheck the limits, so a timeout takes effect up to
            // about a second late.
            listenerThread.join(1000);
            if (AppUtil.isSecondFlag(dialogName)) {
              toFront();
              if (isTrace(2)) {
                logText(dialogName, "Shutdown dialog: bringing to front");
              }
            } else if (maxSeconds > 0) {
              if (isTrace(2)) {
                logText(dialogName, "Shutdown dialog: waiting for close " +
                    ((maxSeconds*1000 - (System.currentTimeMillis() -
                        initialTime))/1000) + " seconds");
              }
            } else if (isTrace(2)) {
              logText(dialogName, "Shutdown dialog: waiting for close (no " +
                  "timeout)");
            }
          }
          // If the listener finished, the loop ended because the dialog closed. Otherwise a limit
          // expired, so the dialog is hidden here.
          if (isVisible() && !listener.isFinished()) {
            if (isTrace(2)) {
              logText(dialogName, "Shutdown dialog: Timed out: auto-closing");
            }
            setVisible(false);
          }
        }
        if (isTrace(2)) {
          logText(dialogName, "Shutdown dialog: finished waiting");
        }
        // Removed so this listener gets no events from later showings.
        this.removeWindowListener(listener);
        if (isTrace(2)) {
          logText(dialogName, "Shutdown dialog: removed window listener");
        }
      } else {
        if (isTrace(2)) {
          logText(dialogName, "Shutdown dialog: non modal, not waiting");
        }
        Config.runTask(listener.createShowTask(), true, dialogName);
        this.removeWindowListener(listener);
      }
      if (!listener.isFinished()) {
        if (isTrace(2)) {
          logText(dialogName, "Shutdown dialog: close listener not " +
              "finished, finishing");
        }
        // Wakes the listener thread so it does not wait forever after a timeout or on the
        // non-modal path.
        synchronized (listener) {
          listener.markFinished();
        }
      }
    } catch (Exception e) {
      handleException(dialogName, e);
    }
  }
  
  protected boolean shouldSkipWait() {
    return false;
  }
  
  /**
   * Tracks one showing. The finished flag is set by a close event, by the end of the show task or
   * by markFinished(), and each sets it under the monitor and notifies the waiting thread.
   */
  private class CloseListener extends WindowAdapter implements Runnable {

    private final ShutdownDialog owner;

    boolean finished = false;

    boolean started = false;

    private CloseListener() {
      owner = ShutdownDialog.this;
    }

    public void windowClosed(WindowEvent e) {
      synchronized (this) {
        if (isTrace(2)) {
          logText(owner.dialogName, "Shutdown dialog: window closed");
        }
        finished = true;
        notify();
      }
    }

    public void windowClosing(WindowEvent e) {
      synchronized (this) {
        if (isTrace(2)) {
          logText(owner.dialogName, "Shutdown dialog: window closing");
        }
        finished = true;
        notify();
      }
    }

    public boolean isFinished() {
      synchronized (this) {
        return finished;
      }
    }

    public synchronized void markStarted() {
      started = true;
    }

    public Runnable createShowTask() {
      return new Runnable() {
        public void run() {
          markStarted();
          try {
            // Even when the show is skipped, finished is still set below so the listener thread
            // ends.
            if (!owner.released) {
              if (isTrace(2)) {
                logText(owner.dialogName, "Shutdown dialog: showing dialog " +
                    "in " + Thread.currentThread().getName());
              }
              // Calls Dialog.show() directly, skipping any subclass override.
              ShutdownDialog.super.show();
              owner.toFront();
              if (isTrace(2)) {
                logText(owner.dialogName, "Shutdown dialog: finished showing " +
                    "dialog in " + Thread.currentThread().getName());
              }
            } else {
              if (isTrace(2)) {
                logText(owner.dialogName, "Shutdown dialog: not showing " +
                    "dialog - resources already released");
              }
            }
            synchronized (CloseListener.this) {
              finished = true;
              CloseListener.this.notify();
            }
          } catch (Exception e) {
            handleException(owner.dialogName, e);
          }
          if (isTrace(2)) {
            logText(owner.dialogName, "Shutdown dialog: closed listener " + 
                "sub-thread finished");
          }
        }
      };
    }
    public void run() {
      synchronized (this) {
        // Testing finished under the same lock as the notifiers keeps a notify sent before wait()
        // from being lost.
        if (!finished) {
          try {
            if (isTrace(2)) {
              logText(owner.dialogName, "Shutdown dialog: dialog opened, " +
                  "waiting for close");
            }
            wait();
          } catch (InterruptedException e) {
            if (isTrace(2)) {
              logText(owner.dialogName, "Shutdown dialog: interrupt caught " +
                  "(dialog finished)");
            }
          }
        }
        if (isTrace(2)) {
          logText(owner.dialogName, "Shutdown dialog: closed listener " + 
              "thread finished");
        }
      }
    }

    public void markFinished() {
      synchronized (this) {
        finished = true;
        notify();
      }
    }
  }
}
