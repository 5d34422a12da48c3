/*
 * Runs one screen chosen by the screen system property under Robolectric with native graphics,
 * prints what it shows and saves a picture of it. ScreenHost.open builds the activity and settles
 * it, running its service starts, before the action bar title and row texts are read. The decor
 * view is then drawn into a bitmap of its laid-out size and written as a PNG, and the local server
 * is stopped afterwards.
 */
package com.mivorio.dev889531.app1024753;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev889531.app1024753.server.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: opens one screen (-Dscreen=Radio2627NN, default
 * Radio262722) with the stand-in radio server on 127.0.0.1:8000, lets it settle, prints its title
 * and list rows and draws it to target/<screen>.png.
 *
 *   mvn -q test -Dtest=Launcher -Dscreen=Radio262724
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenHost.BindRecorder.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        String name = System.getProperty("screen", "Radio262722");
        // startServer gives null when the port is already taken, and the finally block then has
        // nothing to stop.
        StreamServer server = ScreenHost.startServer();
        try
        {
            Activity activity = new ScreenHost().open(name, null);
            System.out.println(name + ": " + ((AppCompatActivity)activity).getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
            // Only the rows the RecyclerView currently holds as children are printed, not every
            // item of its adapter.
            for (int i = 0; i < list.getChildCount(); i++)
            {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView)row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView)row.findViewById(R.id.row_subtitle)).getText());
            }

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after layout, so the picture matches what the
            // screen laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", name + ".png");
            try (OutputStream out = new FileOutputStream(png))
            {
                // PNG is lossless, so quality 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getAbsolutePath());
        }
        finally
        {
            if (server != null)
            {
                server.stop();
            }
        }
    }
}
