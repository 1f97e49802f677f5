/*
 * A runnable launch of the whole app that prints the main screen's title, the rows of the tip list
 * and the drawer, then renders the window to a PNG. The launch follows the order Android uses, so
 * the Application's onCreate runs before the splash screen.
 */
package com.renvato.tip.betting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvato.tip.betting.view.activity.MainActivity;
import com.renvato.tip.betting.view.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric and against the local backend: the
 * Application, the launcher SplashScreen, then the MainActivity that it opens. Prints what the
 * main screen shows and saves it as target/main-screen.png. Not a test: `mvn test` leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestCase {
    public static void main(String[] args) {
        // The process exits with 0 when the run succeeds and with 1 when it fails.
        System.exit(JUnitCore.runClasses(RunApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The intent that the splash screen started is passed to MainActivity, so the activity
        // gets its extras as a real launch would.
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView tips = main.findViewById(R.id.fragment_tip_list_tip);
        // The tip list's adapter is set later, so the run waits for it before reading its rows.
        waitFor(() -> tips.getAdapter() != null);
        long end = System.currentTimeMillis() + 5000;
        // The run waits up to five seconds for tips, then goes on even when there are none, since
        // an empty list is still printed.
        waitFor(() -> tips.getAdapter().getCount() > 0 || System.currentTimeMillis() > end);

        System.out.println("Main screen: " + main.getSupportActionBar().getTitle());
        print("Tips", tips);
        print("Drawer", (ListView) main.findViewById(R.id.activity_main_listview_drawer));

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, and the NATIVE graphics mode makes draw
        // paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }

    private static void print(String name, ListView list) {
        ListAdapter adapter = list.getAdapter();
        System.out.println(name + ": " + adapter.getCount() + " rows");
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder("  ");
            collect(adapter.getView(i, null, list), row);
            System.out.println(row);
        }
    }

    private static void collect(View view, StringBuilder row) {
        // Only visible TextViews with text are appended, each after " | ". A hidden ViewGroup is
        // still walked, so visible-flagged texts inside it are included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            row.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), row);
            }
        }
    }
}
