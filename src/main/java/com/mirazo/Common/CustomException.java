package com.mirazo.Common;

/**
 * An error whose message is ready to be shown to the user, usually built from a string resource.
 */
public class CustomException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CustomException(String message)
    {
        super(message);
    }
}
