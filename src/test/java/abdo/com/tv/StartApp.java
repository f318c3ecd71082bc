/*
 * Runs under native graphics, so drawing the decor view produces real pixels, in a landscape
 * television configuration of 960 by 540 dp. The single test waits for the package data, gives
 * images extra time, then renders the window into a bitmap.
 */
package abdo.com.tv;

import static abdo.com.tv.Support.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host does, against the stand-in servers: the launcher activity from the
 * launcher intent. Prints what Home shows and saves the window to target/home.png. Run by name:
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {

    @Test
    public void start() throws Exception {
        Support.standIn();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("abdo.com.tv");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        GridView packages = activity.findViewById(R.id.grid_packages);
        // The result is not asserted, so the run continues and reports whatever arrived even if
        // the wait gives up.
        waitUntil(() -> packages.getAdapter().getCount() > 0 && packages.getChildCount() > 0);
        // A fixed two-second pause after the grid has children gives the logo images time to load
        // before the window is drawn.
        long logos = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > logos);

        System.out.println("Home shows " + packages.getAdapter().getCount() + " packages:");
        for (int i = 0; i < packages.getAdapter().getCount(); i++) {
            System.out.println("  " + ((PackageItem) packages.getAdapter().getItem(i)).getName());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Announcement: " + ((TextView) dialog.findViewById(R.id.dialog_title)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality
        // argument of 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the window to target/home.png");
    }
}
