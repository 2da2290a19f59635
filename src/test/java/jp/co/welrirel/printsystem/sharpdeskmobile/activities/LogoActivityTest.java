/*
 * Drives the launch screen through its licence dialog. start builds and sets up LogoActivity, then
 * drains the main looper so the dialog shows. nextScreen moves the looper's clock ahead and reads
 * the activity the screen started. The first test agrees and checks that the top menu comes next.
 * It then starts the screen again to show that a second start asks nothing. The second test
 * refuses and expects no next screen and a finishing activity.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    private LogoActivity start() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return logo;
    }

    private Intent nextScreen(LogoActivity logo) {
        // Runs the main-looper tasks that fall due within the next two seconds of virtual time. A
        // start the screen posts with a shorter delay is seen here; one posted later would come
        // back null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(logo).getNextStartedActivity();
    }

    @Test
    public void agreeingToTheLicenceOpensTheTopMenuAndASecondStartSkipsIt() {
        LogoActivity logo = start();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = nextScreen(logo);
        assertEquals(TopMenueActivity.class.getName(), next.getComponent().getClassName());
        TopMenueActivity top = Robolectric.buildActivity(TopMenueActivity.class, next).setup().get();
        assertNotNull(top.findViewById(R.id.TopScanStartButton));
        assertNotNull(top.findViewById(R.id.TopSettingButton));

        // Clears the latest-dialog record so that the null check below proves the second start
        // showed no dialog, rather than finding the first one.
        ShadowAlertDialog.reset();
        LogoActivity again = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(TopMenueActivity.class.getName(), nextScreen(again).getComponent().getClassName());
    }

    @Test
    public void disagreeingClosesTheApp() {
        LogoActivity logo = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(nextScreen(logo));
        assertTrue(logo.isFinishing());
    }
}
