/*
 * Checked exception carrying the name of an input that is still needed, with a status code
 * restricted to 5, 6 or 8.
 */
package ji.conversation.control;

import ji.conversation.InputRequest;

public class InputRequiredException extends Exception implements InputRequest
{
	private int status;
	private String input;
	
	public InputRequiredException(String in, int st)
	{
		super(new StringBuffer("User input required:  ").append(in).toString());
		input = in;
		status = st;
		// Any other status is rejected with IllegalArgumentException during construction, so no
		// instance exists with a different status.
		if (status != 5 && status != 6 && status != 8)
		{
			throw new IllegalArgumentException(new StringBuffer("Invalid input status: ").append(st).append(".  Use statics MISSING, INVALID or INSUFFICIENT").toString());
		}
	}
	
	public String getInput()
	{
		return input;
	}
}
