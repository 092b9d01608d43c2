/*
 * Opens Id3Tagger with a stored artist and checks its window set-up and that its fields load from
 * Prefs, with the year field showing the current year. It then checks that leaving through Up
 * stores the edited fields, and that a field emptied by the user is removed, so a reopened screen
 * shows its default.
 */
package com.ralroza.recorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ralroza.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import common.ConnectivityUtils;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class Id3TaggerTest {

    @Test
    public void savesWhenClosedAndAnEmptiedFieldGetsItsDefaultBack() {
        // Stored before the activity is built so the screen loads it during setup.
        Prefs.putString("id3_artist", "Ann");
        ActivityController<Id3Tagger> controller = Robolectric.buildActivity(Id3Tagger.class).setup();
        Id3Tagger screen = controller.get();
        // The theme's colours, the toolbar as the action bar with up, the screen kept on
        assertEquals(ContextCompat.getColor(screen, R.color.colorPrimary), screen.getWindow().getStatusBarColor());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        EditText title = screen.findViewById(R.id.et_id3_title);
        EditText artist = screen.findViewById(R.id.et_id3_artist);
        assertEquals("Ann", artist.getText().toString());
        // The year field has nothing stored and shows the current year, formatted as "yyyy".
        assertEquals(ConnectivityUtils.formatDate("yyyy"), ((EditText) screen.findViewById(R.id.et_id3_year)).getText().toString());
        title.setText("Interview");
        artist.setText("");
        // Up closes the screen, which saves the fields
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // The lifecycle is run to its end so that saving done at pause, stop or destroy has
        // happened before Prefs is read.
        controller.pause().stop().destroy();
        assertEquals("Interview", Prefs.getString("id3_title", null));
        // The emptied artist is removed, not stored as an empty string, so the fallback null comes
        // back.
        assertNull(Prefs.getString("id3_artist", null));

        // A fresh instance reads what the first one saved.
        screen = Robolectric.buildActivity(Id3Tagger.class).setup().get();
        assertEquals("Interview", ((EditText) screen.findViewById(R.id.et_id3_title)).getText().toString());
        // With the key removed, the artist field falls back to ARTIST_DEFAULT.
        assertEquals(Prefs.Value.ARTIST_DEFAULT, ((EditText) screen.findViewById(R.id.et_id3_artist)).getText().toString());
    }
}
