/*
 * Tests the rules that decide which files may enter a print preview session. Files reach the
 * session from the filer, from the gallery picker and from other apps sharing into the app, and
 * the order screen moves and removes them. Each test drives the real activities through
 * Robolectric with the helpers it inherits (put, inner, click, tap, next, settle, dialogMessage,
 * dragRow). It then reads the result back from V2PrintPreviewSession, keyed by the preview's
 * printPreviewSessionKey. sessionNames reduces a session to an ordered list of file names, so each
 * assertion compares plain lists.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerTestSupport;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/** Rules the file print jobs rest on. */
public class PrintFilesRulesTest extends FilerTestSupport {

    /**
     * Walks the session's items in order and keeps only the last path element of each item's scan
     * data file.
     */
    private static List<String> sessionNames(String key) {
        List<String> names = new ArrayList<String>();
        for (V2PrintPreviewItem item : V2PrintPreviewSession.getInstance(key).getItems()) {
            names.add(new File(item.getScandataFilepath()).getName());
        }
        return names;
    }

    /** Opens the file preview from the print menu and adds the files through the filer, one at a time. */
    private V2FilePrintPreviewActivity filesFromMenu(String... names) throws Exception {
        // The menu's file button starts the preview. The preview is then built from that exact
        // intent, so it receives whatever extras the menu set.
        PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
        click(menu, R.id.FileSelectButton);
        ActivityController<V2FilePrintPreviewActivity> preview = Robolectric
                .buildActivity(V2FilePrintPreviewActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        settle();
        // The first file comes from the filer that the preview opens on its own at start. Each
        // later file needs the add button first, which opens a new filer.
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                click(preview.get(), R.id.addimage);
            }
            FilerActivity filer = next(preview.get(), FilerActivity.class);
            tap(filer, names[i]);
            // The filer answers by starting the preview again. newIntent hands that intent to the
            // same preview instance, so the files build up in one session.
            preview.newIntent(shadowOf(filer).getNextStartedActivity());
            settle();
        }
        return preview.get();
    }

    /** A PDF the preview cannot read is printed as it is, so it stays the job's only file. */
    @Test
    public void unreadablePdfStaysAlone() throws Exception {
        put("brochure.pdf");   // not a PDF of the kind the preview reads
        put("photo.jpg");
        V2FilePrintPreviewActivity preview = filesFromMenu("brochure.pdf", "photo.jpg");
        // The refusal is raised for the photo that was added after the unreadable PDF. The PDF
        // stays as the only item.
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), dialogMessage());
        assertEquals(Arrays.asList("brochure.pdf"), sessionNames(preview.printPreviewSessionKey));
    }

    /** A file that is not what its name says cannot be shown; beside other files it is refused, they stay. */
    @Test
    public void misnamedFileBesideOthers() throws Exception {
        put("photo.jpg");
        // The content is plain text, so the .jpg name does not match what the file holds.
        Files.write(inner("broken.jpg").toPath(), "a shopping list".getBytes(StandardCharsets.UTF_8));
        V2FilePrintPreviewActivity files = filesFromMenu("photo.jpg", "broken.jpg");
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), dialogMessage());
        assertEquals(Arrays.asList("photo.jpg"), sessionNames(files.printPreviewSessionKey));

        // the same from the gallery
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The gallery path checks the same rule; the read permission granted above lets the
        // gallery preview start its picker.
        PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
        click(menu, R.id.PictureSelectButton);
        V2GalleryPrintPreviewActivity gallery = next(menu, V2GalleryPrintPreviewActivity.class);
        // Here the mislabelled file is a .tif in the cache folder, picked together with the good
        // photo.
        File broken = new File(app.getCacheDir(), "broken.tif");
        Files.write(broken.toPath(), "a shopping list".getBytes(StandardCharsets.UTF_8));
        // Both URIs go into one ClipData, the way a multiple selection comes back from the picker,
        // with the good photo first.
        ClipData picked = ClipData.newRawUri("photos", Uri.fromFile(inner("photo.jpg")));
        picked.addItem(new ClipData.Item(Uri.fromFile(broken)));
        Intent result = new Intent();
        result.setClipData(picked);
        // The result is delivered for the very intent the gallery started for result, because
        // receiveResult matches on that intent.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        settle();
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), dialogMessage());
        assertEquals(Arrays.asList("photo.jpg"), sessionNames(gallery.printPreviewSessionKey));
    }

    /** Files chosen in the filer join the session in order; the order screen moves and removes them. */
    @Test
    public void sessionAddMoveRemove() {
        List<File> caches = new ArrayList<File>();
        // The assertion below shows each cache name such as "1-a-pdf" turning into a session file
        // named "a.pdf", in list order.
        for (String name : new String[] {"1-a-pdf", "2-b-jpg", "3-c-png", "4-d-tif"}) {
            caches.add(new File(PathConstants.DIR_SCANDATA_INNER, name));
        }
        CreateCacheUtil.setV2PrintPreviewItems(caches, "rules");
        assertEquals(Arrays.asList("a.pdf", "b.jpg", "c.png", "d.tif"), sessionNames("rules"));

        // Type 0 and the session key are the extras the order screen reads. The key ties the
        // screen to the "rules" session built above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), V2DeleteFileActivity.class)
                .putExtra("type", 0).putExtra("PrintPreviewSessionKey", "rules");
        V2DeleteFileActivity screen = Robolectric.buildActivity(V2DeleteFileActivity.class, intent).setup().get();
        SortableListView list = screen.findViewById(R.id.DeleteFilelistView);

        // long-press the first row and drop it on the third
        dragRow(list, 0, 2);
        // Moving row 0 onto row 2 turns a, b, c, d into b, c, a, d. The session itself is
        // reordered, not only the list on screen.
        assertEquals(Arrays.asList("b.jpg", "c.png", "a.pdf", "d.tif"), sessionNames("rules"));

        // check the first and the last row and remove them
        shadowOf(Looper.getMainLooper()).idle();
        // After the move, rows 0 and 3 hold b.jpg and d.tif, so removing them leaves c.png
        // followed by a.pdf.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(3), 3, 3);
        screen.findViewById(R.id.FILE_MULTI1).performClick();
        // The remove button asks for confirmation first, and the positive button accepts it. The
        // idle that follows lets the removal finish before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c.png", "a.pdf"), sessionNames("rules"));
        // An adapter count of 2 shows that the screen's list follows the session.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Shared files of a type the app cannot show are refused; of several, the others are kept. */
    @Test
    public void sharedFileTypes() throws Exception {
        // Presetting these two flags skips the licence step, so the share is handled straight
        // away.
        prefs().edit().putBoolean("isAgreeEULA", true).putBoolean("isConvertedTo1_1", true).commit();
        ArrayList<Uri> shared = new ArrayList<Uri>();
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "a note".getBytes(StandardCharsets.UTF_8));
        shared.add(Uri.fromFile(notes));
        // A lone text file, sent as a multiple share with a wildcard type, is refused, and no
        // preview is started.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        FileReceiveAction refused = Robolectric.buildActivity(FileReceiveAction.class, send).setup().get();
        settle();
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), dialogMessage());
        assertNull(shadowOf(refused).getNextStartedActivity());

        // A content URI owned by another app, whose bytes the shadow content resolver serves from
        // the registered supplier.
        Uri text = Uri.parse("content://other.app.files/shared/shopping-list.txt");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(text,
                () -> new ByteArrayInputStream("milk".getBytes(StandardCharsets.UTF_8)));
        // A single share typed text/plain is refused the same way.
        Intent one = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, text);
        FileReceiveAction refusedText = Robolectric.buildActivity(FileReceiveAction.class, one).setup().get();
        settle();
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), dialogMessage());
        assertNull(shadowOf(refusedText).getNextStartedActivity());

        File photo = new File(app.getCacheDir(), "photo.jpg");
        // put creates the photo in the inner folder. Moving it into the cache folder means the
        // photo is shared from outside that folder.
        Files.move(put("photo.jpg").toPath(), photo.toPath());
        File broken = new File(app.getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "a shopping list".getBytes(StandardCharsets.UTF_8));
        // shared still holds notes.txt at the front, so this share carries notes.txt, broken.jpg,
        // photo.jpg and brochure.pdf. Of these, only photo.jpg stays in the session.
        shared.add(Uri.fromFile(broken));
        shared.add(Uri.fromFile(photo));
        shared.add(Uri.fromFile(put("brochure.pdf")));
        // The same send intent is reused, with the longer list replacing its stream extra.
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        FileReceiveAction kept = Robolectric.buildActivity(FileReceiveAction.class, send).setup().get();
        settle();
        // a PDF the preview cannot read does not join the photo
        V2OutsidePrintPreviewActivity preview = next(kept, V2OutsidePrintPreviewActivity.class);
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), dialogMessage());
        assertEquals(Arrays.asList("photo.jpg"), sessionNames(preview.printPreviewSessionKey));
    }

    /** A user who refuses the storage permission is told the share failed, instead of waiting on a spinner. */
    @Test
    public void sharedFileWithoutStoragePermission() throws Exception {
        prefs().edit().putBoolean("isAgreeEULA", true).putBoolean("isConvertedTo1_1", true).commit();
        // Denying the permission makes the app ask for it, and the test then answers that request
        // with a denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(put("photo.jpg")));
        FileReceiveAction receive = Robolectric.buildActivity(FileReceiveAction.class, send).setup().get();
        // Idling lets the activity issue its permission request, which the assertion below reads
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(receive).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the activity's result callback directly, with request
        // code 0.
        receive.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // busy() being false shows that no progress indicator is left. Confirming the error
        // message with ok() then finishes the activity.
        assertFalse(busy());
        assertEquals(app.getString(R.string.MSG_RECIEVE_ERR), dialogMessage());
        ok();
        assertTrue(receive.isFinishing());
    }
}
