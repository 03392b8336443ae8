/*
 * Runs MainActivity under Robolectric the way a host would, waits until its background scan has
 * filled the screen, and prints the action bar, the result text and the tree rows. It then clicks
 * Share and prints the subject and text that the share action received. The three static helpers
 * are also reused by MainActivityTest: showScreen waits for the screen, sharedIntent reads back
 * the share intent, and rows flattens the tree.
 */
package io.github.calleria.pseriescheck;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unnamed.b.atv.view.TreeNodeWrapperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its host would and prints what the screen shows and what Share hands on. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() returns before the scan has posted its result, so the views are not ready yet
        // and reading them now would fail.
        showScreen(activity);
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle()
                + (activity.findViewById(R.id.expand_activities_button) != null ? ", share action shown" : ", no share action"));
        System.out.println(((TextView) activity.findViewById(R.id.id1)).getText());
        // The walk starts at depth 0, so only text inside tree node wrappers becomes a row.
        rows(activity.getWindow().getDecorView(), 0, new ArrayList<>()).forEach(System.out::println);

        // Clicking Share makes the activity hand its intent to the share action. Nothing is
        // started, so the intent has to be read back from the model.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent intent = sharedIntent(activity);
        System.out.println("Shared subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT));
        System.out.println("Shared text: " + intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Lets the worker's scan reach the screen, then the tree's expansion run. */
    static void showScreen(MainActivity activity) throws InterruptedException {
        // Each pass gives the worker thread time to finish and then runs whatever it posted to the
        // paused main looper.
        while (activity.findViewById(R.id.id1) == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advancing the looper clock by 500 ms runs the delayed posts, such as the tree's
        // expansion, before any rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The intent that the share action holds, kept by its package-private ActivityChooserModel. */
    static Intent sharedIntent(Context context) throws Exception {
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // Using the same history file name as the share provider returns that provider's model
        // instance, so getIntent gives the intent it was last given.
        return (Intent) getIntent.invoke(get.invoke(null, context, "share_history.xml"));
    }

    /** The tree's shown rows, each indented by its depth. */
    static List<String> rows(View view, int depth, List<String> rows) {
        // An invisible view is skipped along with everything under it, so collapsed children never
        // show up as rows.
        if (view.getVisibility() != View.VISIBLE) {
            return rows;
        }
        // Each nested wrapper adds one level. A label inside two wrappers is at depth 2 and gets
        // four spaces.
        if (view instanceof TreeNodeWrapperView) {
            depth++;
        }
        // Text outside any wrapper, such as the result text, stays at depth 0 and is left out.
        if (view instanceof TextView && depth > 0) {
            rows.add("  ".repeat(depth) + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // All calls add to the same list in pre-order, so the rows keep their on-screen
                // order.
                rows(group.getChildAt(i), depth, rows);
            }
        }
        return rows;
    }
}
