/*
 * Stand-in for the device calendar (the CalendarContract provider, authority com.android.calendar)
 * that the device calendar sync reads and writes: calendars, events and their instances in a
 * range, kept in an in-memory SQLite database. A run registers it under that authority (e.g.
 * Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY)) and adds
 * calendars by inserting into CalendarContract.Calendars.CONTENT_URI, as an account's sync would.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class CalendarStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calendars (_id integer primary key autoincrement, calendar_displayName text,"
                + " ownerAccount text, account_name text, account_type text, name text, visible integer default 1)");
        db.execSQL("create table events (_id integer primary key autoincrement, calendar_id integer, title text,"
                + " description text, eventLocation text, dtstart integer, dtend integer, eventTimezone text,"
                + " allDay integer default 0, deleted integer default 0)");
        return true;
    }

    /** calendars, events, or instances/when/BEGIN/END */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return segments.get(0);
    }

    private static boolean byId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 2 && !"instances".equals(segments.get(0));
    }

    private static String withId(Uri uri, String selection) {
        return byId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    /** The selection's arguments, then the row id of a uri that ends with one. */
    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        return byId(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {String.valueOf(ContentUris.parseId(uri))}) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("instances".equals(table(uri))) {
            List<String> segments = uri.getPathSegments();
            long begin = Long.parseLong(segments.get(2));
            long end = Long.parseLong(segments.get(3));
            // Each undeleted event overlapping the range yields exactly one instance; the real
            // provider also expands recurring events, which this table has no column to hold.
            String instances = "(select _id as event_id, dtstart as begin, dtend as end, * from events"
                    + " where deleted = 0 and dtstart < ? and dtend > ?)";
            String[] range = {String.valueOf(end), String.valueOf(begin)};
            return db.query(instances, projection, selection,
                    selectionArgs == null ? range : DatabaseUtils.appendSelectionArgs(range, selectionArgs), null, null, sortOrder);
        }
        return db.query(table(uri), projection, withId(uri, selection), withIdArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the real provider, which accepts calendar inserts only on a URI marked as coming
        // from a sync adapter, this stub inserts into any table from any URI.
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, withId(uri, selection), withIdArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright, where the real provider, called by an app rather than a sync
        // adapter, only marks an event deleted until the next sync.
        return db.delete(table(uri), withId(uri, selection), withIdArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
