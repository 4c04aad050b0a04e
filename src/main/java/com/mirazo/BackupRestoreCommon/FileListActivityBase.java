package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;

/**
 * A screen listing backup files. refreshView loads them off the UI thread behind a progress
 * dialog, then hands them to the adapter on the UI thread.
 */
public abstract class FileListActivityBase extends CustomActionBarActivity implements IRefreshView
{
    protected BackupFileListAdapter mAdapter;
    protected BackupFileListResult mBackupFiles;

    protected ListView getListView()
    {
        return (ListView) findViewById(android.R.id.list);
    }

    protected void setListAdapter(ListAdapter adapter)
    {
        getListView().setAdapter(adapter);
    }

    @Override
    public void refreshView()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getWaitMessage(), true);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String error = null;
                try
                {
                    loadDataFromProvider();
                }
                catch (CustomException ex)
                {
                    LogHelper.logError("Could not load files", ex);
                    error = ex.getMessage();
                }
                final String errorMessage = error;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.dismiss();
                        if (errorMessage == null)
                        {
                            setupDataInAdapter();
                        }
                        else if (!isFinishing())
                        {
                            AlertDialogHelper.DisplayMessage(FileListActivityBase.this, errorMessage);
                        }
                    }
                });
            }
        }).start();
    }

    protected abstract TaskRunner createTaskRunner();

    protected abstract String getWaitMessage();

    protected abstract void loadDataFromProvider() throws CustomException;

    protected abstract void notifyDataSetChanged();

    protected abstract void setupDataInAdapter();
}
