/*
 * Checks MainActivity in Robolectric: the launched screen's bold labels and its tree against the
 * real /proc/fs, the share intent, the share fallback when there is no provider, the check result
 * for hand-built maps, and the folder scan on a temporary tree. @Before launches a new activity
 * and waits for its screen, so every test starts from a finished scan. Private members are reached
 * through reflection.
 */
package io.github.calleria.pseriescheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.showScreen(activity);
    }

    /**
     * Reads the current result view as plain text. checkResult calls it again after the content
     * view has been replaced.
     */
    private String info() {
        return ((TextView) activity.findViewById(R.id.id1)).getText().toString();
    }

    @Test
    public void launchShowsDeviceCheckResultAndTreeOfProcFs() {
        Spanned info = (Spanned) ((TextView) activity.findViewById(R.id.id1)).getText();
        // The label ends with a non-breaking space and a newline. Robolectric reports its device
        // as "robolectric".
        assertTrue(info.toString().startsWith("Device:\u00a0\nrobolectric, "));
        // (?s) lets .* span lines, and the single . matches the one character after the colon. Any
        // of the three results is accepted because the outcome depends on the /proc/fs of the
        // machine running the test.
        assertTrue(info.toString().matches("(?s).*Check result:.(Ufs|eMMC|unknown).*"));
        List<String> bold = new ArrayList<>();
        for (StyleSpan span : info.getSpans(0, info.length(), StyleSpan.class)) {
            bold.add(info.subSequence(info.getSpanStart(span), info.getSpanEnd(span)).toString());
        }
        // Only the two labels are bold, and they appear in this order.
        assertEquals(Arrays.asList("Device", "Check result"), bold);

        List<String> rows = Launch.rows(activity.getWindow().getDecorView(), 0, new ArrayList<>());
        int types = 0;
        for (File type : new File("/proc/fs").listFiles()) {
            String[] entries = type.list();
            // Folders with no entries are not expected as rows, which matches the scan test.
            if (entries != null && entries.length > 0) {
                types++;
                // Folder rows sit at depth 1 with two spaces. Their entries follow directly at
                // depth 2 with four spaces, in any order, so the next entries.length rows are
                // compared as a set.
                int at = rows.indexOf("  " + type.getName());
                Set<String> shown = new HashSet<>(rows.subList(at + 1, at + 1 + entries.length));
                for (String entry : entries) {
                    assertTrue(shown.contains("    " + entry));
                }
            }
        }
        // Every row that is not an entry must be one of the counted folders, so no extra or
        // repeated top-level rows are allowed.
        assertEquals(types, rows.stream().filter(row -> !row.startsWith("    ")).count());
    }

    @Test
    public void shareHandsTheResultToTheShareAction() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent intent = Launch.sharedIntent(activity);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/html", intent.getType());
        assertEquals("Share result", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the result text, then a block enclosed in braces, then the signature
        // line.
        assertTrue(text.startsWith(info() + "{"));
        assertTrue(text.endsWith("}\n\n          -- by P10Check"));
    }

    @Test
    public void shareWithoutProviderStartsOnlyWhenSomeActivityHandlesIt() throws Exception {
        Field provider = MainActivity.class.getDeclaredField("shareProvider");
        provider.setAccessible(true);
        // Clearing the provider field forces the activity to start the intent itself. Nothing
        // handles ACTION_SEND yet, so no activity is started.
        provider.set(activity, null);
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName handler = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit starts only resolve to activities whose filter has CATEGORY_DEFAULT. The action
        // and data type must match the share intent as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/html");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).startsWith(info()));
    }

    /**
     * Builds a map with a single folder key, lets createTreeLayout derive the result, and shows
     * the returned layout so info() reads it. For example, "…Check result: Ufs…" becomes "Ufs".
     */
    private String checkResult(String key, String... names) throws Exception {
        HashMap<String, Set<String>> children = new HashMap<>();
        children.put(key, new HashSet<>(Arrays.asList(names)));
        Method create = MainActivity.class.getDeclaredMethod("createTreeLayout", HashMap.class, Context.class);
        create.setAccessible(true);
        activity.setContentView((View) create.invoke(activity, children, activity));
        return info().replaceAll("(?s).*Check result:.(\\w+).*", "$1");
    }

    @Test
    public void checkResultCountsSdBeforeMmcOnlyUnderKnownFileSystems() throws Exception {
        // When sda1 and mmcblk0p1 are both present, the result is Ufs. Under btrfs or xfs even
        // sda1 gives unknown, because only the listed folders count.
        assertEquals("Ufs", checkResult("ext4", "mmcblk0p1", "sda1"));
        assertEquals("eMMC", checkResult("f2fs", "mmcblk0p9"));
        assertEquals("unknown", checkResult("btrfs", "vda"));
        assertEquals("unknown", checkResult("xfs", "sda1"));
    }

    @Test
    public void scanRecordsOnlyDepthOneEntriesKeyedByTheirFolder() throws Exception {
        File root = folder.getRoot();
        // The tree holds ext4/sda1/deeper, a file ext4/options, an empty folder and a plain file
        // at the top.
        new File(root, "ext4/sda1/deeper").mkdirs();
        new File(root, "ext4/options").createNewFile();
        new File(root, "empty").mkdir();
        new File(root, "plain").createNewFile();
        HashMap<String, Set<String>> map = new HashMap<>();
        Method scan = MainActivity.class.getDeclaredMethod("scanDirectory", File.class, HashMap.class, int.class);
        scan.setAccessible(true);
        // The null receiver means scanDirectory is static. 2 is passed as its int argument.
        scan.invoke(null, root, map, 2);
        assertEquals(1, map.size());
        // Only entries directly under a top-level folder are recorded, so deeper is left out, and
        // the empty folder and the plain file add no key.
        assertEquals(new HashSet<>(Arrays.asList("sda1", "options")), map.get("ext4"));
    }
}
