/*
 * Holds a message reference: an id with optional String or int arguments, an optional source and
 * an optional log text. Its wording is looked up through MessageResources only when asked for.
 * Each getter picks the MessageResources overload by which argument array is set: String arguments
 * first, then int arguments, then the id alone. getLogMessage fills the log text on first use with
 * the English wording and keeps it.
 */
package app.util;

import ji.res.MessageResources;
import valritor.logging.jiLogManager;

public class LocalizedMessage implements Message {
   /**
    * Null default for both source and log text in the shorter constructors.
    */
   private static final String NO_TEXT = null;
   private int messageId;
   private String[] messageArgs;
   /**
    * Passed to the language lookup and used as the logging source when that lookup fails.
    */
   private String source;
   private int[] messageIntArgs;
   private String logMessage;

   /**
    * Sets only the String arguments, so the int arguments stay null and the String overloads are
    * used.
    */
   public LocalizedMessage(String source, int messageId, String[] messageArgs, String logMessage) {
      this.messageId = messageId;
      this.messageArgs = messageArgs;
      this.source = source;
      this.logMessage = logMessage;
   }

   public LocalizedMessage(int messageId, String[] messageArgs, String logMessage) {
      this(NO_TEXT, messageId, messageArgs, logMessage);
   }

   public LocalizedMessage(String source, int messageId, int[] intArgs, String logMessage) {
      this.messageId = messageId;
      this.messageIntArgs = intArgs;
      this.source = source;
      this.logMessage = logMessage;
   }

   /**
    * Leaves logMessage null, so getLogMessage computes it on first call.
    */
   public LocalizedMessage(String source, int messageId, String[] messageArgs) {
      this.messageId = messageId;
      this.messageArgs = messageArgs;
      this.source = source;
   }

   public LocalizedMessage(String source, int messageId) {
      this(source, messageId, (int[])null, (String)null);
   }

   public LocalizedMessage(int messageId, String[] messageArgs) {
      this(messageId, messageArgs, NO_TEXT);
   }

   public LocalizedMessage(String source, int messageId, int[] intArgs) {
      this(source, messageId, intArgs, (String)null);
   }

   public LocalizedMessage(int messageId) {
      this(NO_TEXT, messageId, (int[])null, (String)null);
   }

   /**
    * source is not passed here. The String and int overloads take parentExceptionId in different
    * argument positions.
    */
   public String getMessageWithParentId(String parentExceptionId) {
      String msg = null;
      if (this.messageArgs != null) {
         msg = MessageResources.getMessage(this.messageId, parentExceptionId, this.messageArgs);
      } else if (this.messageIntArgs != null) {
         msg = MessageResources.getMessage(this.messageId, this.messageIntArgs, parentExceptionId);
      } else {
         msg = MessageResources.getMessage(this.messageId, parentExceptionId);
      }

      return msg;
   }

   /**
    * Any exception from the lookup is logged under source and its message becomes the result, so
    * the returned text can be an error message or null.
    */
   public String getMessageWithLanguage(String langCode) {
      String msg = null;

      try {
         if (this.messageArgs != null) {
            msg = MessageResources.getMessageForLanguage(this.messageId, this.messageArgs, langCode, this.source);
         } else if (this.messageIntArgs != null) {
            msg = MessageResources.getMessageForLanguage(this.messageId, this.messageIntArgs, langCode, this.source);
         } else {
            msg = MessageResources.getMessageForLanguage(this.messageId, langCode, this.source);
         }
      } catch (Exception e) {
         jiLogManager.handleException(this.source, e);
         msg = e.getMessage();
      }

      return msg;
   }

   public int getMessageConstant() {
      return this.messageId;
   }

   /**
    * Returns the array itself, and null for messages built with int arguments.
    */
   public String[] getMessageArgs() {
      return this.messageArgs;
   }

   public String getLogMessage() {
      // A null lookup result is not cached, so the next call tries the English lookup again.
      if (this.logMessage == null) {
         this.logMessage = this.getMessageWithLanguage("en");
      }

      return this.logMessage;
   }
}
