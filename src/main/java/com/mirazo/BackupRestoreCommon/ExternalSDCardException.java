package com.mirazo.BackupRestoreCommon;

/**
 * The backup folder is on an external card that cannot be written; its dialog offers to change
 * the backup folder instead of sending the log.
 */
public class ExternalSDCardException extends BackupRestoreException
{
    private static final long serialVersionUID = 1L;

    public ExternalSDCardException(String message)
    {
        super(message, false);
    }
}
