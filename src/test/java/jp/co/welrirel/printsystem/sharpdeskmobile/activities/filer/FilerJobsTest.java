/*
 * Runs the filer screens end to end through FilerTestSupport's helpers, mostly starting from a
 * freshly built TopMenueActivity. Each test makes files under the storage the filer shows as
 * [Internal]. It walks the screens by taps, option-menu items and dialog buttons. It checks both
 * the file system (files, folders and their preview cache) and what each screen lists or starts.
 * Results from child screens are handed back with returnResult. busy adds the static createStatus
 * of six filer classes to what the base class counts as busy.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.AppliPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ArrengePreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.MailPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2FilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * The filer jobs as a user runs them from the top menu's File, Send mail and Application buttons.
 */
public class FilerJobsTest extends FilerTestSupport {

    /** Presses a top menu button and starts the screen it asks for. */
    private <T extends Activity> T fromTop(int buttonId, Class<T> expected) {
        // A new top menu is built for each call. next returns the screen the button click started,
        // typed as the expected class.
        TopMenueActivity top = Robolectric.buildActivity(TopMenueActivity.class).setup().get();
        settle();
        top.findViewById(buttonId).performClick();
        return next(top, expected);
    }

    /** Also busy while a filer screen's cache worker (its static createStatus) runs. */
    @Override
    protected boolean busy() {
        for (Class<?> c : new Class<?>[] { FilerActivity.class, SearchFilerActivity.class,
                DetailSearchFilerActivity.class, DeleteFilerActivity.class, DeleteSearchFilerActivity.class,
                DeleteDetailSearchFilerActivity.class }) {
            try {
                // The field is read by reflection, with setAccessible so its access level does not
                // matter. The first class whose value is not 2 makes the result busy. A missing or
                // renamed field fails the test instead of passing silently.
                Field f = c.getDeclaredField("createStatus");
                f.setAccessible(true);
                if (f.getInt(null) != 2) {
                    return true;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The base class decides only once all six classes report 2.
        return super.busy();
    }

    private String path(Activity a) {
        return ((TextView) a.findViewById(R.id.FilerPath)).getText().toString();
    }

    /**
     * Writes that many zero bytes, so the file has exactly that length for the size sort below.
     */
    private void sized(String rel, int bytes) throws Exception {
        File f = inner(rel);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void browseOpenFolderGoUpSwitchStorage() throws Exception {
        File photo = put("photo.jpg");
        put("Docs/memo.docx");
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        assertEquals(Arrays.asList("Docs", "photo.jpg"), names(f));
        assertEquals("[Internal] /", path(f));
        // The cache path is taken while the photo still exists, so a later check can show that it
        // was dropped.
        File photoCache = cacheOf(photo);
        assertTrue("thumbnail made", thumbnailOf(photo).isFile());

        tap(f, "Docs");
        assertEquals(Arrays.asList("memo.docx"), names(f));
        assertEquals("[Internal] /Docs", path(f));

        // The photo is deleted outside the app. Going up then rebuilds the list, and the photo's
        // preview cache must be removed with it.
        assertTrue(photo.delete());
        click(f, R.id.purefilerlayout_updir);
        assertEquals(Arrays.asList("Docs"), names(f));
        assertFalse("preview of a removed file dropped", photoCache.exists());

        File sd = new File(PathConstants.getExternalStoragePath());
        // Mounting external storage and putting one file in the SD card home lets FILER_MULTI3
        // switch the listing to the SD card root.
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED);
        new File(PathConstants.DIR_SDCARD_HOME).mkdirs();
        new FileOutputStream(new File(PathConstants.DIR_SDCARD_HOME, "card.xlsx")).close();
        menu(f, R.id.FILER_MULTI3);
        assertEquals(Arrays.asList("card.xlsx"), names(f));
        assertEquals("[SD card] /", path(f));
    }

    @Test
    public void arrangeShowsTheFileAndDeletesIt() throws Exception {
        File photo = put("photo.jpg");
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        tap(f, "photo.jpg");
        ArrengePreviewActivity p = next(f, ArrengePreviewActivity.class);
        // The preview loads an HTML page named after the photo, so only the end of the URL is
        // checked.
        String url = shadowOf((android.webkit.WebView) p.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/photo.html"));

        click(p, R.id.DeletePreview1);
        ok();
        assertEquals(app.getString(R.string.MSG_DEL_COMPLETE), dialogMessage());
        ok();
        // This loop sleeps without running the main looper, giving the preview up to ten seconds
        // to finish; the assert after it fails if the preview has not finished.
        long end = System.currentTimeMillis() + 10000;
        while (!p.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(p.isFinishing());
        assertFalse(photo.exists());
        // Handing the preview's result back makes the filer list its folder again, which is now
        // empty.
        returnResult(f, p);
        assertEquals(new ArrayList<String>(), names(f));
    }

    @Test
    public void sendMailHandsTheFileToAMailApp() throws Exception {
        put("photo.jpg");
        // The app only needs to answer a mailto SENDTO intent. What the preview actually sends it
        // is an ACTION_SEND intent.
        installApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:mail@dummy.abc")), "Mailer");
        FilerActivity f = fromTop(R.id.TopSendMailButton, FilerActivity.class);
        tap(f, "photo.jpg");
        MailPreviewActivity p = next(f, MailPreviewActivity.class);
        click(p, R.id.MailPreview1);
        chooseFirstApp();
        Intent sent = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("standin.Mailer", sent.getComponent().getClassName());
        assertEquals("photo.jpg", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI whose authority is the package name with .File appended,
        // and whose path ends in the file name.
        assertEquals(app.getPackageName() + ".File", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/photo.jpg"));
    }

    @Test
    public void applicationSendsTheFileToAnotherApp() throws Exception {
        put("photo.jpg");
        installApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "Viewer");
        FilerActivity f = fromTop(R.id.TopApplicationButton, FilerActivity.class);
        tap(f, "photo.jpg");
        AppliPreviewActivity p = next(f, AppliPreviewActivity.class);
        click(p, R.id.AppliPreview1);
        chooseFirstApp();
        Intent sent = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("standin.Viewer", sent.getComponent().getClassName());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("/photo.jpg"));
    }

    /** Top menu → Files → Search with the given word. */
    private SearchFilerActivity searchFromTop(String word) {
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        // FILER_MULTI4 opens the search dialog. The word is typed into it and confirmed with ok.
        menu(f, R.id.FILER_MULTI4);
        ((EditText) dialog().findViewById(R.id.searchinputdialog_edittext)).setText(word);
        ok();
        return next(f, SearchFilerActivity.class);
    }

    @Test
    public void searchByNameAndOpenAFolderHit() throws Exception {
        put("memo.docx");
        put("other.docx");
        put("Docs/MEMO2.xlsx");
        put("Memos/x.docx");
        SearchFilerActivity s = searchFromTop("memo");
        // Matching ignores case (MEMO2, Memos) and includes subfolders and folders, while
        // other.docx is left out. The title shows the count of 3. Only the file order is
        // normalised, by sortedFilesAfterFolders.
        assertEquals(Arrays.asList("Memos", "MEMO2.xlsx", "memo.docx"), sortedFilesAfterFolders(names(s)));
        assertTrue(s.getTitle().toString().contains("3"));

        tap(s, "Memos");
        FilerActivity hit = next(s, FilerActivity.class);
        assertFalse(hit.isFinishing());
        assertEquals(Arrays.asList("x.docx"), names(hit));
        assertEquals("[Internal] /Memos", path(hit));
    }

    @Test
    public void aPreviewOpenedFromAScrolledSearchListReturnsToTheSamePlace() throws Exception {
        for (int i = 0; i < 20; i++) {
            put(String.format("memo%02d.docx", i));
        }
        SearchFilerActivity s = searchFromTop("memo");
        ExpandableListView list = (ExpandableListView) s.findViewById(R.id.list);
        // Scrolls to entry 10 and lets layout run for 100 ms of virtual time. first > 0 proves the
        // list really moved.
        list.setSelectionFromTop(10, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = list.getFirstVisiblePosition();
        assertTrue("scrolled: " + first, first > 0);

        // Opens a name from further down the list. After its result comes back, the list must be
        // at the same first visible position.
        tap(s, names(s).get(14));
        ArrengePreviewActivity p = next(s, ArrengePreviewActivity.class);
        returnResult(s, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list is looked up again in case returning rebuilt the view.
        list = (ExpandableListView) s.findViewById(R.id.list);
        assertEquals(first, list.getFirstVisiblePosition());
    }

    /**
     * Keeps the first name in place and sorts the rest in String order, where uppercase sorts
     * before lowercase: [Memos, memo.docx, MEMO2.xlsx] becomes [Memos, MEMO2.xlsx, memo.docx]. The
     * list must not be empty.
     */
    private java.util.List<String> sortedFilesAfterFolders(java.util.List<String> names) {
        java.util.List<String> files = new ArrayList<>(names.subList(1, names.size()));
        java.util.Collections.sort(files);
        files.add(0, names.get(0));
        return files;
    }

    @Test
    public void detailedSearchLeavesOutSubFoldersAndFolders() throws Exception {
        put("memo.docx");
        put("Docs/memo2.xlsx");
        inner("Memos").mkdirs();
        SearchFilerActivity s = searchFromTop("memo");
        // FILER_MULTI5 opens the detailed search. Unchecking include-subfolder and the folder
        // filter leaves only memo.docx at the root, without Docs/memo2.xlsx or the Memos folder.
        menu(s, R.id.FILER_MULTI5);
        ((CheckBox) dialog().findViewById(R.id.detailsearchinputdialog_includesubfolder)).setChecked(false);
        ((CheckBox) dialog().findViewById(R.id.detailsearchinputdialog_filterfolder)).setChecked(false);
        ok();
        DetailSearchFilerActivity d = next(s, DetailSearchFilerActivity.class);
        assertEquals(Arrays.asList("memo.docx"), names(d));
    }

    @Test
    public void sortBySizeDescendingAndSwitchToGrid() throws Exception {
        sized("a.docx", 10);
        sized("b.xlsx", 2000);
        sized("c.pptx", 500);
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        // sort3 with descending order sorts by size from largest down: 2000, 500, then 10 bytes.
        // The choice is kept in the profile as sort id 3 with ascending false.
        menu(f, R.id.FILER_MULTI6);
        ((RadioGroup) dialog().findViewById(R.id.sortdialog_sortgroup)).check(R.id.sortdialog_sort3);
        ((RadioGroup) dialog().findViewById(R.id.sortdialog_sortascdescgroup)).check(R.id.sortdialog_sortdesc);
        ok();
        assertEquals(Arrays.asList("b.xlsx", "c.pptx", "a.docx"), names(f));
        ProfileData profile = new ProfileData(prefs(), app.getString(R.string.profilesearch1st));
        assertEquals(3, profile.getSortId());
        assertFalse(profile.getIsSortAsc());

        // FILER_MULTI7 switches to the grid. The grid must keep the same order and be saved in the
        // profile.
        menu(f, R.id.FILER_MULTI7);
        assertNotNull(f.findViewById(R.id.grid));
        assertTrue(new ProfileData(prefs(), app.getString(R.string.profilesearch1st)).getIsGrid());
        assertEquals(Arrays.asList("b.xlsx", "c.pptx", "a.docx"), names(f));
    }

    @Test
    public void createFolderThenRenameFileAndFolder() throws Exception {
        File photo = put("photo.jpg");
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        // FILER_MULTI2 asks for a folder name. Creating the folder must also make its folder in
        // the preview cache.
        click(f, R.id.FILER_MULTI2);
        ((EditText) dialog().findViewById(R.id.inputdialog_edittext)).setText("Reports");
        ok();
        assertEquals(app.getString(R.string.MSG_CREATEFOLDER_COMPLETE), dialogMessage());
        ok();
        assertTrue(inner("Reports").isDirectory());
        assertTrue(new File(ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("Reports"))).isDirectory());
        assertEquals(Arrays.asList("Reports", "photo.jpg"), names(f));

        // Context item 0 renames. The dialog shows the extension on its own, so only the base name
        // is typed; the second ok dismisses the dialog that follows.
        contextItem(f, "photo.jpg", 0);
        assertEquals(".jpg", ((TextView) dialog().findViewById(R.id.inputdialog_extension)).getText().toString());
        ((EditText) dialog().findViewById(R.id.inputdialog_edittext)).setText("holiday");
        ok();
        ok();
        assertFalse(photo.exists());
        assertTrue(inner("holiday.jpg").isFile());
        assertTrue("preview renamed along", thumbnailOf(inner("holiday.jpg")).isFile());

        contextItem(f, "Reports", 0);
        ((EditText) dialog().findViewById(R.id.inputdialog_edittext)).setText("Archive");
        ok();
        ok();
        assertTrue(inner("Archive").isDirectory());
        assertTrue(new File(ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("Archive"))).isDirectory());
        assertEquals(Arrays.asList("Archive", "holiday.jpg"), names(f));
    }

    @Test
    public void deleteOneThenSeveral() throws Exception {
        put("a.docx");
        put("b.docx");
        put("c.docx");
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        // Context item 2 deletes one file. Several files are deleted through DeleteFilerActivity's
        // checkboxes and ARRANGE_MULTI1.
        contextItem(f, "a.docx", 2);
        ok();
        ok();
        assertFalse(inner("a.docx").exists());

        click(f, R.id.FILER_MULTI1);
        DeleteFilerActivity d = next(f, DeleteFilerActivity.class);
        check(d, "b.docx");
        check(d, "c.docx");
        click(d, R.id.ARRANGE_MULTI1);
        ok();
        assertEquals(app.getString(R.string.MSG_DEL_COMPLETE), dialogMessage());
        ok();
        assertFalse(inner("b.docx").exists());
        assertFalse(inner("c.docx").exists());
        returnResult(f, d);
        assertEquals(new ArrayList<String>(), names(f));
    }

    @Test
    public void deleteSeveralSearchAndDetailedSearchHits() throws Exception {
        put("memo1.docx");
        put("memo2.docx");
        put("Docs/memo3.docx");
        put("keep.docx");
        SearchFilerActivity s = searchFromTop("memo");
        // Deletes one hit from the search results, then two from a detailed search with its
        // default options. keep.docx must survive because it does not match.
        click(s, R.id.FILER_MULTI1);
        DeleteSearchFilerActivity ds = next(s, DeleteSearchFilerActivity.class);
        check(ds, "memo3.docx");
        click(ds, R.id.ARRANGE_MULTI1);
        ok();
        ok();
        assertFalse(inner("Docs/memo3.docx").exists());
        returnResult(s, ds);

        menu(s, R.id.FILER_MULTI5);
        ok();
        DetailSearchFilerActivity d = next(s, DetailSearchFilerActivity.class);
        click(d, R.id.FILER_MULTI1);
        DeleteDetailSearchFilerActivity dd = next(d, DeleteDetailSearchFilerActivity.class);
        check(dd, "memo1.docx");
        check(dd, "memo2.docx");
        click(dd, R.id.ARRANGE_MULTI1);
        ok();
        ok();
        assertFalse(inner("memo1.docx").exists());
        assertFalse(inner("memo2.docx").exists());
        assertTrue(inner("keep.docx").exists());
    }

    /** Opens folder name in the move screen's folder list. */
    private void moveInto(MoveFilerActivity m, String name) {
        // Compares the name with each adapter item, so only String items can match. Clicks the
        // first match and fails if there is none.
        android.widget.ListView list = (android.widget.ListView) m.findViewById(R.id.movefiler_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    @Test
    public void moveFileAndFolderToAnotherFolder() throws Exception {
        File photo = put("photo.jpg");
        put("Old/memo.docx");
        inner("Target").mkdirs();
        FilerActivity f = fromTop(R.id.TopFileButton, FilerActivity.class);
        File thumbnail = thumbnailOf(photo);
        // Context item 1 moves the file. The thumbnail path is taken before the move so the old
        // thumbnail can be checked as gone.
        contextItem(f, "photo.jpg", 1);
        MoveFilerActivity m = next(f, MoveFilerActivity.class);
        moveInto(m, "Target");
        click(m, R.id.movefiler_movehere);
        assertEquals(app.getString(R.string.MSG_MOVE_COMPLETE), dialogMessage());
        ok();
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertTrue(inner("Target/photo.jpg").isFile());
        assertFalse(photo.exists());
        assertFalse(thumbnail.exists());
        assertTrue("preview moved along", thumbnailOf(inner("Target/photo.jpg")).isFile());
        returnResult(f, m);
        // After the move, only the two folders are left at the root.
        assertEquals(Arrays.asList("Target", "Old"), names(f));

        click(f, R.id.FILER_MULTI1);
        DeleteFilerActivity d = next(f, DeleteFilerActivity.class);
        check(d, "Old");
        // ARRANGE_MULTI3 moves the checked folder. Its cache folder must move with it, and the
        // move screen's result finishes the multi-select screen.
        click(d, R.id.ARRANGE_MULTI3);
        MoveFilerActivity m2 = next(d, MoveFilerActivity.class);
        moveInto(m2, "Target");
        click(m2, R.id.movefiler_movehere);
        ok();
        assertTrue(inner("Target/Old/memo.docx").isFile());
        assertTrue(new File(ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("Target/Old"))).isDirectory());
        assertFalse(new File(ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("Old"))).exists());
        returnResult(d, m2);
        assertTrue(d.isFinishing());
    }

    @Test
    public void shareSeveralFilesWithAnotherApp() throws Exception {
        put("a.docx");
        put("b.docx");
        // The share target takes ACTION_SEND_MULTIPLE with the MIME type of .docx files. Both
        // checked files must arrive as two stream URIs.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        installApp(share, "Sharer");
        FilerActivity f = fromTop(R.id.TopApplicationButton, FilerActivity.class);
        click(f, R.id.FILER_MULTI3);
        DeleteFilerActivity d = next(f, DeleteFilerActivity.class);
        check(d, "a.docx");
        check(d, "b.docx");
        click(d, R.id.ARRANGE_MULTI4);
        chooseFirstApp();
        Intent sent = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("standin.Sharer", sent.getComponent().getClassName());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
    }

    @Test
    public void selectSeveralHandsThemToThePrintPreview() throws Exception {
        put("a.docx");
        put("b.docx");
        // as the print preview's add-file button starts the filer when there is no SD card
        SaveDomainData.setIsFilerSdCardDirectory(prefs(), false);
        // These extras make the filer act for the print preview. PrintPreviewSessionKey selects
        // the session that receives the chosen files.
        Intent intent = new Intent(app, FilerActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("realFilesDir", PathConstants.DIR_INNER_HOME);
        intent.putExtra("cacheFilesDir", PathConstants.DIR_SCANDATA_INNER);
        intent.putExtra("PrintPreviewSessionKey", "print-key");
        FilerActivity f = Robolectric.buildActivity(FilerActivity.class, intent).setup().get();
        settle();
        click(f, R.id.FILER_MULTI3);
        DeleteFilerActivity d = next(f, DeleteFilerActivity.class);
        check(d, "a.docx");
        check(d, "b.docx");
        // In this mode, ARRANGE_MULTI4 starts the print preview instead of a chooser and puts the
        // checked files into the keyed session.
        click(d, R.id.ARRANGE_MULTI4);
        assertEquals(V2FilePrintPreviewActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        java.util.List<String> handed = new ArrayList<>();
        for (V2PrintPreviewItem item : V2PrintPreviewSession.getInstance("print-key").getItems()) {
            handed.add(new File(item.getScandataFilepath()).getName());
        }
        // Sorted, so only which files were handed is compared and not their order.
        java.util.Collections.sort(handed);
        assertEquals(Arrays.asList("a.docx", "b.docx"), handed);
    }
}
