/*
 * A ShutdownDialog used as the conversation window: it takes a Frame or Dialog owner, reports a
 * null type name, and releaseResources simply disposes it.
 */
package ji.conversation.ui;

import java.awt.Dialog;
import java.awt.Frame;

import ji.v1base.ShutdownDialog;

public class ConversationDialog extends ShutdownDialog {
  public ConversationDialog(String id, Frame parent, String title, boolean modal) {
    super(id, parent, title, modal);
  }

  public ConversationDialog(String id, Dialog parent, String title, boolean modal) {
    super(id, parent, title, modal);
  }

  public String getTypeName() {
    return null;
  }

  public void releaseResources() {
    super.dispose();
  }
}
