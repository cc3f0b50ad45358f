/*
 * Checks where a chip reading opens. On a tall phone screen it opens in its own
 * TeamsDetailActivity, and on a wide one in a pane beside the list. The tests rely on
 * TeamsListActivityTest's static helpers and shared controller to set up a course, present a chip
 * and read texts. Each test first resets shared state through that class.
 */
package ru.jallatec.tit.sfrreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.jallatec.tit.sfrreader.TeamsListActivityTest.*;

import android.widget.EditText;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TeamsDetailActivityTest {
    @Before
    public void reset() {
        new TeamsListActivityTest().reset();
    }

    /** Control 32 of the course is missed. */
    static TeamsListActivity readOne() {
        // The course expects 31, 32 and 33 while the chip punches only 31 and 33, so the detail
        // must report one wrong punch and list 32.
        course("Long", 31, 32, 33);
        TeamsListActivity screen = start();
        present(sfr(1234, 0xF1, 31, 33, 0xF0));
        return screen;
    }

    static void assertDetail(ArrayList<String> texts) {
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Place 1 of 1 @ Long", "2 CP in 30:00",
                "DSQ, ", "Wrong punches: 1", "32", "Start", "31", "33", "Finish")));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void opensAReadingOnAPhoneAndKeepsItsNote() {
        TeamsListActivity screen = readOne();
        row(0).performClick();
        // The list is paused and stopped as it would be while the detail covers it, so the later
        // restart and resume run its return path.
        controller.pause().stop();
        // The detail is built from the intent that the row click started.
        TeamsDetailActivity detail = Robolectric.buildActivity(TeamsDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        assertDetail(texts(detail.getWindow().getDecorView()));
        CollapsingToolbarLayout bar = detail.findViewById(R.id.toolbar_layout);
        assertEquals("Chip 1234", bar.getTitle());
        // The title has room below the toolbar, and the block editor's bar takes none.
        assertTrue(bar.getHeight() > detail.findViewById(R.id.toolbar).getHeight() && bar.getHeight() == detail.findViewById(R.id.appBar).getHeight());
        ((EditText) detail.findViewById(R.id.note)).setText(" lost a map ");
        // Leaving the detail keeps the note, and the list then shows it without the surrounding
        // spaces.
        detail.onBackPressed();
        controller.restart().resume();
        idle();
        assertEquals("lost a map", text(row(0), R.id.text_note));
        // The note also survives recreating the list activity.
        controller.recreate();
        idle();
        assertEquals("lost a map", text(row(0), R.id.text_note));
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void opensAReadingBesideTheListOnAWideScreen() {
        TeamsListActivity screen = readOne();
        // Clearing earlier starts makes the null check below mean the click itself started no
        // activity.
        shadowOf(screen).clearNextStartedActivities();
        row(0).performClick();
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertDetail(texts(screen.findViewById(R.id.teamsDetail)));
    }
}
