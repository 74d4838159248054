/*
 * Carries an online booking request: contact details, requested stylist, memo and a schedule.
 * setSchedule is the only place that sets the start, the service menu id string, the parsed id
 * list, the per-menu BookingServiceMenu list and the end time. Those values therefore stay
 * consistent only when they are changed through it.
 */
package au.com.alrirex.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

public class OnlineBooking extends BaseEntity {
    private String email;
    private String name;
    private String phone;
    private Date bookingDateTime;
    private String memo;
    private Date requestDateTime;
    private String serviceMenuIds;
    private Integer bookingId;
    private Integer stylistId;
    private String stylistName;
    private Date endDateTime;

    private List<Integer> serviceMenuIdList;
    private List<BookingServiceMenu> serviceMenuList;
    public Date getBookingDateTime() {
        return bookingDateTime;
    }

    public Integer getBookingId() {
        return bookingId;
    }

    public String getEmail() {
        return email;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public String getMemo() {
        return memo;
    }

    public String getPhone() {
        return phone;
    }

    public Date getRequestDateTime() {
        return requestDateTime;
    }

    public List<Integer> getServiceMenuIdList() {
        return serviceMenuIdList;
    }

    public String getServiceMenuIds() {
        return serviceMenuIds;
    }

    public List<BookingServiceMenu> getServiceMenuList() {
        return serviceMenuList;
    }

    public Integer getStylistId() {
        return stylistId;
    }

    public String getStylistName() {
        return stylistName;
    }

    /**
     * A stylist id of -99 marks a request for any stylist; a null id is not treated as that.
     */
    public boolean isAnyStylist() {
        return (stylistId != null && stylistId == -99);
    }

    public void setBookingId(Integer bookingId) {
        this.bookingId = bookingId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRequestDateTime(Date requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    /**
     * Rebuilds the schedule from a comma-separated id string and a start time, and replaces both
     * lists on every call.
     */
    public void setSchedule(String serviceMenuIds, Date bookingTime) {
        this.bookingDateTime = bookingTime;
        this.serviceMenuIds = serviceMenuIds;
        this.serviceMenuIdList = new ArrayList<>();
        this.serviceMenuList = new ArrayList<>();
        List<String> serviceMenuIdStrings = FormatUtil.splitCsv(serviceMenuIds);
        int bookingLength = 0;
        if ( serviceMenuIdStrings != null && serviceMenuIdStrings.size() != 0 ) {
            // Every entry that parses as an integer goes into serviceMenuIdList, but only ids
            // found in AppDataCache add length and a BookingServiceMenu. Entries that do not parse
            // are skipped without notice.
            for ( String serviceMenuId:FormatUtil.splitCsv(serviceMenuIds) ) {
                AppLog.logDebugFormatted("OnlineBooking", "serviceMenuId : %s", serviceMenuId);
                try {
                    Integer serviceMenuIdInteger = Integer.valueOf(serviceMenuId);
                    serviceMenuIdList.add(serviceMenuIdInteger);
                    ServiceMenu item = AppDataCache.getItem(serviceMenuIdInteger);
                    if ( item != null ) {
                        // getDefaultLength is multiplied by 60 because the total is later added as
                        // minutes. The sum is truncated to int after each item, e.g. lengths 1.5
                        // and 0.25 give 90, then 105 minutes.
                        bookingLength = (int) (bookingLength + item.getDefaultLength()*60.0);
                        BookingServiceMenu bookingServiceMenu = new BookingServiceMenu();
                        bookingServiceMenu.setServiceMenuMasterId(serviceMenuIdInteger);
                        serviceMenuList.add(bookingServiceMenu);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        // no known service menu: fall back to the default booking length
        if ( bookingLength == 0 ) {
            // This fallback is also taken when every cached item has a zero default length, since
            // only the total is checked.
            bookingLength = (int)(Preferences.getDefaultBookingLength() * 60.0f);
        }
        // With a null start the end time is left as it was, not cleared; a 10:00 start with 105
        // minutes ends at 11:45.
        if ( bookingTime != null ) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(bookingTime);
            cal.add(Calendar.MINUTE, bookingLength);
            endDateTime = cal.getTime();
        }
    }

    public void setStylistId(Integer stylistId) {
        this.stylistId = stylistId;
    }

    public void setStylistName(String stylistName) {
        this.stylistName = stylistName;
    }
    public String getName() {
        return name;
    }

}
