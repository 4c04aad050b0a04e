package com.mirazo.BackupRestoreCommon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of backup files (name, date, size and record count) and folders (name). Only a multiple
 * choice list shows check marks.
 */
public class BackupFileListAdapter extends ArrayAdapter<BackupFile>
{
    private final int mLayoutId;
    private final boolean mMultiple;

    public BackupFileListAdapter(Context context, int layoutId, List<BackupFile> files, boolean multiple)
    {
        super(context, layoutId, files);
        mLayoutId = layoutId;
        mMultiple = multiple;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        }
        BackupFile file = getItem(position);
        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        if (file.isFolder())
        {
            text.setText(file.getFileName() + "/");
        }
        else
        {
            text.setText(file.getFileName() + "\n" + DateFormat.getDateTimeInstance().format(new Date(file.getLastModified())) + "   "
                    + file.getSize() + "   " + file.getRecords());
        }
        if (!mMultiple)
        {
            text.setCheckMarkDrawable(null);
        }
        return view;
    }
}
