/*
 * Starts the app from its package's launch intent under Robolectric with native graphics and
 * follows each activity the current one starts, building each with setup(), until none is started.
 * The last activity built is the one shown; the main looper is idled so that posted layout work
 * runs before its decor view is drawn. The drawing is made into an ARGB_8888 bitmap of the view's
 * size and written as a PNG at quality 100, to a path relative to the working directory.
 */
package com.evtatec.calculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app as a launcher would (the manifest's MAIN/LAUNCHER activity), follows
 * the activities it opens and saves the last screen as target/screenshot.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Activity activity = null;
    while (intent != null) {
      @SuppressWarnings("unchecked")
      Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
      activity = Robolectric.buildActivity(type, intent).setup().get();
      // Robolectric records started activities rather than launching them; this read returns null
      // once the newest activity started nothing.
      intent = shadowOf(activity).getNextStartedActivity();
    }
    shadowOf(android.os.Looper.getMainLooper()).idle();
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to target/screenshot.png");
  }
}
