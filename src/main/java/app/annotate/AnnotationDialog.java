/*
 * Builds and runs a modal dialog that edits an annotation's password and, when the handler
 * supplies level names, its security level. The constructors lay out the fields and buttons
 * through build. OK, or Enter in the password field, writes the values into the annotation's
 * security model and marks the annotation confirmed, while Cancel or closing the window leaves
 * both untouched. Another thread can block in waitForClose until close records that the dialog is
 * gone.
 */
package app.annotate;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import app.document.DocumentPanel;
import app.net.AttachmentLoader;
import ji.res.MessageResources;
import ji.secure.SecurityModel;
import ji.v1base.ShutdownDialog;
import ji.v1event.ActivationListener;

/**
 * The security dialog of an annotation: its password and, when the document's security handler
 * offers levels, its security level. OK stores them on the annotation and confirms it.
 */
public class AnnotationDialog extends ShutdownDialog implements ActionListener {
    private final Annotation annotation;
    private final AnchorState handler;
    private TextField password;
    private Choice level = null;
    private Button ok;
    private Button cancel;
    /**
     * Set only by close; waitForClose polls it under the same monitor.
     */
    private boolean closed = false;

    public AnnotationDialog(Frame owner, Annotation annotation, String key, AnchorState handler, int version,
            AnnotationEditor editor, AttachmentLoader loader, ActivationListener listener, DocumentPanel parent,
            boolean checkOwner, String user) {
        super(key, owner, MessageResources.getMessage(569, key), true);
        this.annotation = annotation;
        this.handler = handler;
        build(key);
    }

    public AnnotationDialog(Dialog owner, Annotation annotation, String key, AnchorState handler, int version,
            AnnotationEditor editor, AttachmentLoader loader, ActivationListener listener, DocumentPanel parent,
            boolean checkOwner, String user) {
        super(key, owner, MessageResources.getMessage(569, key), true);
        this.annotation = annotation;
        this.handler = handler;
        build(key);
    }

    private void build(String key) {
        setLayout(new BorderLayout());
        Panel fields = new Panel(new GridLayout(0, 2, 4, 4));
        fields.add(new Label(MessageResources.getMessage(653, key)));
        // The field starts with the current password, or empty when there is none.
        password = new TextField(annotation.getSecurityModel().getPassword() == null ? "" : annotation.getSecurityModel().getPassword(), 20);
        password.setEchoChar('*');
        fields.add(password);
        // The level row is added only when the handler offers at least one level, so level stays
        // null otherwise and actionPerformed then leaves the stored level unchanged.
        if (handler != null && handler.getLevels() != null && handler.getLevels().length > 0) {
            level = new Choice();
            for (int i = 0; i < handler.getLevels().length; i++) {
                level.add(handler.getLevels()[i]);
            }
            // An empty label fills the left grid cell so the level choice sits in the right
            // column, under the password field.
            fields.add(new Label(""));
            fields.add(level);
        }
        add(fields, BorderLayout.CENTER);
        Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
        ok = new Button(MessageResources.getMessage(232, key));
        cancel = new Button(MessageResources.getMessage(235, key));
        ok.addActionListener(this);
        cancel.addActionListener(this);
        // Enter in the password field fires here too, so it acts like OK.
        password.addActionListener(this);
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window goes straight to close, so nothing is stored, as with Cancel.
                close();
            }
        });
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Any source other than Cancel (the OK button or the password field) commits the values.
        if (e.getSource() != cancel) {
            SecurityModel security = annotation.getSecurityModel();
            String p = password.getText();
            // An empty field clears the password by storing null rather than an empty string.
            security.setPassword(p.length() == 0 ? null : p);
            if (level != null) {
                // The level is stored as the position of the chosen name in the handler's level
                // array.
                security.setLevel(level.getSelectedIndex());
            }
            annotation.setConfirmed(true);
        }
        close();
    }

    /** Waits until the dialog is closed. */
    public synchronized void waitForClose() {
        while (!closed) {
            try {
                // The 200 ms timeout makes the loop recheck closed even if a notification is
                // missed; an interrupt ends the wait early, before the dialog has closed.
                wait(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void close() {
        // The flag is set and waiters are woken before the window is hidden and disposed.
        closed = true;
        notifyAll();
        setVisible(false);
        dispose();
    }

    public String getTypeName() {
        return "AnnotationSecurity";
    }

    public void releaseResources() {
    }
}
