/*
 * Screen for ticking backup files and deleting them in one go. onCreate builds a multi-choice list
 * whose adapter starts on an empty result and calls refreshView; loadDataFromProvider reads the
 * default folder's backups into mBackupFiles, and setupDataInAdapter sorts that list and refills
 * the adapter from it. The menu ticks or unticks every row. The OK button gathers the ticked rows,
 * asks for confirmation, stores them with BackupFileHelper.setSelectedFiles and starts a task
 * through createTaskRunner, while Cancel just closes the screen.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DeleteFilesActivity extends FileListActivityBase
{

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = true;

        if (item.getItemId() == R.id.menu_select_all)
        {
            ListView listView = getListView();
            // Loops over the adapter's count so every loaded row is covered; notifyDataSetChanged
            // then redraws the check marks.
            int count = listView.getAdapter().getCount();
            for (int i = 0; i < count; i++)
            {
                listView.setItemChecked(i, true);
            }
            this.mAdapter.notifyDataSetChanged();
        }
        else if (item.getItemId() == R.id.menu_unselect_all)
        {
            ListView listView = getListView();
            int count = listView.getAdapter().getCount();
            for (int i = 0; i < count; i++)
            {
                listView.setItemChecked(i, false);
            }
            this.mAdapter.notifyDataSetChanged();
        }
        else
        {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_files_activity);

        setTitle(R.string.delete_backups);

        // An empty result gives the adapter a list to bind to before any data has loaded.
        mBackupFiles = new BackupFileListResult();

        mAdapter = new BackupFileListAdapter(this, R.layout.file_list_item_multiple, mBackupFiles.Files, true);

        setListAdapter(mAdapter);

        refreshView();

        final ListView listView = getListView();
        // Multiple choice lets getCheckedItemPositions report every ticked row for the OK handler.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Button deleteOk = (Button) findViewById(R.id.delete_files_ok);
        deleteOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Positions that were ticked and later unticked stay in the array with value
                // false, so only true entries are taken; for example {0: true, 2: false, 3: true}
                // selects the files at positions 0 and 3.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                final List<BackupFile> selectedFiles = new ArrayList<BackupFile>();
                if (checked.size() > 0)
                {
                    for (int i = 0; i < checked.size(); i++)
                    {
                        if (checked.valueAt(i))
                        {
                            selectedFiles.add(mBackupFiles.Files.get(checked.keyAt(i)));
                        }
                    }
                }
                // With nothing ticked the user gets a prompt instead of a confirmation dialog.
                if (selectedFiles.size() > 0)
                {
                    AlertDialogHelper.DisplayMessage(DeleteFilesActivity.this, getString(R.string.delete_backup_confirm_text),
                            R.string.button_yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // The selection is stored in the shared helper before the task
                                    // is started.
                                    BackupFileHelper.Instance().setSelectedFiles(selectedFiles);
                                    // 6: delete the selected backup files
                                    createTaskRunner().performAction(DeleteFilesActivity.this, 6, true);
                                }
                            }, R.string.button_no, null);

                }
                else
                {
                    AlertDialogHelper.DisplayMessage(DeleteFilesActivity.this, getString(R.string.select_file_to_be_deleted));
                }
            }
        });

        Button deleteCancel = (Button) findViewById(R.id.delete_files_cancel);
        deleteCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DeleteFilesActivity.this.finish();
            }
        });
    }

    @Override
    protected String getWaitMessage()
    {
        return getString(R.string.analysing_file);
    }

    @Override
    protected void loadDataFromProvider() throws CustomException
    {
        this.mBackupFiles = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(this, false);
        LogHelper.logDebug("Backup Files loaded: " + mBackupFiles.Files.size());
    }

    @Override
    protected void notifyDataSetChanged()
    {
        if (this.mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void setupDataInAdapter()
    {
        // The sort order comes from a preference. The old rows and their ticks are cleared first,
        // so an empty result leaves an empty list.
        mAdapter.clear();
        getListView().clearChoices();
        if (mBackupFiles != null && mBackupFiles.Files.size() > 0)
        {
            // Sorting mBackupFiles.Files in place and adding it in that order keeps list positions
            // equal to adapter positions, which the OK handler relies on when it indexes the list
            // by checked position.
            Collections.sort(mBackupFiles.Files, new BackupFileComparer(PreferenceHelper.getIntPreference(this,
                    "backup_file_sort_order")));
            int fileCount = mBackupFiles.Files.size();
            for (int i = 0; i < fileCount; i++)
            {
                mAdapter.add(mBackupFiles.Files.get(i));
            }
        }
        if (this.mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }
}
