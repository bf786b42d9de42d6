/*
 * Walks the app screen by screen. launch builds the launcher activity, then polls the main looper
 * until the app starts another activity or the run's deadline passes, builds that activity next,
 * and repeats. Each finished screen goes to show, which prints the view tree through dump and name
 * and renders the decor view into a PNG. The deadline is shared by the whole walk, so a slow first
 * screen leaves less time for later ones.
 */
package com.sm.textonvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app: launches the manifest's LAUNCHER activity under Robolectric, runs the main
 * looper as a device would (with the network-state broadcast a device sends), follows each
 * activity the app opens, prints its views and writes target/screenshots/<n>-<Activity>.png.
 * Run with: mvn -q test -Dtest=LaunchApp (-Dlaunch.seconds=N to watch longer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // No LAUNCHER entry means there is no first screen, so the run fails at once.
    if (intent == null) throw new AssertionError("no LAUNCHER activity in the manifest");
    ShadowEnvironment.addExternalDir("sdcard"); // a device has external storage
    // A device creates the manifest's content providers (androidx.startup initialises WorkManager)
    for (ProviderInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      // Each provider declared in the manifest is created from its ProviderInfo before the first
      // activity, the way a device starts them with the process.
      Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
    }
    int screen = 0;
    // One deadline for the whole run: the default of 30 gives 30,000 ms, and -Dlaunch.seconds=5
    // gives 5,000 ms.
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 30);
    while (intent != null) {
      Class<? extends Activity> cls =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
      // Sent after each activity is set up, so listeners it registered during setup receive it.
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      // Cleared so the inner loop waits for the next start; if none comes before the deadline, the
      // outer loop ends.
      intent = null;
      while (intent == null && System.currentTimeMillis() < end) {
        // Each pass advances the looper clock by 500 ms and sleeps 50 ms of real time, which lets
        // delayed posts and background work move on. getNextStartedActivity removes the intent it
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(50);
        intent = shadowOf(app).getNextStartedActivity();
      }
      // The screen is captured after the wait, so it shows the activity as it stood when it opened
      // the next screen or when time ran out.
      show(activity, ++screen);
    }
  }

  private static void show(Activity activity, int screen) throws Exception {
    View root = activity.getWindow().getDecorView();
    String name = activity.getClass().getSimpleName();
    System.out.println("Screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : ""));
    dump(root, "  ");
    // A decor view with no size cannot be drawn into a bitmap; the view tree has already been
    // printed.
    if (root.getWidth() == 0 || root.getHeight() == 0) return;
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The screenshot.dir property overrides the folder; the file name joins the screen number and
    // class name, e.g. 2-MainActivity.png.
    File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), screen + "-" + name + ".png");
    out.getParentFile().mkdirs();
    try (OutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("Screenshot: " + out.getAbsolutePath());
  }

  private static void dump(View v, String indent) {
    // Views without an id print no id; for the others, name tries the resource entry name.
    String id = v.getId() == View.NO_ID ? "" : " #" + name(v);
    String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
    System.out.println(indent + v.getClass().getSimpleName() + id + text
        + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
    }
  }

  /**
   * Ids with no resource entry make getResourceEntryName throw, and the id is then printed in hex.
   */
  private static String name(View v) {
    try {
      return v.getResources().getResourceEntryName(v.getId());
    } catch (Exception e) {
      return Integer.toHexString(v.getId());
    }
  }
}
