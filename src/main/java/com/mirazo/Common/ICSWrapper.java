package com.mirazo.Common;

import android.content.Context;
import android.media.MediaScannerConnection;

public class ICSWrapper
{
    /**
     * Asks the media scanner to index the file, so it shows up when the phone's storage is browsed
     * over USB.
     */
    public static void ScanFileForEmulatedStorage(Context context, String fileName)
    {
        MediaScannerConnection.scanFile(context, new String[] { fileName }, null, null);
    }
}
