/*
 * Checks the menu's own behaviour: the newest-backup line, the rate prompt cycle, interstitial ads
 * on counted taps, sharing, the about dialog, icon tinting after a tap, and the warning shown when
 * this app is the default SMS app. launch resets the dialog record first, so each check sees only
 * the dialogs from that launch.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavex.velkro.R;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /**
     * Without the reset a dialog from an earlier launch would still be returned as the latest.
     */
    private static MainMenu launch() {
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    @Test
    public void showsTheNewestBackupOfContactsAndMessages() throws Exception {
        Phone.backups().mkdirs();
        Phone.smsBackups().mkdirs();
        // The older file is in the contacts folder and the newer one in the messages folder. The
        // message must name newer.vmg, so both folders are searched for the newest file.
        File older = new File(Phone.backups(), "older.vcn");
        File newer = new File(Phone.smsBackups(), "newer.vmg");
        new PrintWriter(older).close();
        new PrintWriter(newer).close();
        older.setLastModified(1000000);
        newer.setLastModified(2000000);
        MainMenu menu = launch();
        TextView message = menu.findViewById(R.id.tvMainMenuMessage);
        // The message is filled in after launch, so the test polls until it has text before
        // checking it.
        Phone.waitFor(() -> message.getText().length() > 0);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("LAST BACKUP newer.vmg\nDATE "));
    }

    @Test
    public void ratePromptComesOnEveryThirdLaunchUntilRateNow() throws Exception {
        for (int launch = 1; launch <= 9; launch++) {
            MainMenu menu = launch();
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            // Across nine launches a dialog must appear only on launches 3 and 6. Launch 9 has
            // none because launch 6 pressed the rate button.
            assertEquals("launch " + launch, launch == 3 || launch == 6, rate != null);
            // The neutral button on launch 3 defers the prompt, so it returns three launches
            // later.
            if (launch == 3) Phone.press(rate, AlertDialog.BUTTON_NEUTRAL);
            if (launch == 6) {
                Phone.press(rate, AlertDialog.BUTTON_POSITIVE);
                Intent store = shadowOf(menu).getNextStartedActivity();
                assertEquals("market://details?id=com.garvavex.velkro", store.getDataString());
            }
        }
    }

    @Test
    public void everyFifthCountedTapLoadsAnInterstitial() throws Exception {
        MainMenu menu = launch();
        // interstitialAd is private, so reflection is used to read its loaded state.
        Field ad = MainMenu.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        for (int tap = 1; tap <= 4; tap++) menu.findViewById(R.id.ibHelp).performClick();
        assertFalse(((InterstitialAd) ad.get(menu)).isLoaded());
        // Four help taps leave it unloaded and the fifth counted tap, export, loads it.
        menu.findViewById(R.id.ibExport).performClick();
        assertTrue(((InterstitialAd) ad.get(menu)).isLoaded());
    }

    @Test
    public void sharesTheAppAndShowsAbout() {
        MainMenu menu = launch();
        menu.findViewById(R.id.ibShare).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must carry the app's store listing id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.garvavex.velkro"));
        menu.findViewById(R.id.ibAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(menu.getString(R.string.about_text), aboutText(about));
    }

    @Test
    public void aTapOpensItsScreenAndLeavesTheIconUntinted() {
        MainMenu menu = launch();
        View help = menu.findViewById(R.id.ibHelp);
        // A real down and up touch pair is sent, and the main looper is idled so the posted click
        // runs before the checks.
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        help.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.contactmanager.HelpActivity", shadowOf(menu).getNextStartedActivity().getAction());
        // After the tap the icon filter must be the blue colour resource in SRC_ATOP mode, the
        // filter an untouched icon has.
        assertEquals(new PorterDuffColorFilter(menu.getResources().getColor(R.color.velkro_blue), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) help.findViewById(R.id.button_image)).getColorFilter());
    }

    static String aboutText(Dialog about) {
        // The about text is read from the first child of the dialog's content view.
        return ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void helpOpensFromItsButtonAndFromTheDefaultSmsWarning() {
        MainMenu menu = launch();
        HelpActivity help = Phone.follow(menu, R.id.ibHelp, HelpActivity.class);
        assertEquals("Help", help.getTitle().toString());

        // Making this app the default SMS package makes the next launch show "Warning". Its
        // positive button must open help.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(menu.getPackageName());
        menu = launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        Phone.press(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.example.contactmanager.HelpActivity", shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void noWarningWhileAnotherAppIsTheDefault() {
        // With another app as the default, launch shows no alert dialog.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
