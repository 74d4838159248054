package au.com.alrirex.util;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.SubscriptionStatus;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Every check reads Preferences fresh, so results change as soon as saveSubscription or
 * clearSubscriptionPrefs run.
 */
public class SubscriptionUtil {
	
	public static void clearSubscriptionPrefs()
	{
		Preferences.setStoredSoid(null);
		Preferences.setStoredEd(null);
		Preferences.setStoredSpd(null);
		Preferences.setStoredSvcd(null);
		Preferences.setStoredSpt(null);
		Preferences.setStoredPid(null);
		Preferences.setStoredIr(false);
		// -1 marks "no value". It lets isSystemCancelled skip cleared state and keeps Ps from
		// matching 0 or 1.
		Preferences.setStoredCr(-1);	// Java's default is 0
		Preferences.setStoredPs(-1);
		Preferences.setStoredDateArd(null);
	}
	
	public static void logSubscriptionState()
	{
		StringBuffer sb = new StringBuffer("Subscription Preference Check: ");
		sb.append("\n");
		if (Preferences.getStoredSoid() != null)
		{
			sb.append("orderId    \t\t - ");
			sb.append(Preferences.getStoredSoid());
			sb.append("\n");
		}
		
		if (Preferences.getStoredSpd() != null)
		{
			sb.append("PurchaseDate     - ");
			sb.append(Preferences.getStoredSpd());
			sb.append("\n");
		}

		if (Preferences.getStoredEd() != null)
		{
			sb.append("expireDate       - ");
			sb.append(Preferences.getStoredEd());
			sb.append("\n");
		}
		
		if (Preferences.getStoredDateArd() != null)
		{
			sb.append("autoResumeDate   - ");
			sb.append(Preferences.getStoredDateArd());
			sb.append("\n");
		}
		
		sb.append("renewing         - ").append(Preferences.isStoredIr()).append("\n");
		sb.append("paymentState     - ").append(Preferences.getStoredPs()).append("\n");
		sb.append("cancelReason     - ").append(Preferences.getStoredCr()).append("\n");

		sb.append(String.format("isActive %b, isCancelled %b, isGracePeriod %b, isOnHOld %b, isPaused %b, isExpired %b", 
				isActive(), isCancelled(),  isGracePeriod(), isOnHold(), isPaused(), isExpired())).append("\n");
		
		sb.append(String.format("isExpireDateFuture %b, isUserCanceled %b, isSystemCanceled %b, isPurchased %b", 
				isExpireDateFuture(), isUserCancelled(), isSystemCancelled(), isPurchased())).append("\n");
		
		AppLog.logDebug("SubscriptionUtil", sb.toString());
	}
	
	/**
	 * The user has made a purchase. Does not verify the state of the subscription.
	 */
	public static boolean isPurchased()
	{
		return Preferences.getStoredSpd() != null;
	}

	/**
	 * Subscription automatically renewing.
	 */
	public static boolean isActive()
	{
		return isExpireDateFuture()
				&& Preferences.getStoredPs() == 1
				&& Preferences.isStoredIr();
	}

	/**
	 * Subscription expiry date still in the future, but automatic renewal has been disabled by the user
	 * 
	 */
	public static boolean isCancelled()
	{
		return isExpireDateFuture()
				&& Preferences.getStoredPs() == 1
				&& !Preferences.isStoredIr();
	}
	
	/**
	 * If expire date if in future subscription is within valid range.
	 */
	private static boolean isExpireDateFuture() {
		if (Preferences.getStoredEd() == null)
			return false;
		
		Calendar dateToday = new GregorianCalendar();
		Calendar expire = new GregorianCalendar();
		expire.setTime(Preferences.getStoredEd());
		// In release builds an expiry stored as midnight of day D still counts as future until
		// midnight of D+1. Debuggable builds compare the exact time.
		if (!BaseApplication.debuggable)
			expire.add(Calendar.DAY_OF_YEAR, 1); // if time not included, add one day to be safe. 
		
		boolean result = dateToday.before(expire);
		return result;
	}

	/**
	 * No subscription or has expired, download is no longer usable
	 * 
	 */
	public static boolean isExpired()
	{
		if (!isPurchased())
		{
			// No subscription. So if not purchased, then considered expired
			return true;
		}
		
		// Purchased with no expiry date counts as not expired, although isActive, isCancelled and
		// isGracePeriod are all false then.
		if (Preferences.getStoredEd() == null)
		{
			return false;
		}
		
		// A past date with renewing still on is not expired. That state falls under isOnHold or
		// isPaused.
		return (!isExpireDateFuture() && !Preferences.isStoredIr());
	}
	
	/**
	 * Subscription automatic renewal has failed, within time window re-signup
	 */
	public static boolean isGracePeriod()
	{
		return isExpireDateFuture()
				&& Preferences.getStoredPs() == 0
				&& Preferences.isStoredIr();
	}
	
	/**
	 * Subscription automatic renewal has failed, outside the grace period
	 */
	public static boolean isOnHold()
	{
		return !isExpireDateFuture()
				&& Preferences.getStoredPs() == 0
				&& Preferences.isStoredIr();
	}
	
	/**
	 * Subscription paused by user and has a resume date
	 */
	public static boolean isPaused()
	{
		// Differs from isOnHold only by Ps being 1 and a resume date being present.
		return !isExpireDateFuture()
				&& Preferences.getStoredPs() == 1
				&& Preferences.isStoredIr()
				&& Preferences.getStoredDateArd() != null;
	}
	
	/**
	 * System Cancelled
	 */
	public static boolean isSystemCancelled() {
		return (!Preferences.isStoredIr()
				&& Preferences.getStoredCr() != 0
				&& Preferences.getStoredCr() != -1);
	}
	
	/**
	 * User Cancelled
	 */
	public static boolean isUserCancelled() {
		return (!Preferences.isStoredIr() && Preferences.getStoredCr() == 0);
	}
	
	/**
	 * The subscription is valid if the current date is less than or equal to the expiry date. If the
	 * subscription is cancelled then the subscription is valid until the expiry date
	 */
	public static boolean isSubscriptionValid()
	{
		// A grace period counts as valid; on hold and paused do not.
		return (isPurchased() && (isActive() || isCancelled() || isGracePeriod()));
	}
	
	public static boolean isCheckedToday()
	{
		if (Preferences.getStoredSvcd() == null)
		{
			return false;
		}
		
		Calendar today = new GregorianCalendar();
		Calendar checked = new GregorianCalendar();
		checked.setTime(Preferences.getStoredSvcd());
		
		// Compares the calendar day in the default time zone, not a 24-hour window.
		if (today.get(Calendar.YEAR) == checked.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == checked.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) == checked.get(Calendar.DAY_OF_MONTH))
		{
			AppLog.logDebug("SubscriptionUtil", "already checked today : "+today.getTime());
			return true;
		}
		else return false;
	}

	static void saveSubscription(SubscriptionStatus status) {
		
		Preferences.setStoredPs(status.getPaymentState());
		Preferences.setStoredCr(status.getCancelReason());
		Preferences.setStoredSpd(status.getPurchaseDate());
		Preferences.setStoredIr(status.isRenewing());
		Preferences.setStoredEd(status.getExpireDate());
		Preferences.setStoredSoid(status.getOrderId());
		Preferences.setStoredDateArd(status.getAutoResumeDate());
	}
	
	/**
	 * Take purchase ID without product prefix
	 * 
	 * @param full The item's full ID
	 */
	private static String stripPrefix(String full) {
		if (full == null) {
			return null;
		}
		
		if (!full.contains(".")) {
			return full;					
		}
		
		// Drops only up to the first dot: "a.b.c" gives "b.c".
		return full.substring(full.indexOf(".") + 1);	
	}

	public static void saveHistoryRecord(PurchaseHistoryRecord lst)
	{
		if (lst == null) {
			return;
		}
		
		// A history record carries no product id, so the stored id becomes null.
		saveSubscriptionIfValid(null, lst.getPurchaseToken(), lst.getSku());
	}

	public static void savePurchase(Purchase purchase)
	{
		if (purchase == null) {
			return;
		}
		
		saveSubscriptionIfValid(stripPrefix(purchase.getOrderId()), purchase.getPurchaseToken(), purchase.getSku());
	}
	
	
	private static void saveSubscriptionIfValid(String productId, String token, String packageName) {
		// A null token, or one of 30 chars or fewer, wipes all subscription preferences, including
		// the last check date. 31 chars is accepted.
		if (token != null && token.length() > 30) {
			// For a purchase the id is stripped twice in total, so "x.y.z" is stored as "z".
			Preferences.setStoredSoid(stripPrefix(productId));
			Preferences.setStoredSpt(token);
			Preferences.setStoredPid(packageName);
		} else {
			clearSubscriptionPrefs();
		}
	}
	
	static void markCheckedToday(Date date)
	{
		Preferences.setStoredSvcd(date);
	}
	
	
}
