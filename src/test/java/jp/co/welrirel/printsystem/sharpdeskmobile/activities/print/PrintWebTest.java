/*
 * Tests web-page printing through the real activities, with PageWebViewShadow replacing WebView.
 * TestHosts starts the printers per test, with chosen settings per printer, and each printer
 * writes its jobs into its own numbered folder under a temporary folder. register stores a printer
 * and selects it. The job tests follow menu, split preview, web view, capture and print, then read
 * back the PJL header and the document. The rule tests skip the web view through previewWithPages,
 * which feeds ready-made page JPEGs and their html to the preview. waitFor runs the main looper
 * and, on timeout, reports the last alert message.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.KeyEvent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.UrlReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/**
 * Web-page printing from the print menu to stand-in printers on the test hosts: one test per job,
 * then the rules the print step rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageWebViewShadow.class)
public class PrintWebTest {

    /**
     * Values set as a printer's snmp.mib. The tests treat a printer given only PCL as PCL-only,
     * and one given only PS as lacking PCL.
     */
    static final String PCL = "1.3.6.1.2.1.43.15.1.1.2.1.1=47";
    static final String PS = "1.3.6.1.2.1.43.15.1.1.2.1.2=6";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started by startPrinters and closed in tearDown. It stays null in tests that start no
     * printer.
     */
    Closeable printers;
    /**
     * Fresh for each test; printer n writes its jobs into jobs/n.
     */
    File jobs;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        jobs = tmp.newFolder("jobs");
        // The app's own preferences file, which register and the tests write settings into.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        TestHosts.connectWifi("Office");
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never call startPrinters leave this null, so there is nothing to close.
        if (printers != null) {
            printers.close();
        }
    }

    /** Starts stand-in printer n with its standard settings, changed by the n-th "key=value" ("" for none). */
    void startPrinters(String... changed) throws Exception {
        // For example, startPrinters("", "snmp.community=private") starts printer 0 with its
        // defaults and printer 1 with that one change, writing to jobs/0 and jobs/1.
        Properties[] p = new Properties[changed.length];
        for (int n = 0; n < p.length; n++) {
            p[n] = changed[n].isEmpty() ? TestHosts.printer(n) : TestHosts.printer(n, changed[n]);
            p[n].setProperty("jobs.dir", new File(jobs, "" + n).getPath());
        }
        printers = TestHosts.startPrinters(p);
    }

    /** Stores stand-in printer n and selects it: found by search (auto) or typed in by address. */
    String register(String name, int n, boolean auto) {
        PrinterData pd = new PrinterData();
        pd.setipAdd(TestHosts.printerAddresses().get(n));
        // A printer found by search gets the id "mfp-" plus its name, and a typed-in one gets its
        // address. The returned id is what later selections pass.
        pd.setId(auto ? "mfp-" + name : pd.getipAdd());
        pd.setName(name);
        PrinterDataManager pdm = new PrinterDataManager(prefs);
        pdm.add(prefs, pd);
        pdm.setSelectedPrinter(prefs, pd.getId(), "");
        return pd.getId();
    }

    static String page() {
        // The page is served on port 8080 at printer 0's address, and the shadow fetches it for
        // real.
        return "http://" + TestHosts.printerAddresses().get(0) + ":8080/";
    }

    /** Runs the main looper until done holds; on timeout tells the last message shown. */
    static void waitFor(BooleanSupplier done) throws Exception {
        try {
            // runUntil's AssertionError is replaced with one that carries the last alert message,
            // which shows why the flow stalled.
            TestHosts.runUntil(done, 30000);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; last message: " + message());
        }
    }

    /** Print menu, Web page: the split preview, which at once opens the web view. */
    static SplitPrintPreviewActivity openWebPreview() {
        PrintMenueActivity menu = Robolectric.setupActivity(PrintMenueActivity.class);
        menu.findViewById(R.id.WebPageSelectButton).performClick();
        Intent start = shadowOf(menu).getNextStartedActivity();
        // The Web page button must open the split preview.
        assertEquals(SplitPrintPreviewActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(SplitPrintPreviewActivity.class, start).setup().get();
    }

    /** In the web view the preview opened: types the address, loads it, captures it as pages. */
    static void capturePage(SplitPrintPreviewActivity preview, String url) throws Exception {
        // The preview opens WebViewActivity for result as soon as it starts. That intent is kept
        // so the web view's result can be delivered for it.
        Intent start = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), start.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(start)).setup().get();
        ((EditText) web.findViewById(R.id.urlbar)).setText(url);
        // Releasing Enter in the URL bar makes the web view load the address.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        PageWebViewShadow view = Shadow.extract(web.findViewById(R.id.WebView));
        // The shadow does not call the WebViewClient itself, so once the URL is recorded the
        // successful-load callbacks are fired by hand.
        waitFor(() -> url.equals(view.getLastLoadedUrl()));
        view.performSuccessfulPageLoadClientCallbacks();
        // The print button captures the page. The web view then finishes with RESULT_OK, and its
        // result intent is handed back to the preview.
        web.findViewById(R.id.WEBVIEW_PRINT).performClick();
        waitFor(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        shadowOf(preview).receiveResult(start, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        // The print button becomes enabled once the captured pages are in the preview.
        waitFor(() -> preview.findViewById(R.id.PrintPreview1).isEnabled());
    }

    /** Print, OK; waits for the result message and returns it. */
    static String print(Activity preview) throws Exception {
        AlertDialog confirm = open(preview, R.id.PrintPreview1);
        ok(confirm);
        // The wait ends on a shown message whose dialog is not the confirmation itself, so the
        // job's result is returned rather than the confirmation text.
        waitFor(() -> message() != null && ShadowAlertDialog.getLatestDialog() != confirm);
        return message();
    }

    /** The message of the alert on top, null while a progress dialog is on top. */
    static String message() {
        Object d = ShadowAlertDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly, and a dialog
        // that is no longer showing counts as none.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && ((AlertDialog) d).isShowing()
                ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /** The number of jobs printer p got. */
    int jobCount(int p) {
        // Each job leaves exactly one .pjl file, so counting them counts the jobs.
        return new File(jobs, "" + p).list((dir, name) -> name.endsWith(".pjl")).length;
    }

    /** Job n as printer p keeps it (ext: .pjl, .pdf, .tif). */
    String job(int p, int n, String ext) throws Exception {
        // Jobs are numbered from 1, for example job-1.pjl and job-1.pdf. ISO-8859-1 keeps every
        // byte as one character.
        return new String(Files.readAllBytes(new File(jobs, p + "/job-" + n + ext).toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Clicks the view and returns the dialog it opens. */
    static AlertDialog open(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        // The latest dialog is taken to be the one the click opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Picks item n of the list that the view opens. */
    static void choose(Activity a, int viewId, int n) {
        shadowOf(open(a, viewId)).clickOnItem(n);
    }

    /** In a settings dialog: picks item n of the list that its view opens. */
    static void choose(AlertDialog d, int viewId, int n) {
        d.findViewById(viewId).performClick();
        // The list opens as a second dialog on top of the settings dialog, so the latest dialog is
        // the one clicked.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(n);
    }

    /** N-up: item nup of the N-up list, item order of the 2-up order list. */
    static void nUp(Activity p, int nup, int order) {
        // PrintPreview14 opens the N-up settings. Both list indexes count from 0, so nUp(p, 1, 0)
        // picks the second N-up entry.
        AlertDialog d = open(p, R.id.PrintPreview14);
        choose(d, R.id.nupdialog_nup, nup);
        choose(d, R.id.nupdialog_2upseq, order);
        ok(d);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void printsAWebPageOverTheRawPort() throws Exception {
        startPrinters("");
        register("Stand-in", 0, true);
        // Raw printing is switched on directly in the preferences, without going through a
        // profile.
        prefs.edit().putBoolean("profile_useRawprint", true).commit();
        SplitPrintPreviewActivity preview = openWebPreview();
        capturePage(preview, page());

        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        // The PJL header must carry QTY=1 as its own CRLF-terminated line.
        assertTrue(job(0, 1, ".pjl").contains("@PJL SET QTY=1\r\n"));
        assertTrue(job(0, 1, ".pdf").startsWith("%PDF"));
    }

    @Test
    public void aSharedUrlOpensThePreviewAndOtherTextFallsBack() throws Exception {
        // Only the licence flag is set, so the share is handled straight away.
        prefs.edit().putBoolean("isAgreeEULA", true).commit();
        Intent shared = shareText(page());
        // A shared URL arrives at the preview with URLRECEIVE set. The preview then opens the web
        // view with that URL as its data.
        assertTrue(shared.getBooleanExtra("URLRECEIVE", false));
        SplitPrintPreviewActivity preview = Robolectric.buildActivity(SplitPrintPreviewActivity.class, shared).setup().get();
        assertEquals(page(), shadowOf(preview).getNextStartedActivityForResult().intent.getData().toString());

        Intent other = shareText("see the printer manual");
        // Text that is not a URL shows a toast, and the preview is still started with a default
        // WEBURL.
        assertEquals(preview.getString(R.string.MSG_URL_INVALID), ShadowToast.getTextOfLatestToast());
        assertEquals("http://www.google.com/", other.getStringExtra("WEBURL"));
    }

    static Intent shareText(String text) throws Exception {
        // Sends the text to UrlReceiveAction, waits for it to finish, and returns the intent it
        // started, which must target the split preview.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        UrlReceiveAction receive = Robolectric.buildActivity(UrlReceiveAction.class, send).setup().get();
        waitFor(receive::isFinishing);
        Intent start = shadowOf(receive).getNextStartedActivity();
        assertEquals(SplitPrintPreviewActivity.class.getName(), start.getComponent().getClassName());
        return start;
    }

    @Test
    public void printSettingsReachThePjlHeaderOverFtp() throws Exception {
        startPrinters("");
        register("Stand-in", 0, true);
        SplitPrintPreviewActivity p = openWebPreview();
        capturePage(p, page());

        // Indexes count from 0, so item 2 is 3 copies.
        choose(p, R.id.PrintPreview3, 2);                       // 3 copies
        choose(p, R.id.PrintPreview4, 1);                       // 2-sided
        choose(p, R.id.PrintPreview8, 2);                       // black and white
        choose(p, R.id.PrintPreview9, 0);                       // A3 wide cannot be 2-sided
        // The refused combination shows a message, and the paper size is then set to B4 instead.
        assertEquals(p.getString(R.string.MSG_REMOTESCAN_COMBINATION_ERROR), message());
        choose(p, R.id.PrintPreview9, 4);                       // B4
        choose(p, R.id.PrintPreview15, 7);                      // labels cannot be 2-sided
        choose(p, R.id.PrintPreview15, 1);                      // plain
        // Choosing labels is refused like A3 wide, so plain paper and B4 are what end up set.
        assertEquals("B4", text(p, R.id.txtYoushiSize));

        AlertDialog d = open(p, R.id.PrintPreview13);           // hold with a PIN of 5-8 digits
        ((CheckBox) d.findViewById(R.id.retentiondialog_ishold)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.retentiondialog_auth)).setChecked(true);
        ((EditText) d.findViewById(R.id.retentiondialog_password)).setText("1234");
        // A 4-digit PIN is refused and the dialog stays open. The 5-digit PIN that follows is
        // accepted.
        ok(d);
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.retentiondialog_password)).setText("12345");
        ok(d);
        assertEquals(p.getString(R.string.preview_print_retention_hold), text(p, R.id.txtRetention));

        nUp(p, 1, 1);                                           // 2-up, right to left
        d = open(p, R.id.PrintPreview18);                       // one staple, two holes
        choose(d, R.id.stapledialog_staple, 1);
        choose(d, R.id.stapledialog_punch, 1);
        ok(d);

        assertEquals(p.getString(R.string.MSG_PRINT_COMPLETE), print(p));
        String pjl = job(0, 1, ".pjl");
        // Every setting chosen above must appear in the header as its own "@PJL SET" line ending
        // in CRLF.
        for (String line : new String[] {"QTY=3", "DUPLEX=ON", "COLORMODE=BW", "PAPER=B4", "MEDIATYPE=PLAIN",
                "PAGEIMAGEINFO=TWOUP", "PAGENUPORDERINFO=RTOL", "FILING=PERMANENCE", "HOLD=STORE", "HOLDTYPE=PRIVATE",
                "BINDING=LEFTEDGE", "JOBSTAPLE=STAPLELEFT", "PUNCH=ON", "PUNCH-NUMBER=TWO", "RENDERMODEL=G1"}) {
            assertTrue(line, pjl.contains("@PJL SET " + line + "\r\n"));
        }
        assertTrue(job(0, 1, ".pdf").startsWith("%PDF"));
    }

    @Test
    public void pagesAreDeletedViewedAndAdded() throws Exception {
        startPrinters("");
        register("Stand-in", 0, true);
        SplitPrintPreviewActivity p = openWebPreview();
        capturePage(p, page());
        // The title ends with the page count in parentheses, formatted from title_page; one
        // capture of the page yields 2 pages.
        String twoPages = p.getString(R.string.title_page, 2);
        assertTrue(p.getTitle().toString().endsWith("(" + twoPages + ")"));

        p.findViewById(R.id.image).performClick();                // full-screen view of the pages
        Intent full = shadowOf(p).getNextStartedActivityForResult().intent;
        // Tapping the image opens the full-screen view for result. It loads something into its own
        // WebView, and its title is the page count alone.
        NewSplitPrintPreviewActivity view = Robolectric.buildActivity(NewSplitPrintPreviewActivity.class, full).setup().get();
        waitFor(() -> shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        assertEquals(twoPages, view.getTitle().toString());

        p.findViewById(R.id.delimage).performClick();             // delete page 1
        Intent del = shadowOf(p).getNextStartedActivityForResult().intent;
        SplitDeleteImageActivity grid = Robolectric.buildActivity(SplitDeleteImageActivity.class, new Intent(del)).setup().get();
        GridView g = grid.findViewById(R.id.grid);
        waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
        ((CheckBox) g.getAdapter().getView(0, null, g).findViewById(R.id.checkbox)).setChecked(true);
        ok(open(grid, R.id.ARRANGE_MULTI1));
        waitFor(() -> grid.getString(R.string.MSG_DEL_COMPLETE).equals(message()));
        ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
        waitFor(grid::isFinishing);
        // The grid's result is delivered back to the preview, whose title then drops to 1 page.
        shadowOf(p).receiveResult(del, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        waitFor(() -> p.getTitle().toString().endsWith("(" + p.getString(R.string.title_page, 1) + ")"));

        p.findViewById(R.id.addimage).performClick();             // add the page again
        // Capturing the page again adds 2 pages to the 1 left, which gives 3. The PDF's page tree
        // must then count 3.
        capturePage(p, page());
        waitFor(() -> p.getTitle().toString().endsWith("(" + p.getString(R.string.title_page, 3) + ")"));
        print(p);
        assertTrue(job(0, 1, ".pdf").contains("/Count 3 "));
    }

    @Test
    public void anotherPrinterIsChosenFromTheListAndWifiSettingsOpen() throws Exception {
        startPrinters("", "");
        register("First", 0, true);
        register("Second", 1, false);
        // Registering "Second" selected it, so "First" is selected again before the preview opens.
        new PrinterDataManager(prefs).setSelectedPrinter(prefs, "mfp-First", "");
        SplitPrintPreviewActivity p = openWebPreview();
        capturePage(p, page());
        // The preview shows the selected printer's name in quotes.
        assertEquals("\"First\"", text(p, R.id.PrintPreview2));

        // With entry 0 the NFC connection and entry 1 "First", index 2 picks "Second".
        choose(p, R.id.PrintPreview2, 2);                       // entry 0 is the NFC connection
        waitFor(() -> p.findViewById(R.id.PrintPreview1).isEnabled());
        assertEquals("\"Second\"", text(p, R.id.PrintPreview2));
        assertEquals(p.getString(R.string.MSG_PRINT_COMPLETE), print(p));
        assertTrue(job(1, 1, ".pdf").startsWith("%PDF"));
        // Printer 0 must have received nothing.
        assertEquals(0, jobCount(0));

        // PrintPreview12 opens the system Wi-Fi settings.
        p.findViewById(R.id.PrintPreview12).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());
    }

    // ---- rules the jobs rest on ----

    /** The preview for a printer, holding pages of the kind the web view makes (A-ratio JPEGs and their html). */
    SplitPrintPreviewActivity previewWithPages(String printerId, int pages) throws Exception {
        // The printer is selected before the preview opens, so the preview starts with it.
        new PrinterDataManager(prefs).setSelectedPrinter(prefs, printerId, "");
        SplitPrintPreviewActivity p = openWebPreview();
        // The web view the preview opens is never run. Its intent is only kept so a result can be
        // delivered for it.
        Intent web = shadowOf(p).getNextStartedActivityForResult().intent;
        File dir = tmp.newFolder();
        ArrayList<String> files = new ArrayList<>();
        for (int i = 1; i <= pages; i++) {
            // 200 by 283 pixels is close to the 1:√2 ratio of A sizes (283/200 ≈ 1.415), and each
            // page is plain white.
            Bitmap b = Bitmap.createBitmap(200, 283, Bitmap.Config.ARGB_8888);
            new Canvas(b).drawColor(Color.WHITE);
            // The pages are named preview_001.jpg, preview_002.jpg and so on, in order.
            File f = new File(dir, String.format("preview_%03d.jpg", i));
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            files.add(f.getPath());
        }
        File html = new File(dir, "preview.html");
        CreateHtml.createHtmlFileForSplit(html.getPath(), files);
        // The result's data is the html file that lists the pages, matching what the web view
        // returns.
        shadowOf(p).receiveResult(web, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(html)));
        waitFor(() -> p.findViewById(R.id.PrintPreview1).isEnabled());
        return p;
    }

    @Test
    public void printerLanguagesDecidePdfTiffOrRefusal() throws Exception {
        // Printer 0 is given PCL only, printer 1 PS only, and printer 2 the community "private";
        // the test expects no answer from printer 2.
        startPrinters("snmp.mib=" + PCL, "snmp.mib=" + PS, "snmp.community=private");
        String[] id = {register("PCL", 0, true), register("PS", 1, true), register("Silent", 2, true)};
        SplitPrintPreviewActivity p = previewWithPages(id[0], 2);  // PCL only: TIFF, N-up only after asking
        nUp(p, 1, 0);
        ok(open(p, R.id.PrintPreview1));
        // Printing 2-up to the PCL-only printer asks first. After the answer the job is sent 1-up
        // as a TIFF, and "II*" is the little-endian TIFF signature.
        waitFor(() -> p.getString(R.string.MSG_NUP_NON_CONFIRM).equals(message()));
        ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
        waitFor(() -> p.getString(R.string.MSG_PRINT_COMPLETE).equals(message()));
        assertTrue(job(0, 1, ".tif").startsWith("II*"));
        assertTrue(job(0, 1, ".pjl").contains("PAGEIMAGEINFO=ONEUP"));

        SplitPrintPreviewActivity ps = previewWithPages(id[1], 1);  // no PCL: refused
        assertEquals(ps.getString(R.string.MSG_NO_PRINTOPTION_PCL), print(ps));
        SplitPrintPreviewActivity none = previewWithPages(id[2], 1);  // no answer: network error
        assertEquals(none.getString(R.string.MSG_NETWORK_ERR), print(none));
        // Neither the refused printer nor the silent one may have received a job.
        assertEquals(0, jobCount(1) + jobCount(2));
    }

    @Test
    public void pageRangeIsCheckedAndFiltersPages() throws Exception {
        startPrinters("");
        String id = register("Stand-in", 0, false);             // typed in: no language check
        SplitPrintPreviewActivity p = previewWithPages(id, 3);
        AlertDialog d = open(p, R.id.PrintPreview11);
        ((RadioGroup) d.findViewById(R.id.rangeinputdialog_rangegroup)).check(R.id.rangeinputdialog_directinput);
        EditText pages = d.findViewById(R.id.rangeinputdialog_directrange);
        TextView error = d.findViewById(R.id.rangeinputdialog_textview);
        // A space with no comma, a range that runs backwards, a double dash and a letter must each
        // keep the dialog open with an error text.
        for (String wrong : new String[] {"1 2", "5-2", "1--3", "2a"}) {
            pages.setText(wrong);
            ok(d);
            assertTrue(wrong, d.isShowing() && error.getText().length() > 0);
        }
        // This range selects 4 pages in the order 3, 1, 2, 2, and the text is shown back exactly
        // as typed.
        pages.setText("3, 1-2, 2");
        ok(d);
        assertEquals("3, 1-2, 2", text(p, R.id.txtHanni));
        nUp(p, 1, 0);                                           // 2-up: the 4 pages on 2 sheets
        print(p);
        assertTrue(job(0, 1, ".pdf").contains("/Count 2 "));
        assertTrue(job(0, 1, ".pjl").contains("PAGEIMAGEINFO=TWOUP"));
    }

    @Test
    public void finishingOffersWhatThePrinterReports() throws Exception {
        // Printer 0 reports two entries beyond PCL and PS. The test expects it to offer two staple
        // choices and a three-hole punch, while printer 1 reports only the languages.
        startPrinters("snmp.mib=" + PCL + ";" + PS + ";1.3.6.1.2.1.43.33.1.1.3.1.1.30.1=6;1.3.6.1.2.1.43.33.1.1.3.1.2.83.1=5",
                "snmp.mib=" + PCL + ";" + PS);
        String[] id = {register("Finisher", 0, true), register("Plain", 1, true)};
        SplitPrintPreviewActivity p = previewWithPages(id[0], 1);
        AlertDialog d = open(p, R.id.PrintPreview18);
        d.findViewById(R.id.stapledialog_staple).performClick();
        // The staple list has exactly 2 entries.
        assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
        d.findViewById(R.id.stapledialog_punch).performClick();
        ListView punch = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Punch item 1 is three holes.
        assertEquals(p.getString(R.string.preview_print_punch_three), punch.getItemAtPosition(1));

        SplitPrintPreviewActivity none = previewWithPages(id[1], 1);
        // For a printer that reports none of those entries, the finishing row is hidden.
        assertEquals(View.GONE, none.findViewById(R.id.fraCompletion).getVisibility());
    }
}
