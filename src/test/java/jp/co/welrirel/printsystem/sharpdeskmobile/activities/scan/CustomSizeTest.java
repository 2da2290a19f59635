/*
 * Tests custom original sizes: adding them, editing them, reordering them by drag and deleting
 * them in the list screen, then scanning with one, plus the form's range checks and the five-size
 * cap. The screens are chained by hand. next checks which activity a screen started and builds it
 * from that intent, and a finished form's result is handed back with receiveResult so that the
 * list refreshes. fill enters a name and a size, picking the inch or millimetre unit from the
 * shape of the width text, and taps finish. A form that finishes has accepted the size, while one
 * that stays open shows a range alert.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.alert;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Properties;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/** Job 4: custom original sizes, reached from the original-size screen, and their limits. */
@RunWith(RobolectricTestRunner.class)
public class CustomSizeTest {

    private ScanHost host;

    @After
    public void tearDown() throws Exception {
        // Only the first test creates a host, so tearDown closes it only when one exists.
        if (host != null) {
            host.close();
        }
    }

    /**
     * Fails unless the last activity started from the screen is of the given class. It then builds
     * that activity with the same intent so the extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Fills the size screen; inch sizes are "8 4" (8 4/8 inch), millimetre ones "100". */
    private static void fill(CustomSizeListPropertyActivity form, String name, String width, String height) {
        ((EditText) form.findViewById(R.id.remotescanstart_customsizename)).setText(name);
        String[] w = width.split(" ");
        String[] h = height.split(" ");
        if (w.length > 1) {
            // The inch fields are used only when the width has a fraction part, and the height
            // must then have one too, since h[1] is parsed. The unit is chosen before the values
            // are entered.
            form.findViewById(R.id.remotescanstart_unitinch).performClick();
            ((EditText) form.findViewById(R.id.remotescanstart_horizontalinch)).setText(w[0]);
            ((EditText) form.findViewById(R.id.remotescanstart_verticalinch)).setText(h[0]);
            form.findViewById(R.id.remotescanstart_horizontalinchfraction).performClick();
            // The fraction is picked by its index in the choice dialog, so "11 0" selects entry 0
            // and is shown as plain 11 in the row.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(w[1]));
            form.findViewById(R.id.remotescanstart_verticalinchfraction).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(h[1]));
        } else {
            form.findViewById(R.id.remotescanstart_unitmillimeter).performClick();
            ((EditText) form.findViewById(R.id.remotescanstart_horizontalmillimeter)).setText(width);
            ((EditText) form.findViewById(R.id.remotescanstart_verticalmillimeter)).setText(height);
        }
        form.findViewById(R.id.remotescanstart_customsizefinish).performClick();
        // Idling runs the work posted by finish before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a new form from the list, fills it, requires that it finished, and passes RESULT_OK
     * back to the list so that the list reloads its rows.
     */
    private static void add(CustomSizeListActivity list, String name, String width, String height) {
        list.findViewById(R.id.remotescanstart_customsizeregistnew).performClick();
        CustomSizeListPropertyActivity form = next(list, CustomSizeListPropertyActivity.class);
        fill(form, name, width, height);
        assertTrue(form.isFinishing());
        shadowOf(list).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
    }

    /**
     * Rows are display strings made of the name, the width×height and the unit, for example "Card
     * (100×150 mm)".
     */
    private static String row(CustomSizeListActivity list, int position) {
        return (String) ((ListView) list.findViewById(R.id.CustomSizelistView)).getItemAtPosition(position);
    }

    /** Long press on one row and drop on another. */
    private static void drag(SortableListView view, int from, int to) {
        // Rows must be laid out first, which the caller does by idling the looper, or getChildAt
        // returns null. The event sequence is a press on one row, a long-click that starts the
        // drag, a move onto the other row, and a release there.
        View a = view.getChildAt(from);
        View b = view.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, a.getTop() + 5, 0));
        view.onItemLongClick(view, a, from, from);
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, b.getTop() + 5, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, b.getTop() + 5, 0));
    }

    @Test
    public void addEditReorderDeleteAndScanWithACustomSize() throws Exception {
        host = new ScanHost();
        ScanHost.profile(true, true);
        ScanStartActivity scan = Robolectric.buildActivity(ScanStartActivity.class).setup().get();
        TextView size = scan.findViewById(R.id.remotescanstart_view_originalsize);
        until("the options summary", () -> size.getText().length() > 0);

        // The document options lead to the custom-size list. listIntent is kept so the list's
        // result can be handed back to the document screen later.
        scan.findViewById(R.id.RemoteScanStart4).performClick();
        DocumentPropertyActivity document = next(scan, DocumentPropertyActivity.class);
        document.findViewById(R.id.remotescanstart_customsize).performClick();
        CustomSizeListActivity list = next(document, CustomSizeListActivity.class);
        Intent listIntent = list.getIntent();

        add(list, "Card", "100", "150");
        add(list, "Note", "8 4", "11 0");
        add(list, "Slip", "60", "120");
        // Rows keep the order in which they were added, and an inch size is shown with its
        // fraction, as in 8 4/8×11 in.
        assertEquals("Note (8 4/8×11 in)", row(list, 1));

        // edit the first one
        ((ListView) list.findViewById(R.id.CustomSizelistView)).performItemClick(null, 0, 0);
        CustomSizeListPropertyActivity edit = next(list, CustomSizeListPropertyActivity.class);
        assertEquals("100", ((EditText) edit.findViewById(R.id.remotescanstart_horizontalmillimeter)).getText().toString());
        fill(edit, "Card A", "100", "150");
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        assertEquals("Card A (100×150 mm)", row(list, 0));

        // move "Slip" to the top
        SortableListView view = list.findViewById(R.id.CustomSizelistView);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging row 2 ("Slip") onto row 0 puts it first. Finish stores the new order, which a
        // newly built list must show.
        drag(view, 2, 0);
        assertEquals("Slip (60×120 mm)", row(list, 0));
        list.findViewById(R.id.remotescanstart_customsizefinish).performClick();

        // a new list shows the stored order; delete "Card A"
        list = Robolectric.buildActivity(CustomSizeListActivity.class).setup().get();
        assertEquals("Slip (60×120 mm)", row(list, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) ((ListView) list.findViewById(R.id.CustomSizelistView)).getChildAt(1).findViewById(R.id.sortcheckbox)).setChecked(true);
        list.findViewById(R.id.remotescanstart_customsizedelete).performClick();
        alert(list, R.string.MSG_DEL_CUSTOMSIZE_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(list, R.string.MSG_DEL_COMPLETE);
        assertEquals(2, ((ListView) list.findViewById(R.id.CustomSizelistView)).getCount());
        assertEquals("Note (8 4/8×11 in)", row(list, 1));

        // scan with the inch size: it is sent as a manual size in millimetres
        shadowOf(document).receiveResult(listIntent, Activity.RESULT_OK, null);
        document.findViewById(R.id.remotescanstart_originalsize).performClick();
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = sizes.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Note (8 4/8×11 in)".equals(items.getItemAtPosition(i))) {
                shadowOf(sizes).clickOnItem(i);
            }
        }
        document.findViewById(R.id.remotescanstart_documentfinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(scan).receiveResult(document.getIntent(), Activity.RESULT_OK, null);
        assertEquals("Note (8 4/8×11 in)", size.getText().toString());
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        alert(scan, R.string.MSG_REMOTESCAN_CONFIRM).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(scan, R.string.MSG_SCAN_COMPLETE);
        Properties job = host.status();
        assertEquals("manual", job.getProperty("execute.OriginalSize"));
        // The inch size goes out in millimetres rounded to the nearest whole number: 8.5 × 25.4 =
        // 215.9 gives 216, and 11 × 25.4 = 279.4 gives 279.
        assertEquals("216", job.getProperty("execute.ManualSizeX"));
        assertEquals("279", job.getProperty("execute.ManualSizeY"));
        assertEquals("auto", job.getProperty("execute.SendSize"));
    }

    /** A row with no stored size behind it opens the form for a new size. */
    @Test
    public void aRowWithNoStoredSizeOpensTheFormForANewSize() {
        CustomSizeListActivity list = Robolectric.buildActivity(CustomSizeListActivity.class).setup().get();
        // PROPERTY 0 stands for a row with no stored size. The form must be titled for
        // registration and must save a new size, which a new list shows first.
        Intent intent = new Intent(list, CustomSizeListPropertyActivity.class).putExtra("PROPERTY", 0);
        CustomSizeListPropertyActivity form = Robolectric.buildActivity(CustomSizeListPropertyActivity.class, intent).setup().get();
        assertEquals(form.getString(R.string.customsize_regist), String.valueOf(form.getTitle()));
        fill(form, "Card", "100", "150");
        assertTrue(form.isFinishing());
        list = Robolectric.buildActivity(CustomSizeListActivity.class).setup().get();
        assertEquals("Card (100×150 mm)", row(list, 0));
    }

    /** The size limits: 25–432 × 25–297 mm, 1–17 × 1–11 5/8 inch, and at most five sizes. */
    @Test
    public void sizesOutsideTheLimitsAreRefused() {
        CustomSizeListActivity list = Robolectric.buildActivity(CustomSizeListActivity.class).setup().get();
        // Each refused pair breaks one limit: 24 mm and 433 mm wide, 298 mm high, 17 1/8 in wide,
        // 11 6/8 in high, and 0 in wide. reason holds the field and range strings that the alert
        // must quote.
        String[][] refused = {{"24", "100"}, {"433", "100"}, {"100", "298"}, {"17 1", "10 0"}, {"10 0", "11 6"}, {"0 0", "5 0"}};
        int[][] reason = {
                {R.string.SUBMSG_HORIZONTALMILLIMETER_ERR, R.string.SUBMSG_HORIZONTALMILLIMETER_RANGE},
                {R.string.SUBMSG_HORIZONTALMILLIMETER_ERR, R.string.SUBMSG_HORIZONTALMILLIMETER_RANGE},
                {R.string.SUBMSG_VERTICALMILLIMETER_ERR, R.string.SUBMSG_VERTICALMILLIMETER_RANGE},
                {R.string.SUBMSG_HORIZONTALINCH_ERR, R.string.SUBMSG_HORIZONTALINCH_RANGE},
                {R.string.SUBMSG_VERTICALINCH_ERR, R.string.SUBMSG_VERTICALINCH_RANGE},
                {R.string.SUBMSG_HORIZONTALINCH_ERR, R.string.SUBMSG_HORIZONTALINCH_RANGE}};
        for (int i = 0; i < refused.length; i++) {
            list.findViewById(R.id.remotescanstart_customsizeregistnew).performClick();
            CustomSizeListPropertyActivity form = next(list, CustomSizeListPropertyActivity.class);
            fill(form, "Size", refused[i][0], refused[i][1]);
            // A refused size keeps the form open, and the alert text is MSG_NUM_RANGE_ERR filled
            // in with the field and range strings.
            assertFalse(refused[i][0] + "×" + refused[i][1], form.isFinishing());
            assertEquals(form.getString(R.string.MSG_NUM_RANGE_ERR, form.getString(reason[i][0]), form.getString(reason[i][1])),
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
        // Most of the accepted sizes sit exactly on the limits. The fifth size fills the list, and
        // after that the button for adding a new size is disabled.
        String[][] accepted = {{"25", "25"}, {"432", "297"}, {"17 0", "11 5"}, {"1 0", "1 0"}, {"200", "100"}};
        for (String[] size : accepted) {
            add(list, "Size", size[0], size[1]);
        }
        assertEquals(5, ((ListView) list.findViewById(R.id.CustomSizelistView)).getCount());
        assertFalse(list.findViewById(R.id.remotescanstart_customsizeregistnew).isEnabled());
    }
}
