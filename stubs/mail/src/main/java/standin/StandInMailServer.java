package standin;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in mail server: a GreenMail IMAP server (plain IMAP, no SSL) with one account, whose
 * folders are filled from a directory of .eml files.
 *
 * Each directory under the mail directory is one IMAP folder: "INBOX" (or the directory itself) is the inbox,
 * "INBOX/Archive" becomes INBOX.Archive, "Work" becomes the top-level folder Work. Each folder
 * gets its .eml files in the order of their Date header, with that date as INTERNALDATE (a mail
 * without Date gets the time of start, so it counts as today's); a mail with a "Status:" header
 * holding R (the mbox convention for read) is stored as \Seen.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInMailServer
 *        [-Dexec.args=<mail directory>] [-Dmail.bind=127.0.0.1 -Dmail.port=3143 -Dmail.user=user -Dmail.password=password]
 */
public class StandInMailServer {

    public static final String DEFAULT_DIR = "stubs/mail/mailbox";

    public static void main(String[] args) throws Exception {
        GreenMail server = start(new File(args.length > 0 ? args[0] : DEFAULT_DIR), System.getProperty("mail.bind", "127.0.0.1"),
                Integer.getInteger("mail.port", 3143), System.getProperty("mail.user", "user"),
                System.getProperty("mail.password", "password"));
        System.out.println("IMAP on " + server.getImap().getServerSetup().getBindAddress() + ":" + server.getImap().getPort()
                + ", account " + System.getProperty("mail.user", "user") + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    /** Starts the server (port 0 = any free port) and delivers the directory's mails. */
    public static GreenMail start(File dir, String bind, int port, String user, String password) throws Exception {
        GreenMail server = new GreenMail(new ServerSetup(port, bind, ServerSetup.PROTOCOL_IMAP));
        server.start();
        GreenMailUser account = server.setUser(user + "@localhost", user, password);
        ImapHostManager host = server.getManagers().getImapHostManager();
        load(host, account, dir, "");
        return server;
    }

    private static void load(ImapHostManager host, GreenMailUser account, File dir, String name) throws Exception {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IllegalArgumentException("no mail directory: " + dir);
        }
        Arrays.sort(children);
        Session session = Session.getInstance(new Properties());
        List<MimeMessage> mails = new ArrayList<>();
        for (File child : children) {
            if (child.isDirectory()) {
                String sub = name.isEmpty() ? child.getName() : name + host.getHierarchyDelimiter() + child.getName();
                if (!sub.equalsIgnoreCase("INBOX")) {
                    host.createMailbox(account, sub);
                }
                load(host, account, child, sub);
            } else if (child.getName().endsWith(".eml")) {
                try (InputStream in = new FileInputStream(child)) {
                    mails.add(new MimeMessage(session, in));
                }
            }
        }
        if (mails.isEmpty()) {
            return;
        }
        Date now = new Date();
        mails.sort((a, b) -> dateOf(a, now).compareTo(dateOf(b, now)));
        MailFolder folder = name.isEmpty() || name.equalsIgnoreCase("INBOX") ? host.getInbox(account) : host.getFolder(account, name);
        for (MimeMessage mail : mails) {
            String status = mail.getHeader("Status", null);
            Flags flags = status != null && status.contains("R") ? new Flags(Flags.Flag.SEEN) : new Flags();
            folder.appendMessage(mail, flags, dateOf(mail, now));
        }
    }

    private static Date dateOf(MimeMessage mail, Date now) {
        try {
            Date sent = mail.getSentDate();
            return sent != null ? sent : now;
        } catch (Exception e) {
            return now;
        }
    }
}
