/*
 * Pins two value rules. An AlarmSetting alarms only strictly beyond a bound whose enable flag is
 * set, and LoggingData reports humidity outside 0 to 100 as -1000.
 */
package com.obvania.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void alarmBoundsAreStrictAndNeedTheirEnable() {
        // As the asserts show, the flags and bounds come in pairs: low enable and bound, then high
        // enable and bound. A value equal to a bound gives no alarm, and 0.1 past it does.
        AlarmSetting alarm = new AlarmSetting(true, 2.0, true, 8.0, 0, 0, 0, 0);
        assertFalse(alarm.IsAlarm(2.0));
        assertTrue(alarm.IsAlarm(1.9));
        assertFalse(alarm.IsAlarm(8.0));
        assertTrue(alarm.IsAlarm(8.1));

        AlarmSetting disabled = new AlarmSetting(false, 2.0, false, 8.0, 0, 0, 0, 0);
        assertFalse(disabled.IsAlarm(1.0));
        assertFalse(disabled.IsAlarm(9.0));
    }

    @Test
    public void humidityOutsideZeroToHundredReadsAsMinusThousand() {
        assertEquals(100, new LoggingData(0, 20, 100, LoggingData.DataType.Normal, 0).getHumidity(), 0);
        assertEquals(0, new LoggingData(0, 20, 0, LoggingData.DataType.Normal, 0).getHumidity(), 0);
        // Both ends, 0 and 100, are kept, while 0.5 past either end gives -1000.
        assertEquals(-1000, new LoggingData(0, 20, 100.5, LoggingData.DataType.Normal, 0).getHumidity(), 0);
        assertEquals(-1000, new LoggingData(0, 20, -0.5, LoggingData.DataType.Normal, 0).getHumidity(), 0);
    }
}
