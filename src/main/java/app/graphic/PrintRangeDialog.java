/*
 * Collects a print range from two text fields and hands it to a ColorListener as the two texts
 * joined by "-". initialize builds the field panel and the two buttons and wires their listeners.
 * The OK button and Enter in either field set the confirmed flag from whether the fields are
 * empty, then call requestClose, which passes that flag to closeDialog; closeDialog decides
 * whether to notify the listener and hide. The cancel button and the window close box go to
 * cancelDialog, which hides without notifying. AppUtil key handling is off while the dialog is up
 * and is switched back on by either closing path.
 */
package app.graphic;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import ji.applet.support.JsLog;
import ji.res.MessageResources;
import app.util.Platform;
import app.util.AppUtil;
import app.util.Config;
import ji.v1base.BasePanel;
import ji.v1base.ShutdownDialog;

/**
 * Dialog that asks for the start and end of a print range.
 */
public class PrintRangeDialog extends ShutdownDialog
{
//================================================================================
//== variables ===================================================================
//================================================================================

   static private int padding = 20;

   /**
    * OK runs RangeCheckListener; cancel runs OkListener, which cancels.
    */
   private Button okButton, cancelButton;
   /**
    * Written by setConfirmed from the field-emptiness checks, by confirm and by cancelDialog;
    * isConfirmed reports it.
    */
   private boolean confirmed;
   private boolean open = true;
   /**
    * Created at field initialization, so it already exists when initialize adds the buttons to it.
    */
   private Panel buttonPanel = new Panel();
   /**
    * The setBackground override dereferences this panel, so it must be assigned before that
    * override runs at the end of initialize.
    */
   private RangePanel rangePanel;

   /**
    * Stays null when the caller passes null; closeDialog then hides without reporting the range.
    */
   private ColorListener listener=null;
   /**
    * Only read when closeDialog rejects a range; null means a rejected range shows nothing and the
    * dialog stays open.
    */
   private String helpKey=null;


//================================================================================
//== constructors ================================================================
//================================================================================

   /**
    * Creates the dialog with a frame as parent.
    *
    * @param frame         parent frame
    * @param listener      receives the entered range, may be null
    * @param message       message passed to the base dialog
    * @param choice1       text of the first label
    * @param choice2       text of the second label
    * @param choice3       text of the label between the fields
    * @param choice4       initial text of the first field, may be null
    * @param choice5       initial text of the second field, may be null
    * @param helpKey       help shown when the range is rejected, may be null
    * @param col           field width in columns, 0 for the default
    * @param title         name of the dialog, used for settings and translations
    */
   public PrintRangeDialog( Frame frame,
                          ColorListener listener,
                          String message,
                          String choice1,
                          String choice2,
                          String choice3,
                          String choice4,
                          String choice5,
                          String helpKey,
                          int    col,
                          String title
                         )
   {
      super(title,frame, message, true);
      initialize(frame, listener, message, choice1, choice2, choice3, choice4, choice5, helpKey, col, title);
   }

   /**
    * Same as the frame constructor, except that the parent is a dialog.
    */
   public PrintRangeDialog( Dialog dialog,
                          ColorListener listener,
                          String message,
                          String choice1,
                          String choice2,
                          String choice3,
                          String choice4,
                          String choice5,
                          String helpKey,
                          int    col,
                          String title
                         )
   {
      super(title,dialog, message, true);
      initialize(dialog, listener, message, choice1, choice2, choice3, choice4, choice5, helpKey, col, title);
   }

   /**
    * Both constructors call this right after super. The order matters: pack must run before
    * centerOnScreen, which reads the packed size, and rangePanel must exist before the final
    * setBackground call.
    */
   public void initialize( Component owner,
                           ColorListener listener,
                           String message,
                           String choice1,
                           String choice2,
                           String choice3,
                           String choice4,
                           String choice5,
                           String helpKey,
                           int    col,
                           String title
                          )
   {
      this.dialogName = title;
      this.helpKey = helpKey;

      // Turned back on only when closeDialog accepts a range or cancelDialog hides the dialog. A
      // rejected range leaves it off.
      AppUtil.setKeysEnabled(false);

      Config.applyTheme(owner, title);

      this.listener = listener;

      okButton = new Button(MessageResources.getMessage(232, title));
      cancelButton = new Button(MessageResources.getMessage(235, title));
      Config.applyTheme(okButton, title);
      Config.applyTheme(cancelButton, title);

      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);

      setLayout(new BorderLayout());

      // rangePanel is assigned inside the add call, so it is set before any later line uses it.
      add("North",(rangePanel = new RangePanel(this, choice1, choice2, choice3, choice4, choice5, col)));
      add("Center",buttonPanel);

      pack();

      addWindowListener(new CloseListener());
      okButton.addActionListener(new RangeCheckListener());
      // The cancel button deliberately uses OkListener, which only cancels.
      cancelButton.addActionListener(new OkListener());
      centerOnScreen();
      setResizable(false);

      this.setBackground(Config.getColorScheme(title).getBackground() );
   }

   /**
    * Centers the dialog on the screen.
    */
   private void centerOnScreen()
   {
      // Example: a packed size of 300x120 becomes 330x125 when the platform needs wider dialogs.
      // On a 1280x1024 screen the bounds are then x=(1280-330)/2=475 and y=(1024-125)/2=449,
      // because integer division drops the half.
      Dimension size = getSize();
      size.height = size.height + 5;
      if (Platform.needsWiderDialogs(dialogName))
         size.width = size.width + 30;

      Dimension screenSize = getToolkit().getScreenSize();

      setBounds((screenSize.width - size.width) / 2,(screenSize.height - size.height) / 2,size.width,size.height);
   }

/** 
 * Shows the dialog.
 */
   public void show()
   {
      setBackground(Config.getColorScheme(dialogName).getBackground());

      super.showWithTimeout(0);

      // Focus goes to the from field only after showWithTimeout returns.
      if (Config.needsFocusWorkaround())
         Config.requestFocusOn(rangePanel.markClicked());
   }

   public boolean isConfirmed()
   {
      return confirmed;
   }

   public void setBackground(Color c)
   {
      super.setBackground(c);
      rangePanel.markClicked().setBackground(c);
      rangePanel.getToField().setBackground(c);
      rangePanel.setBackground(c);
      buttonPanel.setBackground(c);
      okButton.setBackground(c);
      cancelButton.setBackground(c);
   }

   /**
    * Calls closeDialog with true, so the range reaches the listener whatever the fields contain,
    * skipping the hyphen check.
    */
   public void confirm()
   {
      confirmed = true;
      closeDialog(true);
   }

   private void closeDialog(boolean isOk)
   {
      JsLog.log(dialogName, "Requesting close of print range");
      // A hidden dialog ignores the request, so a second close does not notify the listener again.
      if (isVisible())
      {
         open = false;

         String fr = rangePanel.markClicked().getText();
         String to = rangePanel.getToField().getText();

         // A range is rejected only when isOk is false and both texts contain "-". Example: "3"
         // and "7" are accepted, while "1-2" and "5-6" are rejected, which shows help and keeps
         // the dialog open.
         boolean reallyOK = isOk;
         if(!reallyOK)
         {
           int r1 = fr.indexOf("-");
           int r2 = to.indexOf("-");

           if ((r1 == -1) || (r2 == -1))
           {
              reallyOK = true;
           }
         }

         if (reallyOK)
         {
            AppUtil.setKeysEnabled(true);

            if(listener != null)
            {
               try
               {
                  // Both fields empty gives the listener "-". Any exception thrown by the listener
                  // is swallowed, so the dialog still hides.
                  listener.rangeSelected(this, rangePanel.markClicked().getText() + "-" + rangePanel.getToField().getText());
               }
               catch(Exception ex)
               {
               }
            }

            hide();
         }
         else
         {
            if(helpKey != null)
               DialogUtil.showHelp(helpKey, null, dialogName);
         }
      }
   }

   public void releaseResources()
   {
      super.dispose();
   }


   public String getTypeName()
   {
      return "PrintRange";
   }

   /**
    * Lays out the labels and the from and to fields, and gives the outer dialog access to the
    * fields.
    */
   class RangePanel extends BasePanel
   {
      private PrintRangeDialog dialog;
      private TextField fromField,toField;
      private Label fromLabel = null, toLabel = null, separatorLabel = null;

      public RangePanel(PrintRangeDialog dialog,
                        String from,
                        String to,
                        String sep,
                        String selMarkClicked,
                        String selRangeTo,
                        int columns
                       )
      {
         super(dialog.getDialogName());
         this.dialog = dialog;

         setBorderThickness(0);

         fromLabel = new Label(from);
         toLabel   = new Label(to);
         // The six leading spaces push the separator text away from the from field.
         separatorLabel   = new Label("      " + sep);

         // Components are added in this order: from label, to label, from field, separator, to
         // field.
         add(fromLabel);
         add(toLabel);

         if (selMarkClicked != null)
         {
            if (columns != 0)
               add(fromField = new TextField(selMarkClicked,columns));
            else
               add(fromField = new TextField(selMarkClicked));
         }
         else
         {
            // An empty from field gets three times the column count. Example: columns 4 gives a
            // from field 12 columns wide and a to field 4 wide. Fields with initial text both use
            // columns.
            if (columns != 0)
               add(fromField = new TextField(3 * columns));
            else
               add(fromField = new TextField());
         }
         add(separatorLabel);
         if (selRangeTo != null)
         {
            if(columns != 0)
               add(toField = new TextField(selRangeTo,columns));
            else
               add(toField = new TextField(selRangeTo));
         }
         else
         {
            if(columns != 0)
               add(toField = new TextField(columns));
            else
               add(toField = new TextField());
         }

         fromField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
         fromField.addActionListener(new FieldChangeListener());
         toField.setFont(new Font("TimesRoman", Font.PLAIN, 14));
         toField.addActionListener(new FieldChangeListener());

         if (Config.needsFocusWorkaround())
            Config.requestFocusOn(fromField);
      }

      /**
       * Enter in either field sets confirmed to true when at least one field is empty, else false,
       * and passes that flag to requestClose.
       */
      class FieldChangeListener implements ActionListener
      {
         public void actionPerformed(ActionEvent event)
         {
            if ((RangePanel.this.dialog.getRangePanel().markClicked().getText().length() == 0) || (RangePanel.this.dialog.getRangePanel().getToField().getText().length() == 0))
            {
               RangePanel.this.dialog.setConfirmed(true);
            }
            else{

               RangePanel.this.dialog.setConfirmed(false);
            }
            RangePanel.this.dialog.requestClose(RangePanel.this.dialog.getConfirmed());

         }
      }

      /**
       * Returns the from field; the outer dialog reads and colors it through this method.
       */
      public TextField markClicked()
      {
         return fromField;
      }

      public TextField getToField()
      {
         return toField;
      }

      /**
       * Leaves a 5-pixel margin on each side of the fields.
       */
      public Insets getInsets()
      {
         return new Insets(5, 5, 5, 5);
      }

      public void setBackground(Color c)
      {
         super.setBackground(c);
         // Any exception is swallowed, so a call made while a field or label is still null leaves
         // the remaining ones uncolored without failing.
         try
         {
            fromField.setBackground(c);
            toField.setBackground(c);
            fromLabel.setBackground(c);
            toLabel.setBackground(c);
            separatorLabel.setBackground(c);
         }
         catch(Exception ex)
         {
         }
      }
   }

   /**
    * Listener to process: close button
    */
   class CloseListener extends WindowAdapter
   {
      /**
       * Closing the window behaves like the cancel button.
       */
      public void windowClosing(WindowEvent event)
      {
         PrintRangeDialog.this.cancelDialog();
      }
   }

   class OkListener implements ActionListener
   {
      /**
       * This is used by the cancel button. It closes without passing the field texts to the
       * listener.
       */
      public void actionPerformed(ActionEvent event)
      {
         PrintRangeDialog.this.cancelDialog();
      }
   }

   class RangeCheckListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Confirmed is true only when both fields are empty; with text in either field,
         // closeDialog receives false and applies the hyphen check.
         if ((PrintRangeDialog.this.getRangePanel().markClicked().getText().length() == 0) && (PrintRangeDialog.this.getRangePanel().getToField().getText().length() == 0))
         {
            setConfirmed(true);

         }
         else
         {
            setConfirmed(false);
         }
         PrintRangeDialog.this.    requestClose(getConfirmed());
      }

   }

   private RangePanel  getRangePanel()
   {
      return rangePanel;
   }

   /**
    * Returns the value just stored.
    */
   private boolean  setConfirmed(boolean i)
   {
      confirmed = i;
      return confirmed;
   }

   private boolean getConfirmed()
   {
      return confirmed;
   }

   private void requestClose(boolean isOk)
   {
      closeDialog(isOk);
   }

   /**
    * Unlike closeDialog, this never calls the listener and never reads the fields; confirmed is
    * cleared so isConfirmed reports false.
    */
   private void cancelDialog()
   {
      if (isVisible())
      {
         open = false;
         setConfirmed(false);
         AppUtil.setKeysEnabled(true);
         hide();
      }
   }
}
