/*
 * Checks subscription status on a background thread, updates the stored subscription preferences
 * from the answer, then reports to an optional listener. checkSubscription or verifyPurchase sets
 * the flags and starts the task. doInBackground takes the device's first Google account name and
 * queries WebServiceClient. onPostExecute then applies the result on the main thread. As an
 * AsyncTask, each instance can be started only once.
 */
package au.com.alrirex.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import au.com.alrirex.model.SubscriptionStatus;

import com.android.billingclient.api.Purchase;

import java.lang.ref.WeakReference;
import java.util.Date;

public class PurchaseCheckTask extends AsyncTask<Void, Void, SubscriptionStatus>
{
	/**
	 * Held weakly; if the context has been collected, the check is sent with a null account name.
	 */
	private WeakReference<Context> contextRef;
	private PurchaseListener listener;
	private boolean fromPurchase = false;
	private boolean forceCheck = false;
	Purchase purchase;

	public interface PurchaseListener 
	{
		void onPurchaseChecked(final SubscriptionStatus status, boolean fromPurchase, Purchase purchase);
	}
	
	public PurchaseCheckTask(Context context)
	{
		contextRef = new WeakReference<>(context);
	}
	
	public PurchaseCheckTask(Context context, PurchaseListener listener)
	{
		contextRef = new WeakReference<>(context);
		this.listener = listener;
	}
	
	public void checkSubscription(boolean forcredCheck)
	{
		this.forceCheck = forcredCheck;
		execute();
	}
	
	public void verifyPurchase(Purchase purchase)
	{
		this.purchase = purchase;
		fromPurchase = true;
		execute();
	}

	@Override
	protected SubscriptionStatus doInBackground(Void... voids)
	{
		Context context = contextRef.get();
		String currentGoogleAccount = null;
		if ((context != null)) {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0 && accounts[0] != null) {
				currentGoogleAccount = accounts[0].name;
			}
		}
		// A purchase verification always forces the check, just as forceCheck does.
		return WebServiceClient.checkSubscriptionStatus(forceCheck || fromPurchase, currentGoogleAccount);
	}


	@Override
	protected void onPostExecute(SubscriptionStatus status)
	{
		if (status != null && status.getServerError() == null)
		{
			// if purchase is valid update preferences, if it is expired clear purchase info
			String code = status.getCode();
			// Code 1 saves the status and the check date, and code 4 clears the stored
			// subscription data; other codes, a null status or a server error change nothing, yet
			// the listener is still called.
			if ("1".equals(code)) { 
				SubscriptionUtil.saveSubscription(status);
				SubscriptionUtil.markCheckedToday(new Date());
			}
			else if ("4".equals(code)) {
				SubscriptionUtil.clearSubscriptionPrefs();
			}
		}
		
		if (listener != null)
		{
			listener.onPurchaseChecked(status, fromPurchase, purchase);
		}
		super.onPostExecute(status);
	}
	
	
}
