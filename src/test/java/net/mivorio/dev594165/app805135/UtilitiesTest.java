/*
 * Checks, under Robolectric, how TimeFormatter.formatTime renders milliseconds as clock text and
 * when MivorioActivity.ParentChecker finds a screen's parent reachable.
 */
package net.mivorio.dev594165.app805135;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens' utilities carry: the time text and the parent check. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void timeTextIsMinutesAndSecondsWithHoursWhenNeeded() {
        assertEquals("0:00", TimeFormatter.formatTime(0));
        // 59999 ms gives 0:59, so partial seconds are cut, not rounded.
        assertEquals("0:59", TimeFormatter.formatTime(59999));
        assertEquals("1:01", TimeFormatter.formatTime(61000));
        assertEquals("59:59", TimeFormatter.formatTime(3599000));
        // Hours appear only from 3600000 ms; minutes then take two digits.
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
        assertEquals("10:02:05", TimeFormatter.formatTime(36125000));
        // Negative input shows as zero.
        assertEquals("0:00", TimeFormatter.formatTime(-1));
    }

    @Test
    public void parentIsReachableWhenANamedClassExists() {
        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        assertFalse(checker.isReachable(screenWithParents(), "material"));
        assertFalse(checker.isReachable(screenWithParents("net.example.Missing"), "material"));
        // One loadable class among the names suffices, even after a missing one.
        assertTrue(checker.isReachable(screenWithParents("net.example.Missing", Audio323541.class.getName()), "material"));
    }

    private static MivorioActivity screenWithParents(String... names) {
        // Overriding getParentClassNamesArray lets each case feed its own names to the checker.
        return new Audio323540() {
            @Override
            public String[] getParentClassNamesArray() {
                return names;
            }
        };
    }
}
