package com.mirazo.BackupRestoreCommon;

public interface IRefreshView
{
    void refreshView();
}
