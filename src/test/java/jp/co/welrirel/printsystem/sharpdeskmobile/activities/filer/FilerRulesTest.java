/*
 * Checks filer rules against real files in internal storage. Each test builds files with chosen
 * sizes and modified times, then either drives FileControl, FileSortUtil and ScanFileUtil directly
 * or opens MoveFilerActivity and reads its dialogs. Listings come back as cache folder paths, so
 * the helpers decode them to real names with ScanFileUtil before comparing. FilerTestSupport
 * prepares storage before each test, and every screen step here ends in settle(), so worker
 * threads and dialogs have finished before the next assertion.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * The rules the filer jobs rest on: real-to-cache names, sort orders, search filters, and the
 * move screen's refusals.
 */
public class FilerRulesTest extends FilerTestSupport {

    /**
     * Makes a zero-filled file of exactly bytes bytes under internal storage, creating missing
     * parent folders, so size sorts and size labels can be tested with exact numbers.
     */
    private File sized(String rel, int bytes, long modified) throws Exception {
        File f = inner(rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        // The modified time is set only after the stream closes, because writing would otherwise
        // leave the current time; both the cache folder name and the date sort read this value.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void aNewCacheFolderDecodesToItsFile() throws Exception {
        // Example: modified time 1500000000000 and name "my-scan.v2.pdf" give the folder
        // "1500000000000-my-scan.v2-pdf". That is the time, a dash, then the name with only its
        // last dot turned into a dash; the three asserts check this name and that decoding works
        // in both directions.
        File real = sized("Docs/my-scan.v2.pdf", 10, 1500000000000L);
        String docsCache = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("Docs"));
        File cache = new File(Common.createFolder(real.getAbsolutePath(), docsCache));
        assertEquals("1500000000000-my-scan.v2-pdf", cache.getName());
        assertEquals(real.getAbsolutePath(), ScanFileUtil.getScandataFilepathFromCacheDirectory(cache));
        assertEquals(cache.getAbsolutePath(), ScanFileUtil.getCacheFileDirectoryFromScanData(real));
    }

    /** Lists internal storage's root and sorts the files as the filer does. */
    private List<String> sorted(int sortId, boolean asc) throws Exception {
        // The unit strings come from resources, so the size labels match the screen, while the
        // size sort must not be swayed by those labels.
        FileControl fs = new FileControl(PathConstants.DIR_SCANDATA_INNER);
        fs.setExtension(app.getString(R.string.unit_byte), app.getString(R.string.unit_kb),
                app.getString(R.string.unit_mb), app.getString(R.string.unit_gb));
        // The second argument is the folder where cache folders are kept; getListSize2 then counts
        // the files found.
        fs.fileSearch3(PathConstants.DIR_INNER_HOME, PathConstants.DIR_SCANDATA_INNER);
        int n = fs.getListSize2();
        // fileSortResult fills four parallel arrays of length n for indexes 0 to n. Only path is
        // read here: it holds cache folder paths in sorted order, and each is decoded back to its
        // real file name.
        String[] title = new String[n];
        String[] time = new String[n];
        String[] path = new String[n];
        String[] size = new String[n];
        FileSortUtil.fileSortResult(0, n, fs, title, time, path, size, sortId, asc, app);
        List<String> names = new ArrayList<>();
        for (String p : path) {
            names.add(ScanFileUtil.getScandataFilenameFromCacheDirectory(new File(p)));
        }
        return names;
    }

    @Test
    public void sortOrders() throws Exception {
        // Sizes of 5, 1023 and 1050 bytes and times of 1, 2 and 3 times 10^12 ms give every sort a
        // distinct order. The assertions show that id 3 sorts by size, id 1 by modified time
        // (A.docx oldest, b.pdf newest) and id 2 by name, while the boolean picks ascending or
        // descending.
        sized("b.pdf", 1050, 3000000000000L);
        sized("A.docx", 1023, 1000000000000L);
        sized("c.tif", 5, 2000000000000L);
        // 1,050 bytes show as "1.0KB", and must still sort above 1,023 bytes.
        assertEquals(Arrays.asList("c.tif", "A.docx", "b.pdf"), sorted(3, true));
        assertEquals(Arrays.asList("b.pdf", "A.docx", "c.tif"), sorted(3, false));
        assertEquals(Arrays.asList("A.docx", "b.pdf", "c.tif"), sorted(2, true));
        assertEquals(Arrays.asList("c.tif", "b.pdf", "A.docx"), sorted(2, false));
        assertEquals(Arrays.asList("b.pdf", "c.tif", "A.docx"), sorted(4, true));
        assertEquals(Arrays.asList("A.docx", "c.tif", "b.pdf"), sorted(1, true));
        assertEquals(Arrays.asList("b.pdf", "c.tif", "A.docx"), sorted(1, false));
    }

    /** The names a detailed search finds in internal storage. */
    private List<String> found(String keyword, boolean sub, boolean folders, boolean pdf, boolean tiff,
            boolean image, boolean office) throws Exception {
        // Searches the same root and cache folder as sorted(). The keyword, together with the
        // flags for subfolders, folders and the four type groups, selects what matches.
        FileControl fs = new FileControl(PathConstants.DIR_SCANDATA_INNER);
        fs.fileSearchFilter(PathConstants.DIR_INNER_HOME, PathConstants.DIR_SCANDATA_INNER, keyword, sub, folders,
                pdf, tiff, image, office);
        List<String> names = new ArrayList<>();
        // Matched folders come from getNowDirList and get a trailing slash so they cannot be
        // mistaken for files; matched files come from the file list.
        for (String d : fs.getNowDirList()) {
            names.add(ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(new File(d)) + "/");
        }
        for (int i = 0; i < fs.getListSize2(); i++) {
            names.add(ScanFileUtil.getScandataFilenameFromCacheDirectory(new File(fs.getFilePath2(i))));
        }
        // Sorting makes the result independent of listing order. Plain String order puts capitals
        // first, which is why "Scan1.pdf" and "Scans/" come before "scan2.tiff" in the
        // expectations.
        Collections.sort(names);
        return names;
    }

    @Test
    public void searchFilters() throws Exception {
        // The root gets files from every type group, and scan7.pptx sits inside the folder Scans.
        // Because note.xlsx never contains "scan", it shows that the keyword excludes names.
        for (String name : new String[] { "Scan1.pdf", "scan2.tiff", "scan3.jpg", "scan4.png", "scan5.heic",
                "scan6.docx", "note.xlsx", "Scans/scan7.pptx" }) {
            sized(name, 3, 1000000000000L);
        }
        // Upper-case "SCAN" matches lower-case names, and with subfolders on, scan7.pptx inside
        // Scans is found as well.
        assertEquals(Arrays.asList("Scan1.pdf", "Scans/", "scan2.tiff", "scan3.jpg", "scan4.png", "scan5.heic",
                "scan6.docx", "scan7.pptx"), found("SCAN", true, true, true, true, true, true));
        // With subfolders off, scan7.pptx drops out, while the folder Scans still matches.
        assertEquals(Arrays.asList("Scan1.pdf", "Scans/", "scan2.tiff", "scan3.jpg", "scan4.png", "scan5.heic",
                "scan6.docx"), found("scan", false, true, true, true, true, true));
        // With folders off and only the tiff and office groups on, scan2.tiff and scan6.docx
        // remain; scan7.pptx is an office file too but lies in a subfolder.
        assertEquals(Arrays.asList("scan2.tiff", "scan6.docx"), found("scan", false, false, false, true, false, true));
        // An empty keyword filters by type alone. The pdf and image groups give the pdf, jpg, png
        // and heic files, and note.xlsx stays out because office is off.
        assertEquals(Arrays.asList("Scan1.pdf", "scan3.jpg", "scan4.png", "scan5.heic"),
                found("", false, false, true, false, true, false));
    }

    @Test
    public void searchInAFolderWithoutCacheFindsItsFiles() throws Exception {
        // Fresh gets a file, but no cache folder has been made for it before the search.
        sized("Fresh/new.docx", 3, 1000000000000L);
        FileControl fs = new FileControl(PathConstants.DIR_SCANDATA_INNER);
        String cache = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("Fresh"));
        // Searching one folder passes its real path together with the cache folder that
        // getCacheDirectoryDirectoryFromScanDirectory derives for it.
        fs.fileSearch3(inner("Fresh").getAbsolutePath(), cache);
        assertEquals(1, fs.getListSize2());
    }

    @Test
    public void aGarbledLegacyDateRebuildsThePreview() throws Exception {
        File real = sized("old.docx", 3, 1000000000000L);
        // The cache folder is made under PathConstants.DIR_SCANDATA_INNER_ and given an empty HTML
        // file and a setting text holding "garbage" instead of readable data.
        File cache = new File(Common.createFolder(real.getAbsolutePath(), PathConstants.DIR_SCANDATA_INNER_));
        new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cache)).createNewFile();
        try (FileOutputStream out = new FileOutputStream(ScanFileUtil.getSettingTextFilepathFromCacheDirectory(cache))) {
            out.write("garbage".getBytes("UTF-8"));
        }
        FileControl fs = new FileControl(PathConstants.DIR_SCANDATA_INNER);
        fs.fileSearch3(PathConstants.DIR_INNER_HOME, PathConstants.DIR_SCANDATA_INNER);
        assertEquals(1, fs.getListSize2());
        // The file is still listed once, and getAddFileList holds exactly its cache folder, so the
        // unreadable setting sends the file back for a new preview instead of breaking the
        // listing.
        assertEquals(Arrays.asList(cache.getAbsolutePath()), fs.getAddFileList());
    }

    private MoveFilerActivity move(String[] pathes, String[] tags) {
        Intent intent = new Intent(app, MoveFilerActivity.class);
        intent.putExtra("movefilerrealfilesdir", PathConstants.DIR_INNER_HOME);
        intent.putExtra("pathes", pathes);
        intent.putExtra("dirtags", tags);
        // setup() runs create, start and resume, and settle() then waits until no progress dialog
        // shows.
        MoveFilerActivity m = Robolectric.buildActivity(MoveFilerActivity.class, intent).setup().get();
        settle();
        return m;
    }

    private void into(MoveFilerActivity m, String name) {
        android.widget.ListView list = (android.widget.ListView) m.findViewById(R.id.movefiler_list);
        // Clicks by adapter position with a null view; adapter items are compared as plain names,
        // so name must match exactly.
        list.performItemClick(null, indexOf(list, name), 0);
        settle();
    }

    private int indexOf(android.widget.ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // A missing name fails the test with that name as the message.
        throw new AssertionError(name);
    }

    @Test
    public void moveRefusesWhatCannotBeMovedAndAsksBeforeReplacing() throws Exception {
        // A holds a 3-byte x.docx and the subfolder Sub, B holds a 5-byte x.docx and a folder
        // named y.docx, and the root holds a file y.docx.
        File a = sized("A/x.docx", 3, 1000000000000L);
        inner("A/Sub").mkdirs();
        sized("B/x.docx", 5, 2000000000000L);
        inner("B/y.docx").mkdirs();
        sized("y.docx", 3, 1000000000000L);
        FileControl fs = new FileControl(PathConstants.DIR_SCANDATA_INNER);
        // Listing B builds the cache folder for B/x.docx, so the test can later show that
        // replacing the file removes it.
        fs.fileSearch3(inner("B").getAbsolutePath(), ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(inner("B")));
        File replacedCache = cacheOf(inner("B/x.docx"));

        // Moving A into the root, where it already lives, is refused; moving it into its own
        // subfolder Sub is refused next.
        MoveFilerActivity m = move(new String[] { inner("A").getAbsolutePath() }, new String[] { "@2" });
        click(m, R.id.movefiler_movehere);
        assertEquals(app.getString(R.string.MSG_MOVE_SAMEDIR), dialogMessage());
        ok();
        into(m, "A");
        into(m, "Sub");
        click(m, R.id.movefiler_movehere);
        assertEquals(app.getString(R.string.MSG_MOVE_PARENTCHILD), dialogMessage());
        ok();

        // A file cannot replace a folder of the same name, and the refusal leaves y.docx at the
        // root.
        m = move(new String[] { inner("y.docx").getAbsolutePath() }, new String[] { "" });
        into(m, "B");
        click(m, R.id.movefiler_movehere);
        assertEquals(app.getString(R.string.MSG_MOVE_FILEDIRECTORYSAME), dialogMessage());
        ok();
        assertTrue(inner("y.docx").isFile());

        // Moving A/x.docx onto B/x.docx first asks for confirmation; confirming replaces the file,
        // reports completion and returns RESULT_OK.
        m = move(new String[] { a.getAbsolutePath() }, new String[] { "" });
        into(m, "B");
        click(m, R.id.movefiler_movehere);
        assertEquals(app.getString(R.string.MSG_MOVE_PATHEXISTS), dialogMessage());
        ok();
        assertEquals(app.getString(R.string.MSG_MOVE_COMPLETE), dialogMessage());
        ok();
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // A length of 3 bytes means B/x.docx now holds the moved file, not the 5-byte file it
        // replaced.
        assertEquals(3, inner("B/x.docx").length());
        assertFalse(a.exists());
        assertFalse("the replaced file's preview is dropped", replacedCache.exists());
    }
}
