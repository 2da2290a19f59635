/*
 * Saves a received file through the preview pager and the save filer into a folder the user picks.
 * received writes a blank 40 by 60 JPEG into a new receive folder and converts it for preview.
 * save opens the pager on that folder and follows its save button into SaveFilerActivity. The test
 * checks the saved file and its HTML preview cache, then checks that a second file of the same
 * name stops at an alert.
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
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/** Job 7: what a scan delivered is saved with its preview into a folder the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SaveScanTest {

    /** A receive folder as the scan screen leaves it: the file turned into its preview folder. */
    private static File received(String name) throws Exception {
        // A nanoTime name gives each call its own folder, and the mkdirs assertion insists the
        // folder is new, so the second call cannot reuse the first call's folder.
        File dir = new File(PathConstants.DIR_SCANDATA_TEMP, Long.toString(System.nanoTime()));
        assertTrue(dir.mkdirs());
        File jpeg = new File(dir, name);
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Converts the JPEG into a preview subfolder of the same receive folder; the output path
        // is passed with a trailing slash.
        Common.createTempPictureGroup(jpeg.getPath(), new ArrayList<>(), true, true, dir.getPath() + "/",
                RuntimeEnvironment.getApplication(), true, false);
        return dir;
    }

    /** From the preview of a receive folder to the save screen. */
    private static SaveFilerActivity save(File dir) {
        Intent intent = new Intent().setData(Uri.parse(dir.getPath()));
        ScanPreviewPagerActivity pager = Robolectric.buildActivity(ScanPreviewPagerActivity.class, intent).setup().get();
        // Callers must name the received file "photo.jpg", since the pager's title is checked
        // against that name.
        assertTrue(((TextView) pager.findViewById(R.id.scanpreview_title)).getText().toString().endsWith("photo.jpg"));
        pager.findViewById(R.id.scanpreview_save).performClick();
        // Builds the filer from the intent the save button queued on the pager.
        return Robolectric.buildActivity(SaveFilerActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
    }

    @Test
    public void savedIntoTheChosenFolderWithItsPreview() throws Exception {
        // Work must be the first entry the filer lists, since the test clicks position 0 and
        // expects "Work" there.
        File work = new File(PathConstants.DIR_INNER_HOME, "Work");
        assertTrue(work.mkdirs());

        SaveFilerActivity filer = save(received("photo.jpg"));
        ListView folders = filer.findViewById(R.id.savefiler_list);
        assertEquals("Work", folders.getItemAtPosition(0));
        // Clicking the entry moves the filer into Work, which the path label then ends with.
        folders.performItemClick(null, 0, 0);
        assertTrue(((TextView) filer.findViewById(R.id.savefiler_path)).getText().toString().endsWith("/Work"));
        filer.findViewById(R.id.savefiler_savehere).performClick();
        alert(filer, R.string.MSG_SAVE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the save screen to close", filer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(filer).getResultCode());
        // The filer's static task counter must be back at zero once it has closed.
        assertEquals(0, SaveFilerActivity.taskCount);

        assertTrue(new File(work, "photo.jpg").isFile());
        // The preview cache for a folder is kept under DIR_SCANDATA_INNER_ in "DIR-" plus the
        // folder name, with one entry per saved file holding its HTML.
        File[] caches = new File(PathConstants.DIR_SCANDATA_INNER_, "DIR-Work").listFiles();
        assertEquals(1, caches.length);
        assertTrue(new File(caches[0], "photo.html").isFile());

        // a second file of the same name is not written over the first
        filer = save(received("photo.jpg"));
        ((ListView) filer.findViewById(R.id.savefiler_list)).performItemClick(null, 0, 0);
        filer.findViewById(R.id.savefiler_savehere).performClick();
        // Saving a second "photo.jpg" into Work must raise the path-exists alert and leave the
        // filer open, so the first file stays.
        alert(filer, R.string.MSG_SAVE_PATHEXISTS);
        assertFalse(filer.isFinishing());
    }
}
