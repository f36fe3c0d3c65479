/*
 * Tests the settings screen and the app archiving screen, both opened from MainMenu through
 * Phone.follow. The settings test clicks the upgrade and about preferences, then checks that the
 * promptBackup switch is seen by both export screens opened afterwards. The archive tests register
 * packages with the shadow package manager, each pointing at an APK file written in the cache
 * directory. They then select rows, press Archive, and read the toast and the files under
 * Velkro/App on external storage.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garvavex.velkro.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndArchiveTest {
    private MainMenu menu;

    @Before
    public void setUp() {
        Phone.setUp();
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    @Test
    public void settingsOfferAboutTheShareSwitchAndTheUpgrade() {
        Settings settings = Phone.follow(menu, R.id.ibSettings, Settings.class);
        PreferenceCategory other = (PreferenceCategory) settings.findPreference("other_settings");
        // The category holds two preferences, and the upgrade entry is at index 1.
        assertEquals(2, other.getPreferenceCount());
        Preference upgrade = other.getPreference(1);
        assertEquals("Upgrade to Pro Version!", upgrade.getTitle().toString());
        upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
        // The upgrade click starts an activity whose data names this app's package.
        assertEquals("market://details?id=com.garvavex.velkro", shadowOf(settings).getNextStartedActivity().getDataString());

        Preference about = settings.findPreference("aboutPreference");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        // About opens a dialog whose text must equal the about_text string.
        assertEquals(settings.getString(R.string.about_text), HomeTest.aboutText(ShadowDialog.getLatestDialog()));

        ((SwitchPreference) settings.findPreference("promptBackup")).setChecked(true);
        // Both export screens are opened after the switch is turned on, and each reads it as it
        // starts.
        assertTrue(Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class).promptBackup);
        assertTrue(Phone.follow(menu, R.id.ibExportSMS, ExportSMSActivity.class).promptBackup);
    }

    private void install(String packageName, CharSequence label, byte[] apk) throws Exception {
        // The file is named after the package, and sourceDir points at it, so archiving copies
        // exactly these bytes.
        File file = new File(menu.getCacheDir(), packageName + ".apk");
        FileUtils.writeByteArrayToFile(file, apk);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the name the archive list shows for the app.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = file.getPath();
        shadowOf(menu.getPackageManager()).installPackage(info);
    }

    @Test
    public void archivesTheQueuedAppsOnce() throws Exception {
        byte[] zed = {1, 2, 3, 4, 5};
        install("org.example.zed", "Zed", zed);
        install("org.example.alpha", "Alpha", new byte[] {9, 9});
        File archive = new File(Environment.getExternalStorageDirectory(), "Velkro/App");
        archive.mkdirs();
        // Velkro/App already holds a copy of Alpha with its bytes, so Alpha's row shows checked
        // and disabled.
        FileUtils.writeByteArrayToFile(new File(archive, "org.example.alpha.apk"), new byte[] {9, 9});

        ArchiveAppsActivity screen = Phone.follow(menu, R.id.ibArchiveApps, ArchiveAppsActivity.class);
        ListView apps = screen.findViewById(R.id.appsList);
        int zedRow = -1, alphaRow = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            AppInfo app = (AppInfo) apps.getAdapter().getItem(i);
            if (app.getName().equals("Alpha")) {
                alphaRow = i;
                CheckBox box = apps.getAdapter().getView(i, null, apps).findViewById(R.id.cb_ArchiveApp);
                assertTrue(box.isChecked() && !box.isEnabled());
            }
            if (app.getName().equals("Zed")) zedRow = i;
        }
        // Alpha is listed before Zed even though Zed was installed first.
        assertTrue(alphaRow < zedRow);
        // Selects only Zed; Alpha is already archived.
        Phone.clickRow(apps, zedRow, false);
        for (int round = 0; round < 2; round++) {
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(R.id.b_archiveApps).performClick();
            Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Apps successfully archived!", ShadowToast.getTextOfLatestToast());
            // The second Archive copies nothing: the copy deleted after the first stays gone.
            File copy = new File(archive, "org.example.zed.apk");
            // The first archive writes the installed bytes unchanged.
            if (round == 0) assertArrayEquals(zed, FileUtils.readFileToByteArray(copy));
            assertEquals(round == 0, copy.delete());
        }
    }

    @Test
    public void aStyledLabelIsListedAndAFailedCopySaysSo() throws Exception {
        SpannableString bold = new SpannableString("Bold");
        // The label carries a bold span over all four characters, yet the list must show the plain
        // text.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        install("org.example.bold", bold, new byte[] {1});
        // Deleting the APK leaves sourceDir pointing at a missing file, so the copy fails.
        new File(menu.getCacheDir(), "org.example.bold.apk").delete();
        ArchiveAppsActivity screen = Phone.follow(menu, R.id.ibArchiveApps, ArchiveAppsActivity.class);
        ListView apps = screen.findViewById(R.id.appsList);
        assertEquals("Bold", ((AppInfo) apps.getAdapter().getItem(0)).getName());
        Phone.clickRow(apps, 0, false);
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.b_archiveApps).performClick();
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // A failed copy shows the failure toast instead of the success one.
        assertEquals("Some apps could not be archived.", ShadowToast.getTextOfLatestToast());
    }
}
