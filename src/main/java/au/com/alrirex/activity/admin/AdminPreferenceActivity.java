/*
 * Builds the admin settings screen. The activity hosts a preference fragment that loads the admin
 * preference XML, gives each entry an icon, and wires two entries to open further screens behind a
 * security or password step. Flavor checks then decide which entries stay: non-POS flavors keep
 * them all, POS flavors drop the booking and master-data entries, and the POS app flavor also
 * drops the license entry. Entries looked up with a null check are allowed to be missing from the
 * loaded XML; the others are used directly.
 */
package au.com.alrirex.activity.admin;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BasePreferenceFragment;
import au.com.alrirex.activity.admin.masterdata.GoodsMasterActivity;
import au.com.alrirex.activity.admin.masterdata.StylistCommissionActivity;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.ConfirmationListener;
import au.com.alrirex.util.widget.PasswordDialogHelper;
import au.com.alrirex.util.widget.WidgetUtil;

import net.tapgroom.R;

// admin main screen
public class AdminPreferenceActivity extends BaseActivity {

	@Override
	protected void initLayout() {

		setTitle(R.string.setting);
		setContentView(R.layout.preference_main);

		// The fragment is placed into fragment_container, which exists only once setContentView
		// has inflated preference_main, so this call must come after it.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AdminPreferenceFragment()).commit();
	}

	/**
	 * All setup happens in onCreatePreferences, which must load the XML first because each
	 * findPreference lookup searches that inflated hierarchy.
	 */
	public static class AdminPreferenceFragment extends BasePreferenceFragment {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.admin_preference);

			Preference stylists = findPreference(getString(R.string.stylists));
			if (stylists!=null) {
				stylists.setIcon(IconDrawable.create("fa-group", getActivity()));
			}

			Preference serviceMenu = findPreference(getString(R.string.service_menu));
			if (serviceMenu!=null) {
				// The first matching flavor wins and scissors is the fallback, e.g. TapNail gives
				// fa-heart and a flavor matching none of the three keeps fa-scissors.
				String icon = "fa-scissors";
				if (AppFlavor.isTapNail()) {
					icon = "fa-heart";
				} else if (AppFlavor.isTapBiz()) {
					icon = "fa-calendar-minus-o";
				} else if (AppFlavor.isTapGroom()) {
					icon = "fa-paw";
				}
				serviceMenu.setIcon(IconDrawable.create(icon, getActivity()));
			}

			Preference goodsManagement = findPreference(getString(R.string.goods_management));
			if (goodsManagement!=null) {
				goodsManagement.setIcon(IconDrawable.create("fa-shopping-cart", getActivity()));
				goodsManagement.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// after confirmation page
						final Intent intent = new Intent(AdminPreferenceFragment.this.getActivity(), GoodsMasterActivity.class);
						// The intent is built up front and started only from onConfirmed, once
						// WidgetUtil.checkSecurity passes; onDenied leaves the user on this
						// screen. The cast requires the host activity to be a BaseActivity.
						WidgetUtil.checkSecurity(new ConfirmationListener() {
							@Override
							public void onConfirmed() {
								startActivity(intent);
							}

							@Override
							public void onDenied() {}
						}, (BaseActivity) getActivity());

						// Returning false tells the preference framework the click was not
						// consumed; the screen change comes only from the security callback above.
						return false;
					}
				});
			}

			Preference paymentMethod = findPreference(getString(R.string.payment_method));
			paymentMethod.setIcon(IconDrawable.create("fa-money", getActivity()));

			Preference giftVoucher = findPreference(getString(R.string.gift_voucher));
			giftVoucher.setIcon(IconDrawable.create("fa-gift", getActivity()));

			Preference commissionRate = findPreference(getString(R.string.commission_rate));
			if (commissionRate!=null) {
				commissionRate.setIcon(IconDrawable.create("fa-child", getActivity()));
				commissionRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppLog.logDebug("AdminPreferenceFragment", "stylistCommission click");
						final Intent intent = new Intent(AdminPreferenceFragment.this.getActivity(), StylistCommissionActivity.class);
						// The commission screen opens at once when accounting protection is off or
						// the stored admin password equals the fixed string; otherwise
						// PasswordDialogHelper prompts and is handed the intent to start.
						if (!Preferences.isPasswordProtectAccountingFlg() || "0000".equals(Preferences.getAdminPassword())) {
							startActivity(intent);
						} else {
							PasswordDialogHelper.showPasswordPrompt(AdminPreferenceFragment.this.getActivity(), intent);
						}
						return false;
					}
				});
			}

			Preference scheduleBooking = findPreference(getString(R.string.schedule_booking));
			if (scheduleBooking!=null) {
				scheduleBooking.setIcon(IconDrawable.create("fa-clock-o", getActivity()));
			}

			Preference taxRate = findPreference(getString(R.string.tax_rate));
			taxRate.setIcon(IconDrawable.create("fa-book", getActivity()));

			Preference detailedReport = findPreference(getString(R.string.receipt_invoice));
			detailedReport.setIcon(IconDrawable.create("fa-film", getActivity()));

			Preference accounting = findPreference(getString(R.string.accounting));
			accounting.setIcon(IconDrawable.create("fa-usd", getActivity()));

			Preference email = findPreference(getString(R.string.email));
			email.setIcon(IconDrawable.create("fa-envelope", getActivity()));

			Preference setting = findPreference(getString(R.string.security));
			setting.setIcon(IconDrawable.create("fa-medkit", getActivity()));

			Preference license = findPreference(getString(R.string.license));
			if (license!=null) {
				license.setIcon(IconDrawable.create("fa-ticket", getActivity()));
			}

			Preference display = findPreference(getString(R.string.display_option));
			display.setIcon(IconDrawable.create("fa-picture-o", getActivity()));

			Preference backupRestore = findPreference(getString(R.string.backup_restore));
			backupRestore.setIcon(IconDrawable.create("fa-cloud-upload", getActivity()));

			Preference sync = findPreference(getString(R.string.data_sync));
			sync.setIcon(IconDrawable.create("fa-refresh", getActivity()));

			Preference barcodeScannerOption = findPreference(getString(R.string.barcode_scanner));
			barcodeScannerOption.setIcon(IconDrawable.create("fa-barcode", getActivity()));

			Preference dataImport = findPreference(getString(R.string.data_import));
			dataImport.setIcon(IconDrawable.create("fa-exchange", getActivity()));

			Preference about = findPreference(getString(R.string.about));
			about.setIcon(IconDrawable.create("fa-info-circle", getActivity()));

			Preference reset = findPreference(getString(R.string.reset));
			reset.setIcon(IconDrawable.create("fa-history", getActivity()));

			Preference onlineBooking = findPreference(getString(R.string.online_booking));
			if (onlineBooking!=null) {
				onlineBooking.setIcon(IconDrawable.create("fa-paper-plane-o", getActivity()));
			}

			Preference loyaltyProgram = findPreference(getString(R.string.loyalty_program));
			if (loyaltyProgram!=null) {
				loyaltyProgram.setIcon(IconDrawable.create("fa-star", getActivity()));
			}


			// Non-POS flavors stop here and keep every entry; the removals below apply to POS
			// flavors only.
			if (!AppFlavor.isTapPos()) {
				return;
			}

			// Removal reuses the Preference objects found above; removePreference acts only on a
			// direct child of the category, which is why scheduleBooking is tried in both
			// master_data and preference.
			PreferenceCategory cat = (PreferenceCategory) findPreference(getString(R.string.master_data));
			// Logs whether the category and the stylists entry were found, to trace a missing
			// entry in POS builds.
			AppLog.logDebugFormatted("AdminPreferenceFragment", "cat:%b stylist:%b", (cat == null), (stylists == null));
			cat.removePreference(stylists);
			cat.removePreference(commissionRate);
			cat.removePreference(serviceMenu);
			cat.removePreference(goodsManagement);
			cat.removePreference(scheduleBooking);

			cat = (PreferenceCategory) findPreference(getString(R.string.preference));
			cat.removePreference(scheduleBooking);
			cat.removePreference(onlineBooking);
			cat.removePreference(loyaltyProgram);

			// Only the POS app flavor goes on to hide the license entry from the administration
			// category.
			if (!AppFlavor.isTapPosApp()) {
				return;
			}

			cat = (PreferenceCategory) findPreference(getString(R.string.administration));
			cat.removePreference(license);
		}
	}

}
