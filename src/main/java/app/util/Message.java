/*
 * Declares a message's constant, its arguments and three text renderings.
 */
package app.util;

public interface Message {

	int getMessageConstant();

	String[] getMessageArgs();
	
	String getMessageWithParentId(String requestId);

	String getMessageWithLanguage(String language);
	
	String getLogMessage();
	
}
