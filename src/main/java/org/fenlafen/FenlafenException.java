package org.fenlafen;

/**
 * Thrown when a model cannot be mapped to XML, or XML rules cannot be built from a model.
 */
public class FenlafenException extends Exception
{
    public FenlafenException (String message)
    {
        super(message);
    }

    public FenlafenException (Throwable cause)
    {
        super(cause);
    }
}
