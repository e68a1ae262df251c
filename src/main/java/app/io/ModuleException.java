/*
 * Checked exception whose toString prefixes the message with "ModuleException: ", or gives just
 * "ModuleException" when there is no message.
 */
package app.io;

public class ModuleException extends java.lang.Exception
{
    /** ---------------------------------------
     * Describes the exception with its message
     *----------------------------------------*/
    public String  toString() {

        // A null message gets the bare label rather than a "null" suffix.
        if (super.getMessage() != null)
            return "ModuleException: " + super.getMessage();

        else
            return "ModuleException";
    }


    /**-------------------------------------
     * Constructor
     * @param msg   message
     *---------------------------------------*/
    public ModuleException(String msg) {
        super (msg);
    }
}
