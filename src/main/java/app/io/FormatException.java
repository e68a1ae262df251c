/*
 * Signals a format error; toString adds a label before the message, and the detailed flag, true
 * unless a constructor sets it, is read through isDetailed.
 */
package app.io;

public class FormatException extends Exception {
  private boolean detailed = true;
  public FormatException(String msg) { super(msg); }

  public FormatException(String msg, boolean detailed){
    super(msg);
    this.detailed = detailed;
  }

  public String toString() { return (getMessage() != null)?("Format Exception: " + getMessage()):"Format Exception"; }
  public final boolean isDetailed() { return detailed; }
}
