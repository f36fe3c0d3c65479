/*
 * Checks that the menu builds nine buttons. Each button's button_text view must show the label at
 * the same index in labels, and the banner ad view must be shown.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garvavex.velkro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void startsWithItsNineLabelledButtons() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        int[] ids = {R.id.ibQR, R.id.ibSettings, R.id.ibShare, R.id.ibHelp, R.id.ibExport,
                R.id.ibImport, R.id.ibExportSMS, R.id.ibAbout, R.id.ibArchiveApps};
        String[] labels = {"QR", "Settings", "Share", "Help", "Export", "Import", "Export SMS", "About", "Archive Apps"};
        // ids and labels are parallel arrays, so reordering one without the other breaks the
        // match.
        for (int i = 0; i < ids.length; i++) {
            TextView label = (TextView) menu.findViewById(ids[i]).findViewById(R.id.button_text);
            assertEquals(labels[i], label.getText().toString());
        }
        assertTrue(menu.findViewById(R.id.homeAdView).isShown());
    }
}
