/*
 * Shows the state of the app's single subscription product and lets the user buy it, restore it,
 * refresh its status or manage payment through Google Play Billing. initLayout wires the views and
 * starts the billing connection; once connected it loads the product details, enables Subscribe
 * and re-handles the first unacknowledged purchase it finds. New purchases arrive in
 * onPurchasesUpdated and restores in handlePurchaseHistory; both save locally through
 * SubscriptionUtil and, when Preferences.getStoredSpt() is non-empty, hand off to
 * PurchaseCheckTask, whose result returns in onPurchaseChecked. updateSubscriptionViews redraws
 * everything from stored Preferences values after each of these steps. The skuDetails field is
 * shared state: the product query sets it, and the subscribe, purchase and restore paths read it.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.SubscriptionStatus;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.PurchaseCheckTask;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SubscriptionUtil;
import au.com.alrirex.util.SystemUtil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lib.common.lang.error.util.ErrorFormatter;

import net.tapgroom.R;

/**
 * Implements both callbacks: PurchaseCheckTask reports its checks through onPurchaseChecked, and
 * the billing client delivers purchase-flow results through onPurchasesUpdated.
 */
public class LicenseActivity extends BaseActivity  implements PurchaseCheckTask.PurchaseListener, PurchasesUpdatedListener {

	private Button subscribeButton;
	private Button updatePaymentButton;
	private Button refreshButton;

	private TextView statusText;
	private TextView expireDateLabel;
	private TextView expireDate;
	private TextView sinceText;
	private TextView sinceLabel;
	/**
	 * Set only when the product query returns an entry whose id matches the configured product. It
	 * stays null until then, so Subscribe starts disabled.
	 */
	private SkuDetails skuDetails;

	/**
	 * Built and connected once in initLayout. The subscribe, restore, initial purchase query and
	 * acknowledgement paths all use this same instance.
	 */
	private BillingClient billingClient;
	
	@Override
	protected void initLayout() {

	// title
		setTitle(R.string.license);
		setContentView(R.layout.license);

		// A one-element list, so index 0 is the only product id this class ever queries, matches
		// or links to.
		final List<String> subscriptionSkus = Collections.singletonList(AppConfig.subscriptionProductId);

		subscribeButton = (Button) findViewById(R.id.button_subscribe);
		subscribeButton.setOnClickListener(subscribeClickListener);
		// Kept disabled until product details load, because launching the billing flow needs
		// skuDetails.
		subscribeButton.setEnabled(false);

		statusText = (TextView) findViewById(R.id.auto_renewable_status);
		expireDateLabel = (TextView) findViewById(R.id.expire_date_label);
		expireDate = (TextView) findViewById(R.id.expire_date);
		sinceText = (TextView) findViewById(R.id.since);
		sinceLabel = (TextView) findViewById(R.id.since_label);
		updatePaymentButton = (Button) findViewById(R.id.update_payment_detail_button);
		updatePaymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens Play's subscription page for this product and package, where the user can
				// change payment details or cancel.
				String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", subscriptionSkus.get(0), BaseApplication.packageName);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		refreshButton = (Button) findViewById(R.id.refresh_status_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress();
				// Progress stays visible until onPurchaseChecked reports back. That callback
				// dismisses it on every branch except the acknowledgement one.
				new PurchaseCheckTask(LicenseActivity.this, LicenseActivity.this).checkSubscription(true);
			}
		});

		TextView expSub = (TextView) findViewById(R.id.exp_subscription);
		// Parsing the string resource as HTML and setting LinkMovementMethod makes any links in it
		// clickable.
		expSub.setText(Html.fromHtml(getString(R.string.subscription_exp)));
		expSub.setMovementMethod(LinkMovementMethod.getInstance());

		// billing client
		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

		// The connection is asynchronous. All product and purchase queries are chained inside
		// onBillingSetupFinished so they run only after a successful setup.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					AppLog.logDebugFormatted(logTag, "Setup successful. Querying inventory. %s", subscriptionSkus.get(0));
					SkuDetailsParams.Builder query = SkuDetailsParams.newBuilder();
					query.setSkusList(subscriptionSkus).setType(BillingClient.SkuType.SUBS);

					billingClient.querySkuDetailsAsync(query.build(), new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsResponse) {
							AppLog.logDebugFormatted(logTag, "onSkuDetailsResponse : %d size:%d", billingResult.getResponseCode(), skuDetailsResponse == null ? 0 : skuDetailsResponse.size());
							// Needs an OK code and a non-empty list. Otherwise nothing changes,
							// Subscribe stays disabled and no price is shown.
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsResponse != null && skuDetailsResponse.size() > 0) {
								for (SkuDetails details : skuDetailsResponse) {
									// Only the entry with the configured id is used, so any other
									// entries in the response are ignored.
									if (subscriptionSkus.get(0).equals(details.getSku())) {
										skuDetails = details;
										TextView price = (TextView) findViewById(R.id.subscription_price);
										price.setText(String.format(Locale.getDefault(), "%s %s",
												details.getPrice(), getString(R.string.per_month)));

										subscribeButton.setEnabled(true);

										// check if already purchased
										Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
										// queryPurchases is synchronous here. The loop logs each
										// purchase and passes the first unacknowledged one to
										// handlePurchase, then stops whatever that returns. At
										// most one purchase is re-processed per setup.
										if (queryResult != null && queryResult.getPurchasesList() != null) {
											AppLog.logDebugFormatted(logTag, "purchase found : %d", queryResult.getPurchasesList().size());
											for (Purchase billingResult2 : queryResult.getPurchasesList()) {
												AppLog.logDebug(logTag, billingResult2.getOriginalJson());
												if (!billingResult2.isAcknowledged()) {
													AppLog.logDebug(logTag, "found purchase without acknowledge");
													handlePurchase(billingResult2);
													break;
												}
											}
										} else {
											AppLog.logDebug(logTag, "no purchase found");
										}
									}
								}
							}
						}
					});
				} else {
					// The dialog shows the raw response code, and its button opens this app's Play
					// Store listing.
					showErrorWithListener(String.format(Locale.getDefault(),
									  "Please make sure you have logged into Play Store. Error : %d", billingResult.getResponseCode()),
							      (dialog1, which) -> SystemUtil.openOwnAppInPlayStore(LicenseActivity.this));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				AppLog.logDebug(logTag, "onBillingServiceDisconnected");
				// Blocks new purchase attempts while the billing service is unavailable.
				subscribeButton.setEnabled(false);
			}
		});

		// restore button
		Button buttonRestore = (Button) findViewById(R.id.button_restore);
		buttonRestore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgress();
				AppLog.logDebug(logTag, "Restoring the license");
				// History is read asynchronously. handlePurchaseHistory dismisses the progress on
				// every path that does not start a status check.
				billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> handlePurchaseHistory(billingResult.getResponseCode(), list));
			}
		});

		// Requests GET_ACCOUNTS with request code 0 only when it is not already granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 0);
		}

		// The business-app promotion shows only in the TapPos flavor. Its button opens that app's
		// Play Store page.
		findViewById(R.id.ask_biz_layout).setVisibility(AppFlavor.isTapPos() ? View.VISIBLE : View.GONE);
		findViewById(R.id.visit_biz_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SystemUtil.openPlayStore(LicenseActivity.this, "net.alrirex.tapbiz");
			}
		});
	}

	@Override
	protected void refresh() {
		super.refresh();
		AppLog.logDebug(logTag, "onResume");
		// Redraws the status from stored values each time refresh runs, so changes saved elsewhere
		// appear without a new billing query.
		updateSubscriptionViews();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		// Progress is shown first. Each branch below either dismisses it or leaves it for
		// onPurchaseChecked once verification has started.
		showProgress();
		int responseCode = billingResult.getResponseCode();
		AppLog.logDebugFormatted(logTag, "process purchase : %d", responseCode);
		// Stops at the first purchase handlePurchase sends for verification. For example, with
		// [other product, our product PURCHASED] and a stored Spt, the first returns false and the
		// second returns true and breaks.
		if ((responseCode == BillingClient.BillingResponseCode.OK) && (list != null)) {
			boolean done = false;
			for (final Purchase purchased : list) {
				done = handlePurchase(purchased);
				if (done) {
					break;
				}
			}
			// Reached when no purchase was sent for verification: pending, wrong product or
			// package, or an empty stored Spt. A PURCHASED one is still saved locally.
			if (!done) {
				showError(String.format("%s : %s", getString(R.string.error), "Failed to process purchase"));
				dismissProgress();
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			AppLog.logDebug(logTag, "user cancelled");
			dismissProgress();
		} else {
			// Codes not named below leave the reason blank, so the message ends with the numeric
			// code followed by an empty reason.
			String err = "";
			if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
				err = "Service Unavailable";
			} else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
				err = "Billing Unavailable";
			} else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
				err = "Item Unavailable";
			} else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
				err = "Developer Error";
			} else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
				err = "Purchase Declined";
			} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				err = "Item already owned";
			} else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
				err = "Item can not be consumed";
			}
			showError(String.format(Locale.getDefault(), "%s : %d : %s", getString(R.string.error), responseCode, err));
			dismissProgress();
		}
	}

	/**
	 * A field initializer, so the listener already exists when initLayout attaches it to the
	 * button.
	 */
	View.OnClickListener subscribeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!NetworkUtil.checkNetworkAvailable(LicenseActivity.this, true)) {
				return;
			}
			// Only FEATURE_NOT_SUPPORTED stops the flow. Any other code from the feature check
			// lets the purchase go ahead.
			if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
				showError("Subscriptions not supported on your device yet. Sorry!");
				return;
			}
			// Stores a random 16-character value only when none is stored yet, so it persists
			// across later attempts.
			if (CommonUtil.isEmpty(Preferences.getLastDeveloperPayloadForBilling())) {
				Preferences.setLastDeveloperPayloadForBilling(CommonUtil.randomString(16));
			}
			showProgress();
			// skuDetails is non-null here because the button is enabled only after the product
			// query sets it.
			BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			// Only the launch code is logged. The purchase outcome arrives later in
			// onPurchasesUpdated.
			BillingResult result = billingClient.launchBillingFlow(LicenseActivity.this, flowParams);
			AppLog.logDebugFormatted(logTag, "launchPurchase : %d", result.getResponseCode());
		}
	};

	/**
	 * handle purchase.
	 * Called when purchase is successfully done
	 * Called when found Purchase without ack
	 * @param purchased
	 * @return true if the purchase was sent for verification, false otherwise
	 */
	private boolean handlePurchase(Purchase purchased) {
		boolean result = false;
		AppLog.logDebugFormatted(logTag, "purchased : %s", purchased.getOriginalJson());
		// Rejects a purchase from another package or for another product. The product check reads
		// skuDetails.
		if (!BaseApplication.packageName.equals(purchased.getPackageName()) || !skuDetails.getSku().equals(purchased.getSku())) {
			AppLog.logDebugFormatted(logTag, "sku not found : %s or wrong package", purchased.getSku(), purchased.getPackageName());
			return false;
		}

		// Any state other than PURCHASED, such as pending, is only logged and returns false.
		if (purchased.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			AppLog.logDebug(logTag, "subscription purchased.");
			// Saving and redrawing happen before verification, so the screen reflects the purchase
			// even when no check is started.
			SubscriptionUtil.savePurchase(purchased);
			updateSubscriptionViews();
			// Verification starts only when a stored Spt value exists. Only then does the method
			// return true, which leaves the progress for onPurchaseChecked.
			if (!CommonUtil.isEmpty(Preferences.getStoredSpt())) {
				new PurchaseCheckTask(this, this).verifyPurchase(purchased);
				result = true;
			}
		} else {
			AppLog.logDebug(logTag, "Purchase state : Pending");
		}
		return result;
	}

	/**
	 * Follows the same pattern as onPurchasesUpdated, but for history records from the restore
	 * button.
	 */
	private void handlePurchaseHistory(int responseCode, List<PurchaseHistoryRecord> list) {
		AppLog.logDebugFormatted(logTag, "process purchase : %d", responseCode);
		if ((responseCode == BillingClient.BillingResponseCode.OK) && (list != null)) {
			boolean done = false;
			for (final PurchaseHistoryRecord purchased : list) {
				AppLog.logDebugFormatted(logTag, "purchased : %s", purchased.getOriginalJson());
				// The first record for the configured product is saved and the loop breaks,
				// whether or not a check was started.
				if (!skuDetails.getSku().equals(purchased.getSku())) {
					AppLog.logDebugFormatted(logTag, "sku not found : %s", purchased.getSku());
				} else {
					AppLog.logDebug(logTag, "subscription purchased.");
					SubscriptionUtil.saveHistoryRecord(purchased);
					updateSubscriptionViews();
					if (!CommonUtil.isEmpty(Preferences.getStoredSpt())) {
						// History records are not Purchase objects, so this path runs a general
						// subscription check with false instead of verifyPurchase.
						new PurchaseCheckTask(this, this).checkSubscription(false);
						done = true;
					}
					break;
				}
			}
			// Shown when no record matched the product or the stored Spt was empty after saving.
			if (!done) {
				showError(String.format("%s : %s", getString(R.string.error), "No purchase found"));
				dismissProgress();
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			AppLog.logDebug(logTag, "user cancelled");
			dismissProgress();
		} else {
			showError(String.format(Locale.getDefault(), "%s : %d", getString(R.string.error), responseCode));
			dismissProgress();
		}
	}

	/**
	 * Defaults are reset first so each branch overrides only what differs. The branches are tested
	 * in order and the first match wins.
	 */
	private void updateSubscriptionViews() {
		updatePaymentButton.setVisibility(View.GONE);
		expireDateLabel.setText(getString(R.string.cancel));
		sinceLabel.setText(R.string.subscribe_since);

		if (!SubscriptionUtil.isPurchased()) {
			statusText.setText(getString(R.string.not_purchased));
			sinceText.setText(getString(R.string.not_available));
			expireDate.setText(getString(R.string.not_available));
		} else {
			sinceText.setText(CommonUtil.formatDate(Preferences.getStoredSpd()));
			expireDate.setText(CommonUtil.formatDate(Preferences.getStoredEd()));
			if (SubscriptionUtil.isGracePeriod()) {
				statusText.setText(getString(R.string.valid_with_billing_issue));
				updatePaymentButton.setVisibility(View.VISIBLE);
			} else if (SubscriptionUtil.isSystemCancelled()) {
				statusText.setText(getString(R.string.cancelled_with_billing_issue));
			} else if (SubscriptionUtil.isSubscriptionValid() && SubscriptionUtil.isUserCancelled()) {
				statusText.setText(String.format(Locale.getDefault(), "%s (%s)", getString(R.string.valid), getString(R.string.cancelled)));
				updatePaymentButton.setVisibility(View.VISIBLE);
			} else if (SubscriptionUtil.isSubscriptionValid()) {
				expireDateLabel.setText(R.string.renewal);
				statusText.setText(getString(R.string.valid));
				updatePaymentButton.setVisibility(View.VISIBLE);
			} else if (SubscriptionUtil.isPaused()) {
				statusText.setText(R.string.paused);
				sinceLabel.setText(R.string.paused);
				sinceText.setText(CommonUtil.formatDate(Preferences.getStoredEd()));
				expireDateLabel.setText(R.string.resume);
				expireDate.setText(CommonUtil.formatDate(Preferences.getStoredDateArd()));
				updatePaymentButton.setVisibility(View.VISIBLE);
			} else if (SubscriptionUtil.isOnHold()) {
				statusText.setText(R.string.cancelled_with_billing_issue);
			} else {
				statusText.setText(getString(R.string.cancelled));
			}
		}
		// Refresh needs a stored Spt, because the status check works from it.
		refreshButton.setEnabled(Preferences.getStoredSpt() != null);

		// subscription detail
		((TextView) findViewById(R.id.sub_order_id)).setText(Preferences.getStoredSoid());
		((TextView) findViewById(R.id.sub_purchase_token)).setText(Preferences.getStoredSpt());
		((TextView) findViewById(R.id.websvc_renewing)).setText(getString(Preferences.isStoredIr() ? R.string.yes : R.string.no));
		// 0 shows "Pending" and 1 shows "Received". Any other value shows only the number, for
		// example "2 : ".
		int paymentStatus = Preferences.getStoredPs();
		((TextView) findViewById(R.id.payment_status)).setText(String.format(Locale.getDefault(), "%d : %s",
			paymentStatus, paymentStatus == 0 ? "Pending" : (paymentStatus == 1 ? "Received" : "")));

		SubscriptionUtil.logSubscriptionState();
	}

	@Override
	public void onPurchaseChecked(SubscriptionStatus subStatus, boolean success, Purchase purchase) {
		// Tested in order: code "4" shows an error, code "1" with success starts acknowledgement,
		// and a server error shows its message and detail. Every other case just dismisses
		// progress. Views are redrawn afterwards in every case.
		if ((subStatus != null) && "4".equals(subStatus.getCode())) {
			showError(getString(R.string.error));
			dismissProgress();
		} else if ((subStatus != null) && "1".equals(subStatus.getCode()) && success) {
			// Progress is not dismissed on this branch, unlike the others.
			acknowledgeSubscription(purchase, billingClient);
		} else if ((subStatus != null) && (subStatus.getServerError() != null)) {
			showError(String.format("Connection Error : %s %s", ErrorFormatter.getMessage(subStatus.getServerError()),
									ErrorFormatter.getDetail(subStatus.getServerError())));
			dismissProgress();
		} else {
			dismissProgress();
		}
		updateSubscriptionViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any progress dialog still open from a billing query or check that was in flight
		// when the activity was destroyed.
		dismissProgress();
	}
}
