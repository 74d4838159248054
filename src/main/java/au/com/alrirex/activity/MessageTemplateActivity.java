/*
 * Fills templates stored in Preferences for booking reminders, booking confirmations and loyalty
 * rewards by replacing literal placeholder markers with booking or customer values. The work is
 * done in static builders that take any Context for string lookups. In buildMessageForDates, an
 * SMS type uses its SMS body unless that body is empty, in which case the "others" body is used.
 * The loyalty builder picks its body by type with no such fallback. A null template yields an
 * empty string.
 */
package au.com.alrirex.activity;

import android.content.Context;

import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.PetUtil;
import au.com.alrirex.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

public class MessageTemplateActivity extends BaseActivity {
    /**
     * Each Sms/Others pair selects which stored template is used. In buildMessageForDates, only
     * the two confirmation types count as confirmations; every other value, loyalty types
     * included, is handled as a reminder.
     */
    public enum MessageTemplateType {
        SmsReminder,
        OthersReminder,
        SmsConfirmation,
        OthersConfirmation,
        SmsLoyaltyReward,
        OthersLoyaltyReward
    }

    private static String messageLogTag = "MessageTemplateActivity";
    /**
     * The placeholders are exact img-markup strings matched by plain text replacement, so a
     * template must contain them character for character to be filled.
     */
    public static String customerTag = "<img src=\"Customer\">";
    public static String dateTag = "<img src=\"Date\">";
    public static String timeTag = "<img src=\"Time\">";
    public static String serviceMenuTag = "<img src=\"ServiceMenu\">";
    public static String stylistTag = "<img src=\"Stylist\">";
    public static String petTag = "<img src=\"Pet\">";
    public static String pointTag = "<img src=\"Point\">";
    public static String rewardTag = "<img src=\"Reward\">";

    @Override
    protected void initLayout() {

    }

    /**
     * Passes a null date list, so the booking's own start date fills the date placeholder.
     */
    public static String buildMessage(Booking booking, MessageTemplateType type, Context context) {
        ArrayList<Booking> bookingList = new ArrayList<Booking>();
        bookingList.add(booking);
        return buildMessageForDates(booking, null, type, context);
    }

    /**
     * The time always comes from the booking start, even when dateList is given. With two dates,
     * each is formatted as day and month and the two are joined with a comma and a space. Point
     * and reward placeholders are left untouched here.
     */
    public static String buildMessageForDates(Booking booking, ArrayList<Date> dateList, MessageTemplateType type, Context context) {

        // decide if it is reminder or confirmation
        boolean isConfirmation;
        if (type == MessageTemplateType.SmsConfirmation
                || type == MessageTemplateType.OthersConfirmation) {
            isConfirmation = true;
        } else {
            isConfirmation = false;
        }

        // build contents
        String templateBody;
        String customer = booking.getCustomer().getName();
        String date = "";
        String time = FormatUtil.formatTime(booking.getStartDateTime());
        // The stylist is blank when unassigned, for non-named bookings, or when the stylist has no
        // name, so the placeholder disappears rather than printing null.
        String stylist = booking.isStylistUnassigned() || booking.isNonNamed() || booking.getStylist().getName() == null ? "" : booking.getStylist().getName();
        String menuStr = booking.serviceMenuSummary(true);
        String petNames;

        if (dateList != null) {
            List<String> dateStrList = new ArrayList<String>();
            for (Date d : dateList) {
                String dateStr = FormatUtil.formatDayMonth(d);
                dateStrList.add(dateStr);
            }
            date = FormatUtil.joinList(dateStrList, ", ");
        } else {
            date = FormatUtil.formatDayMonth(booking.getStartDateTime());
        }

        if (FormatUtil.isEmpty(menuStr)) {
            menuStr = context.getString(R.string.not_available);
        }

        petNames = PetUtil.joinNames(PetUtil.findPetsByBooking(booking));
        if (FormatUtil.isEmpty(petNames)) {
            petNames = context.getString(R.string.not_available);
        }

        // build template message
        if (isConfirmation) {
            // An empty SMS confirmation body falls back to the "others" body, which is also used
            // outright for OthersConfirmation.
            if (FormatUtil.isEmpty(Preferences.getTemplateConfirmationSmsBody1())
                    || type == MessageTemplateType.OthersConfirmation
            ) {
                templateBody = Preferences.getTemplateConfirmationOthersBody1();
            } else {
                templateBody = Preferences.getTemplateConfirmationSmsBody1();
            }
        } else {
            if (FormatUtil.isEmpty(Preferences.getTemplateReminderSmsBody1())
                    || type == MessageTemplateType.OthersReminder
            ) {
                templateBody = Preferences.getTemplateReminderOthersBody1();
            } else {
                templateBody = Preferences.getTemplateReminderSmsBody1();
            }
        }

        // do replacement
        if (templateBody == null) {
            templateBody = "";
        }
        // Each call replaces every occurrence. Replacement runs in order, so a substituted value
        // that itself contains a later tag would also be replaced.
        templateBody = templateBody.replace(customerTag, customer)
                .replace(dateTag, date)
                .replace(timeTag, time)
                .replace(stylistTag, stylist)
                .replace(serviceMenuTag, menuStr)
                .replace(petTag, petNames);
        AppLog.logDebugFormatted(messageLogTag, "replaced : %s", templateBody);
        return templateBody;
    }

    /**
     * rewards must be non-empty, because the expiry is taken from its first entry. The point value
     * is the sum of the rewards' points plus the customer's current points; for example, rewards
     * of 10 and 5 with 20 current gives 35. Reward names are joined with a comma and a space.
     */
    public static String buildLoyaltyMessage(List<LoyaltyReward> rewards, Customer customer, MessageTemplateType type, Context context) {
        // build contents
        String templateBody;
        if (type == MessageTemplateType.OthersLoyaltyReward) {
            templateBody = Preferences.getTemplateLoyaltyRewardOthersBody();
        } else {
            templateBody = Preferences.getTemplateLoyaltyRewardSmsBody();
        }

        // point and reward
        List<String> rewardNameList = new ArrayList<String>();
        int newPoint = 0;
        for (LoyaltyReward lr : rewards) {
            rewardNameList.add(lr.getDisplayName());
            newPoint += lr.getPoint();
        }

        // expiry date
        Calendar cal = Calendar.getInstance();
        // Adds the configured number of months to the first reward's acquire date; for example,
        // acquiring in month 1 with an expiry of 6 gives the same day in month 7. An expiry of 0
        // prints the not-available text instead.
        cal.setTime(rewards.get(0).getAcquireDate());
        cal.add(Calendar.MONTH, Preferences.getLoyaltyPointExpiry());
        String expiryDateStr = Preferences.getLoyaltyPointExpiry() == 0 ? context.getString(R.string.not_available) : FormatUtil.formatDate(cal.getTime());

        // do replacement
        if (templateBody == null) {
            templateBody = "";
        }
        templateBody = templateBody.replace(customerTag, customer.getName())
                .replace(pointTag, Integer.toString(newPoint + customer.getCurrentPoint()))
                .replace(rewardTag, FormatUtil.joinList(rewardNameList, ", "))
                .replace(dateTag, expiryDateStr);
        AppLog.logDebugFormatted(messageLogTag, "replaced : %s", templateBody);
        return templateBody;
    }
}
