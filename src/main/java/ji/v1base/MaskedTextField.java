/*
 * AWT text field that carries a key fixed at construction, a hint returned as its title, and a
 * selection listener handed back by getSelection. Overriding setEchoChar keeps a flag that isReady
 * reports, so the view can tell whether input is masked.
 */
package ji.v1base;

import java.awt.TextField;

import ji.v1event.DocumentSelection;
import ji.v1event.DocumentView;

public class MaskedTextField extends TextField implements DocumentView {

  DocumentSelection listener;
  
  private boolean editable = true;

  private boolean secret = false;

  private String hint = null;

  private String key = null;

  public MaskedTextField(String key, String text) {
    super(text);
    this.key = key;
  }

  public MaskedTextField(String key, String text, int columns) {
    super(text, columns);
    this.key = key;
  }

  public MaskedTextField(String key, int columns) {
    super(columns);
    this.key = key;
  }

  public MaskedTextField(String key) {
    this.key = key;
  }

  @Override
  public void setEchoChar(char echoChar) {
    super.setEchoChar(echoChar);
    // A zero echo character turns masking off in TextField. So setEchoChar('*') makes isReady
    // true, and setEchoChar((char) 0) makes it false again.
    secret = echoChar != 0;
  }

  public boolean isReady() {
    return secret;
  }

  public boolean isViewEditable() {
    return editable;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public String getTitle() {
    return hint;
  }

  // Focus is not passed on to the next component.
  public void transferFocus() {
  }

  public DocumentSelection getSelection() {
    return listener;
  }
  
  public void setListener(DocumentSelection listener) {
    this.listener = listener;
  }
  
}
