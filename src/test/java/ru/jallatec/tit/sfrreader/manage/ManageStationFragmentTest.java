package ru.jallatec.tit.sfrreader.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.sfr.chip.SfrCommandFactory;
import ru.jallatec.tit.sfrreader.License;
import ru.jallatec.tit.sfrreader.R;
import ru.jallatec.tit.sfrreader.TeamsListActivity;

@RunWith(RobolectricTestRunner.class)
public class ManageStationFragmentTest {
    ManageActivity a;
    ManageStationFragment tab;

    @Before
    public void openStationTab() {
        TeamsListActivity.license = License.createDemo();
        a = ManageActivityTest.open(true);
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(1);
        tab = (ManageStationFragment) a.getSupportFragmentManager().getFragments().get(1);
    }

    /** Refused without the extended licence; behind it, a time window needs both times, since <= till. */
    @Test
    public void timeWindowNeedsBothTimesInOrder() {
        SfrCommandFactory chip = new SfrCommandFactory();
        a.findViewById(R.id.m_datetime_rb).performClick();
        assertFalse(tab.canProcess(chip));
        assertTrue(ManageActivityTest.shows(a, a.getString(R.string.BadChipWarning1)));

        assertFalse(tab.checkInput(chip));
        assertEquals(a.getString(R.string.m_datetime_notset), ShadowToast.getTextOfLatestToast());
        tab.onTimeSet(true, 10, 30);
        tab.onTimeSet(false, 10, 29);
        assertFalse(tab.checkInput(chip));
        assertEquals(a.getString(R.string.m_datetime_badrange), ShadowToast.getTextOfLatestToast());
        tab.onTimeSet(false, 10, 30);
        assertTrue(tab.checkInput(chip));
    }

    /** The PIN section shows only with "showPins"; behind it, either PIN option needs four characters. */
    @Test
    public void pinNeedsFourCharacters() {
        assertEquals(android.view.View.GONE, a.findViewById(R.id.m_pin_section).getVisibility());
        SfrCommandFactory chip = new SfrCommandFactory();
        EditText pin = a.findViewById(R.id.m_pin_number);
        for (int radio : new int[]{R.id.m_pin1_rb, R.id.m_pin2_rb}) {
            a.findViewById(radio).performClick();
            pin.setText("123");
            assertFalse(tab.checkInput(chip));
            assertEquals(a.getString(R.string.m_bad_pin), ShadowToast.getTextOfLatestToast());
            pin.setText("1234");
            assertTrue(tab.checkInput(chip));
        }
    }
}
