package zw.co.zol;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import zw.co.zol.c2.android.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** c2.android.Utils' date rules, which History (J14) and Help (J29) rest on. */
public class UtilsTest {

    private static String ago(long millis) {
        return new SimpleDateFormat(Utils.DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void dateRules() {
        assertEquals(1709626530123L, Utils.convertStringToDateTime("2024-03-05T10:15:30.123+0200").getTime());
        assertEquals(1709626530123L, Utils.formatStringAsDate("2024-03-05T08:15:30.123+0000").getTime());
        assertNull(Utils.convertStringToDateTime("5 March 2024"));
        assertNull(Utils.convertStringToDateTime(null));

        long minute = 60000, hour = 60 * minute, day = 24 * hour;
        assertEquals("just now", Utils.customtimeAgo(ago(0)));
        assertEquals("1 minute ago", Utils.customtimeAgo(ago(minute + 1000)));
        assertEquals("59 minutes ago", Utils.customtimeAgo(ago(59 * minute + 1000)));
        assertEquals("1 hour ago", Utils.customtimeAgo(ago(hour + 1000)));
        assertEquals("23 hours ago", Utils.customtimeAgo(ago(23 * hour + 1000)));
        assertEquals("yesterday", Utils.customtimeAgo(ago(day + 1000)));
        assertEquals("6 days ago", Utils.customtimeAgo(ago(6 * day + 1000)));
        assertEquals("5 Mar 2024", Utils.customtimeAgo("2024-03-05T10:15:30.123+0200"));
        assertEquals("", Utils.customtimeAgo("not a date"));

        Calendar day2 = Calendar.getInstance();
        assertEquals("Today", Utils.formatDateAsFriendlyDateMonthString(day2.getTime()));
        day2.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Yesterday", Utils.formatDateAsFriendlyDateMonthString(day2.getTime()));
        assertEquals("Tuesday, 5 March 2024", Utils.formatDateAsFriendlyDateMonthString(Utils.formatStringAsDate("2024-03-05T12:00:00.000+0000")));
        assertEquals("", Utils.formatDateAsFriendlyDateMonthString(null));
    }
}
