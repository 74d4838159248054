/*
 * Fills an empty database with a small sample data set: three KennelSchedule records through
 * StylistMgr, four service menus, three customers with one booking each, three goods and, in the
 * TapGroom flavor only, four pets linked to the customers' bookings. seedIsNeeded decides whether
 * to run it by checking that stylists, service menus, customers and goods all come back empty.
 * seed then inserts records in dependency order, reading menus and customers back from the DAOs so
 * that later records can use the ids and gender codes stored for them. Names, prices and colours
 * come from Android resources and so follow the device locale, while icons and gender codes vary
 * by app flavor.
 */
package au.com.alrirex.data;

import android.content.Context;

import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.PetMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.ServicedPetMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingPet;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.Pet;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class DemoDataSeeder {

    private final String  dataSetName = "DemoData";

    public DemoDataSeeder() {
    }

    /**
     * Returns true only when all four lookups are empty, so one existing stylist, menu, customer
     * or good is enough to skip seeding. The && chain short-circuits, so later queries run only
     * while the earlier ones return nothing. The customer lookup passes a blank Customer as its
     * search criteria.
     */
    public boolean seedIsNeeded() {
        return StylistMgr.findAll().size() == 0 &&
               ServiceMenuMasterMgr.listAllWithCategory().size() == 0 &&
               CustomerDao.searchCustomersSorted(new Customer(), 0).size()== 0 &&
               GoodsMasterMgr.listAll().size() == 0;
    }

    /**
     * Picks customers and menus by position in lists read back from the DAOs, so rows already in
     * the database would change which customer or menu each booking and pet receives.
     */
    public void seed(Context context) {
        // Starts at the current moment. Only hour and minute are set later, so every booking falls
        // on today's date and keeps the current seconds and milliseconds.
        Calendar cal = new GregorianCalendar();

        // stylist
        KennelSchedule stylist1 = new KennelSchedule();
        stylist1.setName(context.getString(R.string.demo_stylist_1));
        // Each stylist gets exactly one weekday flag: Thursday, Monday and Friday respectively.
        stylist1.setThuFlg(true);
        StylistMgr.insert(stylist1);
        KennelSchedule stylist2 = new KennelSchedule();
        stylist2.setName(context.getString(R.string.demo_stylist_2));
        stylist2.setMonFlg(true);
        StylistMgr.insert(stylist2);
        KennelSchedule stylist3 = new KennelSchedule();
        stylist3.setName(context.getString(R.string.demo_stylist_3));
        stylist3.setFriFlg(true);
        StylistMgr.insert(stylist3);

        // serviceMenu
        ServiceMenu serviceMenu1 = new ServiceMenu();
        serviceMenu1.setMenu(context.getString(R.string.demo_menu_1));
        // The fee resource is parsed with FormatUtil.parseDouble, whereas the goods prices below
        // use new Double(String).
        serviceMenu1.setPrice(FormatUtil.parseDouble(context.getString(R.string.demo_menu_fee_1_1)));
        // In AlriRex the first two menus get gender codes "11" and "12"; every other menu, and
        // all menus in other flavors, get "10".
        if (AppFlavor.isAlriRex())
            serviceMenu1.setGenderCode("11");
        else
            serviceMenu1.setGenderCode("10");
        // A flavor that matches none of the four checks leaves the icon unset. The same pattern
        // repeats for every menu.
        if (AppFlavor.isAlriRex())
            serviceMenu1.setIcon("sm_style_10_scissors_3");
        else if (AppFlavor.isTapNail())
            serviceMenu1.setIcon("sm_nail_10_nail_polish");
        else if (AppFlavor.isTapGroom())
            serviceMenu1.setIcon("sm_groom_60_dog_2");
        else if (AppFlavor.isTapBiz())
            serviceMenu1.setIcon("sm_tool_driller");
        // getColor(int) turns the colour resource into a packed ARGB int when seeding, and that
        // int is what the menu stores.
        serviceMenu1.setIconColor(context.getResources().getColor(R.color.sm_bg_1));
        ServiceMenuMasterMgr.insert(serviceMenu1);

        ServiceMenu serviceMenu2 = new ServiceMenu();
        if (AppFlavor.isAlriRex())
            serviceMenu2.setGenderCode("12");
        else
            serviceMenu2.setGenderCode("10");
        // Reuses serviceMenu1's name resource. In AlriRex the two menus differ by gender code and
        // fee resource.
        serviceMenu2.setMenu(context.getString(R.string.demo_menu_1));
        serviceMenu2.setPrice(FormatUtil.parseDouble(context.getString(R.string.demo_menu_fee_1_2)));
        // serviceMenu1 sets no default length, unlike the other three menus (1.0, 1.5 and 2.0).
        serviceMenu2.setDefaultLength(1.0);
        if (AppFlavor.isAlriRex())
            serviceMenu2.setIcon("sm_style_10_scissors_clipper");
        else if (AppFlavor.isTapNail())
            serviceMenu2.setIcon("sm_nail_30_manicure_03");
        else if (AppFlavor.isTapGroom())
            serviceMenu2.setIcon("sm_groom_10_scissors_4");
        else if (AppFlavor.isTapBiz())
            serviceMenu2.setIcon("sm_misc_gift");
        serviceMenu2.setIconColor(context.getResources().getColor(R.color.sm_bg_2));
        ServiceMenuMasterMgr.insert(serviceMenu2);

        ServiceMenu serviceMenu3 = new ServiceMenu();
        serviceMenu3.setMenu(context.getString(R.string.demo_menu_2));
        serviceMenu3.setDefaultLength(1.5);
        serviceMenu3.setPrice(FormatUtil.parseDouble(context.getString(R.string.demo_menu_fee_2)));
        serviceMenu3.setGenderCode("10");
        if (AppFlavor.isAlriRex())
            serviceMenu3.setIcon("sm_style_25_hair_color_sample");
        else if (AppFlavor.isTapNail())
            serviceMenu3.setIcon("sm_nail_10_nail_polish_2");
        else if (AppFlavor.isTapGroom())
            serviceMenu3.setIcon("sm_groom_50_bathtub");
        else if (AppFlavor.isTapBiz())
            serviceMenu3.setIcon("sm_ppl_1_girl_6");
        serviceMenu3.setIconColor(context.getResources().getColor(R.color.sm_bg_5));
        ServiceMenuMasterMgr.insert(serviceMenu3);

        ServiceMenu serviceMenu4 = new ServiceMenu();
        serviceMenu4.setMenu(context.getString(R.string.demo_menu_3));
        serviceMenu4.setDefaultLength(2.0);
        serviceMenu4.setPrice(FormatUtil.parseDouble(context.getString(R.string.demo_menu_fee_3)));
        serviceMenu4.setGenderCode("10");
        if (AppFlavor.isAlriRex())
            serviceMenu4.setIcon("sm_style_50_hairdryer_2");
        else if (AppFlavor.isTapNail())
            serviceMenu4.setIcon("sm_nail_10_nail_gloss");
        else if (AppFlavor.isTapGroom())
            serviceMenu4.setIcon("sm_groom_10_nail_trimmer");
        else if (AppFlavor.isTapBiz())
            serviceMenu4.setIcon("sm_media_recorder");
        serviceMenu4.setIconColor(context.getResources().getColor(R.color.sm_bg_6));
        ServiceMenuMasterMgr.insert(serviceMenu4);

        // Read back after all four inserts so that the entries carry their database ids. Each
        // booking below takes menus from the list stored under its customer's gender code, so that
        // code must be one of these three keys.
        Map<String, List<ServiceMenu>> serviceMenuListMap = new HashMap<>();
        serviceMenuListMap.put("12", ServiceMenuMasterMgr.listByGenderCode("12"));
        serviceMenuListMap.put("11", ServiceMenuMasterMgr.listByGenderCode("11"));
        serviceMenuListMap.put("10", ServiceMenuMasterMgr.listByGenderCode("10"));

        // customer
        Customer customer1 = new Customer();
        customer1.setName(context.getString(R.string.demo_user_1));
        customer1.setAddress(context.getString(R.string.demo_user_address_1));
        customer1.setMemo(context.getString(R.string.demo_memo));
        customer1.setGenderCode("12");
        // The deprecated Date(int, int, int) constructor takes the year minus 1900 and a
        // zero-based month, and builds midnight in local time.
        customer1.setBirthday(new Date(70, 5, 6));
        customer1.setEmail("demo.customer1@mail.example");
        customer1.setPhoneNumber("0123 456 789");
        CustomerDao.registerCustomer(customer1);

        Customer customer2 = new Customer();
        customer2.setName(context.getString(R.string.demo_user_2));
        customer2.setAddress(context.getString(R.string.demo_user_address_2));
        customer2.setMemo(context.getString(R.string.demo_memo));
        customer2.setGenderCode("11");
        customer2.setBirthday(new Date(77, 3, 6));
        customer2.setEmail("demo.customer2@mail.example");
        customer2.setPhoneNumber("0123 456 789");
        customer2.setReferralCustomerId(1);
        CustomerDao.registerCustomer(customer2);

        Customer customer3 = new Customer();
        customer3.setName(context.getString(R.string.demo_user_3));
        customer3.setAddress(context.getString(R.string.demo_user_address_3));
        customer3.setMemo(context.getString(R.string.demo_memo));
        customer3.setGenderCode("11");
        customer3.setBirthday(new Date(79, 7, 9));
        customer3.setEmail("demo.customer3@mail.example");
        customer3.setPhoneNumber("0123 456 789");
        customer3.setReferralCustomerId(1);
        CustomerDao.registerCustomer(customer3);

        // Queried again so that each customer carries its stored id and gender code. Bookings and
        // pets use positions 0, 1 and 2 of this list, in the order the DAO's sort returns them.
        List<Customer> customerlList = CustomerDao.searchCustomersSorted(new Customer(), 0);

        // booking
        // the same service menu list instance is reused for every booking
        Customer customer = customerlList.get(0);
        Booking booking = new Booking();
        // Casts element 0 of AppDataCache.getPaymentTypes() to KennelSchedule. The third booking
        // uses element 1, so the list must hold at least two entries of that type, or this throws.
        booking.setStylistId(((KennelSchedule) AppDataCache.getPaymentTypes().get(0)).getId());
        // First booking: 11:00 to 12:15 today.
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 0);
        booking.setStartDateTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 15);
        booking.setEndDateTime(cal.getTime());
        booking.setCustomerId(customer.getId());
        // Only this booking receives the Customer object as well as the customer id.
        booking.setCustomer(customer);
        booking.setMemo(context.getString(R.string.demo_memo));
        List<BookingServiceMenu> bookingServiceMenuList = new ArrayList<>();
        BookingServiceMenu bookingServiceMenu1 = new BookingServiceMenu();
        // Takes the first two menus listed for the customer's gender code. A code that is not a
        // map key returns null and throws NullPointerException, and a list with fewer than two
        // menus throws IndexOutOfBoundsException.
        bookingServiceMenu1.setServiceMenuMasterId(
                serviceMenuListMap.get(customer.getGenderCode()).get(0).getId());
        bookingServiceMenuList.add(bookingServiceMenu1);
        BookingServiceMenu bookingServiceMenu2 = new BookingServiceMenu();
        bookingServiceMenu2.setServiceMenuMasterId(
                serviceMenuListMap.get(customer.getGenderCode()).get(1).getId());
        bookingServiceMenuList.add(bookingServiceMenu2);
        booking.setServiceMenuList(bookingServiceMenuList);
        BookingDao.insertBooking(booking);
        // The clear must come after insertBooking, because booking still holds this same list
        // object and is emptied along with it.
        bookingServiceMenuList.clear();

        Customer secondCustomer = customerlList.get(1);
        Booking secondBooking = new Booking();
        secondBooking.setStylistId(((KennelSchedule) AppDataCache.getPaymentTypes().get(0)).getId());
        // Second booking: 11:45 to 14:00 with the same stylist element as the first booking, so
        // the two share the 11:45 to 12:15 span.
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 45);
        secondBooking.setStartDateTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 0);
        secondBooking.setEndDateTime(cal.getTime());
        secondBooking.setCustomerId(secondCustomer.getId());
        secondBooking.setMemo(context.getString(R.string.demo_memo));
        BookingServiceMenu bookingServiceMenu3 = new BookingServiceMenu();
        bookingServiceMenu3.setServiceMenuMasterId(
                serviceMenuListMap.get(secondCustomer.getGenderCode()).get(0).getId());
        bookingServiceMenuList.add(bookingServiceMenu3);
        BookingServiceMenu bookingServiceMenu4 = new BookingServiceMenu();
        bookingServiceMenu4.setServiceMenuMasterId(
                serviceMenuListMap.get(secondCustomer.getGenderCode()).get(1).getId());
        bookingServiceMenuList.add(bookingServiceMenu4);
        secondBooking.setServiceMenuList(bookingServiceMenuList);
        BookingDao.insertBooking(secondBooking);

        Customer thirdCustomer = customerlList.get(2);
        Booking thirdBooking = new Booking();
        // The third booking uses element 1 of the cached list for the same 11:45 to 14:00 slot.
        thirdBooking.setStylistId(((KennelSchedule) AppDataCache.getPaymentTypes().get(1)).getId());
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 45);
        thirdBooking.setStartDateTime(cal.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 14);
        cal.set(Calendar.MINUTE, 0);
        thirdBooking.setEndDateTime(cal.getTime());
        thirdBooking.setCustomerId(thirdCustomer.getId());
        thirdBooking.setMemo(context.getString(R.string.demo_memo));
        // The same rule as above applies: secondBooking was inserted with this list instance, and
        // clearing it also empties that booking's list.
        bookingServiceMenuList.clear();
        BookingServiceMenu bookingServiceMenu5 = new BookingServiceMenu();
        bookingServiceMenu5.setServiceMenuMasterId(
                serviceMenuListMap.get(thirdCustomer.getGenderCode()).get(0).getId());
        bookingServiceMenuList.add(bookingServiceMenu5);
        BookingServiceMenu bookingServiceMenu6 = new BookingServiceMenu();
        bookingServiceMenu6.setServiceMenuMasterId(
                serviceMenuListMap.get(thirdCustomer.getGenderCode()).get(1).getId());
        bookingServiceMenuList.add(bookingServiceMenu6);
        BookingServiceMenu bookingServiceMenu7 = new BookingServiceMenu();
        // The third booking needs at least three menus under its customer's gender code.
        bookingServiceMenu7.setServiceMenuMasterId(
                serviceMenuListMap.get(thirdCustomer.getGenderCode()).get(2).getId());
        bookingServiceMenuList.add(bookingServiceMenu7);
        thirdBooking.setServiceMenuList(bookingServiceMenuList);
        BookingDao.insertBooking(thirdBooking);

        // goods
        Goods goods1 = new Goods();
        goods1.setBarcode("1234567890");
        // new Double(String) follows Double.parseDouble, so a resource value with a comma decimal
        // separator or a currency sign throws NumberFormatException.
        goods1.setPrice(new Double(context.getString(R.string.demo_goods_fee_1)));
        goods1.setName(context.getString(R.string.demo_goods_name_1));
        goods1.setStock(50);
        // Every good takes the id of AppDataCache.getSecondaryAccount() as its tax rate id. A null
        // return from that call throws NullPointerException here.
        goods1.setTaxRateId(AppDataCache.getSecondaryAccount().getId());
        GoodsMasterMgr.insert(goods1);

        Goods goods2 = new Goods();
        goods2.setBarcode("1111111111");
        goods2.setPrice(new Double(context.getString(R.string.demo_goods_fee_2)));
        goods2.setName(context.getString(R.string.demo_goods_name_2));
        goods2.setStock(40);
        goods2.setTaxRateId(AppDataCache.getSecondaryAccount().getId());
        GoodsMasterMgr.insert(goods2);

        Goods goods3 = new Goods();
        goods3.setBarcode("2222222222");
        goods3.setPrice(new Double(context.getString(R.string.demo_goods_fee_3)));
        goods3.setName(context.getString(R.string.demo_goods_name_3));
        goods3.setStock(20);
        goods3.setTaxRateId(AppDataCache.getSecondaryAccount().getId());
        GoodsMasterMgr.insert(goods3);

        // Pets and their links to bookings are created only in the TapGroom flavor.
        if (AppFlavor.isTapGroom()) {
            // pet
            Pet pet1 = new Pet();
            pet1.setName(context.getString(R.string.demo_pet_name_1));
            pet1.setBirthday(new Date(108, 10, 13));
            pet1.setPetType("1");
            pet1.setMemo(context.getString(R.string.demo_memo));
            // Pets 1 and 2 belong to the customer at position 0, pet 3 to position 1 and pet 4 to
            // position 2.
            pet1.setCustomerId(customerlList.get(0).getId());
            PetMgr.insert(pet1);

            Pet pet2 = new Pet();
            pet2.setName(context.getString(R.string.demo_pet_name_2));
            pet2.setBirthday(new Date(112, 7, 3));
            pet2.setPetType("1");
            pet2.setMemo(context.getString(R.string.demo_memo));
            pet2.setCustomerId(customerlList.get(0).getId());
            PetMgr.insert(pet2);

            Pet pet3 = new Pet();
            pet3.setName(context.getString(R.string.demo_pet_name_3));
            pet3.setBirthday(new Date(111, 3, 13));
            pet3.setPetType("2");
            pet3.setMemo(context.getString(R.string.demo_memo));
            pet3.setCustomerId(customerlList.get(1).getId());
            PetMgr.insert(pet3);

            Pet pet4 = new Pet();
            pet4.setName(context.getString(R.string.demo_pet_name_4));
            pet4.setBirthday(new Date(110, 2, 3));
            pet4.setPetType("0");
            pet4.setMemo(context.getString(R.string.demo_memo));
            pet4.setCustomerId(customerlList.get(2).getId());
            PetMgr.insert(pet4);

            // create servicedPet
            for (Customer cust : customerlList) {
                // Uses the first booking the DAO returns. The customers at positions 0 to 2 each
                // received one booking above, and an empty list would throw
                // IndexOutOfBoundsException.
                List<Booking> bookingList = BookingDao.getBookingsForCustomer(cust.getId(), false);
                Booking latestBooking = bookingList.get(0);

                // Looks pets up by the booking's customer id. With the pets above, position 0
                // yields two BookingPet rows and positions 1 and 2 yield one each.
                List<Pet> petList = PetMgr.listByCustomer(latestBooking.getCustomerId());
                for (Pet p : petList) {
                    BookingPet bookingPet = new BookingPet();
                    bookingPet.setPet(p);
                    bookingPet.setBooking(latestBooking);
                    ServicedPetMgr.insert(bookingPet);
                }
            }
        }
    }
}
