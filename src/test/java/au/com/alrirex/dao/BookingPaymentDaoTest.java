/*
 * Checks BookingDao and PaymentMgr against the Robolectric database, starting from a booking that
 * setup builds with one stylist, one customer and two menus. One test reads the booking back and
 * checks its times and its joined stylist, customer and menu names. The other pays the booking
 * together with goods and checks the stored totals, the booking's link to the payment, and the
 * stock left.
 */
package au.com.alrirex.dao;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.SaleItem2;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookingPaymentDaoTest {

    private Booking booking;

    @Before
    public void saveBooking() {
        KennelSchedule stylist = new KennelSchedule();
        stylist.setName("Emma");
        StylistMgr.insert(stylist);
        Customer customer = new Customer();
        customer.setName("Sarah");
        CustomerDao.registerCustomer(customer);
        // Two menus at 20 each. listAll is then read so the lines carry the ids the inserts
        // assigned.
        for (String name : new String[] {"Nail trim", "Bath"}) {
            ServiceMenu menu = new ServiceMenu();
            menu.setMenu(name);
            menu.setPrice(20d);
            ServiceMenuMasterMgr.insert(menu);
        }
        List<BookingServiceMenu> menus = new ArrayList<>();
        for (ServiceMenu menu : ServiceMenuMasterMgr.listAll()) {
            BookingServiceMenu line = new BookingServiceMenu();
            line.setServiceMenuMasterId(menu.getId());
            menus.add(0, line); // stored in reverse; read back in menu order
        }
        booking = new Booking();
        booking.setStylistId(stylist.getId());
        booking.setCustomerId(customer.getId());
        // One 90-minute booking, so start and end can be compared exactly after the round trip.
        booking.setStartDateTime(new GregorianCalendar(2024, Calendar.MAY, 2, 10, 0).getTime());
        booking.setEndDateTime(new GregorianCalendar(2024, Calendar.MAY, 2, 11, 30).getTime());
        booking.setServiceMenuList(menus);
        // insertBooking assigns the id that getBookingById reads with below.
        BookingDao.insertBooking(booking);
    }

    @Test
    public void bookingIsReadBackWithStylistCustomerAndMenus() {
        Booking saved = BookingDao.getBookingById(booking.getId());
        assertEquals(booking.getStartDateTime(), saved.getStartDateTime());
        assertEquals(booking.getEndDateTime(), saved.getEndDateTime());
        assertEquals("Emma", saved.getStylist().getName());
        assertEquals("Sarah", saved.getCustomer().getName());
        // The reversed lines come back in menu order, with Nail trim first.
        assertEquals("Nail trim", saved.getServiceMenuList().get(0).getServiceMenuName());
        assertEquals("Bath", saved.getServiceMenuList().get(1).getServiceMenuName());
    }

    @Test
    public void paymentIsSavedWithItsBookingAndGoodsAndReducesStock() {
        Goods goods = new Goods();
        goods.setName("Brush");
        goods.setPrice(25d);
        goods.setStock(5);
        // The goods take the secondary account's id as their tax rate id.
        goods.setTaxRateId(AppDataCache.getSecondaryAccount().getId());
        GoodsMasterMgr.insert(goods);
        SaleItem2 sale = new SaleItem2();
        sale.setGoodsId(goods.getId());
        sale.setQuantity(2);
        sale.setAmount(50d);
        sale.setTaxRate(10d);
        // The 110 service fee plus two goods for 50 make the 160 total.
        booking.setFee(110d);
        booking.setTaxRate(10d);
        Invoice invoice = new Invoice();
        invoice.setPaymentDateTime(booking.getEndDateTime());
        invoice.setPaymentTypeCode("10");
        invoice.setServiceSaleList(Collections.singletonList(booking));
        invoice.setGoodsSaleList(Collections.singletonList(sale));
        invoice.setVoucherSaleList(new ArrayList<>());

        PaymentMgr.insert(invoice);

        Invoice saved = PaymentMgr.findById(invoice.getId());
        assertEquals(160d, saved.getTotalAmount(), 0.001);
        // 14.55 is 160 × 10 / 110 rounded, as for amounts that include 10% tax.
        assertEquals(14.55, saved.getTaxAmount(), 0.001);
        assertEquals(invoice.getId(), BookingDao.getBookingById(booking.getId()).getPaymentId());
        // Selling 2 from a stock of 5 leaves 3.
        assertEquals(3, GoodsMasterMgr.findById(goods.getId()).getStock().intValue());
    }
}
