/*
 * Checks TimeFormatter on milliseconds: 59999 truncates to 0:59, hours appear only from 3600000,
 * and 3723000 gives 1:02:03. Also checks that ActivityTitles gives the app title for index 0 and
 * an empty string for 1 or -1.
 */
package com.evretec.cartoon.sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timesAcrossMinuteAndHourBoundaries() {
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void activityTitlesByIndex() {
        assertEquals("Cartoon Sounds", ActivityTitles.getTitle(RuntimeEnvironment.getApplication(), 0));
        assertEquals("", ActivityTitles.getTitle(RuntimeEnvironment.getApplication(), 1));
        assertEquals("", ActivityTitles.getTitle(RuntimeEnvironment.getApplication(), -1));
    }
}
