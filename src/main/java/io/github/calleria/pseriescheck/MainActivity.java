/*
 * Scans /proc/fs on a background HandlerThread to find which block devices are listed under each
 * file system driver directory. It then shows, on the main thread, the device identity, a
 * storage-type verdict and a tree of the collected names. onCreate posts the scan to
 * workerHandler, and the resulting map goes through mainHandler to createTreeLayout. That method
 * also fills shareTitle and shareText, which onOptionsItemSelected later reads to build the share
 * intent, so both stay null until the layout exists.
 */
package io.github.calleria.pseriescheck;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
    /**
     * Only entries under these driver names count toward the verdict; other drivers still appear
     * in the tree but are ignored there.
     */
    private static final String[] FILE_SYSTEM_TYPES = {"f2fs", "ext4", "btrfs"};
    /**
     * Evaluated once at class load; the manufacturer stands in when the brand is empty, and empty
     * entries are skipped when joined for display.
     */
    private static final  String[] DEVICE_INFO = {
        TextUtils.isEmpty(Build.BRAND) ? Build.MANUFACTURER : Build.BRAND, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE
    };

    /**
     * Bound to the worker thread's looper in onCreate; runnables posted here run off the main
     * thread.
     */
    private Handler workerHandler;
    /**
     * Created while the activity is constructed, so it uses that thread's looper (the main one)
     * and its runnables may touch views.
     */
    private Handler mainHandler = new Handler();
    private String shareText;
    private String shareTitle;
    /**
     * Stays null when the menu item carries no ShareActionProvider, which switches
     * onOptionsItemSelected to starting the intent itself.
     */
    private ShareActionProvider shareProvider;

    /**
     * Builds the result layout: device info, check result and a tree view of the collected data
     * @param children data to be displayed in tree view
     * @param context context of current activity
     * @return the layout holding the info text and the tree view
     */
    private View createTreeLayout(HashMap<String, Set<String>> children, Context context) {
        // One parent node per map key and one child per collected name; HashMap iteration leaves
        // the order of parents unspecified.
        TreeNode root = TreeNode.root();
        for (String key : children.keySet()) {
            TreeNode parent = new TreeNode(key);
            for (String value : children.get(key)) {
                TreeNode child = new TreeNode(value);
                child.setExpanded(true);
                parent.addChildren(child);
            }
            root.addChild(parent);
        }

        final AndroidTreeView treeView = new AndroidTreeView(context, root);
        final RelativeLayout relativeLayout = new RelativeLayout(context);
        final FrameLayout.LayoutParams relativeLayoutLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        final int hMargin =
                context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        final int vMargin =
                context.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        relativeLayoutLp.leftMargin = hMargin;
        relativeLayoutLp.rightMargin = hMargin;
        relativeLayoutLp.topMargin = vMargin;
        relativeLayoutLp.bottomMargin = vMargin;
        relativeLayout.setLayoutParams(relativeLayoutLp);

        TextView infoTextView = new TextView(context);
        // The id lets the tree view be placed below this text through the BELOW rule added further
        // down.
        infoTextView.setId(R.id.id1);

        String deviceInfoString = context.getString(R.string.device_info_label);
        StringBuilder sb = new StringBuilder("");
        // For example brand "A", model "B", device "C" and release "9" join to "A, B, C, 9".
        for (int i = 0; i < DEVICE_INFO.length; i++) {
            String deviceInfo = DEVICE_INFO[i];
            if (!TextUtils.isEmpty(deviceInfo)) {
                sb.append(deviceInfo);
                if (i != DEVICE_INFO.length - 1) {
                    sb.append(", ");
                }
            }
        }

        String checkResultString = context.getString(R.string.check_result_label);
        // A name starting with "sd" under an accepted driver sets hasSd, and one starting with
        // "mmc" sets hasMmc. hasSd wins when both appear: {ext4=[sda10, mmcblk0p1]} gives "Ufs",
        // {ext4=[mmcblk0p1]} gives "eMMC", and no match gives "unknown".
        boolean hasSd = false, hasMmc = false;
        for (String s : FILE_SYSTEM_TYPES) {
            if (children.containsKey(s)) {
                Set<String> sds = children.get(s);
                // Covers keys mapped to null; an empty set adds nothing.
                if (sds != null && sds.size() > 0) {
                    for (String sdXY : sds) {
                        hasSd |= sdXY.startsWith("sd");
                        hasMmc |= sdXY.startsWith("mmc");
                    }
                }
            }
        }
        String result = hasSd ? "Ufs" : (hasMmc ? "eMMC" : "unknown");

        String title = context.getString(R.string.file_layout_label);
        Spanned htmlSpanned = Html.fromHtml(
                String.format("<font color='#108EE9'><b>%s</b></font>:&nbsp;<br />%s" +
                    "<br /><br /><font color='#108EE9'><b>%s</b></font>:&nbsp;<font color='#ee4860'>%s</font>" +
                    "<br /><br /><font color='#108EE9'>%s</font>:", deviceInfoString,
                              sb.toString(), checkResultString,
                              result, title));
        infoTextView.setText(htmlSpanned);
        infoTextView.setTextIsSelectable(true);

        shareTitle = context.getString(R.string.share_title);
        // The shared text is the plain text of the info block followed by the map's toString form,
        // such as {ext4=[sda10]}.
        shareText = htmlSpanned.toString() + children.toString();
        shareText += "\n\n          -- by P10Check";

        RelativeLayout.LayoutParams textviewLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textviewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textviewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        relativeLayout.addView(infoTextView, textviewLp);

        RelativeLayout.LayoutParams treeViewLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        treeViewLp.addRule(RelativeLayout.BELOW, R.id.id1);

        // Expansion runs 500 ms after posting; any failure is only printed, so the layout is still
        // shown.
        relativeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    treeView.expandAll();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        relativeLayout.addView(treeView.getView(R.style.AppTheme), treeViewLp);

        return relativeLayout;
    }

    /**
     *  walkDirectory recursively along directory @file's subtree
     * @param file walk along directory's subtree
     * @param map place where content shall be collected to
     * @param depthLimit tell the maximum walk depth
     * @param currentDepth tell the current depth during walking of @file's subtree
     * @param depthToSaveData the level at which we shall collect data into @map
     */
    private static void walkDirectory(final File file ,final HashMap<String, Set<String> > map,
                                final int depthLimit, final int currentDepth,
                                final int depthToSaveData) {
        // With depthLimit 2, the call at depth 0 lists the root and recurses into each
        // subdirectory at depth 1. Their own recursive calls at depth 2 return here at once.
        if (currentDepth == depthLimit) {
            return;
        }
        if (file.exists()){
            // Called on a plain file, listFiles() also returns null, so the walk stops here as
            // well.
            File[] subfiles = file.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (subfiles == null) {
                return;
            }
            for (int i = 0; i < subfiles.length; i++) {
                File subFile = subfiles[i];
                // Recursion comes before the entry is stored, so deeper levels are visited first;
                // it does not change what this level saves.
                if (subFile.isDirectory()) {
                    walkDirectory(subFile, map, depthLimit, currentDepth + 1,
                            depthToSaveData);
                }

                // The key is the name of the directory being listed, so every entry of one
                // directory lands in one set.
                String key = subFile.getParentFile().getName();
                // For example /proc/fs/ext4/sda10 is listed at depth 1 with key "ext4" and value
                // "sda10". The entries directly under the root are at depth 0 and are only walked
                // through, not stored. Because the values are a set, duplicate names collapse.
                if (currentDepth == depthToSaveData) {
                    Set<String> values;
                    if (!map.containsKey(key)) {
                        values = new HashSet<>();
                        map.put(key, values);
                    } else {
                        values = map.get(key);
                    }
                    values.add(subFile.getName());
                }
            }
        }
    }

    /**
     * Scans the subtree of a directory recursively, collecting entries found at depth 1
     * @param dir scan subtree of dir
     * @param map place where content shall be collected to
     * @param depthLimit tell the maximum recursive scan depth
     */
    private static void scanDirectory(final File dir, final HashMap<String, Set<String> > map,
                                final int depthLimit) {
        // Starting at depth 0 and saving at depth 1 records the children of each immediate
        // subdirectory of dir, keyed by that subdirectory's name.
        walkDirectory(dir, map, depthLimit, 0, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final HandlerThread workerThread = new HandlerThread("workerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The file system walk runs on the worker so the main thread is not blocked while /proc is
        // read.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, Set<String> > rawData = new HashMap<>();
                scanDirectory(new File("/proc/fs/"), rawData,2);
                // setContentView has to run on the main thread, so the finished map is handed over
                // through mainHandler; the worker does not touch rawData after this post.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setContentView(createTreeLayout(rawData, MainActivity.this));
                    }
                });
                // The scan is the worker's only job, so its thread ends here.
                workerThread.quit();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.share, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // MenuItemCompat returns null when the item has no action provider, leaving shareProvider
        // null.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Return true to display menu
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The intent is rebuilt on every selection from the current shareTitle and shareText, so
        // it reflects the latest layout; before the scan finishes both are null.
        if (item.getItemId() == R.id.menu_item_share) {
            Intent intent = ShareCompat.IntentBuilder.from(this)
                    .setChooserTitle(shareTitle)
                    .setSubject(shareTitle)
                    .setText(shareText)
                    .setType("text/html")
                    .getIntent();
            // With a provider, the intent is only handed to it; without one, it is started
            // directly, but only when some activity can resolve it, so no launch is attempted
            // otherwise.
            if (shareProvider != null) {
                shareProvider.setShareIntent(intent);
            } else if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            returnValue = true;
        } else {
            // Items other than share fall back to the default handling.
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
}
