/*
 * Scan side of the stand-in printer (not part of the app). On the remote-scan port it answers the
 * app's EOSA calls (GetJobSettableElements, GetDeviceStatus, RequestUISessionId, SetDeviceContext,
 * ExecuteJob, GetJobStatus, ResumeJob, CancelJob, ReleaseUISessionId) from a small state: the UI
 * session, the device context, the job and its status; a call out of turn gets the error the app
 * handles. A job renders its pages and sends them by FTP to the FtpHost, user and password of the
 * request before it reports FINISHED. On the HTTP side it keeps an address book (the pages the app
 * posts its "Desktop" entry to) and a panel: POST /panel/send?entry=NAME scans to an address entry,
 * /panel/jam and /panel/clear jam the feeder and clear it, /panel/busy and /panel/free take the
 * panel for a local user (remote scan not ready) and give it back, /panel/original?platen=..&feeder=.. puts
 * originals on the glass and in the feeder, GET /panel/status shows its state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ScanSide implements Closeable {

    private final StandInPrinter printer;
    private final HttpServer web;
    private HttpServer eosa;

    // state of the remote scan
    private String uiSessionId = null;
    private boolean deviceContext = false;
    private String remoteScanHost = "";
    private String remoteScanCode = "";
    private String jobId = null;
    private String jobStatus = "";
    private Thread job;
    private boolean resumed = false;
    private int jobCount = 0;
    /** Parameters of the last ExecuteJob and ResumeJob, as received. */
    private Map<String, String> lastExecuteJob = new LinkedHashMap<>();
    private Map<String, String> lastResumeJob = new LinkedHashMap<>();
    /** Every EOSA call received, "Name" or "Name:errorCode". */
    private final List<String> calls = new ArrayList<>();

    // the panel: what lies on the glass and in the feeder, a jam
    private String platen;
    private String feeder;
    private boolean jam = false;
    /** The panel is in use on the MFP itself: no remote scan can begin. */
    private boolean busy = false;

    /** Address book: entry name -> form fields (ggt_textbox(N) -> value). */
    private final Map<String, Map<String, String>> addressBook = new LinkedHashMap<>();

    /** @param sides the sides started before; the address book and panel go on the HTTP side's server */
    public ScanSide(StandInPrinter printer, List<Closeable> sides) {
        this.printer = printer;
        HttpServer server = null;
        for (Closeable side : sides) {
            if (side instanceof HttpSide) {
                server = ((HttpSide) side).getServer();
            }
        }
        this.web = server;
        this.platen = printer.get("scan.platen");
        this.feeder = printer.get("scan.feeder");
    }

    public ScanSide start() throws IOException {
        eosa = HttpServer.create(new InetSocketAddress(printer.get("address"), Integer.parseInt(printer.get("remotescan.port"))), 0);
        eosa.createContext("/", this::eosa);
        eosa.start();
        web.createContext("/addressentry_desktop_nst.html", ex -> address(ex, "add"));
        web.createContext("/addressentry_desktop_nst_edit.html", ex -> address(ex, "mod"));
        web.createContext("/addressdelete_nst.html", ex -> address(ex, "del"));
        web.createContext("/panel/", this::panel);
        return this;
    }

    @Override
    public void close() {
        eosa.stop(0);
        for (String path : new String[] {"/addressentry_desktop_nst.html", "/addressentry_desktop_nst_edit.html",
                "/addressdelete_nst.html", "/panel/"}) {
            try {
                web.removeContext(path);
            } catch (IllegalArgumentException ignore) {
            }
        }
        Thread t;
        synchronized (this) {
            t = job;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    /** The vkey that goes with a UI session: SHA-256 of the session id, lower-case hex. */
    static String vkey(String session) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- EOSA

    private void eosa(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String name = path.replaceAll("^/mfp(scan|common)/([A-Za-z]+)/v1$", "$2");
        String body;
        synchronized (this) {
            try {
                body = call(name, q);
                calls.add(name);
            } catch (EosaError e) {
                calls.add(name + ":" + e.getMessage());
                body = "<error><code>" + e.getMessage() + "</code><message>" + e.getMessage() + "</message></error>";
            }
        }
        // Errors come with status 200, like the results.
        reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private static class EosaError extends Exception {
        EosaError(String code) {
            super(code);
        }
    }

    private String call(String name, Map<String, String> q) throws EosaError {
        switch (name) {
            case "GetJobSettableElements":
                return "<result><GetJobSettableElementsResponse><xml-doc-out><complex>" + settable()
                        + "</complex></xml-doc-out></GetJobSettableElementsResponse></result>";
            case "GetDeviceStatus":
                return "<result><GetDeviceStatusResponse>"
                        + "<original><property sys-name=\"Source\">platen</property><property sys-name=\"Size\">" + platen + "</property></original>"
                        + "<original><property sys-name=\"Source\">feeder</property><property sys-name=\"Size\">" + (jam ? "JAM" : feeder) + "</property></original>"
                        + "<scanInfo><property sys-name=\"CurrentMode\">" + (deviceContext ? "remoteScanJob" : "home") + "</property>"
                        + "<feeder><property sys-name=\"DetectableMinWidth\">" + printer.get("scan.detectable.width") + "</property>"
                        + "<property sys-name=\"DetectableMinHeight\">" + printer.get("scan.detectable.height") + "</property></feeder></scanInfo>"
                        + "</GetDeviceStatusResponse></result>";
            case "RequestUISessionId":
                if (uiSessionId != null) {
                    throw new EosaError("ServerBusy");
                }
                uiSessionId = UUID.randomUUID().toString();
                return "<result><RequestUISessionIdResponse><uiSessionId>" + uiSessionId + "</uiSessionId></RequestUISessionIdResponse></result>";
            case "SetDeviceContext":
                checkVkey(q);
                if ("true".equals(q.get("enableRemoteScanJob"))) {
                    if (busy) {
                        throw new EosaError("RemoteScanNotReady");
                    }
                    if (q.get("remoteScanHost") == null || q.get("remoteScanCode") == null) {
                        throw new EosaError("InvalidArgs");
                    }
                    deviceContext = true;
                    remoteScanHost = q.get("remoteScanHost");
                    remoteScanCode = q.get("remoteScanCode");
                } else {
                    deviceContext = false;
                }
                return "<result><SetDeviceContextResponse/></result>";
            case "ExecuteJob":
                checkVkey(q);
                if (!deviceContext) {
                    throw new EosaError("AccessDenied");
                }
                if (job != null) {
                    throw new EosaError("LimitReached");
                }
                checkJobArgs(q);
                lastExecuteJob = q;
                jobId = Integer.toString(++jobCount);
                jobStatus = "QUEUED";
                resumed = false;
                final Map<String, String> request = q;
                job = new Thread(() -> runJob(request), "standin-scan-job");
                job.start();
                return "<result><ExecuteJobResponse><jobId>" + jobId + "</jobId></ExecuteJobResponse></result>";
            case "GetJobStatus":
                checkJob(q);
                return "<result><GetJobStatusResponse><status>" + jobStatus + "</status><skippedPageCount>0</skippedPageCount></GetJobStatusResponse></result>";
            case "ResumeJob":
                checkJob(q);
                if (!"SCANNED".equals(jobStatus)) {
                    throw new EosaError("OperationFailed");
                }
                lastResumeJob = q;
                resumed = true;
                notifyAll();
                return "<result><ResumeJobResponse><jobId>" + jobId + "</jobId></ResumeJobResponse></result>";
            case "CancelJob":
                checkJob(q);
                if (job == null) {
                    throw new EosaError("ResourceNotFound");
                }
                jobStatus = "CANCELED";
                job.interrupt();
                return "<result><CancelJobResponse><jobId>" + jobId + "</jobId></CancelJobResponse></result>";
            case "ReleaseUISessionId":
                if (uiSessionId == null || !uiSessionId.equals(q.get("uiSessionId"))) {
                    throw new EosaError("InvalidArgs");
                }
                uiSessionId = null;
                deviceContext = false;
                return "<result><ReleaseUISessionIdResponse/></result>";
            default:
                throw new EosaError("ActionNotSupported");
        }
    }

    private void checkVkey(Map<String, String> q) throws EosaError {
        if (uiSessionId == null || !vkey(uiSessionId).equals(q.get("vkey"))) {
            throw new EosaError("VKeyIsNotValid");
        }
    }

    private void checkJob(Map<String, String> q) throws EosaError {
        if (jobId == null || !jobId.equals(q.get("jobid"))) {
            throw new EosaError("ResourceNotFound");
        }
    }

    /** Every offered setting the request names must hold an offered value; the FTP target is required. */
    private void checkJobArgs(Map<String, String> q) throws EosaError {
        for (String key : new String[] {"FileName", "FtpHost", "FtpUsername", "FtpPassword", "FileFormat"}) {
            if (q.get(key) == null || q.get(key).isEmpty()) {
                throw new EosaError("InvalidArgs");
            }
        }
        for (Map.Entry<String, String> e : q.entrySet()) {
            String allowed = printer.get("scan.setting." + e.getKey());
            if (allowed.isEmpty() || allowed.contains(":")) {
                continue;
            }
            if (!("," + allowed.replace("*", "") + ",").contains("," + e.getValue() + ",")) {
                throw new EosaError("InvalidArgs");
            }
        }
        if ("manual".equals(q.get("OriginalSize")) && (q.get("ManualSizeX") == null || q.get("ManualSizeY") == null)) {
            throw new EosaError("InvalidArgs");
        }
        if ("auto".equals(q.get("OriginalSize")) && "unknown".equals(platen) && "unknown".equals(feeder)) {
            throw new EosaError("OriginalNotDetected");
        }
    }

    /**
     * The settings on offer: those "scan.settings" names, each from its "scan.setting.NAME" line;
     * "a,b*,c" lists the values with the default marked, "default:min-max" is a number.
     */
    private String settable() {
        StringBuilder sb = new StringBuilder();
        for (String name : printer.get("scan.settings").split(",")) {
            String value = printer.get("scan.setting." + name);
            sb.append("<property sys-name=\"").append(name).append("\">");
            if (value.matches("-?\\d+:-?\\d+--?\\d+")) {
                String[] p = value.split("[:-]", 3);
                sb.append("<value>").append(p[0]).append("</value><appInfo><hasConstraint name=\"minValue\">").append(p[1])
                        .append("</hasConstraint><hasConstraint name=\"maxValue\">").append(p[2]).append("</hasConstraint></appInfo>");
            } else {
                String def = "";
                StringBuilder list = new StringBuilder();
                for (String v : value.split(",")) {
                    if (v.endsWith("*")) {
                        v = v.substring(0, v.length() - 1);
                        def = v;
                    }
                    list.append("<allowed>").append(v).append("</allowed>");
                }
                sb.append("<value>").append(def).append("</value><allowedValueList>").append(list).append("</allowedValueList>");
            }
            sb.append("</property>");
        }
        return sb.toString();
    }

    /** The job: QUEUED ("scan.warmup" ms), STARTED, a jam if one is set (STOPPED, SCANNED after /panel/clear, on after ResumeJob), the upload, FINISHED. */
    private void runJob(Map<String, String> q) {
        try {
            Thread.sleep(Long.parseLong(printer.get("scan.warmup").isEmpty() ? "300" : printer.get("scan.warmup")));
            synchronized (this) {
                jobStatus = "STARTED";
                if (jam) {
                    jobStatus = "STOPPED";
                    while (jam) {
                        wait();
                    }
                    jobStatus = "SCANNED";
                    while (!resumed) {
                        wait();
                    }
                    jobStatus = "STARTED";
                }
            }
            String format = q.get("FileFormat");
            String host = q.get("FtpHost");
            int colon = host.lastIndexOf(':');
            send(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)), q.get("FtpUsername"),
                    q.get("FtpPassword"), q.get("FileName"), format, "monochrome".equals(q.get("ColorMode")));
            synchronized (this) {
                jobStatus = "FINISHED";
            }
        } catch (InterruptedException e) {
            // cancelled: the status is CANCELED already
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                jobStatus = "ERROR";
            }
        } finally {
            synchronized (this) {
                job = null;
            }
        }
    }

    /**
     * Renders the pages ("scan.pages", one page image each) in the format asked for and stores them
     * by FTP: JPEG one file per page, TIFF and PDF one file.
     */
    private void send(String host, int port, String user, String password, String fileName, String format, boolean mono)
            throws IOException {
        // The pages are drawn by render from the file name, not scanned: how many there are comes
        // only from scan.pages, whatever the panel says lies on the glass or in the feeder. A real
        // scanner sends images of the originals it reads.
        int pages = Math.max(1, Integer.parseInt(printer.get("scan.pages").isEmpty() ? "1" : printer.get("scan.pages")));
        List<BufferedImage> images = new ArrayList<>();
        for (int i = 1; i <= pages; i++) {
            images.add(render(fileName + " page " + i, mono));
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        if ("jpeg".equals(format)) {
            for (int i = 0; i < pages; i++) {
                files.put(fileName + (pages > 1 ? "_" + (i + 1) : "") + ".jpg", jpeg(images.get(i)));
            }
        } else if ("tiff".equals(format)) {
            files.put(fileName + ".tif", tiff(images));
        } else {
            files.put(fileName + ".pdf", pdf(images));
        }
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(10000);
        ftp.connect(host, port);
        try {
            if (!ftp.login(user, password)) {
                throw new IOException("login refused");
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                if (!ftp.storeFile(f.getKey(), new ByteArrayInputStream(f.getValue()))) {
                    throw new IOException("STOR refused: " + ftp.getReplyString());
                }
            }
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }

    /** A page: white paper with a frame, a title line and a few text lines. */
    private static BufferedImage render(String title, boolean mono) {
        // Every page is 420 by 594 pixels whatever OriginalSize or any other job setting says;
        // only ColorMode changes the output, through mono. On a real scanner, the image size
        // follows the original and the settings chosen.
        BufferedImage img = new BufferedImage(420, 594, mono ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(mono ? Color.BLACK : new Color(0x1F4E9A));
        g.drawRect(20, 20, img.getWidth() - 40, img.getHeight() - 40);
        g.drawString(title, 40, 60);
        g.setColor(Color.DARK_GRAY);
        for (int y = 100; y < 540; y += 24) {
            g.fillRect(40, y, 300 + (y * 7) % 40, 8);
        }
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] tiff(List<BufferedImage> images) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.prepareWriteSequence(null);
            for (BufferedImage img : images) {
                writer.writeToSequence(new IIOImage(img, null, null), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return out.toByteArray();
    }

    /**
     * A PDF with one page per image, each a JPEG (DCTDecode) drawn over the whole page. Its header line
     * carries the mark by which the app's PDF reader (logic/image/PDF.read) knows a printer's scanned PDF.
     */
    private static byte[] pdf(List<BufferedImage> images) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = images.size();
        // objects: 1 catalog, 2 pages, then per page: page, content, image
        write(out, "%PDF-1.4 %Sharp Scanned\n");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");
        for (int i = 0; i < n; i++) {
            BufferedImage img = images.get(i);
            int w = img.getWidth();
            int h = img.getHeight();
            byte[] jpg = jpeg(img);
            int page = 3 + 3 * i;
            offsets.add(out.size());
            write(out, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (page + 1)
                    + " 0 R /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> >>\nendobj\n");
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n";
            offsets.add(out.size());
            write(out, (page + 1) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "endstream\nendobj\n");
            offsets.add(out.size());
            write(out, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace " + (img.getType() == BufferedImage.TYPE_BYTE_GRAY ? "/DeviceGray" : "/DeviceRGB")
                    + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpg.length + " >>\nstream\n");
            out.write(jpg);
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ---------------------------------------------------------------- address book and panel

    /** The address book pages: add, modify or delete the "Desktop" entry named in the form. */
    private void address(HttpExchange ex, String action) throws IOException {
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String p;
        synchronized (this) {
            String name = form.get("del".equals(action) ? "ggt_textbox(1)" : "ggt_textbox(4)");
            if (name == null || name.isEmpty()) {
                p = "<p class=\"err\">Enter a name.</p>";
            } else if ("del".equals(action)) {
                p = addressBook.remove(name) != null ? "<p class=\"ok\">Deleted.</p>" : "<p class=\"err\">No such entry.</p>";
            } else if ("add".equals(action) && addressBook.containsKey(name)) {
                p = "<p class=\"err\">[949] " + name + " is registered already.</p>";
            } else {
                addressBook.put(name, form);
                p = "<p class=\"ok\">Registered.</p>";
            }
        }
        reply(ex, 200, "text/html", "<html><head><title>Address Book</title></head><body>\n<div id=\"main\">\n" + p
                + "\n</div>\n</body></html>\n");
    }

    private void panel(HttpExchange ex) throws IOException {
        String what = ex.getRequestURI().getPath().substring("/panel/".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (what) {
            case "send": {
                Map<String, String> entry;
                synchronized (this) {
                    entry = addressBook.get(q.get("entry"));
                }
                if (entry == null) {
                    reply(ex, 404, "text/plain", "no such entry\n");
                    return;
                }
                String name = "Scan_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                try {
                    send(entry.get("ggt_textbox(9)"), Integer.parseInt(entry.get("ggt_textbox(10)")), entry.get("ggt_textbox(16)"),
                            entry.get("ggt_textbox(17)"), name, q.getOrDefault("format", "pdf"), false);
                } catch (IOException | RuntimeException e) {
                    reply(ex, 500, "text/plain", "sending failed: " + e + "\n");
                    return;
                }
                reply(ex, 200, "text/plain", "sent " + name + "\n");
                return;
            }
            case "jam":
            case "clear":
                synchronized (this) {
                    jam = "jam".equals(what);
                    notifyAll();
                }
                break;
            case "busy":
            case "free":
                synchronized (this) {
                    busy = "busy".equals(what);
                }
                break;
            case "original":
                synchronized (this) {
                    platen = q.getOrDefault("platen", platen);
                    feeder = q.getOrDefault("feeder", feeder);
                }
                break;
            case "status":
                reply(ex, 200, "text/plain", status());
                return;
            default:
                reply(ex, 404, "text/plain", "unknown\n");
                return;
        }
        reply(ex, 200, "text/plain", "ok\n");
    }

    /**
     * The state as "name=value" lines: session, context, job, status, the calls received
     * (calls=Name,Name:errorCode,...), execute.PARAM and resume.PARAM of the last ExecuteJob and
     * ResumeJob, entry.NAME.FIELD of the address book.
     */
    private synchronized String status() {
        StringBuilder sb = new StringBuilder();
        sb.append("session=").append(uiSessionId == null ? "" : uiSessionId).append('\n');
        sb.append("context=").append(deviceContext).append('\n');
        sb.append("host=").append(remoteScanHost).append('\n');
        sb.append("code=").append(remoteScanCode).append('\n');
        sb.append("job=").append(jobId == null ? "" : jobId).append('\n');
        sb.append("status=").append(jobStatus).append('\n');
        sb.append("calls=").append(String.join(",", calls)).append('\n');
        for (Map.Entry<String, String> e : lastExecuteJob.entrySet()) {
            sb.append("execute.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        for (Map.Entry<String, String> e : lastResumeJob.entrySet()) {
            sb.append("resume.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        for (Map.Entry<String, Map<String, String>> entry : addressBook.entrySet()) {
            for (Map.Entry<String, String> e : entry.getValue().entrySet()) {
                sb.append("entry.").append(entry.getKey()).append('.').append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** name=value pairs of a query or form, decoded (a later name wins). */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
