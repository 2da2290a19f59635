/*
 * Exercises the settings screens under Robolectric by opening them as a user would, from the top
 * menu through the settings menu. It checks what they save into the "SharpdeskM" preferences and
 * the messages their dialogs show. Navigation goes through tap and started: they click a view,
 * idle the main looper, assert which activity the Intent names and build a fresh instance from
 * that Intent. The jobs tests cover saving and reopening forms, the per-network default printer,
 * adding printers over the network through TestHosts, reordering and deleting. The rules tests
 * enter bad values and compare the save dialog's text with one built by msg. Printers are seeded
 * with store and read back through PrinterDataManager and names.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.TestHosts;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.OnlineHelpActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.VersionInfomationActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/** The settings jobs, run from the top menu's Settings button, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed state and read results straight from this file through ProfileData and
     * PrinterDataManager, so it has to be the file the activities use.
     */
    private final SharedPreferences pref = app.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

    // ---- jobs

    @Test
    public void settingsMenuOpensItsScreensAndGatesThePrinterScreen() {
        // Each tap asserts that the started Intent names the expected screen and builds that
        // screen, so a wrong button mapping fails here.
        SettingMenueActivity menu = menu();
        tap(menu, R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        tap(menu, R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        tap(menu, R.id.EmailSettingButton, MailSettingActivity.class);

        // The printer screen is gated: tapping its button first requests coarse location instead
        // of opening the list.
        menu.findViewById(R.id.DeviceSettingButton).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        // Consumes one queued start, if any, so that later getNextStartedActivity calls only see
        // starts that follow the permission result.
        shadowOf(menu).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission is granted but location is switched off, so the permission result leads
        // to a dialog asking for location instead of to the printer list.
        gps(false);
        // Delivers the permission result by hand; the grant value 0 equals
        // PackageManager.PERMISSION_GRANTED.
        menu.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        assertEquals(app.getString(R.string.MSG_SETTING_LOCATION), message());
        // Confirming the dialog starts the system location settings, which the next line picks up.
        ok();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        gps(true);
        // Returning from the location settings with location now on opens the printer list,
        // completing the gate.
        shadowOf(menu).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(DeviceSelectActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileIsSavedAndShownOnReopening() {
        ProfileInfomationActivity form = tap(menu(), R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        // A new profile's search string starts as the first search profile's name resource.
        assertEquals(app.getString(R.string.profilesearch1st), text(form, R.id.ProfileSearch));
        type(form, R.id.DeviceName, "Desk phone");
        type(form, R.id.ProfileSearch, "Desk");
        type(form, R.id.ProfileFtpUserName, "alice");
        type(form, R.id.ProfileFtpPassword, "s3cret!");
        type(form, R.id.ProfileUserName, "Alice");
        type(form, R.id.ProfileJobName, "Reports");
        form.findViewById(R.id.profileSave).performClick();
        // A save that passes every check finishes the form; the rules tests below assert the
        // opposite for failing saves.
        assertTrue(form.isFinishing());

        // A new form, built by going through the menu again, shows the values, which proves they
        // were stored and not just kept in the old views.
        form = tap(menu(), R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        assertEquals("Desk phone", text(form, R.id.DeviceName));
        assertEquals("Desk", text(form, R.id.ProfileSearch));
        assertEquals("alice", text(form, R.id.ProfileFtpUserName));
        assertEquals("s3cret!", text(form, R.id.ProfileFtpPassword));
        assertEquals("Alice", text(form, R.id.ProfileUserName));
        assertEquals("Reports", text(form, R.id.ProfileJobName));
        // The login-name authentication choice is checked on reopening, though this test never
        // touched it.
        assertTrue(((RadioButton) form.findViewById(R.id.ProfileAuthentication_LoginName)).isChecked());
    }

    @Test
    public void applicationSettingsAreSavedAndPrintSettingsReset() {
        // Seeds a paper size of 3 so the save below can be seen resetting print settings to -1.
        ProfileData stored = new ProfileData(pref, "");
        stored.setprintPaperSize(3);
        stored.setProfileData(pref);
        ApplicationInformationActivity form = tap(menu(), R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        ((CheckBox) form.findViewById(R.id.profilemfpautoselect)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.profileuserawprint)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.profileissaveprintsetting)).setChecked(false);
        // The empty middle line is dropped on save, so "private\n\nlab" is stored as
        // "private\nlab".
        type(form, R.id.ProfileCommunityString, "private\n\nlab");
        type(form, R.id.profilesendjobtimeout, "120");
        form.findViewById(R.id.profileautoaddnamebutton).performClick();
        // Picks the second item of the automatic-naming list; it is stored as 1 and shown as the
        // IP address label when the form reopens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        form.findViewById(R.id.profilenfcActionButton).performClick();
        // Picks the fourth item of the NFC action list; it is stored as 3 and shown as the scan
        // label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        form.findViewById(R.id.profileretentionbutton).performClick();
        AlertDialog retention = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) retention.findViewById(R.id.retentiondialog_ishold)).setChecked(true);
        ((CheckBox) retention.findViewById(R.id.retentiondialog_auth)).setChecked(true);
        ((EditText) retention.findViewById(R.id.retentiondialog_password)).setText("123");
        // A three-digit retention password is refused: the dialog stays open and shows the length
        // error in its own text view, not in a new dialog.
        retention.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.MSG_FORMAT_ERR, app.getString(R.string.preview_print_retention_password),
                app.getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR)),
                ((TextView) retention.findViewById(R.id.retentiondialog_textview)).getText().toString());
        ((EditText) retention.findViewById(R.id.retentiondialog_password)).setText("12345");
        // Five digits are accepted, and the form's retention summary changes to the hold label.
        retention.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.preview_print_retention_hold), text(form, R.id.txtRetention));
        form.findViewById(R.id.profileSave).performClick();
        assertTrue(form.isFinishing());

        ProfileData saved = new ProfileData(pref, "");
        assertTrue(saved.getisMfpAutoSelect());
        assertTrue(saved.getuseRawprint());
        assertEquals("private\nlab", saved.getcommunityString());
        assertEquals(120, saved.getsendJobTimeout());
        assertEquals(1, saved.getautoAddName());
        assertEquals(3, saved.getNfcAction());
        assertTrue(saved.getretentionIsHold() && saved.getretentionAuth());
        assertEquals("12345", saved.getretentionPassword());
        // "Save print settings" was unchecked, so saving resets the stored paper size from 3 to
        // -1.
        assertEquals(-1, saved.getprintPaperSize());
        form = tap(menu(), R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        assertEquals(app.getString(R.string.autoaddname_ipaddress), text(form, R.id.txtAutoAddName));
        assertEquals(app.getString(R.string.nfcaction_scan), text(form, R.id.txtNfcAction));
        assertEquals("120", text(form, R.id.profilesendjobtimeout));
    }

    @Test
    public void mailAccountIsSavedAndSslSwitchesThePort() {
        MailSettingActivity form = tap(menu(), R.id.EmailSettingButton, MailSettingActivity.class);
        CheckBox ssl = form.findViewById(R.id.MailSettingSSL);
        // The port field starts at 993 when SSL is checked and at 143 when it is not.
        assertEquals(ssl.isChecked() ? "993" : "143", text(form, R.id.MailSettingPortNumber));
        ssl.setChecked(false);
        // Each SSL toggle rewrites the port field, so a custom port has to be typed after the SSL
        // choice is made.
        assertEquals("143", text(form, R.id.MailSettingPortNumber));
        ssl.setChecked(true);
        assertEquals("993", text(form, R.id.MailSettingPortNumber));
        type(form, R.id.MailSettingAccountName, "alice");
        type(form, R.id.MailSettingPassword, "pw");
        type(form, R.id.MailSettingHostName, "mail.example.org");
        // 70000 is above the port range, so save keeps the form open and shows a range error
        // naming the mail port.
        type(form, R.id.MailSettingPortNumber, "70000");
        assertEquals(app.getString(R.string.MSG_NUM_RANGE_ERR, app.getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR),
                app.getString(R.string.SUBMSG_PORTNO_RANGE)), save(form, R.id.MailSettingSave));
        // 10993 is within the range and is stored as typed, even with SSL on.
        type(form, R.id.MailSettingPortNumber, "10993");
        ((RadioButton) form.findViewById(R.id.MailSettingDisplayFifty)).setChecked(true);
        ((RadioButton) form.findViewById(R.id.MailSettingDefaultDisplayUnseen)).setChecked(true);
        form.findViewById(R.id.MailSettingSave).performClick();
        assertTrue(form.isFinishing());

        form = tap(menu(), R.id.EmailSettingButton, MailSettingActivity.class);
        assertEquals("alice", text(form, R.id.MailSettingAccountName));
        assertEquals("mail.example.org", text(form, R.id.MailSettingHostName));
        assertEquals("10993", text(form, R.id.MailSettingPortNumber));
        assertTrue(((RadioButton) form.findViewById(R.id.MailSettingDisplayFifty)).isChecked());
        assertTrue(((RadioButton) form.findViewById(R.id.MailSettingDefaultDisplayUnseen)).isChecked());
    }

    @Test
    public void printerListChoosesTheDefaultPrinterPerWifiUnlessAutoSelectIsOn() {
        // A found printer has a MAC-style id, while a printer added by hand has its address as its
        // id; this is the only difference between found and manual.
        store(found("00:11:22:33:44:55", "192.0.2.7", "Lobby"), manual("192.0.2.8", "Desk"));
        wifi("Office");
        ListView rows = printers().findViewById(R.id.DevicelistView);
        // Row 0 is the always-select entry above the two stored printers, and it starts as the
        // checked default.
        assertEquals(3, rows.getAdapter().getCount());
        View nfc = row(rows, 0);
        assertEquals(app.getString(R.string.mfp_manage_message_always_select), text(nfc, R.id.DeviceTitle));
        assertTrue(checked(nfc));
        assertEquals("Desk", text(row(rows, 2), R.id.DeviceTitle));
        assertEquals("192.0.2.8", text(row(rows, 2), R.id.DeviceIPAddress));
        // Marking row 2 makes Desk the only checked row and gives it the manually selected icon.
        row(rows, 2).findViewById(R.id.DeviceDefaultMarkButton).performClick();
        // The row is rebuilt through the adapter, so the check reflects the adapter's state and
        // not the view that was tapped.
        View desk = row(rows, 2);
        assertTrue(checked(desk) && !checked(row(rows, 1)) && !checked(row(rows, 0)));
        assertEquals(R.drawable.printer_scanner_manually_selected,
                shadowOf(((ImageView) desk.findViewById(R.id.DeviceIcon)).getDrawable()).getCreatedFromResId());

        // On another network the default is chosen separately: row 1, Lobby, becomes Guest's
        // default, and Office keeps Desk.
        wifi("Guest");
        rows = printers().findViewById(R.id.DevicelistView);
        row(rows, 1).findViewById(R.id.DeviceDefaultMarkButton).performClick();
        ProfileData profile = new ProfileData(pref, "");
        profile.setisMfpAutoSelect(true);
        profile.setProfileData(pref);
        // The list is reopened so it reads the auto-select flag just saved.
        rows = printers().findViewById(R.id.DevicelistView);
        assertTrue(checked(row(rows, 1)));
        // With auto-select on, the default row stays checked, but its radio button is disabled so
        // it cannot be changed by hand.
        assertFalse(row(rows, 1).findViewById(R.id.DeviceDefaultMarkRadioButton).isEnabled());
        wifi("Office");
        rows = printers().findViewById(R.id.DevicelistView);
        // Back on Office, Desk (row 2) is checked again and Lobby is not, so defaults are
        // remembered per network.
        assertTrue(checked(row(rows, 2)) && !checked(row(rows, 1)));
    }

    @Test
    public void printerAddedByHandIsAskedOverHttpAndListed() throws Exception {
        DeviceSelectActivity list = printers();
        // The printer at the first test address also reports a remote-scan port; it has to keep
        // running until savePrinter returns, because the form queries it from its own thread.
        try (Closeable printer = TestHosts.startPrinters(standIn("remotescan.port=10088"))) {
            DeviceListPropertyActivity form = tap(list, R.id.DeviceMenue2, DeviceListPropertyActivity.class);
            savePrinter(form, "", TestHosts.printerAddresses().get(0));
            // Hands the form's result back to the list so it reloads; the form's own Intent serves
            // as both the request and the result data.
            shadowOf(list).receiveResult(form.getIntent(), Activity.RESULT_OK, form.getIntent());
        }
        PrinterData stored = new PrinterDataManager(pref).getPrinterForIndex(0);
        // An empty name makes the stored name model(location) from what the printer reported, and
        // the model also goes into remarks.
        assertEquals("Test MFP 50(Lab 2)", stored.getName());
        assertEquals("Test MFP 50", stored.getremarks());
        assertEquals("Lab 2", stored.getlocation());
        assertTrue(stored.getIsCapableRemoteScan());
        assertEquals("10088", stored.getremoteScanPort());
        assertTrue(stored.getIsPrintRelease());
        assertTrue(stored.getIsPrintReleaseDataReceive());
        // A printer added through the form is not flagged as auto-added.
        assertFalse(stored.isAutoAddPrinter());
        ListView rows = list.findViewById(R.id.DevicelistView);
        // Row 0 is the always-select entry, so the only stored printer is row 1.
        assertEquals("Test MFP 50(Lab 2)", text(row(rows, 1), R.id.DeviceTitle));

        // editing it: "reset settings" clears the stored remote-scan settings
        pref.edit().putString("remotescan_colorMode", "mono").commit();
        // Clicking a row opens the property form for editing; for this remote-scan printer the
        // scanner section is visible.
        rows.performItemClick(row(rows, 1), 1, 0);
        DeviceListPropertyActivity edit = started(list, DeviceListPropertyActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.devicetop_scanneroperation).getVisibility());
        // Reset asks for confirmation; after OK the remote-scan preference seeded above is removed
        // and a completion message is shown.
        edit.findViewById(R.id.device_resetsettingvalue).performClick();
        ok();
        assertFalse(pref.contains("remotescan_colorMode"));
        assertEquals(app.getString(R.string.MSG_RESERSETTINGVALUE_DID), message());
    }

    @Test
    public void printersAreReorderedByDraggingAndDeleted() {
        // Stored in the order Lobby, Desk, Hall; only Lobby has an id that is not its address, so
        // only Lobby counts as found.
        store(found("00:11:22:33:44:55", "192.0.2.7", "Lobby"), manual("192.0.2.8", "Desk"), manual("192.0.2.9", "Hall"));
        DeleteDeviceActivity screen = tap(printers(), R.id.DeviceMenue3, DeleteDeviceActivity.class);
        SortableListView rows = screen.findViewById(R.id.DeleteDevicelistView);
        // Lays out the list's children, which getChildAt and the drag coordinates below depend on.
        shadowOf(rows).populateItems();
        // Dragging the first row onto the third moves Lobby to the end, and the new order is
        // stored.
        drag(rows, 0, 2);
        assertEquals("Desk,Hall,Lobby", names());
        // Populated again after the drag so the children match the new order.
        shadowOf(rows).populateItems();
        // Icons set found printers apart from hand-added ones: Lobby, now at index 2, has the
        // plain icon, and Desk at index 0 has the manual one.
        assertEquals(R.drawable.printer_scanner, shadowOf(((ImageView) rows.getChildAt(2)
                .findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.printer_scanner_manually, shadowOf(((ImageView) rows.getChildAt(0)
                .findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // Selects the middle row, Hall, before the delete button, which asks for confirmation.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        screen.findViewById(R.id.Device_MULTI1).performClick();
        ok();
        assertEquals("Desk,Lobby", names());
        assertEquals(app.getString(R.string.MSG_DEL_COMPLETE), message());
    }

    @Test
    public void versionInformationShowsLicencesAndHelpPageLoads() throws Exception {
        TopMenueActivity top = Robolectric.buildActivity(TopMenueActivity.class).setup().get();
        // The version screen is opened from the top screen's options menu, not from a button.
        shadowOf(top).clickMenuItem(R.id.TopMenue2);
        VersionInfomationActivity version = started(top, VersionInfomationActivity.class);
        assertEquals("2.4.4 (18A)", text(version, R.id.app_version));
        version.findViewById(R.id.license2).performClick();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.apachelicense_title), shadowOf(licence).getTitle().toString());
        // The licence body is read from the dialog's ScrollView by licenceText.
        assertTrue(licenceText(licence).contains("Apache License, Version 2.0"));
        version.findViewById(R.id.license3).performClick();
        assertTrue(licenceText(ShadowAlertDialog.getLatestAlertDialog()).contains("CDDL"));

        OnlineHelpActivity help = Robolectric.buildActivity(OnlineHelpActivity.class).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl();
        // The help page path depends on the lang string resource, so each language needs a
        // matching asset.
        assertEquals("file:///android_asset/onlinehelp/onlinehelp-" + app.getString(R.string.lang) + ".html", url);
        // Opening the asset throws if the page is missing, which fails the test.
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    // ---- rules

    @Test
    public void profileFieldRules() {
        ProfileInfomationActivity form = tap(menu(), R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        // Each step makes one field invalid while earlier fields are valid, so the message names
        // that field; save also asserts the form did not finish.
        type(form, R.id.DeviceName, "");
        assertEquals(msg(R.string.MSG_REQUIRED_ERR, R.string.SUBMSG_PROFILENAME_SEARCHSTRING_ERR), save(form, R.id.profileSave));
        // 37 characters draws the name length error.
        type(form, R.id.DeviceName, repeat('n', 37));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_PROFILENAME_ERR, R.string.SUBMSG_PROFILENAME_LEN_ERR), save(form, R.id.profileSave));
        // A name ending in an emoji draws the character-type error with the emoji sub-message.
        type(form, R.id.DeviceName, "Phone\uD83D\uDE00");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_PROFILENAME_ERR, R.string.SUBMSG_EMOJI), save(form, R.id.profileSave));
        type(form, R.id.DeviceName, "Phone");
        // An 11-character search string draws the length error.
        type(form, R.id.ProfileSearch, repeat('s', 11));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_SEARCHSTRING_ERR, R.string.SUBMSG_SEARCHSTRING_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileSearch, "Ph");
        // A password typed without an FTP user name is refused as a missing user name.
        type(form, R.id.ProfileFtpPassword, "pw");
        assertEquals(msg(R.string.MSG_REQUIRED_ERR, R.string.SUBMSG_FTPUSERNAME_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileFtpUserName, "alice");
        // A non-ASCII letter in the FTP password draws a character-type error; 33 characters draws
        // a length error.
        type(form, R.id.ProfileFtpPassword, "pässword");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_FTPPASSWORD_ERR, R.string.SUBMSG_FTPPASSWORD_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileFtpPassword, repeat('p', 33));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_FTPPASSWORD_ERR, R.string.SUBMSG_FTPPASSWORD_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileFtpPassword, "pw");
        type(form, R.id.ProfileUserName, repeat('u', 33));
        // A 33-character user name draws a length error, and an 81-character job name draws one
        // below.
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_USERNAME_ERR, R.string.SUBMSG_USERNAME_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileUserName, "");
        type(form, R.id.ProfileJobName, repeat('j', 81));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_JOBNAME_ERR, R.string.SUBMSG_JOBNAME_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileJobName, "");
        ((RadioButton) form.findViewById(R.id.ProfileAuthentication_UserNumber)).setChecked(true);
        // With user-number authentication, four digits draw a format error, and a letter among
        // five characters draws a character-type error.
        type(form, R.id.ProfileUserNumber, "1234");
        assertEquals(msg(R.string.MSG_FORMAT_ERR, R.string.SUBMSG_USERNUMBER_ERR, R.string.SUBMSG_USERNUMBER_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileUserNumber, "12a45");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_USERNUMBER_ERR, R.string.SUBMSG_USERNUMBER_LEN_ERR), save(form, R.id.profileSave));
        // None of the failed saves wrote the profile, so its name key is still absent.
        assertFalse(pref.contains("profile_profileName"));
        type(form, R.id.ProfileUserNumber, "12345");
        form.findViewById(R.id.profileSave).performClick();
        assertTrue(form.isFinishing());
        ProfileData saved = new ProfileData(pref, "");
        // Five digits are accepted and stored as the user number.
        assertEquals("12345", saved.getuserNumber());
        assertEquals("", saved.getFtpUserName());
    }

    @Test
    public void applicationFieldRules() {
        ApplicationInformationActivity form = tap(menu(), R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        ((CheckBox) form.findViewById(R.id.profileissearchpublic)).setChecked(false);
        // With public search off the community list is required; lines that are all empty count as
        // no entry.
        type(form, R.id.ProfileCommunityString, "\n\n");
        assertEquals(msg(R.string.MSG_REQUIRED_ERR, R.string.SUBMSG_COMMUNITYSTRING_ERR), save(form, R.id.profileSave));
        // Eleven lines draws the format error for the community list.
        type(form, R.id.ProfileCommunityString, "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk");
        assertEquals(msg(R.string.MSG_FORMAT_ERR, R.string.SUBMSG_COMMUNITYSTRING_ERR, R.string.SUBMSG_COMMUNITYSTRING_FORMAT_ERR), save(form, R.id.profileSave));
        // A 16-character line draws the length error, even next to a valid line.
        type(form, R.id.ProfileCommunityString, "lab\n" + repeat('c', 16));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_COMMUNITYSTRING_ERR, R.string.SUBMSG_COMMUNITYSTRING_LEN_ERR), save(form, R.id.profileSave));
        // A non-ASCII letter draws the character-type error.
        type(form, R.id.ProfileCommunityString, "läb");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_COMMUNITYSTRING_ERR, R.string.SUBMSG_COMMUNITYSTRING_LEN_ERR), save(form, R.id.profileSave));
        type(form, R.id.ProfileCommunityString, "lab");
        type(form, R.id.profilesendjobtimeout, "");
        assertEquals(msg(R.string.MSG_REQUIRED_ERR, R.string.SUBMSG_SENDJOBTIMEOUT_ERR), save(form, R.id.profileSave));
        // "6O" ends in the letter O, so it fails as a non-digit and not as a range error.
        type(form, R.id.profilesendjobtimeout, "6O");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_SENDJOBTIMEOUT_ERR, R.string.SUBMSG_ONLY_HALFCHAR_NUMBER), save(form, R.id.profileSave));
        // 59 and 301 are just outside the range that the later save of 300 is accepted within.
        for (String outside : new String[] {"59", "301"}) {
            type(form, R.id.profilesendjobtimeout, outside);
            assertEquals(msg(R.string.MSG_NUM_RANGE_ERR, R.string.SUBMSG_SENDJOBTIMEOUT_ERR, R.string.SUBMSG_SENDJOBTIMEOUT_RANGE), save(form, R.id.profileSave));
        }
        // The failed saves left the community string unstored.
        assertFalse(pref.contains("profile_communityString"));
        type(form, R.id.profilesendjobtimeout, "300");
        form.findViewById(R.id.profileSave).performClick();
        assertEquals("lab", new ProfileData(pref, "").getcommunityString());
    }

    @Test
    public void printerFieldRules() {
        store(manual("192.0.2.8", "Desk"));
        DeviceListPropertyActivity form = tap(printers(), R.id.DeviceMenue2, DeviceListPropertyActivity.class);
        // An empty address is reported first, as a missing address and port.
        assertEquals(msg(R.string.MSG_REQUIRED_ERR, R.string.SUBMSG_IPADDR_PORT_ERR), save(form, R.id.deviceSave));
        // An octet over 255, a leading zero, only three parts and a non-digit part each draw the
        // address format error.
        for (String wrong : new String[] {"256.1.1.1", "01.2.3.4", "192.0.2", "192.0.2.x"}) {
            type(form, R.id.device_ipaddress_edit, wrong);
            assertEquals(msg(R.string.MSG_FORMAT_ERR, R.string.SUBMSG_IPADDR_ERR, R.string.SUBMSG_IPADDR_FORMAT), save(form, R.id.deviceSave));
        }
        type(form, R.id.device_ipaddress_edit, "192.0.2.20");
        // "9l00" contains a lowercase L, so it fails as a non-digit.
        type(form, R.id.device_portno_edit, "9l00");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_PORT_ERR, R.string.SUBMSG_ONLY_HALFCHAR_NUMBER), save(form, R.id.deviceSave));
        // 65536 is one above the largest TCP port, 65535.
        type(form, R.id.device_portno_edit, "65536");
        assertEquals(msg(R.string.MSG_NUM_RANGE_ERR, R.string.SUBMSG_PORT_ERR, R.string.SUBMSG_PORTNO_RANGE), save(form, R.id.deviceSave));
        type(form, R.id.device_portno_edit, "9100");
        // 256 characters draws the name length error, and 121 draws the product-name length error
        // below.
        type(form, R.id.device_name_edit, repeat('n', 256));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_NAME_ERR, R.string.SUBMSG_NAME_LEN_ERR), save(form, R.id.deviceSave));
        type(form, R.id.device_name_edit, "");
        type(form, R.id.device_productsname_edit, repeat('p', 121));
        assertEquals(msg(R.string.MSG_LENGTH_ERR, R.string.SUBMSG_PRODUCTSNAME_ERR, R.string.SUBMSG_PRODUCTSNAME_LEN_ERR), save(form, R.id.deviceSave));
        type(form, R.id.device_productsname_edit, "");
        // The sun symbol in the location draws the emoji character-type error.
        type(form, R.id.device_settingplace_edit, "Hall \u2600");
        assertEquals(msg(R.string.MSG_CHAR_TYPE_ERR, R.string.SUBMSG_SETTINGPLACE_ERR, R.string.SUBMSG_EMOJI), save(form, R.id.deviceSave));
        type(form, R.id.device_settingplace_edit, "");
        // The address of the stored Desk printer draws the same-device error, and nothing is
        // added, so the count stays at 1.
        type(form, R.id.device_ipaddress_edit, "192.0.2.8");
        assertEquals(app.getString(R.string.MSG_SAME_DEVICE_ERR, app.getString(R.string.SUBMSG_IPADDR_ERR)), save(form, R.id.deviceSave));
        assertEquals(1, new PrinterDataManager(pref).countPrinterData());
    }

    @Test
    public void storedPrinterNameFollowsAutoAddName() throws Exception {
        ProfileData profile = new ProfileData(pref, "");
        // Automatic-naming option 1 is the IP address option, the label checked after saving in
        // the application settings test.
        profile.setautoAddName(1);
        profile.setProfileData(pref);
        DeviceSelectActivity list = printers();
        List<String> at = TestHosts.printerAddresses();
        try (Closeable printer = TestHosts.startPrinters(standIn())) {
            // Run inside the try so the printer answers while the form queries it.
            savePrinter(tap(list, R.id.DeviceMenue2, DeviceListPropertyActivity.class), "", at.get(0));
        }
        // nothing answers at this address: the name is the address, and nothing is learnt
        savePrinter(tap(list, R.id.DeviceMenue2, DeviceListPropertyActivity.class), "", at.get(1));
        // A typed name, spaces included, overrides automatic naming and is stored trimmed as
        // "Front desk".
        savePrinter(tap(list, R.id.DeviceMenue2, DeviceListPropertyActivity.class), " Front desk ", at.get(2));
        // The answering printer is named model(address) instead of model(location), the silent one
        // gets just its address, and the typed one keeps its own name.
        assertEquals("Test MFP 50(" + at.get(0) + ")," + at.get(1) + ",Front desk", names());
        PrinterData silent = new PrinterDataManager(pref).getPrinterForIndex(1);
        assertEquals("", silent.getremarks());
        // The printer that did not answer has empty remarks and no remote-scan capability.
        assertFalse(silent.getIsCapableRemoteScan());
    }

    @Test
    public void editedAddressOfAPrinterAddedByHandIsSavedInItsPlace() throws Exception {
        store(manual("192.0.2.8", "Desk"), manual("192.0.2.9", "Hall"));
        DeviceSelectActivity list = printers();
        ListView rows = list.findViewById(R.id.DevicelistView);
        // Opens row 1, Desk (row 0 is the always-select entry), for editing.
        rows.performItemClick(row(rows, 1), 1, 0);
        DeviceListPropertyActivity form = started(list, DeviceListPropertyActivity.class);
        String address = TestHosts.printerAddresses().get(1);
        savePrinter(form, "Desk", address);
        PrinterDataManager read = new PrinterDataManager(pref);
        assertEquals(2, read.countPrinterData());
        // For a hand-added printer the id follows the new address, and the entry stays at index 0
        // instead of being added again.
        assertEquals(address, read.getPrinterForIndex(0).getId());
        assertEquals(address, read.getPrinterForIndex(0).getipAdd());
        assertEquals("192.0.2.9", read.getPrinterForIndex(1).getId());
    }

    // ---- helpers

    /** The settings menu, opened with the top menu's Settings button. */
    private SettingMenueActivity menu() {
        // setup() runs the top menu through its create, start and resume steps, so its buttons are
        // ready to click.
        TopMenueActivity top = Robolectric.buildActivity(TopMenueActivity.class).setup().get();
        return tap(top, R.id.TopSettingButton, SettingMenueActivity.class);
    }

    /** The printer list, opened from the settings menu with location allowed and on. */
    private DeviceSelectActivity printers() {
        // Grants the permission and turns location on so the settings menu's gate goes straight to
        // the printer list.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(true);
        return tap(menu(), R.id.DeviceSettingButton, DeviceSelectActivity.class);
    }

    private void gps(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        // Sets both the overall location switch and the GPS provider, so a check against either
        // sees the same state.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static <T extends Activity> T tap(Activity from, int button, Class<T> type) {
        // The clicked button must start an activity synchronously or after looper idle; started
        // reads the next queued start.
        from.findViewById(button).performClick();
        return started(from, type);
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Idling first lets any posted start run before the queue is read; the returned screen is
        // a new instance built from the Intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Saves the printer form and waits until its thread has asked the printer and closed it. */
    private static void savePrinter(DeviceListPropertyActivity form, String name, String address) throws Exception {
        type(form, R.id.device_name_edit, name);
        type(form, R.id.device_ipaddress_edit, address);
        form.findViewById(R.id.deviceSave).performClick();
        // Polls up to 400 × 50 ms, about 20 seconds, because the form queries the printer on its
        // own thread and finishes only afterwards.
        for (int i = 0; i < 400 && !form.isFinishing(); i++) {
            Thread.sleep(50);
        }
        // Runs whatever the thread posted to the main looper before finishing is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    /** A stand-in printer at the first printer address of the test hosts. */
    private static Properties standIn(String... settings) throws IOException {
        // Index 0 places the printer at the first TestHosts address; each extra "key=value" is
        // split at its first '=' and adds or overrides a property.
        Properties p = TestHosts.printer(0, "model=Test MFP 50", "location=Lab 2");
        for (String kv : settings) {
            p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return p;
    }

    private static void type(Object screen, int id, String text) {
        // Accepts either an activity or a view such as a list row, because both expose
        // findViewById.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        ((EditText) v).setText(text);
    }

    private static String text(Object screen, int id) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Taps save and returns the message of the dialog it opens. */
    private static String save(Activity form, int button) {
        // Resets the dialog record so the message read afterwards can only come from this click.
        ShadowAlertDialog.reset();
        form.findViewById(button).performClick();
        // A failing save must leave the form open, so a save that passes by mistake fails here.
        assertFalse(form.isFinishing());
        return message();
    }

    /** Answers the latest dialog with its positive button. */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so anything posted by the button, such as a started screen or follow-up dialog, is
        // ready.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Idles first so a dialog posted to the main looper is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Builds the expected message: each part id is resolved to its string and fills the format in
     * order, so msg(MSG_REQUIRED_ERR, SUBMSG_FTPUSERNAME_ERR) formats the required-field text with
     * the FTP user-name label.
     */
    private String msg(int format, int... parts) {
        Object[] args = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            args[i] = app.getString(parts[i]);
        }
        return String.format(app.getString(format), args);
    }

    private static String licenceText(AlertDialog dialog) {
        // The licence dialog's custom view is a ScrollView whose first child holds the text.
        android.widget.ScrollView view = (android.widget.ScrollView) shadowOf(dialog).getView();
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    private static String repeat(char c, int n) {
        // n NUL chars, each replaced by c, so repeat('n', 3) gives "nnn".
        return new String(new char[n]).replace('\0', c);
    }

    private static View row(ListView rows, int position) {
        // Builds a fresh row view from the adapter with no reuse, so it shows the current adapter
        // state even without laid-out children.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static PrinterData found(String id, String address, String name) {
        // A found printer differs from a hand-added one only in having an id other than its
        // address.
        PrinterData p = manual(address, name);
        p.setId(id);
        return p;
    }

    private static PrinterData manual(String address, String name) {
        PrinterData p = new PrinterData();
        // A hand-added printer uses its address as its id, which the address-edit test relies on.
        p.setId(address);
        p.setipAdd(address);
        p.setName(name);
        return p;
    }

    private static boolean checked(View row) {
        return ((RadioButton) row.findViewById(R.id.DeviceDefaultMarkRadioButton)).isChecked();
    }

    /** Joins the Wi-Fi network of this name (a saved network). */
    private void wifi(String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled and the connection reports the plain SSID, while the saved
        // configuration holds it in quotes, as WifiConfiguration stores SSIDs.
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + ssid + "\"";
        wm.addNetwork(saved);
        // Every network is given Wi-Fi transport, so a check for a Wi-Fi connection succeeds.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (Network n : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(n, caps);
        }
    }

    private void store(PrinterData... printers) {
        PrinterDataManager manager = new PrinterDataManager(pref);
        for (PrinterData p : printers) {
            // add must report success for each printer, so seeding fails loudly instead of leaving
            // the list short.
            assertTrue(manager.add(pref, p));
        }
    }

    /** The stored printers' names in their stored order. */
    private String names() {
        StringBuilder s = new StringBuilder();
        // Joins names with commas and no spaces, matching expected strings such as
        // "Desk,Hall,Lobby".
        for (PrinterData p : new PrinterDataManager(pref).get()) {
            s.append(s.length() > 0 ? "," : "").append(p.getName());
        }
        return s.toString();
    }

    /** Long-presses a row of the list and drags it onto another. */
    private static void drag(SortableListView rows, int from, int to) {
        // The gesture is touch down on the source row, a long-press callback, a move to the target
        // row's centre, then release, with event times 10 ms apart.
        long t = SystemClock.uptimeMillis();
        float x = rows.getChildAt(from).getWidth() / 2f;
        rows.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, centre(rows, from), 0));
        // The long press is delivered by calling the listener directly, between the down and move
        // events.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(from), from, from);
        rows.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, centre(rows, to), 0));
        rows.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, centre(rows, to), 0));
        // Idles so the reorder and the store it triggers finish before the caller reads names.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float centre(ListView rows, int position) {
        View row = rows.getChildAt(position);
        // The vertical midpoint of the row, so the drag lands inside it and not on a boundary.
        return (row.getTop() + row.getBottom()) / 2f;
    }
}
