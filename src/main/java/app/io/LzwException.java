/*
 * Checked exception whose toString prefixes the message with "LZW Exception: ", or gives just "LZW
 * Exception" when there is no message.
 */
package app.io;

public class LzwException extends java.lang.Exception
{
    /** ---------------------------------------
     * Describes the exception with its message
     *----------------------------------------*/
    public String  toString() {        
        // A null message gets the bare label rather than a "null" suffix.
        if (super.getMessage() != null)
            return "LZW Exception: " + super.getMessage();

        else
            return "LZW Exception";
    }


    /**-------------------------------------
     * Constructor
     * @param msg   message
     *---------------------------------------*/
    public LzwException(String msg) {
        super (msg);
    }

}
