/*
 * Reads and writes booking rows in the app's SQLite database and maps them to and from Booking
 * objects. Most read methods run one shared SELECT that left-joins PAYMENT, CUSTOMER, STYLIST and
 * SERVICE_MENU, groups by booking id and folds the service menu master ids into one comma list
 * with GROUP_CONCAT. Each resulting row goes through fromCursor, which builds the Booking with a
 * nested Invoice, KennelSchedule, optional Customer and a service menu list resolved from
 * AppDataCache. Writes go through toContentValues; insert and update also rewrite the booking's
 * SERVICE_MENU rows through ServiceMenuMgr. Deletes remove photo and drawing files from the
 * AppConfig directories before or alongside the related rows, and a few methods return payment
 * totals and customer counts instead of bookings.
 */
package au.com.alrirex.dao;

import android.content.ContentValues;
import android.database.Cursor;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Invoice;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.LabelLookup;
import au.com.alrirex.util.PriceCalculator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class BookingDao extends BaseMgr {
    /**
     * Appended to every joined query so that the aggregate GROUP_CONCAT yields one row per
     * booking. Without it, SQLite would fold all matching bookings into a single row. For example,
     * a booking with three SERVICE_MENU rows would otherwise come back as one row covering every
     * booking, not one row with "ids" listing three values. The photo and drawing path queries
     * also use it, where it simply keeps one row per booking id.
     */
    private static String groupByClause = " GROUP BY BOOKING._ID ";

    /**
     * Picks the customer filter in getBookingsByType. All adds no filter, GeneralAppointment keeps
     * rows whose CUSTOMER_ID is null, and Service keeps rows whose CUSTOMER_ID is set.
     */
    public enum BookingType {
        BookingTypeAll, BookingTypeService, BookingTypeGeneralAppointment
    }

    /**
     * Counts joined booking/serviced_pet rows whose span covers the day's 23:59 mark, meaning the
     * start is at or before it and the end is after it. The join yields one row per matching
     * serviced_pet, so a booking with two such rows adds two to the count.
     */
    public static int countByDate(Date date) {
        // The same end-of-day text is bound to both placeholders. Because the end test is strict,
        // a booking that ends exactly at 23:59 is not counted. The comparison is on text, so it
        // depends on formatDate producing the same layout as the stored datetimes.
        String Date = EntityMgrUtil.formatDate(date) + " 23:59";
        Cursor cursor = EntityMgrUtil.rawQueryLogged(
                "select count(*) from booking, serviced_pet where booking._id = booking_id and start_datetime <= ? and end_datetime >  ?",
                new String[]{Date, Date}, database, "BookingMgr");
        // count(*) without GROUP BY always returns exactly one row, so moving to the first row
        // needs no check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Use start_datetime column to find previous booking for the same customer
     *
     * @param booking : a booking in a date range
     * @return : the booking before selected booking
     */
    public static Booking getPreviousBooking(Booking booking) {
        // Takes the same customer's bookings that start strictly before this booking's start,
        // newest first, and keeps only the top one. A booking starting at the same minute is
        // therefore never treated as "previous". The customer id is concatenated as text; a null
        // id becomes "= null", which SQL never matches, so the method returns null.
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  WHERE BOOKING.CUSTOMER_ID = "
                + booking.getCustomerId()
                + " AND START_DATETIME < '"
                + EntityMgrUtil.formatDateTime(booking.getStartDateTime())
                + "' "
                + groupByClause
                + " ORDER BY START_DATETIME DESC LIMIT 1";
        AppLog.logDebug("BookingMgr", rawSql);
        Cursor cursor = database.rawQuery(rawSql, null);
        Booking previous = null;
        // With no earlier booking the cursor is empty and the method returns null rather than an
        // empty Booking.
        if (cursor.moveToFirst()) {
            previous = fromCursor(cursor);
        }
        cursor.close();
        return previous;
    }

    /**
     * get bookings sharing the given master booking id
     *
     * @param masterBookingId master booking id, may be null
     */
    public static List<Booking> getBookingsByMasterId(Integer masterBookingId) {
        List<Booking> list = new ArrayList<Booking>();

        // A null master id short-circuits to an empty list without touching the database.
        if (null == masterBookingId)
            return list;


        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where MASTER_BOOKING_ID = ? "
                + groupByClause;

        // The master id is bound as a placeholder argument, so only bookings whose
        // MASTER_BOOKING_ID equals it are returned, each mapped through fromCursor.
        Cursor cursor = EntityMgrUtil.queryWithArg(rawSql, masterBookingId.toString(), database,
                "BookingMgr");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Sums the bookings linked to a payment whose payment day, taken with strftime, lies within
     * from..to inclusive and whose FEE is set. Keys in the result: 0 is net (fee minus extracted
     * tax), 1 is tax, 2 is total (fee plus tip) and 3 is tip. Example: one row with fee 110 and
     * tip 10, where extractTax returns 10, gives net 100, tax 10, total 120 and tip 10.
     */
    public static Map<Integer, Double> getPaymentSummary(Date from, Date to) {
        Cursor cursor = EntityMgrUtil.rawQueryLogged(
                "SELECT  FEE, TAX_RATE, TIP, PAYMENT_DATETIME  FROM BOOKING,PAYMENT  WHERE PAYMENT._id = BOOKING.PAYMENT_ID  AND strftime('%Y-%m-%d', PAYMENT_DATETIME) >=  ?  AND strftime('%Y-%m-%d', PAYMENT_DATETIME) <=  ?  AND FEE is not null ",
                new String[]{EntityMgrUtil.formatDate(from), EntityMgrUtil.formatDate(to)},
                database, "BookingMgr");
        // On an empty result, isAfterLast is already true, so the loop is skipped and every total
        // stays 0.
        cursor.moveToFirst();
        Double net, tax, tip, total;
        net = tax = tip = total = 0D;
        while (!cursor.isAfterLast()) {
            // FEE is filtered to non-null in SQL. TIP and TAX_RATE may still be null, so the tip
            // is treated as 0 below, while the rate is passed to PriceCalculator as read.
            Double fee = EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("FEE")));
            Double tipValue = EntityMgrUtil.parseDoubleOrNull(cursor
                    .getString(cursor.getColumnIndex("TIP")));
            Double rate = EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor
                    .getColumnIndex("TAX_RATE")));
            // Tax is extracted from the fee only, so the tip is counted in total and tip but never
            // splits into tax or net.
            Double totalPrice = fee + (tipValue == null ? 0D : tipValue);
            Double taxPrice = PriceCalculator.extractTax(fee, rate);
            Double netPrice = fee - taxPrice;
            total += totalPrice;
            tax += taxPrice;
            net += netPrice;
            tip += (tipValue == null) ? 0 : tipValue;
            cursor.moveToNext();
        }
        cursor.close();
        // Callers read the values by these integer keys. Key 2 is total and key 3 is tip, even
        // though they are put in the other order.
        Map<Integer, Double> map = new HashMap<Integer, Double>();
        map.put(0, net);
        map.put(1, tax);
        map.put(3, tip);
        map.put(2, total);
        return map;
    }

    /**
     * Returns bookings that have a customer and no payment, and whose END_DATETIME falls between
     * from's 00:00 and to's 23:59 inclusive. The start time is not checked, so a booking begun
     * before from but ending inside the range is included.
     */
    public static List<Booking> getUnpaidBookings(Date from, Date to) {
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  WHERE END_DATETIME >= '"
                + EntityMgrUtil.formatDate(from)
                + " 00:00'  AND END_DATETIME <= '"
                + EntityMgrUtil.formatDate(to)
                + " 23:59'  AND PAYMENT_ID IS NULL AND BOOKING.CUSTOMER_ID IS NOT NULL ";
        // The grouping must follow the WHERE conditions; appending it earlier would put GROUP BY
        // inside the filter text.
        rawSql += groupByClause;
        AppLog.logDebug("BookingMgr", rawSql);
        Cursor cursor = database.rawQuery(rawSql, null);
        List<Booking> list = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Overwrites every column that toContentValues produces for the row with this id. The service
     * menu rows are replaced only when the list is non-null: a null list leaves the stored rows
     * untouched, and an empty list deletes them all.
     */
    public static void updateBooking(Booking booking) {

        EntityMgrUtil.updateRowById(toContentValues(booking), "BOOKING", "_id = ?", booking.getId(),
                database, "BookingMgr");
        // delete and recreate service
        if (null != booking.getServiceMenuList()) {
            // Delete then reinsert rather than diff. The items are inserted with whatever booking
            // id they already carry, because unlike insertBooking this loop does not set it; lists
            // built by fromCursor already hold this booking's id.
            ServiceMenuMgr.deleteByBookingId(booking.getId());
            for (BookingServiceMenu bookingServiceMenu : booking.getServiceMenuList()) {
                ServiceMenuMgr.insert(bookingServiceMenu);
            }
            AppLog.logDebug("BookingMgr", "Service updated : " + booking.getId());
        }
    }

    /**
     * Expects the cursor on a row of the shared joined SELECT. Values are read by column name and
     * alias, so the column order is free, but a renamed alias in any query must be renamed here as
     * well.
     */
    private static Booking fromCursor(Cursor cursor) {
        Booking booking = new Booking();
        booking.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        // Read as a string and parsed so that a NULL stylist id stays null instead of becoming 0.
        booking.setStylistId(FormatUtil.parseInteger(cursor.getString(cursor
                .getColumnIndex("STYLIST_ID"))));
        // Cursor.getInt returns 0 for NULL, so the explicit null check keeps a missing customer id
        // null. Later filters and the customer block depend on that.
        if (!cursor.isNull(cursor.getColumnIndex("CUSTOMER_ID"))) {
            booking.setCustomerId(cursor.getInt(cursor.getColumnIndex("CUSTOMER_ID")));
        }
        booking.setStartDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor
                .getColumnIndex("START_DATETIME"))));
        booking.setEndDateTime(EntityMgrUtil.parseDateTime(cursor
                .getString(cursor.getColumnIndex("END_DATETIME"))));
        booking.setServiceCompleteFlg(EntityMgrUtil.hasValue(cursor.getString(cursor
                .getColumnIndex("SERVICE_COMPLETE_FLG"))));
        Date sms = EntityMgrUtil.parseDateTime(cursor.getString(cursor
                .getColumnIndex("SMS_SENT_DATETIME")));
        Date email = EntityMgrUtil.parseDateTime(cursor.getString(cursor
                .getColumnIndex("EMAIL_SENT_DATETIME")));
        // The SMS time wins when both are present, and the email time is only a fallback.
        // toContentValues writes this value back to SMS_SENT_DATETIME only, so after an update an
        // email-only time is stored in the SMS column.
        booking.setReminderSentDateTime(sms == null ? email : sms);
        booking.setNewCustomer(EntityMgrUtil.hasValue(cursor.getString(cursor
                .getColumnIndex("NEW_CUSTOMER_FLG"))));
        booking.setNonNamed(EntityMgrUtil.hasValue(cursor
                .getString(cursor.getColumnIndex("NON_NAMED_FLG"))));
        booking.setOnlineBooking(EntityMgrUtil.hasValue(cursor.getString(cursor
                .getColumnIndex("ONLINE_BOOKING_FLG"))));

        booking.setRegisterTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
                .getColumnIndex("BOOKING_REGISTER_TSTAMP"))));
        booking.setUpdateTstamp(EntityMgrUtil.parseTstamp(cursor.getString(cursor
                .getColumnIndex("BOOKING_UPDATE_TSTAMP"))));
        booking.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
        booking.setPhoto1(cursor.getString(cursor.getColumnIndex("PHOTO1")));
        booking.setPhoto2(cursor.getString(cursor.getColumnIndex("PHOTO2")));
        booking.setPhoto3(cursor.getString(cursor.getColumnIndex("PHOTO3")));
        booking.setDrawing1(cursor.getString(cursor.getColumnIndex("DRAWING1")));
        booking.setDrawing2(cursor.getString(cursor.getColumnIndex("DRAWING2")));
        booking.setFee(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor
                .getColumnIndex("FEE"))));
        // FEE_REFUND is loaded into the subtotal property, and toContentValues writes subtotal
        // back to FEE_REFUND. Both sides must change together to keep the round trip intact.
        booking.setSubtotal(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor
                .getColumnIndex("FEE_REFUND"))));
        booking.setTaxRate(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TAX_RATE"))));
        booking.setDiscount(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("DISCOUNT"))));
        booking.setTip(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TIP"))));
        booking.setRefundTip(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("TIP_REFUND"))));
        booking.setPaymentId(FormatUtil.parseInteger(cursor.getString(cursor.getColumnIndex("PAYMENT_ID"))));
        booking.setMasterBookingId(FormatUtil.parseInteger(cursor
                .getString(cursor.getColumnIndex("MASTER_BOOKING_ID"))));
        // Break offset and length are kept as nullable doubles. A NULL column stays null here and
        // is written back as NULL by toContentValues.
        booking.setBreakOffset((EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("BREAK_OFFSET")))));
        booking.setBreakLength(EntityMgrUtil.parseDoubleOrNull(cursor.getString(cursor.getColumnIndex("BREAK_LENGTH"))));

        // An Invoice is always attached, even with no payment. In that case the left join left the
        // PAYMENT columns NULL, so its type code and datetime are null.
        Invoice invoice = new Invoice();
        invoice.setPaymentTypeCode(cursor.getString(cursor.getColumnIndex("PAYMENT_TYPE_CODE")));
        invoice.setPaymentDateTime(EntityMgrUtil.parseDateTime(cursor.getString(cursor.getColumnIndex("PAYMENT_DATETIME"))));
        booking.setPayment(invoice);
        AppLog.logDebug("BookingMgr", "BookMgr Fee : " + booking.getFee());

        // joined table

        KennelSchedule stylist = new KennelSchedule();
        // A stylist object is always attached, carrying the booking's possibly null stylist id and
        // the joined name, which is null when no STYLIST row matched.
        stylist.setId(booking.getStylistId());
        stylist.setName(cursor.getString(cursor.getColumnIndex("STYLIST_NAME")));
        booking.setStylist(stylist);

        // No Customer is attached when CUSTOMER_ID is NULL. For customer id -10 the Customer is
        // built with only that id, and the joined CUSTOMER columns are ignored.
        if (null != booking.getCustomerId()) {
            Customer customer = null;
            // For every other id, the contact and profile fields are copied from the left-joined
            // CUSTOMER row. If that row is missing, these fields are null.
            if (booking.getCustomerId() != -10) {
                customer = new Customer();
                customer.setId(booking.getCustomerId());
                customer.setName(cursor.getString(cursor.getColumnIndex("CUSTOMER_NAME")));
                customer.setGenderCode(cursor.getString(cursor.getColumnIndex("GENDER_CODE")));
                customer.setPhoneNumber(cursor.getString(cursor.getColumnIndex("PHONE")));
                customer.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
                customer.setWhatsappFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("WHATSAPP_FLG"))));
                customer.setLineFlg(EntityMgrUtil.hasValue(cursor.getString(cursor.getColumnIndex("LINE_FLG"))));
                customer.setAlert(cursor.getString(cursor.getColumnIndex("ALERT")));
                customer.setBirthday(EntityMgrUtil.parseMonthDay(cursor.getString(cursor.getColumnIndex("BIRTHDAY"))));
            } else {
                customer = new Customer(-10);
            }
            booking.setCustomer(customer);
        }

        // GROUP_CONCAT joins the ids with commas, for example "4,7". A NULL or empty value gives
        // an empty list. A master id that appears twice produces two list entries.
        String servicedPetIds = cursor.getString(cursor.getColumnIndex("SERVICE_MENU_MASTER_IDS"));
        List<BookingServiceMenu> list = new ArrayList<>();

        if (!FormatUtil.isEmpty(servicedPetIds)) {

            for (String id : FormatUtil.splitCsv(servicedPetIds)) {
                // Precondition: each id must resolve in AppDataCache, because the returned menu is
                // dereferenced on the next lines with no null check.
                ServiceMenu serviceMenu = AppDataCache.getItem(Integer.valueOf(id.trim()));
                BookingServiceMenu bookingServiceMenu = new BookingServiceMenu();
                bookingServiceMenu.setServiceMenu(serviceMenu);
                bookingServiceMenu.setServiceMenuMasterId(serviceMenu.getId());
                bookingServiceMenu.setBookingId(booking.getId());
                bookingServiceMenu.setServiceMenuName(serviceMenu.getMenu());
                list.add(bookingServiceMenu);
            }
        }

        // Orders the menus by ascending view order. For example, menus with view orders 3 and 1
        // come out with the order-1 menu first. The GROUP_CONCAT order from the database therefore
        // does not matter.
        Collections.sort(list, new Comparator<BookingServiceMenu>() {
            @Override
            public int compare(BookingServiceMenu o1, BookingServiceMenu o2) {
                return o1.getServiceMenu().getViewOrder() - o2.getServiceMenu().getViewOrder();
            }
        });
        // The list is set even when empty, so the service menu list of a loaded booking is
        // non-null. updateBooking then rewrites its service rows on every save.
        booking.setServiceMenuList(list);

        return booking;
    }

    /**
     * Builds the column map shared by insert and update. PAYMENT data, EMAIL_SENT_DATETIME and any
     * joined column are not written, so those stay as stored.
     */
    private static ContentValues toContentValues(Booking booking) {
        ContentValues values = new ContentValues();
        // On update this repeats the key used in the WHERE. On insert it is null because
        // insertBooking clears the id first, which lets SQLite assign the row id.
        values.put("_ID", booking.getId());
        values.put("STYLIST_ID", booking.getStylistId());
        values.put("CUSTOMER_ID", booking.getCustomerId());
        values.put("START_DATETIME", EntityMgrUtil.formatDateTime(booking.getStartDateTime()));
        values.put("END_DATETIME", EntityMgrUtil.formatDateTime(booking.getEndDateTime()));
        values.put("NEW_CUSTOMER_FLG", EntityMgrUtil.booleanToFlag(booking.isNewCustomer()));
        values.put("NON_NAMED_FLG", EntityMgrUtil.booleanToFlag(booking.isNonNamed()));
        values.put("ONLINE_BOOKING_FLG", EntityMgrUtil.booleanToFlag(booking.isOnlineBooking()));
        values.put("FEE", booking.getFee());
        values.put("FEE_REFUND", booking.getSubtotal());
        values.put("TAX_RATE", booking.getTaxRate());
        values.put("DISCOUNT", booking.getDiscount());
        values.put("TIP", booking.getTip());
        values.put("TIP_REFUND", booking.getRefundTip());
        values.put("PAYMENT_ID", booking.getPaymentId());
        values.put("MEMO", booking.getMemo());
        values.put("PHOTO1", booking.getPhoto1());
        values.put("PHOTO2", booking.getPhoto2());
        values.put("PHOTO3", booking.getPhoto3());
        values.put("DRAWING1", booking.getDrawing1());
        values.put("DRAWING2", booking.getDrawing2());
        values.put("SERVICE_COMPLETE_FLG", EntityMgrUtil.booleanToFlag(booking.isServiceComplete()));
        values.put("MASTER_BOOKING_ID", booking.getMasterBookingId());
        // The merged reminder time from fromCursor is stored only in the SMS column.
        values.put("SMS_SENT_DATETIME", EntityMgrUtil.formatDateTime(booking.getReminderSentDateTime()));
        values.put("UPDATE_TSTAMP", EntityMgrUtil.formatTstamp(booking.getUpdateTstamp()));
        values.put("REGISTER_TSTAMP", EntityMgrUtil.formatTstamp(booking.getRegisterTstamp()));
        values.put("BREAK_OFFSET", booking.getBreakOffset());
        values.put("BREAK_LENGTH", booking.getBreakLength());
        return values;
    }

    /**
     * Needs a non-null id. The BOOKING row goes first, but the in-memory booking still holds the
     * photo and drawing names, so the file cleanup after it still finds them. Service menu rows
     * and HairColorMgr rows for the booking follow.
     */
    public static void deleteBooking(Booking booking) {
        // DELETE BOOKING row
        database.execSQL("DELETE FROM BOOKING WHERE _ID = ? ", new String[]{booking
                .getId().toString()});
        AppLog.logDebug("BookingMgr", "Booking deleted : " + booking.getId());

        // DELETE photos
        deletePhotos(booking);
        AppLog.logDebug("BookingMgr", "Photos Deleted");
        // Child rows are removed by booking id after the parent row is gone. If any step throws,
        // the earlier deletions stay done.
        ServiceMenuMgr.deleteByBookingId(booking.getId());
        HairColorMgr.deleteByBooking(booking);
    }

    public static void deleteBookingsByCustomer(Customer customer) {
        // DELETE booking by customer id
        List<Booking> bookings = getBookingsForCustomer(customer.getId(), false);
        // Covers every booking of the customer, completed or not, because onlyCompleted is false.
        // deletePhotos runs here and again inside deleteBooking; the second pass finds the files
        // gone, so File.delete returns false and nothing is logged.
        for (Booking booking : bookings) {
            deletePhotos(booking);
            deleteBooking(booking);
            AppLog.logDebug("BookingMgr",
                    "Related booking/service deleted for bookId: " + booking.getId());
        }
    }

    /**
     * Skips empty or null names and logs only when the file really was removed. A failed delete is
     * silently ignored.
     */
    private static void deleteFile(String dir, String name) {
        if (!FormatUtil.isEmpty(name) && new File(dir, name).delete()) {
            AppLog.logDebug("BookingMgr", name + " deleted");
        }
    }

    /**
     * Camera photos live in AppConfig.customerDir and drawings in AppConfig.drawingDir. The names
     * stored on the booking are file names relative to those directories.
     */
    private static void deletePhotos(Booking booking) {
        // delete camera photos
        if (!FormatUtil.isEmpty(booking.getPhoto1()) && new File(AppConfig.customerDir, booking.getPhoto1()).delete()) {
            AppLog.logDebug("BookingMgr",
                    booking.getPhoto1() + " for TR: " + booking.getId() + " deleted");
        }
        if (!FormatUtil.isEmpty(booking.getPhoto2()) && new File(AppConfig.customerDir, booking.getPhoto2()).delete()) {
            AppLog.logDebug("BookingMgr",
                    booking.getPhoto2() + " for TR: " + booking.getId() + " deleted");
        }
        if (!FormatUtil.isEmpty(booking.getPhoto3()) && new File(AppConfig.customerDir, booking.getPhoto3()).delete()) {
            AppLog.logDebug("BookingMgr",
                    booking.getPhoto3() + " for TR: " + booking.getId() + " deleted");
        }

        // delete drawings
        String dir = AppConfig.drawingDir;
        deleteFile(dir, booking.getDrawing1());
        deleteFile(dir, booking.getDrawing2());
    }

    /**
     * Returns a booking to its unserviced state. It deletes the files first, because deletePhotos
     * needs the names that are nulled right after. Then it clears the completion flag, the photo
     * and drawing names, the fee and the tax rate. Tip, discount, payment id and times are kept.
     * The booking is saved through updateBooking, and then its HairColorMgr rows are removed.
     */
    public static void resetBooking(Booking booking) {
        booking.setServiceCompleteFlg(false);
        deletePhotos(booking);
        booking.setPhoto1(null);
        booking.setPhoto2(null);
        booking.setPhoto3(null);
        booking.setDrawing1(null);
        booking.setDrawing2(null);
        booking.setFee(null);
        booking.setTaxRate(null);
        // update data
        updateBooking(booking);
        // Runs after the update, so the booking row already shows the reset when the hair colour
        // rows are deleted.
        HairColorMgr.deleteByBooking(booking);
    }

    /**
     * Returns a two-slot array: slot 0 holds the newest UPDATE_TSTAMP parsed to a date, and slot 1
     * holds the row count. On an empty table MAX yields NULL and COUNT yields 0; the aggregate
     * always returns one row.
     */
    public static Object[] getSyncInfo() {
        Object[] info = new Object[2];
        Cursor cursor = database.rawQuery(
                "SELECT MAX(UPDATE_TSTAMP), COUNT(*) FROM BOOKING", null);
        cursor.moveToFirst();
        info[0] = EntityMgrUtil.parseTstamp(cursor.getString(0));
        info[1] = cursor.getInt(1);
        cursor.close();
        return info;
    }

    public static int getBookingCount() {
        return EntityMgrUtil.countRows("BOOKING", database);
    }

    /**
     * A preset id is reported and dropped so that SQLite assigns a new one; otherwise the _ID put
     * by toContentValues would be used as the key. If the insert fails, no service rows are
     * written and the returned id is null.
     */
    public static Integer insertBooking(Booking booking) {
        if (null != booking.getId()) {
            AppLog.logCrashlyticsMessage("BookingMgr",
                    "booking id not null " + booking.getId());
            booking.setId(null);
        }
        if (EntityMgrUtil.insertRow(toContentValues(booking), "BOOKING", database,
                "BookingMgr") > 0) {
            // The new id is read from the BOOKING sequence right after the insert. It must be read
            // before any other BOOKING insert on this database.
            booking.setId(EntityMgrUtil.getLastSequence("BOOKING", database, "BookingMgr"));
            AppLog.logDebugFormatted("BookingMgr", "inserted id : %d", booking.getId());
            // Each service menu gets the new booking id before its insert, so the caller's list
            // objects are updated in place.
            if (null != booking.getServiceMenuList()) {
                AppLog.logDebug("BookingMgr", "creating service menu : serviceMenuList size() :" + booking.getServiceMenuList().size());
                for (BookingServiceMenu bookingServiceMenu : booking
                        .getServiceMenuList()) {
                    bookingServiceMenu.setBookingId(booking.getId());
                    ServiceMenuMgr.insert(bookingServiceMenu);
                }
            }
        }
        // Returns the assigned id on success, or null when the insert did not report a row.
        return booking.getId();
    }

    /**
     * Get booking details with a single joined statement
     *
     * @param id booking id
     * @return the booking, or null if not found
     */
    public static Booking getBookingById(Integer id) {
        // With GROUP BY, an unknown id yields zero rows rather than one row of NULLs, which is
        // what the count check below depends on.
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where BOOKING._ID = ? "
                + groupByClause;

        Cursor cursor = EntityMgrUtil.queryWithArg(rawSql, id.toString(), database, "BookingMgr");

        // A count below 1 means no such booking. The cursor is closed before returning null.
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Booking booking = fromCursor(cursor);
        cursor.close();

        return booking;
    }

    /**
     * Collects every non-null drawing name across all bookings, with DRAWING1 before DRAWING2 per
     * row. Empty strings are kept, because only null is skipped.
     */
    public static List<String> getAllDrawingPaths() {
        List<String> drawings = new ArrayList<>();
        String rawSql = "SELECT DRAWING1, DRAWING2 from BOOKING " + groupByClause;
        Cursor cursor = database.rawQuery(rawSql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(0) != null) drawings.add(cursor.getString(0));
            if (cursor.getString(1) != null) drawings.add(cursor.getString(1));
        }
        cursor.close();
        return drawings;
    }

    /**
     * Returns bookings with stylist id -11 that touch the given day. They either start or end on
     * it, or start before it and end after it. For example, a booking from the evening before to
     * the morning after matches only through the second branch. Results are ordered by start, then
     * end.
     */
    public static List<Booking> getBookingsWithoutStylist(Date onDate) {
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where ( ( DATE (START_DATETIME) =  '"
                + EntityMgrUtil.formatDate(onDate)
                + "'  OR            DATE (END_DATETIME) =  '"
                + EntityMgrUtil.formatDate(onDate)
                + "' )  OR   ( DATE (START_DATETIME) <  '"
                + EntityMgrUtil.formatDate(onDate)
                + "'  AND            DATE (END_DATETIME) >  '"
                + EntityMgrUtil.formatDate(onDate)
                + "' ) ) AND BOOKING.STYLIST_ID = -11 "
                + groupByClause
                + " ORDER BY START_DATETIME ASC, END_DATETIME ASC";

        AppLog.logDebug("BookingMgr", rawSql);

        // The try/finally closes the cursor even if mapping a row throws.
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(rawSql, null);
            List<Booking> list = new ArrayList<Booking>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            return list;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Same scan as the drawing paths, over the three photo columns in order.
     */
    public static List<String> getAllPhotoPaths() {
        List<String> photos = new ArrayList<>();
        String rawSql = "SELECT PHOTO1, PHOTO2, PHOTO3 from BOOKING " + groupByClause;
        Cursor cursor = database.rawQuery(rawSql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(0) != null) photos.add(cursor.getString(0));
            if (cursor.getString(1) != null) photos.add(cursor.getString(1));
            if (cursor.getString(2) != null) photos.add(cursor.getString(2));
        }
        cursor.close();
        return photos;
    }

    /**
     * Excludes rows without a customer, because includeAll is false.
     */
    public static List<Booking> getBookingsBetween(Date from, Date to) {
        return getBookingsInRange(from, to, false);
    }

    /**
     * Filters on END_DATETIME only, from from's 00:00 through to's 23:59. The range is inclusive
     * on the minute-level text the stored datetimes use.
     */
    public static List<Booking> getBookingsInRange(Date from, Date to, boolean includeAll) {
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  WHERE END_DATETIME >= '"
                + EntityMgrUtil.formatDate(from)
                + " 00:00'  AND END_DATETIME <= '"
                + EntityMgrUtil.formatDate(to) + " 23:59' ";

        // When includeAll is false, rows with no customer are dropped. When it is true they stay,
        // and their Customer is left unset by fromCursor.
        if (!includeAll) rawSql += " AND BOOKING.CUSTOMER_ID is not null ";

        rawSql += groupByClause;

        AppLog.logDebug("BookingMgr", rawSql);
        Cursor cursor = database.rawQuery(rawSql, null);
        List<Booking> list = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Builds the stylist filter in one of three cases. A null id together with the localized
     * non_named label selects STYLIST_ID IS NULL. A non-null id binds that id. A null id with any
     * other name adds no stylist filter, so every stylist's bookings for the day are returned.
     */
    public static List<Booking> getBookingsForStylistOn(Date onDate,
                                                        KennelSchedule stylist) {
        StringBuilder sqlBuilder = new StringBuilder();
        List<String> arguments = new ArrayList<>();

        sqlBuilder.append("SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where ");
        if (stylist.getId() == null
                && LabelLookup.getLabelById(R.string.non_named).equals(
                stylist.getName())) {
            // Each branch ends with " and " so that the date condition below can always be
            // appended.
            sqlBuilder.append(" BOOKING.STYLIST_ID IS NULL");
            sqlBuilder.append(" and ");
        } else if (stylist.getId() != null) {
            sqlBuilder.append(" BOOKING.STYLIST_ID = ?");
            arguments.add(stylist.getId().toString());
            sqlBuilder.append(" and ");
        }

        sqlBuilder.append(" DATE (START_DATETIME) = ?");
        // Matches only bookings that start on the day, and drops rows with no customer or with
        // customer id -10.
        sqlBuilder.append(" and  BOOKING.CUSTOMER_ID is not null  AND BOOKING.CUSTOMER_ID != -10");

        sqlBuilder.append(groupByClause);
        sqlBuilder
                .append(" ORDER BY START_DATETIME ASC, END_DATETIME ASC");
        // The date argument is added after the optional stylist id, matching the order of the two
        // placeholders in the SQL. Reordering either one would bind the values to the wrong ?.
        arguments.add(EntityMgrUtil.formatDate(onDate));
        AppLog.logDebug("BookingMgr", sqlBuilder.toString());

        Cursor cursor = EntityMgrUtil.queryWithArgs(sqlBuilder.toString(), arguments, database,
                "BookingMgr");
        List<Booking> list = new ArrayList<Booking>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns a customer's bookings newest first. With onlyCompleted set, it keeps only rows whose
     * completion flag equals '1'.
     */
    public static List<Booking> getBookingsForCustomer(Integer customerId,
                                                       boolean onlyCompleted) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID ");
        if (onlyCompleted) {
            sql.append(" where BOOKING.CUSTOMER_ID = ? ");
            sql.append(" and service_complete_flg = '1' ");
        } else {
            sql.append(" where BOOKING.CUSTOMER_ID = ? ");
        }
        sql.append(groupByClause);
        sql.append(" order by START_DATETIME DESC");
        // queryById binds the customer id to the single placeholder, which both branches place at
        // the same spot.
        Cursor cursor = EntityMgrUtil.queryById(sql.toString(), customerId, database,
                "BookingMgr");
        List<Booking> list = new ArrayList<Booking>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    public static List<Booking> getBookingsOnDate(Date onDate,
                                                  KennelSchedule stylist) {
        String stylistString;
        // The stylist filter is concatenated directly: a null stylist id selects rows with no
        // stylist, and any other id is compared numerically.
        stylistString = (stylist.getId() == null) ? " BOOKING.STYLIST_ID is null "
                : " BOOKING.STYLIST_ID = " + stylist.getId();
        // Matches bookings that start or end on the day but, unlike getBookingsWithoutStylist, not
        // ones spanning it. The customer is not filtered, so rows with no customer or with id -10
        // are included.
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where ( DATE (START_DATETIME) =  '"
                + EntityMgrUtil.formatDate(onDate)
                + "'  OR          DATE (END_DATETIME) =  '"
                + EntityMgrUtil.formatDate(onDate)
                + "' )  AND "
                + stylistString
                + groupByClause
                + " ORDER BY START_DATETIME ASC, END_DATETIME ASC";

        AppLog.logDebug("BookingMgr", rawSql);
        Cursor cursor = database.rawQuery(rawSql, null);
        List<Booking> list = new ArrayList<Booking>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    public static List<Booking> getBookingsByType(Date onDate, KennelSchedule stylist,
                                                  BookingType bookingType) {
        String stylistString = "";
        String serviceType;
        // With no stylist given, rows with stylist id -11 are excluded. In SQL, != never holds for
        // NULL, so rows whose STYLIST_ID is NULL are excluded as well.
        if (stylist == null) {
            stylistString = " AND BOOKING.STYLIST_ID != -11";
        } else {
            if (stylist.getId() != null) {
                stylistString = " AND BOOKING.STYLIST_ID = " + stylist.getId();
            } else {
                stylistString = " AND BOOKING.STYLIST_ID is null ";
            }
        }
        // The booking type only decides whether CUSTOMER_ID must be null, must be non-null, or is
        // left unchecked.
        if (bookingType == BookingType.BookingTypeAll) {
            serviceType = " ";
        } else {
            if (bookingType == BookingType.BookingTypeGeneralAppointment) {
                serviceType = " AND BOOKING.CUSTOMER_ID IS NULL ";
            } else {
                serviceType = " AND BOOKING.CUSTOMER_ID IS NOT NULL ";
            }
        }


        // The slots are filled in this order: select text, start date, stylist filter, type
        // filter, group by. The date slot is a quoted literal, and only the start day is compared.
        String rawSql = "%s where DATE (START_DATETIME) = '%s' %s %s %s ORDER BY START_DATETIME ASC, END_DATETIME ASC";

        String sql = String.format(rawSql,
                "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID ",
                EntityMgrUtil.formatDate(onDate), stylistString, serviceType, groupByClause);

        AppLog.logDebug("BookingMgr", sql);
        Cursor cursor = database.rawQuery(sql, null);
        List<Booking> list = new ArrayList<Booking>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * paymentId must be non-null, because it is turned into text for the placeholder. It returns
     * every booking settled by that payment.
     */
    public static List<Booking> getBookingsByPaymentId(Integer paymentId) {
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where PAYMENT_ID = ? "
                + groupByClause;

        Cursor cursor = EntityMgrUtil.queryWithArg(rawSql, paymentId.toString(), database,
                "BookingMgr");
        List<Booking> list = new ArrayList<Booking>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * stylistId must be non-null for the same reason. Rows come back in no guaranteed order, since
     * no ORDER BY is added.
     */
    public static List<Booking> getBookingsByStylistId(Integer stylistId) {
        String rawSql = "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID  where BOOKING.STYLIST_ID = ? "
                + groupByClause;

        Cursor cursor = EntityMgrUtil.queryWithArg(rawSql, stylistId.toString(), database,
                "BookingMgr");
        List<Booking> list = new ArrayList<Booking>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns a customer's bookings whose completion flag text is '0', newest first, compared
     * against the current time. When future is true it keeps starts at or after now; otherwise it
     * keeps starts at or before now. A booking starting exactly now matches either way.
     */
    public static List<Booking> getCustomerBookingsByStatus(Integer customerId,
                                                            boolean future) {
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(" where BOOKING.CUSTOMER_ID = ? ");
        whereClause.append(" and service_complete_flg = ? ");
        // compare start time against now
        if (future) {
            whereClause.append(" and start_datetime >= ? ");
        } else {
            whereClause.append(" and start_datetime <= ? ");
        }

        // The three bound values follow the placeholder order: customer id, the flag "0", then now
        // formatted like the stored datetimes.
        Cursor cursor = EntityMgrUtil.rawQueryLogged(
                "SELECT BOOKING._ID,BOOKING.STYLIST_ID,BOOKING.CUSTOMER_ID,START_DATETIME,END_DATETIME,SERVICE_COMPLETE_FLG,NEW_CUSTOMER_FLG,NON_NAMED_FLG,ONLINE_BOOKING_FLG,SMS_SENT_DATETIME,EMAIL_SENT_DATETIME,PHOTO1,PHOTO2,PHOTO3,DRAWING1,DRAWING2,BOOKING.MEMO,MASTER_BOOKING_ID,PAYMENT_ID,FEE,FEE_REFUND,TAX_RATE,DISCOUNT, TIP, TIP_REFUND, PAYMENT_TYPE_CODE,PAYMENT_DATETIME,STYLIST.NAME AS STYLIST_NAME, CUSTOMER.NAME AS CUSTOMER_NAME,GENDER_CODE,EMAIL,WHATSAPP_FLG,LINE_FLG,PHONE,CUSTOMER.BIRTHDAY,CUSTOMER.ALERT,BREAK_OFFSET,BREAK_LENGTH,GROUP_CONCAT(SERVICE_MENU_MASTER_ID) AS SERVICE_MENU_MASTER_IDS,BOOKING.REGISTER_TSTAMP AS BOOKING_REGISTER_TSTAMP,BOOKING.UPDATE_TSTAMP AS BOOKING_UPDATE_TSTAMP FROM BOOKING left outer join PAYMENT  on PAYMENT._id = BOOKING.PAYMENT_ID  left outer join CUSTOMER  on CUSTOMER._id = BOOKING.CUSTOMER_ID  left outer join STYLIST   on STYLIST._ID = BOOKING.STYLIST_ID left outer join SERVICE_MENU  on SERVICE_MENU.BOOKING_ID = BOOKING._ID "
                        + whereClause.append(groupByClause).append(" order by START_DATETIME DESC"),
                new String[]{customerId.toString(), "0",
                        EntityMgrUtil.formatDateTime(new Date())}, database, "BookingMgr");
        List<Booking> list = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Without newOnly, it counts the distinct customers (not null and not -10) who have a booking
     * starting in range, plus every -10 booking row in range. Example: customer A with two
     * bookings and three -10 bookings gives 1 + 3 = 4. With newOnly, it counts customers whose
     * earliest booking ever starts in range, and -10 rows add nothing.
     */
    public static int countCustomers(Date from, Date to, boolean newOnly) {

        String rawSql = !newOnly ? (
                "SELECT CUSTOMER_ID FROM BOOKING "
                        + " WHERE BOOKING.CUSTOMER_ID is not null AND BOOKING.CUSTOMER_ID != -10 AND START_DATETIME >= '"
                        + EntityMgrUtil.formatDate(from) + " 00:00' "
                        + " AND START_DATETIME <= '" + EntityMgrUtil.formatDate(to) + " 23:59' ")
                : "SELECT CUSTOMER_ID FROM BOOKING "
                + " WHERE BOOKING.CUSTOMER_ID is not null AND BOOKING.CUSTOMER_ID != -10";

        // Grouping gives one row per customer, so the row count below is the number of distinct
        // customers.
        rawSql += " GROUP BY CUSTOMER_ID ";

        // The newOnly query has no date WHERE, so MIN covers the customer's whole history. A
        // customer whose first booking came before from is therefore not counted as new.
        if (newOnly) {
            rawSql += " HAVING MIN(START_DATETIME) >= '"
                    + EntityMgrUtil.formatDate(from) + " 00:00' "
                    + " AND MIN(START_DATETIME)  <= '" + EntityMgrUtil.formatDate(to) + " 23:59' ";
        }
        AppLog.logDebug("BookingMgr", rawSql);
        Cursor customersCursor = database.rawQuery(rawSql, null);

        // The row count of the grouped cursor is the distinct-customer count. No rows means 0.
        int count = 0;
        try {
            // cursor.count gives distinct customer ids
            count = customersCursor.getCount();
        } finally {
            customersCursor.close();
        }

        // count of walk in
        if (!newOnly) {
            // Bookings with customer id -10 are counted per row, not per distinct id, because they
            // all share that one id.
            rawSql = "SELECT COUNT(*) FROM BOOKING "
                    + "WHERE BOOKING.CUSTOMER_ID = -10 AND START_DATETIME >= '"
                    + EntityMgrUtil.formatDate(from) + " 00:00' " + " AND START_DATETIME <= '"
                    + EntityMgrUtil.formatDate(to) + " 23:59' ";

            AppLog.logDebug("BookingMgr", rawSql);

            Cursor walkInCursor = database.rawQuery(rawSql, null);
            walkInCursor.moveToFirst();
            try {
                // COUNT(*) always returns one row, so reading the first row is safe. The finally
                // block closes the cursor even if the read throws.
                count += walkInCursor.getInt(0);
            } finally {
                walkInCursor.close();
            }
        }
        // Returns the distinct-customer count, plus the -10 row count only when newOnly is false.
        return count;
    }
}
