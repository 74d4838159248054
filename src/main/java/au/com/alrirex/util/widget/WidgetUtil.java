/*
 * Collects static UI helpers. They cover an access check that confirms with the admin password or
 * biometrics depending on the stored auth method, and a searchable service-menu picker dialog.
 * Others share files through FileProvider, offer dial and SMS actions for a phone number, draw
 * rows of service icons and adjust numeric input for certain keyboards. The dialog helpers take
 * listeners for their results, and the icon size they use is computed once, when the class loads.
 */
package au.com.alrirex.util.widget;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.FileProvider;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.schedule.ServiceMenuSelectListAdapter;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tapgroom.R;

public class WidgetUtil {

	/**
	 * Icon size in pixels, fixed at class load from BaseApplication's tablet flag, screen size and
	 * density; later changes to those values are not picked up.
	 */
	private static int iconSize;

	static {
		// Sizes in dp: 50 on tablets whose smaller side (screenSize, in dp) exceeds 720, 38 on
		// other tablets, 32 on phones. Density 2.0 turns 32 into 64 px.
		int size;
		if (BaseApplication.isTablet) {
			// large screen
			size = BaseApplication.screenSize > 720 ? 50 : 38;
		} else {
			size = 32;
		}
		iconSize = (int) (size * BaseApplication.density);
		// This logs the dp size, not the pixel value that is stored.
		AppLog.logDebugFormatted("WidgetUtil", "icon size dpi %d", size);
	}

	/**
	 * Fired by the service-menu dialog's OK button, and it carries no data.
	 */
	public interface ServiceMenuListener {
		void onSelectionConfirmed();
	}

	/**
	 * Chooses the check by the stored auth method: stateOn asks for the admin password, stateAlt
	 * uses biometrics, and any other value confirms at once. On the password path the dialog
	 * cannot be cancelled, so every close goes through OK or Cancel and reports one result.
	 */
	public static void checkSecurity(final ConfirmationListener listener, final BaseActivity activity) {
		if (Preferences.getSecurityAuthMethod() == AppConfig.stateOn) {
			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.password_confirmation, null);

			builder.setTitle(R.string.confirmation);
			builder.setView(v);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					EditText pw = (EditText) v.findViewById(R.id.password);
					// A wrong password both shows an error and reports onDenied.
					if (Preferences.getAdminPassword().equals(pw.getText()
						.toString())) {
						listener.onConfirmed();
					} else {
						activity.showErrorRes(R.string.msg_password_wrong);
						listener.onDenied();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					listener.onDenied();
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		} else if (Preferences.getSecurityAuthMethod() == AppConfig.stateAlt) {
			// Biometrics need API 23 and the fingerprint permission. Without them, or without
			// fingerprint hardware, the check is denied and the method is switched to stateOn, so
			// the next call asks for the password.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
				Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
				FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
				if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
					if (!fingerprintManager.hasEnrolledFingerprints()) {
						// With hardware but no enrolled prints, the user is sent to enrolment on
						// API 28 and above or to security settings otherwise; the listener is not
						// called on this path.
						activity.showErrorWithListener(String.format(activity.getString(R.string.msg_request_setup),
							activity.getString(R.string.finger_print)), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
									intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
								} else {
									intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
								}
								activity.startActivity(intent);
							}
						});
					} else {
						// BiometricPrompt runs its callbacks on this executor, off the main
						// thread, so each result is posted back with runOnUiThread. The executor
						// is shut down after a final result.
						final ExecutorService executor = Executors.newSingleThreadExecutor();

						BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
							// This also fires when the user presses the prompt's negative button,
							// so Cancel reports onDenied.
							@Override
							public void onAuthenticationError(int errorCode, CharSequence errString) {
								super.onAuthenticationError(errorCode, errString);
								AppLog.logDebugFormatted("checkSecurity", "Authentication error %d %s", errorCode, errString);
								executor.shutdown();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onDenied();
									}
								});
							}

							// BiometricPrompt calls this for each rejected attempt while the
							// prompt stays open. So the listener hears only the final result.
							@Override
							public void onAuthenticationFailed() {
								super.onAuthenticationFailed();
								AppLog.logDebug("checkSecurity", "onAuthenticationFailed");
							}

							@Override
							public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
								super.onAuthenticationSucceeded(result);
								executor.shutdown();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onConfirmed();
									}
								});
							}
						});
						// A biometric-only prompt requires a negative button label, and build()
						// throws without one.
						BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(
							activity.getString(R.string.authenticate)).setNegativeButtonText(activity.getString(R.string.cancel)).build();
						biometricPrompt.authenticate(promptInfo);
					}
				} else {
					listener.onDenied();
					Preferences.setSecurityAuthMethod(AppConfig.stateOn);
				}
			} else {
				listener.onDenied();
				Preferences.setSecurityAuthMethod(AppConfig.stateOn);
			}
		} else {
			listener.onConfirmed();
		}
	}

	/**
	 * Builds a service picker but does not show it, and returns null when context is null. booking
	 * must be non-null, because its customer is read before that check.
	 */
	public static AlertDialog createServiceMenuDialog(final Context context, final Booking booking, final boolean multiSelect,
											  final List<Integer> selectedIds, final ServiceMenuListener listener) {
		final Customer customer = booking.getCustomer();

		if (context == null) {
			return null;
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.service_menu_select, null);
		v.findViewById(R.id.header_gender).setVisibility(AppFlavor.isTapGroom() ? View.GONE : View.VISIBLE);

		final MaterialButtonToggleGroup typeGroup = v.findViewById(R.id.type_segment);

		final ExpandableListView serviceListView = (ExpandableListView) v.findViewById(R.id.serviceMenuListView);
		// Outside TapGroom the toggle starts from the customer's gender code: 12 selects mens, 11
		// selects ladies, and any other code or no customer selects any. These checks run before
		// the listener is attached, so they do not reload the list; the adapter is given the
		// customer's code at construction instead.
		if (!AppFlavor.isTapGroom()) {
			if (customer != null && "12".equals(customer.getGenderCode())) {
				typeGroup.check(R.id.mens);
			} else if (customer != null && "11".equals(customer.getGenderCode())) {
				typeGroup.check(R.id.ladies);
			} else {
				typeGroup.check(R.id.any);
			}
		}

		typeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(final MaterialButtonToggleGroup group, final int checkedId, final boolean isChecked) {
				// The toggle group also reports the button being unchecked, so only the newly
				// checked one reloads. Any maps to a null code, and all groups are expanded again
				// after each reload.
				if (!isChecked) return;

				AppLog.logDebug("WidgetUtil", "service type changed");

				ServiceMenuSelectListAdapter checkListAdapter = (ServiceMenuSelectListAdapter) serviceListView.getExpandableListAdapter();
				String genderCode = null;
				if (checkedId == R.id.ladies) {
					genderCode = "11";
				} else if (checkedId == R.id.mens) {
					genderCode = "12";
				}
				checkListAdapter.loadItems(genderCode);
				for (int i = 0; i < checkListAdapter.getGroupCount(); i++) {
					serviceListView.expandGroup(i);
				}
			}
		});
		typeGroup.setVisibility(AppFlavor.isTapGroom() ? View.GONE : View.VISIBLE);

		// TapGroom builds pass a null gender code, which matches the hidden toggle.
		ServiceMenuSelectListAdapter adapter = new ServiceMenuSelectListAdapter(context, selectedIds,
			customer != null && !AppFlavor.isTapGroom() ? customer.getGenderCode() : null, multiSelect);

		serviceListView.setAdapter(adapter);

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			serviceListView.expandGroup(i);
		}

		final SearchView searchView = (SearchView) v.findViewById(R.id.service_search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String newText) {
				AppLog.logDebugFormatted("WidgetUtil", "filter newText enter : %s", newText);
				// Filters on every keystroke; submit returns false, so the SearchView keeps its
				// default handling.
				adapter.getFilter().filter(newText);
				AppLog.logDebugFormatted("WidgetUtil", "filter expand list # %d ", newText.length());
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				return false;
			}
		});

		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
		builder.setTitle(R.string.service_menu);
		builder.setView(v);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				((ServiceMenuSelectListAdapter) serviceListView.getExpandableListAdapter()).getSelectedIds();
				// The listener receives no selection, only notice that OK was pressed.
				listener.onSelectionConfirmed();
			}
		});
		// Cancel hides the keyboard opened by the search field before dismissing.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.dismiss();
			}
		});
		// Clearing focus here keeps the search field from holding focus as the dialog opens.
		searchView.clearFocus();
		return builder.create();
	}

	/**
	 * Always maps the same cache file, so each capture overwrites the last. The authority is the
	 * package_name string plus .file.provider and must match a FileProvider declared for the app.
	 */
	public static Uri getCaptureUri() {
		File file = new File(BaseApplication.getAppContext()
			.getCacheDir(), "capture.jpg");
		return FileProvider
			.getUriForFile(BaseApplication.getAppContext(), BaseApplication.getAppContext()
				.getString(R.string.package_name) + ".file.provider", file);
	}

	public static void shareFile(final Context context, final File file) {
		// Here the authority comes from the runtime package name rather than the resource string
		// that getCaptureUri uses.
		Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext()
			.getPackageName() + ".file.provider", file);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// The read grant lets the chosen app open the content URI; the MIME type is text/plain
		// whatever the file holds.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, photoURI);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.select)));
	}

	/**
	 * True when at least one activity handles the bare action under the default category.
	 */
	public static boolean isIntentAvailable(final Context context, final String action) {
		return context.getPackageManager().queryIntentActivities(new Intent(action),
			PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/*
	  Show icons on the list,, handle empty case
	 */
	public static void showServiceIcons(final Context context, LinearLayout layout, Button button,
										List<Integer> services) {
		// The layout is cleared first so that repeated calls do not stack icons.
		layout.removeAllViews();
		// The add button shows only for a null or empty list; if every id is missing from
		// AppDataCache, the button is hidden and no icons appear.
		if (services == null || services.size() == 0) {
			// not selected
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
			AppLog.logDebug("WidgetUtil", "not selected setting visibility gone");
			List<Integer> processedId = new ArrayList<>();
			for (Integer id : services) {
				// An id is marked processed only after its menu is found, so an unknown id
				// repeated in the list is looked up again each time. Example: ids 3, 3, 5 give two
				// icons if both are cached.
				if (!processedId.contains(id)) { // to prevent same item added twice
					ServiceMenu sm = AppDataCache.getItem(id);
					if (sm != null) {
						ServiceMenuIconView iconView = new ServiceMenuIconView(context, sm);
						iconView.setIconSize(iconSize);
						iconView.refresh();
						layout.addView(iconView);
						processedId.add(id);
					}
				}
			}
		}
	}

	public static void dialNumber(final Context context, final String number) {
		// Empty numbers are ignored. When no dialer exists, context is cast to BaseActivity to
		// show an error, so callers must pass one.
		if (CommonUtil.isEmpty(number)) {
			return;
		}

		if (!isIntentAvailable(context, Intent.ACTION_DIAL)) {
			((BaseActivity) context).showErrorRes(R.string.msg_dial_app_not_found);
			return;
		}

		Intent intent = null;
		if (isIntentAvailable(context, Intent.ACTION_DIAL)) {
			AppLog.logDebug("WidgetUtil", "intent for ACTION_DIAL found");
			intent = new Intent(Intent.ACTION_DIAL);
		}

		if (intent != null) {
			// fromParts escapes the number into a tel URI, and the chooser has an empty title.
			intent.setData(Uri.fromParts("tel", number, null));
			context.startActivity(Intent.createChooser(intent, ""));
		}
	}

	/**
	 * True only when all of these hold: the default input method id contains com.sec, the device
	 * is not a tablet, the default locale's decimal separator is not a dot, and the price
	 * round-off code is not 0. A comma-separator locale on such a phone with any other round-off
	 * code yields true.
	 */
	private static boolean needsPhonePad(Context context) {
		// if it's Samsung UI _ with phone.. need to check decimal sep
		String currentInputMethodID = Settings.Secure.getString(
			context.getContentResolver(),
			Settings.Secure.DEFAULT_INPUT_METHOD
		);
		AppLog.logDebugFormatted("WidgetUtil", "current IME : %s", currentInputMethodID);
		if (currentInputMethodID != null && currentInputMethodID.contains("com.sec") && !BaseApplication.isTablet && DecimalFormatSymbols.getInstance().getDecimalSeparator() != '.' && !"0".equals(Preferences.getPriceRoundoffCode())) {
			// using samsung ui and
			AppLog.logDebug("WidgetUtil", "com.sec keyboard with phone,,, need to use phone pad for number pad,,,");
			return true;
		}
		return false;
	}

	/**
	 * Shows a dialog titled with the number, with call and SMS buttons; tapping either leaves the
	 * dialog open, and Cancel just closes it.
	 */
	public static void showPhoneActions(final Context context, final String number) {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.phone_number_action, null);
		view.findViewById(R.id.button_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WidgetUtil.dialNumber(context, number);
			}
		});

		view.findViewById(R.id.button_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SystemUtil.sendSmsMessage(context, number, null, false);
			}
		});

		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(number);
		builder.show();
	}

	/**
	 * The input type is changed only when needsPhonePad returns true; otherwise the field keeps
	 * its existing type.
	 */
	public static void applyNumericInput(EditText text) {
		// if it's Samsung UI _ with phone.. need to check decimal sep
		if (needsPhonePad(text.getContext())) {
			text.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}

}
