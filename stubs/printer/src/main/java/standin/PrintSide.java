/*
 * Print side of the stand-in printer (not part of the app): a raw receiver (port 9100 by default)
 * and an anonymous FTP server (Apache FtpServer, active mode) that take print jobs, and a web page
 * for the app's web-page print. Each job is kept in the folder "jobs.dir" as job-N.pjl (the PJL
 * lines) and job-N.pdf / job-N.tif (the document cut out after ENTER LANGUAGE and before the
 * end-of-job sequence).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class PrintSide implements Closeable {

    /** The PJL universal exit language sequence. */
    private static final byte[] UEL = "\u001B%-12345X".getBytes(StandardCharsets.ISO_8859_1);

    private final StandInPrinter printer;
    private final File jobsDir;
    private final AtomicInteger jobCount = new AtomicInteger();
    private ServerSocket raw;
    private FtpServer ftp;
    private HttpServer web;

    public PrintSide(StandInPrinter printer) {
        this.printer = printer;
        this.jobsDir = new File(printer.get("jobs.dir").isEmpty() ? "target/standin-jobs" : printer.get("jobs.dir"));
    }

    public PrintSide start() throws IOException {
        jobsDir.mkdirs();
        InetAddress address = InetAddress.getByName(printer.get("address"));
        raw = new ServerSocket(Integer.parseInt(printer.get("raw.port")), 50, address);
        Thread t = new Thread(this::acceptRaw, "standin-raw");
        t.setDaemon(true);
        t.start();
        startFtp();
        web = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(printer.get("web.port"))), 0);
        web.createContext("/", ex -> {
            byte[] page = webPage().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        return this;
    }

    /** Address of the web page this side serves. */
    public String webUrl() {
        return "http://" + printer.get("address") + ":" + printer.get("web.port") + "/";
    }

    @Override
    public void close() {
        try {
            raw.close();
        } catch (IOException ignore) {
        }
        ftp.stop();
        web.stop(0);
    }

    private void acceptRaw() {
        while (!raw.isClosed()) {
            try (Socket s = raw.accept(); InputStream in = s.getInputStream()) {
                // The bytes of each connection are only written to the jobs folder by keep and
                // nothing is printed, unlike a real printer, which prints a job it receives on its
                // raw port; nothing is written back on the socket before it closes.
                keep(in.readAllBytes());
            } catch (IOException e) {
                // closed, or the sender went away: wait for the next job
            }
        }
    }

    private void startFtp() throws IOException {
        File spool = new File(jobsDir, "ftp-spool");
        spool.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(printer.get("address"));
        listener.setPort(Integer.parseInt(printer.get("ftp.port")));
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(spool.getAbsolutePath());
        anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
        try {
            factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
            factory.getUserManager().save(anonymous);
        } catch (FtpException e) {
            throw new IOException(e);
        }
        // a map FtpServer can clear when it stops
        factory.setFtplets(new java.util.HashMap<>(Collections.singletonMap("jobs", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws IOException {
                File stored = new File(spool, request.getArgument());
                // An uploaded file is turned into job files by keep and then deleted from the
                // spool; a real printer prints a job sent to it by FTP, while this one only stores
                // it.
                keep(Files.readAllBytes(stored.toPath()));
                stored.delete();
                return FtpletResult.DEFAULT;
            }
        })));
        ftp = factory.createServer();
        try {
            ftp.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    /** Splits one job into its PJL lines and its document and keeps both. */
    void keep(byte[] job) throws IOException {
        if (job.length == 0) {
            return;
        }
        int n = jobCount.incrementAndGet();
        int enter = indexOf(job, "@PJL ENTER LANGUAGE".getBytes(StandardCharsets.ISO_8859_1), 0);
        int start = enter < 0 ? 0 : indexOf(job, "\n".getBytes(StandardCharsets.ISO_8859_1), enter) + 1;
        int end = lastIndexOf(job, concat(UEL, "@PJL EOJ".getBytes(StandardCharsets.ISO_8859_1)));
        if (end < start) {
            end = job.length;
        }
        ByteArrayOutputStream pjl = new ByteArrayOutputStream();
        pjl.write(job, 0, start);
        pjl.write(job, end, job.length - end);
        String lines = new String(pjl.toByteArray(), StandardCharsets.UTF_8).replace("\u001B%-12345X", "");
        Files.write(new File(jobsDir, "job-" + n + ".pjl").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        byte[] doc = java.util.Arrays.copyOfRange(job, start, end);
        String ext = startsWith(doc, "%PDF") ? ".pdf" : (startsWith(doc, "II*") || startsWith(doc, "MM")) ? ".tif" : ".bin";
        Files.write(new File(jobsDir, "job-" + n + ext).toPath(), doc);
    }

    private static boolean startsWith(byte[] data, String head) {
        byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
        return data.length >= h.length && indexOf(data, h, 0) == 0;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            if (matches(data, what, i)) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOf(byte[] data, byte[] what) {
        for (int i = data.length - what.length; i >= 0; i--) {
            if (matches(data, what, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matches(byte[] data, byte[] what, int at) {
        for (int j = 0; j < what.length; j++) {
            if (data[at + j] != what[j]) {
                return false;
            }
        }
        return true;
    }

    /** The page the web-page print job loads: the printer's own notice board. */
    private String webPage() {
        // The page is built only from the model and location settings plus forty identical
        // notices; it is not a real printer's web interface.
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
                .append(printer.get("model")).append("</title></head><body>\n<h1>").append(printer.get("model"))
                .append("</h1>\n<p>Location: ").append(printer.get("location")).append("</p>\n");
        for (int i = 1; i <= 40; i++) {
            html.append("<p>Notice ").append(i).append(": paper is refilled every morning.</p>\n");
        }
        return html.append("</body></html>\n").toString();
    }
}
