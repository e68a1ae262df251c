package app.util;

/**
 * An unchecked exception that carries an error thrown where it cannot be declared.
 */
public class ExceptionWrapper extends RuntimeException
{
    public ExceptionWrapper(Throwable cause)
    {
        super(cause);
    }
}
