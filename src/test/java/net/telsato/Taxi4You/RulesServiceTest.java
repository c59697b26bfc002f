package net.telsato.Taxi4You;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.entities.Restriction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The orderings of restrictions and services, and when a booking counts as close. */
@RunWith(RobolectricTestRunner.class)
public class RulesServiceTest {

    @Before
    public void freshManager() {
        Manager.setManager(null);
    }

    /** A restriction as the configuration brings it. */
    private static Restriction restriction(int value) {
        return new Gson().fromJson("{\"restrictionValue\": " + value + "}", Restriction.class);
    }

    /** A service at year, month (0-11), day, hour, minute, with startDateTime written as the server writes it. */
    private static ExpedientEntity service(int year, int month, int day, int hour, int minute) {
        ExpedientEntity e = new ExpedientEntity();
        e.year = year;
        e.month = month;
        e.day = day;
        e.hour = hour;
        e.minute = minute;
        e.startDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(e.getDate().getTime());
        return e;
    }

    private static ExpedientEntity serviceIn(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return service(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void restrictionsSortFromTheHighestValue() {
        // ProgrammedServices decodes a constraints sum greedily over this order, so the highest
        // bit must come first and the value-less extras last.
        List<Restriction> list = new ArrayList<>();
        for (int v : new int[]{1, 0, 4, 8, 2})
            list.add(restriction(v));
        Collections.sort(list);
        assertArrayEquals(new int[]{8, 4, 2, 1, 0}, list.stream().mapToInt(r -> r.restrictionValue).toArray());
    }

    @Test
    public void servicesSortByTheirWholeDate() {
        ExpedientEntity newYear = service(2027, 0, 1, 0, 0);
        ExpedientEntity lateDecember = service(2026, 11, 31, 23, 59);
        ExpedientEntity nineFive = service(2026, 11, 31, 9, 5);
        // A booking the app has just made writes its text unpadded; the text takes no part.
        nineFive.startDateTime = "2026-12-31T9:5:0";
        ExpedientEntity ten = service(2026, 11, 31, 10, 0);
        List<ExpedientEntity> list = new ArrayList<>(Arrays.asList(newYear, ten, lateDecember, nineFive));
        Collections.sort(list);
        assertEquals(Arrays.asList(nineFive, ten, lateDecember, newYear), list);
        assertEquals(0, ten.compareTo(service(2026, 11, 31, 10, 0)));
    }

    @Test
    public void bookingIsCloseWithinTheDeltaOfItsStart() {
        Manager m = Manager.getManager();
        m.central.deltaTimeProgrammed = "30";
        List<ExpedientEntity> bookings = m.user.programmedServices;

        bookings.add(serviceIn(20));
        assertTrue(m.checkCloserProgrammed());
        bookings.set(0, serviceIn(40));
        assertFalse(m.checkCloserProgrammed());
        bookings.set(0, serviceIn(-5));
        assertTrue(m.checkCloserProgrammed());

        // Only the first booking is looked at: the list must be sorted for a close one to count.
        bookings.set(0, serviceIn(90));
        bookings.add(serviceIn(20));
        assertFalse(m.checkCloserProgrammed());
        Collections.sort(bookings);
        assertTrue(m.checkCloserProgrammed());

        // A booking the app has just made keeps its date unpadded ("2026-1-5T9:5:0").
        ExpedientEntity own = serviceIn(20);
        own.startDateTime = own.year + "-" + (own.month + 1) + "-" + own.day + "T" + own.hour + ":" + own.minute + ":0";
        bookings.set(0, own);
        assertTrue(m.checkCloserProgrammed());

        // No configuration yet, or no bookings: nothing is close.
        m.central.deltaTimeProgrammed = "";
        assertFalse(m.checkCloserProgrammed());
        m.central.deltaTimeProgrammed = "30";
        bookings.clear();
        assertFalse(m.checkCloserProgrammed());
    }
}
