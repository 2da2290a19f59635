/*
 * Runs file print jobs end to end: stored files, gallery photos, files shared from other apps and
 * a printer chosen by an NFC tag. TestHosts starts one printer for the whole class, and it writes
 * every job it receives into JOBS. Before each test, Wi-Fi "office" is connected, that printer is
 * stored and selected, the first search profile is set to raw printing, and old jobs are deleted.
 * print presses Print, confirms, waits for the job header and the document, and returns the
 * document's bytes. imageWidths then tells which pictures reached the PDF by the widths they were
 * drawn with.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerTestSupport;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/** The file print jobs, as a user runs them, against a stand-in printer. */
public class PrintFilesTest extends FilerTestSupport {

    /**
     * Handle on the printer started in startPrinter; closing it stops the printer.
     */
    private static Closeable printer;
    /**
     * Folder where printer 0 writes its jobs. selectPrinter empties it before every test.
     */
    private static final File JOBS = new File("target/standin-jobs/0");

    @BeforeClass
    public static void startPrinter() throws Exception {
        // The printer is started once per class, so each test relies on selectPrinter clearing the
        // previous jobs.
        printer = TestHosts.startPrinters(TestHosts.printer(0));
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.close();
    }

    @Before
    public void selectPrinter() throws Exception {
        TestHosts.connectWifi("office");
        String address = TestHosts.printerAddresses().get(0);
        // The address serves as both id and IP, which is how a printer typed in by address is
        // stored.
        PrinterData mfp = new PrinterData();
        mfp.setId(address);
        mfp.setipAdd(address);
        mfp.setName("Stand-in");
        PrinterDataManager printers = new PrinterDataManager(prefs());
        printers.add(prefs(), mfp);
        // The printer is selected for SSID "office", the network connected above.
        printers.setSelectedPrinter(prefs(), address, "office");
        // The profile named by the first search entry is loaded, switched to raw printing and
        // saved back to the preferences.
        ProfileData profile = new ProfileData(prefs(), app.getString(R.string.profilesearch1st));
        profile.setuseRawprint(true);
        profile.setProfileData(prefs());
        // listFiles returns null while the folder does not exist yet, for example before the first
        // job, and then there is nothing to delete.
        for (File f : JOBS.listFiles() == null ? new File[0] : JOBS.listFiles()) {
            f.delete();
        }
    }

    /** A user who has agreed to the licence before. */
    private void agreed() {
        // These two flags mark the licence as already agreed, so share and NFC flows do not stop
        // at it.
        prefs().edit().putBoolean("isAgreeEULA", true).putBoolean("isConvertedTo1_1", true).commit();
    }

    /** A picture width pixels wide. */
    private File picture(File f, int width, Bitmap.CompressFormat format) throws Exception {
        f.getParentFile().mkdirs();
        // The height is fixed at 40 and the picture is solid red, so only the width tells pictures
        // apart once imageWidths reads them back.
        Bitmap bmp = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(format, 90, out);
        }
        return f;
    }

    /** Prints from the preview and returns the document the printer received. */
    private byte[] print(Activity preview) throws Exception {
        // PrintPreview1 is the print button, and ok() accepts the confirmation it shows.
        click(preview, R.id.PrintPreview1);
        ok();
        // Waits up to 60 seconds until the folder holds at least two files: the .pjl header and
        // the document.
        TestHosts.runUntil(() -> JOBS.list() != null && JOBS.list().length >= 2, 60000);
        settle();
        // Every file that is not a .pjl is taken as the document, and each job must leave exactly
        // one.
        File[] docs = JOBS.listFiles((d, n) -> !n.endsWith(".pjl"));
        assertEquals(1, docs.length);
        return Files.readAllBytes(docs[0].toPath());
    }

    /** The widths of the images of a PDF the app merged, page by page. */
    private static List<Integer> imageWidths(byte[] pdf) {
        List<Integer> widths = new ArrayList<Integer>();
        // ISO-8859-1 maps each byte to one character, so binary PDF bytes survive the regex scan.
        // Each "/Subtype /Image /Width N" match adds N in file order; for example, a page drawn
        // from an 80-pixel-wide photo yields 80.
        Matcher m = Pattern.compile("/Subtype /Image /Width (\\d+)").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            widths.add(Integer.valueOf(m.group(1)));
        }
        return widths;
    }

    /** Opens the file preview from the print menu and adds name through the filer. */
    private ActivityController<V2FilePrintPreviewActivity> fileFromMenu(String name) throws Exception {
        PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
        // Same start as in PrintFilesRulesTest: the preview is built from the intent the menu's
        // file button fires, then a single file is chosen.
        click(menu, R.id.FileSelectButton);
        ActivityController<V2FilePrintPreviewActivity> preview = Robolectric
                .buildActivity(V2FilePrintPreviewActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        settle();
        choose(preview, name);
        return preview;
    }

    /** In the filer the preview opened, taps name; the filer brings the preview back. */
    private void choose(ActivityController<? extends V2BasePrintPreviewActivity> preview, String name) throws Exception {
        FilerActivity filer = next(preview.get(), FilerActivity.class);
        tap(filer, name);
        Intent back = shadowOf(filer).getNextStartedActivity();
        // The filer must return to the class of the preview that opened it, and not to some other
        // preview.
        assertEquals(preview.get().getClass().getName(), back.getComponent().getClassName());
        preview.newIntent(back);
        settle();
    }

    private static int files(Activity preview) {
        // The number of files is read as the page count of the preview's pager adapter.
        return ((ViewPager) preview.findViewById(R.id.v2previewpager)).getAdapter().getCount();
    }

    @Test
    public void printStoredFile() throws Exception {
        StringBuilder report = new StringBuilder(inner("report.pdf").getPath());
        // mergeJpegToPdf writes report.pdf from two JPEGs to the path held in the StringBuilder.
        // The test expects it to return 1.
        assertEquals(1, new ImageProcessing().mergeJpegToPdf(Arrays.asList(put("p1.jpg").getPath(), put("p2.jpg").getPath()),
                report, 1, 0, false, ImageProcessing.paperSize.A4.ordinal(), new int[2]));
        ActivityController<V2FilePrintPreviewActivity> preview = fileFromMenu("report.pdf");

        assertEquals(1, files(preview.get()));
        // The title names the selected printer.
        assertTrue(preview.get().getTitle().toString().contains("Stand-in"));
        // With raw printing, the stored PDF reaches the printer byte for byte.
        assertArrayEquals(Files.readAllBytes(inner("report.pdf").toPath()), print(preview.get()));
    }

    @Test
    public void printPhotos() throws Exception {
        // Read permission lets the gallery preview go straight to the system picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
        click(menu, R.id.PictureSelectButton);
        V2GalleryPrintPreviewActivity gallery = next(menu, V2GalleryPrintPreviewActivity.class);

        // the system's picker answers with two photos
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Two photos are picked, a JPEG 80 pixels wide and a PNG 120 pixels wide. The printed PDF
        // must hold them in pick order.
        ClipData photos = ClipData.newRawUri("photos",
                Uri.fromFile(picture(new File(app.getCacheDir(), "DCIM/a.jpg"), 80, Bitmap.CompressFormat.JPEG)));
        photos.addItem(new ClipData.Item(
                Uri.fromFile(picture(new File(app.getCacheDir(), "DCIM/b.png"), 120, Bitmap.CompressFormat.PNG))));
        Intent picked = new Intent();
        picked.setClipData(photos);
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, picked);
        settle();

        assertEquals(2, files(gallery));
        assertEquals(Arrays.asList(80, 120), imageWidths(print(gallery)));
    }

    @Test
    public void printSharedFile() throws Exception {
        agreed();
        ProfileData profile = new ProfileData(prefs(), app.getString(R.string.profilesearch1st));
        // With saving switched on in the profile, the test expects the shared photo to be stored
        // in the app's home folder as well as printed.
        profile.setisSave(true);
        profile.setProfileData(prefs());
        final byte[] photo = Files.readAllBytes(picture(new File(app.getCacheDir(), "photo.jpg"), 90,
                Bitmap.CompressFormat.JPEG).toPath());
        Uri shared = Uri.parse("content://other.app.files/shared/photo.jpg");
        // The other app's content URI is served from the bytes of a JPEG 90 pixels wide.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(shared, () -> new ByteArrayInputStream(photo));

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        FileReceiveAction receive = Robolectric.buildActivity(FileReceiveAction.class, send).setup().get();
        settle();
        V2OutsidePrintPreviewActivity preview = next(receive, V2OutsidePrintPreviewActivity.class);

        // The home folder is the SD-card home when it exists and the inner home otherwise, and the
        // shared photo must be there.
        String home = new File(PathConstants.DIR_SDCARD_HOME).exists() ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
        assertTrue(new File(home, "photo.jpg").isFile());
        assertEquals(Arrays.asList(90), imageWidths(print(preview)));
    }

    @Test
    public void printAfterNfcTap() throws Exception {
        put("memo.jpg");
        agreed();
        // the printer chosen in the list is another one, where no printer answers
        PrinterData elsewhere = new PrinterData();
        // The second address has no printer started, because startPrinter started only printer(0).
        elsewhere.setId(TestHosts.printerAddresses().get(1));
        elsewhere.setipAdd(TestHosts.printerAddresses().get(1));
        new PrinterDataManager(prefs()).add(prefs(), elsewhere);
        new PrinterDataManager(prefs()).setSelectedPrinter(prefs(), elsewhere.getId(), "office");
        TestHosts.nfcOn();
        // The tag carries the Wi-Fi credentials and printer 0's address, so the job must reach
        // printer 0 even though another printer is selected.
        String payload = "{\"wifi\":{\"ssid\":\"office\",\"password\":\"secret12\",\"authType\":\"WPA2\"},"
                + "\"mfp\":{\"ipAddress\":\"" + TestHosts.printerAddresses().get(0) + "\"}}";
        // The MIME type is taken from the activity's own intent filter, so the tag matches what
        // the activity declares.
        String type = shadowOf(app.getPackageManager()).getIntentFiltersForActivity(
                new ComponentName(app, NFCAcceptedDialogActivity.class)).get(0).getDataType(0);
        NFCAcceptedDialogActivity tapped = Robolectric.buildActivity(NFCAcceptedDialogActivity.class,
                TestHosts.nfcTag(type, payload, 2)).setup().get();
        settle();
        // The first NFC activity starts another one with a new intent. That second activity shows
        // the dialog where print is chosen.
        NFCAcceptedDialogActivity nfc = Robolectric.buildActivity(NFCAcceptedDialogActivity.class,
                shadowOf(tapped).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) shadowOf(dialog()).getView().findViewById(R.id.ctr_radio_print)).setChecked(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 60 seconds for the NFC activity to start the preview after it has acted on
        // the tag.
        TestHosts.runUntil(() -> shadowOf(nfc).peekNextStartedActivity() != null, 60000);
        ActivityController<V2NfcFilePrintPreviewActivity> preview = Robolectric.buildActivity(
                V2NfcFilePrintPreviewActivity.class, shadowOf(nfc).getNextStartedActivity()).setup();
        settle();
        choose(preview, "memo.jpg");

        // The NFC preview hides PrintPreview2, the printer choice.
        assertEquals(View.GONE, preview.get().findViewById(R.id.PrintPreview2).getVisibility());
        // The only image in the printed PDF must be the one from memo.jpg, asserted at width 64.
        assertEquals(Arrays.asList(64), imageWidths(print(preview.get())));
    }

    /** A preview that Android destroys and makes again, as on a change it does not handle, keeps its file. */
    @Test
    public void recreatedPreviewKeepsItsFile() throws Exception {
        picture(inner("a.jpg"), 60, Bitmap.CompressFormat.JPEG);
        ActivityController<V2FilePrintPreviewActivity> preview = fileFromMenu("a.jpg");
        // recreate destroys the activity and builds it again. The file chosen before must still be
        // in the pager afterwards.
        preview.recreate();
        settle();
        assertFalse(preview.get().isFinishing());
        assertEquals(1, files(preview.get()));
    }

    @Test
    public void reorderAndDropFiles() throws Exception {
        picture(inner("a.jpg"), 60, Bitmap.CompressFormat.JPEG);
        picture(inner("b.jpg"), 70, Bitmap.CompressFormat.JPEG);
        picture(inner("c.jpg"), 100, Bitmap.CompressFormat.JPEG);
        ActivityController<V2FilePrintPreviewActivity> preview = fileFromMenu("a.jpg");
        click(preview.get(), R.id.addimage);
        choose(preview, "b.jpg");
        click(preview.get(), R.id.addimage);
        choose(preview, "c.jpg");
        assertEquals(3, files(preview.get()));

        click(preview.get(), R.id.delimage);
        // The intent is kept before next consumes it, because the order screen's result must later
        // be delivered for that same intent.
        Intent orderIntent = shadowOf(preview.get()).peekNextStartedActivity();
        V2DeleteFileActivity order = next(preview.get(), V2DeleteFileActivity.class);
        SortableListView list = order.findViewById(R.id.DeleteFilelistView);
        // drag c to the top, then check b and remove it
        dragRow(list, 2, 0);
        settle();
        list.performItemClick(list.getChildAt(2), 2, 2);
        click(order, R.id.FILE_MULTI1);
        // Removing b brings up two dialogs in turn, and both are accepted.
        ok();
        ok();
        // FILE_MULTI2 closes the order screen with a result, which the test then hands back to the
        // preview.
        click(order, R.id.FILE_MULTI2);
        shadowOf(preview.get()).receiveResult(orderIntent, Activity.RESULT_OK, shadowOf(order).getResultIntent());
        settle();

        assertEquals(2, files(preview.get()));
        // c (100 pixels) and a (60 pixels) remain, and they print in the new order.
        assertEquals(Arrays.asList(100, 60), imageWidths(print(preview.get())));
    }
}
