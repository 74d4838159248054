/*
 * Runs the admin security screen. From here the user changes the four-character admin password,
 * emails the stored password to the configured address, chooses the authentication method, and
 * picks which sections need the password. The fingerprint option is shown only when permission is
 * granted and hardware is detected. Changing the method or removing a section's protection goes
 * through WidgetUtil.checkSecurity first; adding protection is saved at once. ignoreNextCheck lets
 * the auth-method listener skip the revert made after a failed check.
 */
package au.com.alrirex.activity.admin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SmsApi;
import au.com.alrirex.util.widget.ConfirmationListener;
import au.com.alrirex.util.widget.WidgetUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;

import net.tapgroom.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityActivity extends BaseActivity {

	private static String masterPassword = "MASTER_PASSWORD";

    CheckBox accountingCheck;
    CheckBox marketingCheck;
    CheckBox statsCheck;
    CheckBox reportCheck;
    CheckBox goodsCheck;

    /**
     * Set by AuthMethodCallback.onDenied and cleared by AuthMethodChangeListener when it skips the
     * resulting check event.
     */
    boolean ignoreNextCheck;

    /**
     * Counts password emails that are being sent or were sent successfully. Any non-zero value
     * blocks further requests while this activity instance lives, and only a failed send lowers
     * it.
     */
    int lockoutCount = 0;

    @Override
	protected void initLayout() {
        setTitle(R.string.security);
		setContentView(R.layout.security);

		final EditText current = (EditText) findViewById(R.id.current_password);
		final EditText newPassword = (EditText) findViewById(R.id.new_password);
		final EditText confirm = (EditText) findViewById(R.id.new_password_confirm);

		current.setHint(String.format("%s %s", getString(R.string.str_default), "0000"));

		// fingerprint widget
        MaterialButtonToggleGroup authMethodGroup = findViewById(R.id.auth_method_type_segment);

        boolean fingerprintAvailable = false;
        // Below API 23 checkSelfPermission cannot be called, so the log shows -10 in its place.
        AppLog.logDebugFormatted(logTag, "SDKINT %d Finger  permission %d",
                Build.VERSION.SDK_INT, Build.VERSION.SDK_INT >= 23 ? checkSelfPermission(Manifest.permission.USE_FINGERPRINT) : -10);
		// FingerprintManager needs API 23 (M). Fingerprint is offered only when that permission is
		// granted and the manager reports hardware.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                fingerprintAvailable = fingerprintManager.isHardwareDetected();
                AppLog.logDebugFormatted(logTag, "hardware %b", fingerprintManager.isHardwareDetected());
            } else {
				AppLog.logDebug(logTag, "FingerprintManager : null");
            }
        }

        authMethodGroup.findViewById(R.id.auth_type_finger_print).setVisibility(fingerprintAvailable ? View.VISIBLE : View.GONE);

        // set finger setting to password system if fingerprint is not avaialbe
        if (Preferences.getSecurityAuthMethod() == AppConfig.stateAlt && !fingerprintAvailable)
            Preferences.setSecurityAuthMethod(AppConfig.stateOn);

        // The saved choice is checked before the listener is added, so the initial selection does
        // not start a security check.
        authMethodGroup.check(authMethodGroup.getChildAt(Preferences.getSecurityAuthMethod()).getId());
        authMethodGroup.addOnButtonCheckedListener(new AuthMethodChangeListener(this, authMethodGroup));

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String savePass = Preferences.getAdminPassword();
				String currPass = current.getText().toString();
				String newPass = newPassword.getText().toString();
				String confirmPass = confirm.getText().toString();
				AppLog.logDebug(logTag, "password change requested");
				// Checks run in order: the typed current password must match the saved password or
				// masterPassword; then the new password and its confirmation must match; then the
				// new password must be exactly four characters. For example, "12345" fails only at
				// the last step.
				if (!savePass.equals(currPass) && !masterPassword.equals(currPass)) {
					showErrorRes(R.string.msg_password_wrong);
					return;
				}
				if (!newPass.equals(confirmPass)) {
					showErrorRes(R.string.msg_different_confirmation_password);
					return;
				}
				if (newPass.length() != 4) {
					showErrorRes(R.string.msg_password_validation);
					return;
				}
				Preferences.setAdminPassword(newPass);
				Toast.makeText(SecurityActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.button_forgot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// check lockout
				if (lockoutCount > 0) {
					showErrorRes(R.string.msg_lock_out);
					return;
				}
				// check email for the password
				if (Preferences.getStoredGa2() == null) {
					showErrorWithListener(String.format(getString(R.string.msg_request_setup), getString(R.string.email)), (dialog, which) -> {
						Intent intent = new Intent(SecurityActivity.this, MailSettingActivity.class);
						startActivity(intent);
					});
				} else {
					// send the password to the registered email address
					JSONArray mailArray = new JSONArray();
					// The payload holds a single entry with the recipient under "to" and the
					// current admin password under "message".
					try {
						JSONObject data = new JSONObject();
						data.put("to", Preferences.getStoredGa2());
						data.put("message", Preferences.getAdminPassword());
						mailArray.put(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The Handler is created on the UI thread. The result of the background send
					// is posted back through it so that the dialogs show on that thread.
					final Handler handler = new Handler();
					// The count rises before the send starts, so a second tap during the send is
					// already blocked.
					lockoutCount ++;
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean sent = SmsApi.sendEmailMessages(mailArray, String.format("%s : %s", getString(R.string.password), getString(R.string.app_name)));
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (sent)
										showInfo(String.format(getString(R.string.msg_sent_to), Preferences.getStoredGa2()));
									else {
										// A failed send releases the block so the user can try
										// again.
										lockoutCount --;
										showErrorRes(R.string.failed);
									}
								}
							});
						}
					}).start();
				}
			}
		});

        // check box
        accountingCheck = (CheckBox) findViewById(R.id.cb_accounting);
        marketingCheck = (CheckBox) findViewById(R.id.cb_marketing);
        statsCheck = (CheckBox) findViewById(R.id.cb_stats);
        reportCheck = (CheckBox) findViewById(R.id.cb_report);
        goodsCheck = (CheckBox) findViewById(R.id.cb_goods);

        // Only the visibility is changed for the TapPos flavor; the marketing flag is still loaded
        // and its listener is still attached.
        if(AppFlavor.isTapPos())
            marketingCheck.setVisibility(View.GONE);

        // States are loaded before the listeners are attached, so setup saves nothing and shows no
        // toasts.
        accountingCheck.setChecked(Preferences.isPasswordProtectAccountingFlg());
        marketingCheck.setChecked(Preferences.isPasswordProtectMarketingFlg());
        statsCheck.setChecked(Preferences.isPasswordProtectStatisticsFlg());
        reportCheck.setChecked(Preferences.isPasswordProtectReportFlg());
        goodsCheck.setChecked(Preferences.isPasswordProtectGoodsFlg());

        accountingCheck.setOnCheckedChangeListener(checkedChangeListener);
        marketingCheck.setOnCheckedChangeListener(checkedChangeListener);
        statsCheck.setOnCheckedChangeListener(checkedChangeListener);
        reportCheck.setOnCheckedChangeListener(checkedChangeListener);
        goodsCheck.setOnCheckedChangeListener(checkedChangeListener);
	}

    /**
     * Checking a box saves it at once. Unchecking saves only after the security check succeeds.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton button, boolean checked) {
            boolean nextState = false;
            if(checked) {
                nextState = true;
                saveCheckboxSetting(nextState, button.getId());
                Toast.makeText(SecurityActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
            } else {
                WidgetUtil.checkSecurity(new ConfirmationListener() {
                    @Override
                    public void onConfirmed() {
                        saveCheckboxSetting(false, button.getId());
                        Toast.makeText(SecurityActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onDenied() {
                        // reset initial state
                        button.setOnCheckedChangeListener(null);
                        button.setChecked(true);
                        button.setOnCheckedChangeListener(checkedChangeListener);
                    }
                }, SecurityActivity.this);
            }
        }
    };

    /**
     * Maps a checkbox id to its protection flag; any other id is ignored.
     */
    private void saveCheckboxSetting(boolean checked, int buttonId) {
        if(buttonId == R.id.cb_accounting)
            Preferences.setPasswordProtectAccountingFlg(checked);
        else if(buttonId == R.id.cb_marketing)
            Preferences.setPasswordProtectMarketingFlg(checked);
        else if(buttonId == R.id.cb_stats)
            Preferences.setPasswordProtectStatisticsFlg(checked);
        else if(buttonId == R.id.cb_report)
            Preferences.setPasswordProtectReportFlg(checked);
        else if(buttonId == R.id.cb_goods)
            Preferences.setPasswordProtectGoodsFlg(checked);
    }

}
