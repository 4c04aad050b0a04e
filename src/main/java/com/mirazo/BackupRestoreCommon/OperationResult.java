package com.mirazo.BackupRestoreCommon;

/**
 * Counts of one operation, or a message that replaces them.
 */
public class OperationResult
{
    private Integer mSuccessful = 0;
    private Integer mFailed = 0;
    private Integer mTotal = 0;
    private String mMessage;
    private boolean mCancelled;

    public Integer getSuccessful()
    {
        return mSuccessful;
    }

    public void setSuccessful(Integer successful)
    {
        mSuccessful = successful;
    }

    public Integer getFailed()
    {
        return mFailed;
    }

    public void setFailed(Integer failed)
    {
        mFailed = failed;
    }

    public Integer getTotal()
    {
        return mTotal;
    }

    public void setTotal(Integer total)
    {
        mTotal = total;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public boolean getCancelled()
    {
        return mCancelled;
    }

    public void setCancelled(boolean cancelled)
    {
        mCancelled = cancelled;
    }
}
