package com.WELRIVIO.ui;

/**
 * The outcome of a billing step: a code and a message. Code 0 is success, anything else a failure.
 */
public class ErrorInfo
{
    private final int code;
    private final String message;

    /**
     * Instantiates a new result.
     *
     * @param code the code, 0 for success
     * @param message the message
     */
    public ErrorInfo(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return code == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "ErrorInfo " + code + ": " + message;
    }
}
