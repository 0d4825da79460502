/*
 * The app's start: launches MainActivity as the device's launcher would, on a validated network,
 * lets the intro pass, prints what the screen shows and writes target/screenshot.png. Its name
 * keeps it out of the plain test run; start it with mvn test -Dtest=LaunchApp.
 */
package net.oblaren.supporter.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test public void start() throws Exception {
        network(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1150));
        View root = activity.getWindow().getDecorView();
        for (View v : views(root)) if (v instanceof TextView && v.isShown()) System.out.println("shows: " + ((TextView) v).getText());
        System.out.println("loaded: " + shadowOf(browser(activity)).getLastLoadedUrl());
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /** Makes the default network active, validated or not, and returns its capabilities. */
    static NetworkCapabilities network(boolean validated) {
        ConnectivityManager connection = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connection).setDefaultNetworkActive(true);
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connection).setNetworkCapabilities(connection.getActiveNetwork(), c);
        return c;
    }

    /** The view and every view below it. */
    static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    static WebView browser(MainActivity activity) {
        return (WebView) views(activity.getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().get();
    }
}
