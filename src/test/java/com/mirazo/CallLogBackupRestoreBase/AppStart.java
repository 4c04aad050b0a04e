/*
 * Runs the launcher under Robolectric with native graphics, prints the text of its visible views
 * and draws the whole window into a PNG file. The single test works in a fixed order: device
 * setup, building the activity through setup(), a recursive walk of the view tree through print,
 * then drawing the decor view onto a bitmap of its own size.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import device.Device;

/**
 * The start (README), not a test of the suite: launches the launcher with the phone's stand-ins in
 * place, prints what the screen shows and saves a screenshot as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Device setup runs before the activity is built, so the launcher starts with that setup
        // already applied.
        Device.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(screen);

        // The bitmap takes the decor view's laid-out size, which setup() has already computed; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create parent folders, so the target folder must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }

    /**
     * Depth-first walk: a shown TextView, buttons included, prints its text, and a ViewGroup
     * recurses into its children in index order, so the output follows the layout order.
     */
    private static void print(View view)
    {
        if (view instanceof TextView && view.isShown())
        {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
