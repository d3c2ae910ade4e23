package com.WELRIVIO.ui;

/**
 * Carries an ErrorInfo. The exception message is read from it once, at construction.
 */
public class AppException 
extends Exception
{
	ErrorInfo error;

    /**
     * Instantiates a new exception.
     *
     * @param code the code
     * @param message the message
     */
    public AppException(int code, String message)
    {
        this(new ErrorInfo(code, message));
    }

    /**
     * Instantiates a new exception.
     *
     * @param code the code
     * @param message the message
     * @param cause the cause
     */
    public AppException(int code, String message, Exception cause)
    {
        this(new ErrorInfo(code, message), cause);
    }

    /**
     * Instantiates a new exception.
     *
     * @param error the error
     */
    public AppException(ErrorInfo error)
    {
        this(error, null);
    }

    /**
     * Instantiates a new exception.
     *
     * @param error the error
     * @param cause the cause
     */
    public AppException(ErrorInfo error, Exception cause)
    {
        // error must not be null, because its message is read here before it is stored.
        super(error.getMessage(), cause);
        this.error = error;
    }

    /**
     * Gets the error.
     *
     * @return the error
     */
    public ErrorInfo getError()
    {
        return error;
    }
}
