/*
 * Base for the filer tests, run under Robolectric with native graphics and a paused main looper,
 * so work posted to the main thread runs only when a helper idles the looper. Before each test,
 * prepareStorage sets app, makes the app folders and clears the search-session and FileProvider
 * state. The helpers drive screens as a user would, through taps, long-press menus, option menus,
 * view clicks and dialog buttons. Most of them end in settle(), which idles until no progress
 * dialog shows, so worker threads have finished before a test looks at the result.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/**
 * Shared steps of the filer tests: the app's folders as LogoActivity makes them, files put into
 * internal storage, the top menu buttons, and waiting for the filer's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class FilerTestSupport {

    /**
     * The application context, set again before each test; subclasses read strings and preferences
     * through it.
     */
    protected Context app;

    @Before
    public void prepareStorage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The write permission is granted before Common.initialFolder runs, so the folders are
        // made with it already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Common.initialFolder();
        // The search session is a single shared instance, so its data map is emptied to keep one
        // test's search state out of the next.
        FileSearchSession.getInstance().getFileSearchSessionDataMap().clear();
        // FileProvider keeps the roots of the first test's data folder; each test has its own.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
    }

    /** A real file in internal storage; ".jpg" files get a real picture. */
    protected File put(String relPath) throws Exception {
        // Missing parent folders are made first, and an existing file is overwritten.
        File f = new File(PathConstants.DIR_INNER_HOME, relPath);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The picture is 64 by 48 pixels, filled blue and compressed as JPEG at quality 90, so
            // it decodes as a valid image.
            if (relPath.endsWith(".jpg")) {
                Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bmp.eraseColor(Color.BLUE);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // Other files hold "data of " plus their relative path, so no two files have the
                // same content.
                out.write(("data of " + relPath).getBytes("UTF-8"));
            }
        }
        return f;
    }

    /**
     * Only builds the path; nothing is created or checked.
     */
    protected File inner(String relPath) {
        return new File(PathConstants.DIR_INNER_HOME, relPath);
    }

    /** The cache folder of a real file ("" maps to a missing file). */
    protected File cacheOf(File real) {
        return new File(ScanFileUtil.getCacheFileDirectoryFromScanData(real));
    }

    /**
     * The thumbnail path inside the file's cache folder; a file exists there only once the filer
     * has made it.
     */
    protected File thumbnailOf(File real) {
        return new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheOf(real)));
    }

    /** Starts the screen that from asked for last, checking its class. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // Settling first lets the start request from the previous step be recorded.
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        // The screen is built from the very intent that was sent, so its extras reach it, and it
        // is settled before it is returned.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        settle();
        return activity;
    }

    /** Hands the result of child back to from, as the system does when child finishes. */
    protected void returnResult(Activity from, Activity child) {
        settle();
        // Takes the last request for a result made by from and answers it with child's result code
        // and data, which child must already have set.
        Intent forResult = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(forResult, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Runs the main looper until the screen is no longer busy. */
    protected void settle() {
        // A 60-second wall-clock deadline stops a screen that never stops being busy from hanging
        // the run.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy()) {
                // One more idle after the progress dialog is gone runs what its dismissal posted,
                // such as the dialog that follows a move.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                // The 20 ms sleep gives background threads time between idle passes; an interrupt
                // ends the wait quietly.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        fail("the screen stayed busy");
    }

    /** Whether a progress dialog still shows. */
    protected boolean busy() {
        // isShowing skips progress dialogs that have already been dismissed; other dialog types
        // never count as busy.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The latest alert dialog, which must be showing. */
    protected AlertDialog dialog() {
        // Only the most recent dialog is checked, so an older alert behind it is not found.
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            fail("no alert dialog showing");
        }
        return (AlertDialog) d;
    }

    protected String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The row views of the screen's list or grid, as its adapter builds them. */
    protected List<View> rows(Activity a) {
        // Rows are rebuilt from the adapter with no view to reuse, so rows scrolled off screen are
        // included too.
        List<View> views = new ArrayList<>();
        View list = a.findViewById(R.id.list);
        if (list instanceof ExpandableListView && list.getVisibility() == View.VISIBLE) {
            ExpandableListView ev = (ExpandableListView) list;
            ExpandableListAdapter ad = ev.getExpandableListAdapter();
            // Children are collected group by group into one flat index, the numbering groupChild
            // turns back into group and child; group header rows are left out.
            for (int g = 0; ad != null && g < ad.getGroupCount(); g++) {
                for (int c = 0; c < ad.getChildrenCount(g); c++) {
                    views.add(ad.getChildView(g, c, false, null, ev));
                }
            }
        }
        View grid = a.findViewById(R.id.grid);
        // Only a visible view is read, so whichever of list or grid the screen shows decides the
        // rows.
        if (grid instanceof GridView && grid.getVisibility() == View.VISIBLE) {
            ListAdapter ad = ((GridView) grid).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                views.add(ad.getView(i, null, (GridView) grid));
            }
        }
        return views;
    }

    protected List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (View v : rows(a)) {
            // Each row must have a TextView with id text1 that holds the shown name.
            names.add(((TextView) v.findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    private int index(Activity a, String name) {
        int i = names(a).indexOf(name);
        if (i < 0) {
            // Fails with every shown name; when two rows share a name, the first one wins.
            fail(name + " not listed in " + names(a));
        }
        return i;
    }

    /** Taps the row showing name, as a finger on the list or grid does (a second apart). */
    protected void tap(Activity a, String name) {
        // Advances the main looper clock by 1.1 s and runs what falls due in that time, so
        // successive taps are more than a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int i = index(a, name);
        View row = rows(a).get(i);
        View grid = a.findViewById(R.id.grid);
        // In the grid, both position and id are the row index.
        if (grid instanceof GridView && grid.getVisibility() == View.VISIBLE) {
            ((GridView) grid).performItemClick(row, i, i);
        } else {
            ExpandableListView ev = (ExpandableListView) a.findViewById(R.id.list);
            int[] gc = groupChild(ev, i);
            // Flat positions also count group header rows, so the child index goes through a
            // packed position to the list's flat position; the id passed is still the child index.
            int flat = ev.getFlatListPosition(ExpandableListView.getPackedPositionForChild(gc[0], gc[1]));
            ev.performItemClick(row, flat, i);
        }
        settle();
    }

    /**
     * Maps a flat child index to its group and child. With groups of 2 and 3 children, index 3
     * skips group 0 (3 is not below 2, leaving 1) and gives group 1, child 1.
     */
    private int[] groupChild(ExpandableListView ev, int index) {
        ExpandableListAdapter ad = ev.getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            if (index < ad.getChildrenCount(g)) {
                return new int[] { g, index };
            }
            index -= ad.getChildrenCount(g);
        }
        // The message shows the index left after subtracting every group, not the index asked for.
        throw new AssertionError("no row " + index);
    }

    /** Chooses item id of the row's long-press menu. */
    protected void contextItem(Activity a, String name, int itemId) {
        // Builds the menu info the framework would attach to a long press on that row.
        int i = index(a, name);
        View row = rows(a).get(i);
        final ContextMenu.ContextMenuInfo info;
        View grid = a.findViewById(R.id.grid);
        if (grid instanceof GridView && grid.getVisibility() == View.VISIBLE) {
            info = new AdapterView.AdapterContextMenuInfo(row, i, i);
        } else {
            ExpandableListView ev = (ExpandableListView) a.findViewById(R.id.list);
            int[] gc = groupChild(ev, i);
            info = new ExpandableListView.ExpandableListContextMenuInfo(row,
                    ExpandableListView.getPackedPositionForChild(gc[0], gc[1]), i);
        }
        // The activity finds the row through getMenuInfo, so the item overrides it to return the
        // info built above.
        a.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        settle();
    }

    protected void menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        settle();
    }

    protected void click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        settle();
    }

    /** Ticks the check box of the row showing name in a Delete* screen. */
    protected void check(Activity a, String name) {
        tap(a, name);
    }

    /** An app that answers intent, so the choosers list it. */
    protected void installApp(Intent intent, String label) {
        // Registers for intent a ResolveInfo in this app's package, labelled label and using the
        // dir icon, so package manager queries for intent return it.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = app.getPackageName();
        ri.activityInfo.name = "standin." + label;
        ri.activityInfo.applicationInfo = app.getApplicationInfo();
        ri.nonLocalizedLabel = label;
        ri.icon = R.drawable.dir;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /** Long-presses a row of a SortableListView and drags it over each row between to drop it on another. */
    protected static void dragRow(SortableListView list, int from, int to) {
        // Touches down on the from row, then calls the long-click listener so the drag starts
        // before any move.
        list.onTouchEvent(touch(MotionEvent.ACTION_DOWN, list.getChildAt(from)));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(from), from, from);
        // Steps one row at a time toward to, sending a move over each row. From 0 to 2 sends moves
        // over rows 1 and 2, and equal from and to send none.
        for (int row = from; row != to; ) {
            row += Integer.signum(to - from);
            list.onTouchEvent(touch(MotionEvent.ACTION_MOVE, list.getChildAt(row)));
        }
        // Indexes go through getChildAt, so from and to count visible child rows, not adapter
        // positions.
        list.onTouchEvent(touch(MotionEvent.ACTION_UP, list.getChildAt(to)));
    }

    /** A touch at the middle of a list row. */
    private static MotionEvent touch(int action, View row) {
        // x is half the row width and y the row's middle in list coordinates; both times are now,
        // and no meta keys are held.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
    }

    /** Taps the first entry of the app chooser dialog. */
    protected void chooseFirstApp() {
        // The chooser dialog's view is a ListView of apps, and clicking position 0 with a null
        // view picks the first entry.
        ListView list = (ListView) shadowOf(dialog()).getView();
        list.performItemClick(null, 0, 0);
        settle();
    }
}
