/*
 * Puts the phone's parts that Robolectric lacks in place for a run: the call-log and contacts
 * stand-ins registered under their authorities, and external storage mounted.
 */
package device;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class Device
{
    public static void setUp()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }
}
