// Stand-in for the device that hosts the app: inside Robolectric it follows the activities that the
// app starts, lets the main looper and the background threads run, and reads or saves the screen.
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    private ActivityController<? extends Activity> current;

    /** Starts the activity as the launcher would and lets it settle. */
    public Activity launch(Class<? extends Activity> type, Intent intent) {
        current = Robolectric.buildActivity(type, intent).setup();
        return settle(3000);
    }

    public Activity current() {
        return current.get();
    }

    /** The user leaves the app from the current screen (home button): it pauses and stops. */
    public void leave() {
        current.pause().stop();
    }

    /** The user comes back to the screen left: it restarts and resumes. */
    public Activity comeBack() {
        current.restart().resume();
        return settle(1000);
    }

    /** Runs the main looper and background work for the given time, following started activities. */
    @SuppressWarnings("unchecked")
    public Activity settle(long millis) {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    if (current.get().isFinishing()) current.pause().stop().destroy();
                    else current.pause().stop();
                    current = Robolectric.buildActivity(type, next).setup();
                    waited = 0;
                } catch (ClassNotFoundException e) {
                    // Another app's screen (dialer, browser, store): the app stays where it is.
                }
            }
        }
        return current.get();
    }

    /** The texts that the user sees on the current screen, one a line. */
    public String visibleTexts() {
        StringBuilder out = new StringBuilder();
        CharSequence title = current.get().getTitle();
        if (title != null) out.append("[title] ").append(title).append('\n');
        collect(current.get().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the current screen into a PNG file. */
    public void savePng(String path) throws IOException {
        View root = current.get().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
