package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import standin.StandInMailServer;

/**
 * Starts the stand-in mail server with the sample mailbox and enters its account into the mail
 * settings; helpers to move through the mail screens as a user does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MailTestBase {

    protected final Context app = RuntimeEnvironment.getApplication();
    protected GreenMail server;

    @Before
    public void startServer() throws Exception {
        serve(new File(StandInMailServer.DEFAULT_DIR), 0);
    }

    @After
    public void stopServer() {
        ReceiveMailWrapper.getInstance().terminate();
        server.stop();
    }

    /** (Re)starts the server on the given mail directory, with the page size at index countIndex. */
    protected void serve(File dir, int countIndex) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StandInMailServer.start(dir, "127.0.0.1", 0, "user", "password");
        SharedPreferences pref = app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData profile = new ProfileData(pref, app.getString(R.string.profilesearch1st));
        profile.setmailSettingAccountName("user");
        profile.setmailSettingPassword("password");
        profile.setmailSettingHostName("127.0.0.1");
        profile.setmailSettingPortNumber(String.valueOf(server.getImap().getPort()));
        profile.setisMailSettingSSL(false);
        profile.setMailSettingDisplayCountIndex(countIndex);
        profile.setMailSettingDefaultDisplayIndex(0);
        profile.setProfileData(pref);
    }

    protected ProfileData profile() {
        return new ProfileData(app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE), app.getString(R.string.profilesearch1st));
    }

    /** Print → E-mail → the split print preview → the inbox, once its list is shown. */
    protected InboxActivity openInbox() throws Exception {
        PrintMenueActivity menu = Robolectric.buildActivity(PrintMenueActivity.class).setup().get();
        menu.findViewById(R.id.EmailSelectButton).performClick();
        InboxActivity inbox = (InboxActivity) next(next(menu));
        settle();
        return inbox;
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the latest progress dialog has gone. */
    protected static void settle() throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog && d.isShowing());
        });
    }

    /** Message of the alert shown last (not a progress dialog). */
    protected static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The inbox rows as shown: the FromName text, and " | subject" for mails; hidden rows are left out. */
    protected static List<String> rows(Activity inbox) {
        ListView list = inbox.findViewById(R.id.InboxList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView from = row.findViewById(R.id.FromName);
            TextView subject = row.findViewById(R.id.InboxSubject);
            if (from.getVisibility() == View.VISIBLE) {
                rows.add(from.getText() + (subject.getVisibility() == View.VISIBLE ? " | " + subject.getText() : ""));
            }
        }
        return rows;
    }

    /** Subjects of the mail rows, top down. */
    protected static List<String> subjects(Activity inbox) {
        List<String> subjects = new ArrayList<>();
        for (String row : rows(inbox)) {
            if (row.contains(" | ")) {
                subjects.add(row.substring(row.indexOf(" | ") + 3));
            }
        }
        return subjects;
    }

    /** Taps the first row whose text starts with or contains the given text, and waits for the result. */
    protected static void tap(Activity inbox, String text) throws InterruptedException {
        ListView list = inbox.findViewById(R.id.InboxList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView from = row.findViewById(R.id.FromName);
            TextView subject = row.findViewById(R.id.InboxSubject);
            if (list.getAdapter().isEnabled(i) && (from.getText().toString().startsWith(text) || subject.getText().toString().equals(text))) {
                list.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(inbox));
    }

    /** Taps the mail with the given subject and returns the mail text screen once it is shown. */
    protected EmailTextActivity openMail(InboxActivity inbox, String subject) throws Exception {
        tap(inbox, subject);
        EmailTextActivity text = (EmailTextActivity) next(inbox);
        settle();
        return text;
    }

    /** Picks an entry of an inbox options-menu choice dialog and waits for the list. */
    protected static void choose(Activity inbox, int menuItem, int index) throws Exception {
        shadowOf(inbox).clickMenuItem(menuItem);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        settle();
    }

    /** The HTML the mail text screen shows. */
    protected static String preview(Activity text) throws Exception {
        return new String(Files.readAllBytes(new File(text.getCacheDir(), "preview.html").toPath()), StandardCharsets.UTF_8);
    }
}
