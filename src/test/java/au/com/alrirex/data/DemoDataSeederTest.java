/*
 * Checks that DemoDataSeeder fills an empty database once: seedIsNeeded turns from true to false
 * after seed. The seeded data then holds three customers, three goods, and three bookings found
 * for today, which carry seven service menus and four serviced pets between them.
 */
package au.com.alrirex.data;

import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.ServicedPetMgr;
import au.com.alrirex.model.Booking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DemoDataSeederTest {

    @Test
    public void seedFillsAnEmptyDatabaseOnce() {
        DemoDataSeeder seeder = new DemoDataSeeder();
        assertTrue(seeder.seedIsNeeded());

        seeder.seed(RuntimeEnvironment.getApplication());

        assertFalse(seeder.seedIsNeeded());
        assertEquals(3, CustomerDao.countCustomers());
        assertEquals(3, GoodsMasterMgr.listAll().size());
        // Both ends of the range are the current time. The test relies on getBookingsBetween
        // returning all three seeded bookings for that range.
        List<Booking> today = BookingDao.getBookingsBetween(new Date(), new Date());
        assertEquals(3, today.size());
        int menus = 0;
        int pets = 0;
        // Menus are counted from each booking's own list and pets through ServicedPetMgr by
        // booking id, so both totals sum over every booking found.
        for (Booking b : today) {
            menus += b.getServiceMenuList().size();
            pets += ServicedPetMgr.findByBookingId(b.getId()).size();
        }
        assertEquals(7, menus);
        assertEquals(4, pets); // grooming flavour: each customer's pets on their booking
    }
}
