package com.mirazo.BackupRestoreCommon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.mirazo.Common.CustomException;
import com.mirazo.Common.PreferenceHelper;

import java.io.File;
import java.util.Collections;

/**
 * Lists the subfolders and backups of a folder and moves into a folder on tap. With FileOperation
 * 2 a tapped backup is restored; with 9 the screen picks a folder and returns it as the result's
 * data.
 */
public abstract class SelectFileActivity extends FileListActivityBase
{
    public static final String InitialFolderExtraName = "InitialFolder";
    private static final int RestoreOperation = 2;
    static final int SelectFolderOperation = 9;

    private int mFileOperation;
    private String mCurrentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_file_activity);

        mFileOperation = getIntent().getIntExtra("FileOperation", RestoreOperation);
        mCurrentFolder = getIntent().getStringExtra(InitialFolderExtraName);
        if (TextUtils.isEmpty(mCurrentFolder))
        {
            mCurrentFolder = BackupFileHelper.Instance().getBackupFolder(this);
        }

        mBackupFiles = new BackupFileListResult();
        mAdapter = new BackupFileListAdapter(this, R.layout.file_list_item_multiple, mBackupFiles.Files, false);
        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                BackupFile file = mAdapter.getItem(position);
                if (file.isFolder())
                {
                    mCurrentFolder = file.getFullPath();
                    refreshView();
                }
                else if (mFileOperation == RestoreOperation)
                {
                    BackupFileHelper.Instance().setCurrentBackupFile(file);
                    TaskRunner taskRunner = createTaskRunner();
                    taskRunner.setCheckDuplicatesDuringRestore(true);
                    taskRunner.performAction(SelectFileActivity.this, RestoreOperation, true);
                }
            }
        });

        if (mFileOperation == SelectFolderOperation)
        {
            Button useFolder = (Button) findViewById(R.id.select_file_use_folder);
            useFolder.setVisibility(View.VISIBLE);
            useFolder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(mCurrentFolder))));
                    finish();
                }
            });
        }

        refreshView();
    }

    @Override
    protected String getWaitMessage()
    {
        return getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException
    {
        mBackupFiles = BackupFileHelper.Instance().getBackupFilesInFolder(this, new File(mCurrentFolder), true);
    }

    @Override
    protected void notifyDataSetChanged()
    {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupDataInAdapter()
    {
        setTitle(mCurrentFolder);
        Collections.sort(mBackupFiles.Files, new BackupFileComparer(PreferenceHelper.getIntPreference(this, "backup_file_sort_order")));
        mAdapter.clear();
        mAdapter.addAll(mBackupFiles.Files);
        notifyDataSetChanged();
    }
}
