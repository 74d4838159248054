/*
 * Shows the stored sender account and lets the user clear it or pick a Google account. The picker
 * opens only after AccountsPermissionHelper has handled the permission. Choosing an account stores
 * its name, drops the old token and asks AccountManager for a Gmail send token, which is stored if
 * granted. refresh writes the stored name, or "not selected", into the screen.
 */
package au.com.alrirex.activity.admin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

/**
 * Mail account setting. The chosen Google account is the sender of the app's mails
 * (Preferences.getStoredGa2), and its Gmail send token is what MailSender uses first.
 */
public class MailSettingActivity extends BaseActivity {

    /**
     * Passed as the auth token type to getAuthToken, asking only for permission to send mail.
     */
    static final String GMAIL_SCOPE = "oauth2:https://www.googleapis.com/auth/gmail.send";
    private static final int REQUEST_CHOOSE_ACCOUNT = 1;

    private TextView accountView;

    @Override
    protected void initLayout() {
        setTitle(R.string.email);
        setContentView(R.layout.mail_setting);

        accountView = (TextView) findViewById(R.id.gmail_account);
        findViewById(R.id.button_select_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper requests the permission, and onRequestPermissionsResult hands the
                // answer back to it.
                AccountsPermissionHelper.requestPermission(MailSettingActivity.this);
            }
        });
        findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCleared();
            }
        });
    }

    @Override
    protected void refresh() {
        String account = Preferences.getStoredGa2();
        accountView.setText(FormatUtil.isEmpty(account) ? getString(R.string.not_selected) : account);
    }

    // opens the system account picker for Google accounts
    void chooseAccount() {
        Account current = null;
        // The stored account is preselected in the chooser.
        if (!FormatUtil.isEmpty(Preferences.getStoredGa2())) {
            current = new Account(Preferences.getStoredGa2(), "com.google");
        }
        // Only accounts of type "com.google" are offered.
        Intent intent = AccountManager.newChooseAccountIntent(current, null, new String[]{"com.google"}, null, null, null, null);
        startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
    }

    // no account: mails can't be sent until one is chosen
    void onCleared() {
        Preferences.setStoredGa2(null);
        // The token is cleared with the account, so a token for a former account is not kept.
        Preferences.setGmailOauthToken(null);
        refresh();
        Toast.makeText(this, R.string.msg_cleared, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and missing data are all ignored.
        if (requestCode != REQUEST_CHOOSE_ACCOUNT || resultCode != RESULT_OK || data == null) {
            return;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (FormatUtil.isEmpty(name)) {
            return;
        }
        Preferences.setStoredGa2(name);
        // The old token is removed before the new one is asked for, so a failed request leaves no
        // token stored.
        Preferences.setGmailOauthToken(null);
        refresh();
        // ask for the send permission now, so the first mail does not have to
        AccountManager.get(this).getAuthToken(new Account(name, type == null ? "com.google" : type), GMAIL_SCOPE, null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws if the user declines or the request fails. That is
                            // only logged, and the token stays null.
                            Preferences.setGmailOauthToken(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
                            Toast.makeText(MailSettingActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            AppLog.logDebug(logTag, "no token : " + e.getMessage());
                        }
                    }
                }, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AccountsPermissionHelper.handleResult(this, requestCode, grantResults);
    }
}
