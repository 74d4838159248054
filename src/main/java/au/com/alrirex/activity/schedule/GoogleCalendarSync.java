/*
 * Mirrors app bookings into the device calendar provider and reads other calendar events back as
 * bookings. Each KennelSchedule entry is matched to a calendar by display name. Every written
 * event carries a "#alrirex <id>#" marker in its description. findEventId locates events by that
 * marker, and update and delete rely on it. getBookingsForDay queries instances calendar by
 * calendar, skips marked and all-day events, clips them to the day and rounds them to 15 minutes.
 * Every public method returns an empty list, 0 or false when calendar permission is missing.
 */
package au.com.alrirex.activity.schedule;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.SystemUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

// functions for google calendar read/sync/write
@TargetApi(14)
public class GoogleCalendarSync {

    /**
     * Taken from the context in the constructor; every query, insert, update and delete goes
     * through this resolver.
     */
    ContentResolver contentResolver;
    /**
     * Kept so each public entry point can re-check calendar permission before touching the
     * provider.
     */
    Context context;

    /**
     * idColumn is the Calendars _ID, while eventIdColumn is the Instances EVENT_ID; the two are
     * not interchangeable in queries.
     */
    private static final String idColumn, calendarDisplayNameColumn, ownerAccountColumn, beginColumn, endColumn, calendarIdColumn, eventIdColumn, descriptionColumn, allDayColumn, titleColumn, dtstartColumn, dtendColumn, eventTimezoneColumn;
    private static final Uri calendarsUri, eventsUri, instancesUri;

    static {
        // 4.0 only columns
        calendarsUri = CalendarContract.Calendars.CONTENT_URI;
        eventsUri = CalendarContract.Events.CONTENT_URI;
        // The Instances URI only answers once begin and end millis are appended as path segments,
        // in that order, as findEventId and getBookingsForDay do.
        instancesUri = CalendarContract.Instances.CONTENT_URI;
        calendarDisplayNameColumn = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
        idColumn = CalendarContract.Calendars._ID;
        ownerAccountColumn = CalendarContract.Calendars.OWNER_ACCOUNT;
        allDayColumn = CalendarContract.Events.ALL_DAY;
        descriptionColumn = CalendarContract.Events.DESCRIPTION;
        titleColumn = CalendarContract.Events.TITLE;
        beginColumn = CalendarContract.Instances.BEGIN;
        endColumn = CalendarContract.Instances.END;
        eventIdColumn = CalendarContract.Instances.EVENT_ID;
        calendarIdColumn = CalendarContract.Events.CALENDAR_ID;
        dtstartColumn = CalendarContract.Events.DTSTART;
        dtendColumn = CalendarContract.Events.DTEND;
        eventTimezoneColumn = CalendarContract.Events.EVENT_TIMEZONE;
    }

    public GoogleCalendarSync(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    // returns null if calendar id not found
    private String findCalendarId(KennelSchedule stylist) {
        // Looks for a calendar whose display name equals the trimmed schedule name; if several
        // calendars share that name, only the first row's id is returned.
        Cursor cursor = contentResolver.query(calendarsUri, new String[]{idColumn}, calendarDisplayNameColumn + " = ? ", new String[]{stylist.getName().trim()}, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(0);
                AppLog.logDebug("GoogleCalendarUtil", "stylist : " + stylist.getName());
                return id;
            } else {
                AppLog.logDebugFormatted("GoogleCalendarUtil", "Calendar not found for : %s", stylist.getName());
                return null;
            }
        } finally {
            // Runs on both return paths, so the cursor is closed whether or not a calendar was
            // found.
            if (cursor != null)
                cursor.close();
        }
    }

    // returns null if event not found
    private Long findEventId(Booking booking) {

        // Returning null here makes updateEvent and deleteEvent treat a missing permission the
        // same as a missing event.
        if (!SystemUtil.hasCalendarPermission(context))
            return null;

        // 3 months before and after as searchy range
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(booking.getStartDateTime());
        // The window is built by going back 3 months and then forward 6, so a start on 15 May
        // searches 15 Feb to 15 Aug; an event moved outside this range is not found.
        cal.add(Calendar.MONTH, -3);
        long startMillis = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 6);
        long endMillis = cal.getTimeInMillis();

        Uri.Builder builder = instancesUri.buildUpon();
        // Begin must be appended before end; the provider reads the two segments by position.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        AppLog.logDebug("GoogleCalendarUtil", builder.build().getPath());

        // The trailing '#' in the pattern stops booking 1 from matching the marker "#alrirex
        // 12#". All-day events are ignored, and if several instances match, the first one's event
        // id is used.
        Cursor cursor = contentResolver.query(builder.build(), new String[]{eventIdColumn, descriptionColumn}, allDayColumn + " = 0 and " + descriptionColumn + " like '%#alrirex " + booking.getId() + "#%'", null, null);

        try {
            // Only the first matching row is read, even when several instances of the event fall
            // in the window.
            if (cursor != null && cursor.moveToNext()) {
                Long id = cursor.getLong(0);
                AppLog.logDebug("GoogleCalendarUtil", "event id : " + id + " description : " + cursor.getString(1));
                return id;
            } else {
                AppLog.logDebug("GoogleCalendarUtil", "event id not found for booking : " + booking.getId());
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // stylist w/o cal_id linked
    public List<KennelSchedule> getStylistsWithoutCalendar() {
        List<KennelSchedule> noCals = new ArrayList<KennelSchedule>();

        // An empty list here cannot be told apart from every entry already having a calendar.
        if (!SystemUtil.hasCalendarPermission(context))
            return noCals;

        // Each cached entry costs one calendar query through findCalendarId, so the work grows
        // with the size of this list.
        List<KennelSchedule> stylists = AppDataCache.getPaymentTypes();
        for (KennelSchedule s : stylists)
            if (findCalendarId(s) == null)
                noCals.add(s);
        return noCals;
    }


    /**
     * Returns the provider's deleted-row count, or 0 when permission is missing or no marked event
     * lies within the search window.
     */
    public int deleteEvent(Booking booking) {

        if (!SystemUtil.hasCalendarPermission(context))
            return 0;

        Long eventId = findEventId(booking);

        if (eventId != null) {
            // Deletes through the Events URI by event id, so the whole event is removed, not just
            // the instance that matched.
            int deleted = this.contentResolver.delete(ContentUris.withAppendedId(eventsUri, eventId), null, null);
            AppLog.logDebug("GoogleCalendarUtil", "Event deleted " + deleted);
            return deleted;
        } else {
            AppLog.logDebug("GoogleCalendarUtil", "No event to delete");
            return 0;
        }
    }

    /**
     * The passed Calendar is changed in place: on return it holds 23:59:59.000 of the requested
     * day.
     */
    public List<Booking> getBookingsForDay(Calendar cal, String excludeStylist) {

        if (!SystemUtil.hasCalendarPermission(context))
            return new ArrayList<>();

        // reset hour to 0
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        AppLog.logDebug("GoogleCalendarUtil", "start : " + cal.getTime().toString());
        long startMillis = cal.getTimeInMillis();

        // set to end of day
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        AppLog.logDebug("GoogleCalendarUtil", "end : " + cal.getTime().toString());
        // The day window runs from 00:00:00.000 to 23:59:59.000 in the calendar's own zone.
        long endMillis = cal.getTimeInMillis();

        // calendar to search
        String where = null;
        String[] args = null;
        List<String> activeStylists = new ArrayList<>();
        List<KennelSchedule> stylists = AppDataCache.getPaymentTypes();
        for (KennelSchedule stylist : stylists) {
            // Names are compared exactly, so a null or unmatched excludeStylist leaves every name
            // in the list.
            if (!stylist.getName().equals(excludeStylist))
                activeStylists.add(stylist.getName());
        }
        // With no other names, where and args stay null and every calendar on the device is read.
        if (activeStylists.size() > 0) {
            where = calendarDisplayNameColumn + " not in (" + TextUtils.join(",", Collections.nCopies(activeStylists.size(), "?")) + ")";
            args = activeStylists.toArray(new String[0]);
            AppLog.logDebugFormatted("GoogleCalendarUtil", "not in args : %s", activeStylists);
        }
        Cursor calCursor = contentResolver.query(calendarsUri, new String[]{idColumn, calendarDisplayNameColumn, ownerAccountColumn}, where, args, null);

        List<Booking> bookings = new ArrayList<>();

        // A null cursor means the provider could not be queried, so an empty list is returned.
        if (calCursor == null) {
            AppLog.logDebug("GoogleCalendarUtil", "Calendar not supported");
            return bookings;
        }

        try {
            // search event for each calendar
            while (calCursor.moveToNext()) {
                String calId = calCursor.getString(0);
                AppLog.logDebug("GoogleCalendarUtil", "Id: " + calId + " Display Name: " + calCursor.getString(1));

                // search url
                Uri uri = instancesUri;
                Uri.Builder builder = uri.buildUpon();
                AppLog.logDebugFormatted("GoogleCalendarUtil", "event search url : %s", uri.toString());
                ContentUris.appendId(builder, startMillis);
                ContentUris.appendId(builder, endMillis);

                // search condition
                String selection = calendarIdColumn + " = ? and " + allDayColumn + " = 0 ";
                String[] selectionArgs = new String[]{calId};

                // order by
                String order = beginColumn + " ASC";
                AppLog.logDebugFormatted("GoogleCalendarUtil", "selection %s args %s", selection, selectionArgs[0]);

                // search
                Cursor cursor = contentResolver.query(builder.build(), null, selection, selectionArgs, order);

                // A calendar whose instance query fails is skipped, and the remaining calendars
                // are still read.
                if (cursor == null)
                    continue;

                try {
                    // convert to Booking list
                    AppLog.logDebug("GoogleCalendarUtil", "event count : " + cursor.getCount());
                    while (cursor.moveToNext()) {
                        String descr = cursor.getString(cursor.getColumnIndex(descriptionColumn));
                        AppLog.logDebugFormatted("GoogleCalendarUtil", "description : %s", descr);
                        // exclude alrirex booking
                        if (descr != null && descr.contains("#alrirex ")) {
                            continue;
                        }
                        String memo = cursor.getString(cursor.getColumnIndex(titleColumn));
                        long start = cursor.getLong(cursor.getColumnIndex(beginColumn));
                        long end = cursor.getLong(cursor.getColumnIndex(endColumn));
                        long id = cursor.getLong(cursor.getColumnIndex(eventIdColumn));

                        // reset minutes to 15 unit
                        Calendar s = new GregorianCalendar();
                        s.setTimeInMillis(start);
                        // Seconds and millis are cleared first, so only the minute field decides
                        // the rounding below.
                        s.set(Calendar.SECOND, 0);
                        s.set(Calendar.MILLISECOND, 0);

                        // if cover mulitple days
                        if (s.getTime().before(new Date(startMillis)))
                            s.setTimeInMillis(startMillis);
                        Calendar e = new GregorianCalendar();
                        e.setTimeInMillis(end);
                        e.set(Calendar.SECOND, 0);
                        e.set(Calendar.MILLISECOND, 0);
                        if (e.getTime().after(new Date(endMillis)))
                            e.setTimeInMillis(endMillis);

                        // Rounds to the nearest quarter hour, with a remainder below 8 rounding
                        // down and 8 or more rounding up: 10:07 becomes 10:00 and 10:08 becomes
                        // 10:15. A clipped end of 23:59 has a remainder of 14, gains 1 minute and
                        // becomes 00:00 of the next day.
                        int rem = e.get(Calendar.MINUTE) % 15;
                        e.add(Calendar.MINUTE, rem < 8 ? -rem : 15 - rem);
                        rem = s.get(Calendar.MINUTE) % 15;
                        s.add(Calendar.MINUTE, rem < 8 ? -rem : 15 - rem);

                        // Only the times, memo and calendar-event flag with its id are set;
                        // stylist, customer and booking id keep the defaults of new Booking().
                        Booking booking = new Booking();
                        booking.setStartDateTime(s.getTime());
                        booking.setEndDateTime(e.getTime());
                        booking.setMemo(memo);
                        booking.setGoogleCalendarEvent(true);
                        booking.setGoogleCalendarEventId(id);
                        bookings.add(booking);
                    }
                } finally {
                    cursor.close();
                }
            }
        } finally {
            calCursor.close();
        }
        return bookings;
    }

    // fetch events of the date from the device calendars
    public List<Booking> getBookingsForDate(Date date, String excludeStylist) {

        if (!SystemUtil.hasCalendarPermission(context))
            return new ArrayList<>();

        // Wrapping the Date in a fresh calendar keeps getBookingsForDay's in-place changes away
        // from the caller's objects.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return getBookingsForDay(cal, excludeStylist);
    }

    /**
     * Returns true whenever a calendar is found for the booking's stylist; the URI returned by
     * insert is only logged.
     */
    public boolean insertEvent(Booking booking) {

        if (!SystemUtil.hasCalendarPermission(context))
            return false;

        String calendarId = findCalendarId(booking.getStylist());
        if (calendarId == null) {
            return false;
        }
        ContentValues values = buildEventValues(calendarId, booking);
        Uri uri = this.contentResolver.insert(eventsUri, values);
        AppLog.logDebug("GoogleCalendarUtil", "insert URI : " + uri);
        return true;
    }


    public int updateEvent(Booking booking) {

        if (!SystemUtil.hasCalendarPermission(context))
            return 0;

        // The calendar is looked up before the event, so an update returns 0 when the stylist has
        // no calendar, even if a marked event exists.
        String calendarId = findCalendarId(booking.getStylist());
        if (calendarId == null)
            return 0;

        ContentValues values = buildEventValues(calendarId, booking);
        // findEventId searches every calendar by marker, not just the stylist's, so the event is
        // found wherever it currently lives.
        Long eventId = findEventId(booking);
        if (eventId != null) {
            int updated = this.contentResolver.update(ContentUris.withAppendedId(eventsUri, eventId), values, null, null);
            AppLog.logDebug("GoogleCalendarUtil", "Event updated " + updated);
            return updated;
        } else {
            AppLog.logDebug("GoogleCalendarUtil", "No event to update");
            return 0;
        }

    }

    /**
     * Builds the column values shared by insertEvent and updateEvent, including the calendar id of
     * the booking's current stylist.
     */
    private ContentValues buildEventValues(String calId, Booking booking) {

        ContentValues values = new ContentValues();

        values.put(calendarIdColumn, calId);
        String memo = null;
        // The title comes from the customer's name and falls back to the booking memo when there
        // is no customer or the name is empty.
        if (booking.getCustomer() != null)
            memo = booking.getCustomer().getName();
        if (CommonUtil.isEmpty(memo)) {
            memo = booking.getMemo();
        }
        values.put(titleColumn, memo);
        // The marker's trailing '#' matches the pattern in findEventId, and its "#alrirex " prefix
        // is what getBookingsForDay uses to skip these events.
        values.put(descriptionColumn, "#alrirex " + booking.getId() + "#");
        // Start and end are stored as epoch millis taken straight from the booking's Date values.
        values.put(dtstartColumn, booking.getStartDateTime().getTime());
        values.put(dtendColumn, booking.getEndDateTime().getTime());
        // set timezone string
        AppLog.logDebug("GoogleCalendarUtil", "eventTimezone : " + TimeZone.getDefault().getID());
        // The device's default zone ID is stored with the event, since the calendar provider
        // requires a timezone for timed events.
        values.put(eventTimezoneColumn, TimeZone.getDefault().getID());

        return values;
    }
}
