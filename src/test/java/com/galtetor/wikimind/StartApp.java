/*
 * Starts the app once under Robolectric against a local notice server and reports what a user
 * first sees. It waits for a dialog to appear, draws the window into target/screen.png, then
 * prints the title and every visible text on the screen and in each shown dialog. The server's URL
 * is put into ApiRequestHandler before the activity starts, so the app's requests reach it. The
 * server is stopped in finally even when a step fails.
 */
package com.galtetor.wikimind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtetor.wikimind.activity.WikiMindActivity;
import com.galtetor.wikimind.stub.NoticeServer;
import com.galtetor.wikimind.util.ApiRequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command: the notice stand-in server on 127.0.0.1, then the launcher activity
 * as Android starts it; saves target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; the port that start returns is built into the
        // URL.
        ApiRequestHandler.SERVERURL = "http://127.0.0.1:" + NoticeServer.start(0);
        try {
            Activity activity = Robolectric.buildActivity(WikiMindActivity.class).setup().get();
            // Waits at most 50 × 100 ms, about five seconds, and stops as soon as any dialog has
            // been shown. Each round idles the main looper so work posted from background threads
            // is delivered.
            for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size; NATIVE graphics mode is what makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen (target/screen.png): " + activity.getTitle());
            printTexts(screen);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        } finally {
            NoticeServer.stop();
        }
    }

    private static void printTexts(View view) {
        // Depth-first walk. A TextView is printed and not descended into; hidden or empty ones are
        // skipped, and views that are neither TextView nor ViewGroup print nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
