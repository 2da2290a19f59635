package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerTestSupport;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/** The file print jobs, as a user runs them, against a stand-in printer. */
public class PrintFilesTest extends FilerTestSupport {

    private static Closeable printer;
    private static final File JOBS = new File("target/standin-jobs/0");

    @BeforeClass
    public static void startPrinter() throws Exception {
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
        PrinterData mfp = new PrinterData();
        mfp.setId(address);
        mfp.setipAdd(address);
        mfp.setName("Stand-in");
        PrinterDataManager printers = new PrinterDataManager(prefs());
        printers.add(prefs(), mfp);
        printers.setSelectedPrinter(prefs(), address, "office");
        ProfileData profile = new ProfileData(prefs(), app.getString(R.string.profilesearch1st));
        profile.setuseRawprint(true);
        profile.setProfileData(prefs());
        for (File f : JOBS.listFiles() == null ? new File[0] : JOBS.listFiles()) {
            f.delete();
        }
    }

    /** A PDF of one JPEG page per name, made as the app's own print data is. */
    private File pdf(String name, String... pages) throws Exception {
        StringBuilder out = new StringBuilder(inner(name).getPath());
        String[] jpegs = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            jpegs[i] = put(pages[i]).getPath();
        }
        assertEquals(1, new ImageProcessing().mergeJpegToPdf(Arrays.asList(jpegs), out, 1, 0, false,
                ImageProcessing.paperSize.A4.ordinal(), new int[pages.length]));
        return inner(name);
    }

    /** Prints from the preview and returns the document the printer received. */
    private byte[] print(V2BasePrintPreviewActivity preview) throws Exception {
        click(preview, R.id.PrintPreview1);
        ok();
        try { TestHosts.runUntil(() -> JOBS.list() != null && JOBS.list().length >= 2, 20000); } catch (AssertionError e) {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DBG dialog " + d + " " + d.isShowing() + " " + (d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage() : ""));
            throw e; }
        settle();
        File[] docs = JOBS.listFiles((d, n) -> !n.endsWith(".pjl"));
        assertEquals(1, docs.length);
        return Files.readAllBytes(docs[0].toPath());
    }

    @Test
    public void printStoredFile() throws Exception {
        File report = pdf("report.pdf", "p1.jpg", "p2.jpg");
        PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
        click(menu, R.id.FileSelectButton);
        Intent previewIntent = shadowOf(menu).getNextStartedActivity();
        ActivityController<V2FilePrintPreviewActivity> preview =
                Robolectric.buildActivity(V2FilePrintPreviewActivity.class, previewIntent).setup();
        settle();
        FilerActivity filer = next(preview.get(), FilerActivity.class);
        tap(filer, "report.pdf");
        Intent back = shadowOf(filer).getNextStartedActivity();
        assertEquals(V2FilePrintPreviewActivity.class.getName(), back.getComponent().getClassName());
        preview.newIntent(back);
        settle();

        assertEquals(1, ((ViewPager) preview.get().findViewById(R.id.v2previewpager)).getAdapter().getCount());
        assertTrue(preview.get().getTitle().toString().contains("Stand-in"));
        assertArrayEquals(Files.readAllBytes(report.toPath()), print(preview.get()));
    }
}
