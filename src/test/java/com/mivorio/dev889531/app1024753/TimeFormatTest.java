/*
 * Checks TimeFormat.format on milliseconds: under an hour gives m:ss, truncated (3599999 → 59:59),
 * an hour or more h:mm:ss, negatives 0:00.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest
{
    @Test
    public void hourFormFromOneHourAndZeroForNoTime()
    {
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:02:05", TimeFormat.format(3725000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
