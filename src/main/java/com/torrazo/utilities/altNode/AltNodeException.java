package com.torrazo.utilities.altNode;

/**
 * An XML document that can't be read or parsed.
 */
public class AltNodeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AltNodeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
