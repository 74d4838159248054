/*
 * Drives the admin screen that links this device to an online booking account; license, validation
 * and Play services checks gate the create and connect buttons. Each network call runs in an
 * AsyncTask while progress is shown. Creating runs CheckUsernameTask, then a Firebase instance ID
 * request, then SetupOnlineBookingTask. Connecting runs GeneratePinTask, optionally
 * VerifyPasswordTask, then FcmTokenListener and RegisterBookingTask. The stored account name in
 * Preferences is the shared state: successful flows set it, delete clears it, and every
 * dismissProgress call re-reads it to enable or disable the account buttons.
 */
package au.com.alrirex.activity.admin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SubscriptionUtil;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;

import net.tapgroom.R;

public class OnlineBookingSettingFragment extends BaseFragment {

    private Button uploadButton;
    private Button deleteButton;
    private Button reviewButton;
    private EditText userNameField;
    /**
     * Package-private so RegisterBookingTask can refill these fields from Preferences after a
     * connect attempt.
     */
    EditText salonNameField;
    EditText telField;
    EditText emailField;
    private SwitchCompat reflectSwitch;
    private Button reflectNowButton;

    /**
     * Returns false after showing the license prompt when no valid subscription exists; debuggable
     * builds skip the check entirely.
     */
    private boolean ensureLicensed() {
        if(!SubscriptionUtil.isSubscriptionValid() && !BaseApplication.debuggable) {
            ((BaseActivity)getActivity()).showInfoWithLicenseButton(getString(R.string.msg_license_needed));
            return false;
        }
        return true;
    }

    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it shows the platform's
     * resolution dialog for errors the user can fix, or a plain error for the rest, and returns
     * false so onCreateView disables create and connect.
     */
    private boolean checkPlayServices() {
        com.google.android.gms.common.GoogleApiAvailability googleApi = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(result)) {
                // 9000 is the request code of the resolution dialog
                googleApi.getErrorDialog(getActivity(), result, 9000).show();
            } else {
                showError("No Google Play Service is found on this device.");
                AppLog.logInfo("OnlineBookingSettingFragment", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * The listener is scoped to the activity, and FcmTokenListener hands the token to
     * RegisterBookingTask. Progress shown by the caller stays up until that task finishes.
     */
    private void fetchTokenAndRegister(String username, String pin) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getActivity(), new FcmTokenListener(this, username, pin));
    }

    /**
     * Persists the three salon fields exactly as typed, with no trimming or checks; called at the
     * end of a passing validate and before each upload.
     */
    private void saveSettings() {
        // local settings
        Preferences.setOnlineBookingSalonName(salonNameField.getText().toString());
        Preferences.setOnlineBookingSalonEmail(emailField.getText().toString());
        Preferences.setOnlineBookingSalonTel(telField.getText().toString());
    }

    /**
     * An account counts as connected when its stored name is non-empty. Review, upload, delete,
     * the reflect switch and reflect-now all follow that one flag, while create and connect follow
     * only the Play services check.
     */
    private void updateButtonStates() {
        boolean connectedToOnlineBooking = !FormatUtil.isEmpty(Preferences.getOnlineBookingAccountName());
        reviewButton.setEnabled(connectedToOnlineBooking);
        uploadButton.setEnabled(connectedToOnlineBooking);
        deleteButton.setEnabled(connectedToOnlineBooking);
        reflectSwitch.setEnabled(connectedToOnlineBooking);
        reflectNowButton.setEnabled(connectedToOnlineBooking);
    }

    /**
     * Checks the access name in order: present, at most 20 characters, then FormatUtil.isValidUrl;
     * the first failure shows its message and returns false. For example, a 21-character name
     * fails the length test before the URL test runs. On success it also saves the salon fields,
     * so a passing validate has a side effect.
     */
    private boolean validate() {
        if (FormatUtil.isEmpty(userNameField)) {
            showError(getString(R.string.msg_mandate_common, getString(R.string.access_url)));
            return false;
        }
        if(userNameField.getText().length() > 20) {
            showError(getString(R.string.msg_max_x_characters, 20));
            return false;
        }
        if(!FormatUtil.isValidUrl(userNameField.getText().toString())) {
            showErrorRes(R.string.msg_not_valid_url);
            return false;
        }
        saveSettings();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.online_booking_setting, container, false);

        // initialise instances of all the interactive elements
        final Button createButton = (Button)rootView.findViewById(R.id.button_create);
        final Button connectButton = (Button)rootView.findViewById(R.id.button_connect);
        uploadButton = (Button)rootView.findViewById(R.id.data_upload);
        deleteButton = (Button)rootView.findViewById(R.id.delete);
        reviewButton = (Button)rootView.findViewById(R.id.review);
        salonNameField = (EditText) rootView.findViewById(R.id.salon_name);
        telField = (EditText) rootView.findViewById(R.id.tel);
        emailField = (EditText) rootView.findViewById(R.id.email);
        // Fields start from stored Preferences values, so details from an earlier connection
        // reappear whenever the view is rebuilt.
        salonNameField.setText(Preferences.getOnlineBookingSalonName());
        telField.setText(Preferences.getOnlineBookingSalonTel());
        emailField.setText(Preferences.getOnlineBookingSalonEmail());
        userNameField = (EditText) rootView.findViewById(R.id.user_name);
        userNameField.setText(Preferences.getOnlineBookingAccountName());
        reflectSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_reflect_booking_status);

        // The stored state is applied before the listener is attached, so restoring it calls
        // neither scheduleOnlineBookingReflect nor cancelOnlineBookingSchedule.
        reflectSwitch.setChecked(Preferences.isOnlineBookingReflectBookingStatus());
        reflectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setOnlineBookingReflectBookingStatus(isChecked);

                // The preference is saved even when detached; only the scheduling call needs the
                // activity to reach the application object.
                if(getActivity() != null) {
                    if (isChecked) {
                        ((BaseApplication) getActivity().getApplication()).scheduleOnlineBookingReflect();
                    } else {
                        ((BaseApplication) getActivity().getApplication()).cancelOnlineBookingSchedule();
                    }
                }
            }
        });

        reflectNowButton = (Button) rootView.findViewById(R.id.reflect_now);
        reflectNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text currently in the field, not the stored account name and not
                // lowercased; this task shows its own progress in onPreExecute.
                new ReflectNowTask(userNameField.getText().toString()).execute();
            }
        });

        // register button action
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if user has valid subscription
                if(!ensureLicensed()) return;

                // validate runs after the license check and already saves the salon fields, even
                // if the user then cancels the confirmation below.
                if(!validate()) return;

                // An account is already stored, so the user confirms the switch from the old name
                // to the new one. OK checks the new name with replaceExisting true, which
                // SetupOnlineBookingTask receives as isNewAccount and uses to try changeAccount
                // first.
                if (!FormatUtil.isEmpty(Preferences.getOnlineBookingAccountName())) {
                    HeaderAlertDialogBuilder b = new HeaderAlertDialogBuilder(getActivity());
                    b.setMessage(getString(R.string.msg_change_online_booking_url, Preferences.getOnlineBookingAccountName(), userNameField.getText().toString()));
                    b.setTitle(getString(R.string.confirmation));
                    b.setCancelable(true);
                    b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // restore back to previous value
                            userNameField.setText(Preferences.getOnlineBookingAccountName());
                        }
                    });
                    b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Both create paths lowercase the name before the check, so "MySalon"
                            // and "mysalon" are checked as the same name.
                            new CheckUsernameTask(userNameField.getText().toString().toLowerCase(), true, OnlineBookingSettingFragment.this).execute();
                            showProgress();
                        }
                    });

                    b.create().show();
                } else {
                    // No stored account: check availability directly, with replaceExisting false
                    // so SetupOnlineBookingTask goes straight to registerToken.
                    new CheckUsernameTask(userNameField.getText().toString().toLowerCase(), false, OnlineBookingSettingFragment.this).execute();
                    showProgress();
                }
            }
        });

        // connect button action
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if user has valid subscription
                if(!ensureLicensed()) return;

                if(!validate()) return;
                // Connect only needs the name to pass validate; whether a PIN is asked for depends
                // on the result code GeneratePinTask receives.
                new GeneratePinTask(userNameField.getText().toString().toLowerCase()).execute();
                showProgress();
            }
        });

        // Delete is not license-gated; it relies on updateButtonStates enabling this button only
        // while an account name is stored.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeaderAlertDialogBuilder b = new HeaderAlertDialogBuilder(getActivity());
                b.setMessage(getString(R.string.msg_confirmation_delete, "http://booking-site.example/booking/" + Preferences.getOnlineBookingAccountName()));
                b.setTitle(getString(R.string.confirmation));
                b.setCancelable(true);
                b.setNegativeButton(R.string.cancel, null);
                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The name is read again when OK is pressed, so it matches what is stored
                        // at that moment.
                        new DeleteBookingTask(Preferences.getOnlineBookingAccountName()).execute();
                        showProgress();
                    }
                });
                b.create().show();
            }
        });

        // data upload button action
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if user has valid subscription
                if(!ensureLicensed()) return;

                // Salon fields are saved without running validate, so the access name field cannot
                // block an upload; the stored account name is sent, not the field text.
                saveSettings();
                new UploadDataTask(Preferences.getOnlineBookingAccountName()).execute();
                showProgress();
            }
        });

        // open in browser
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://booking-site.example/booking/" + Preferences.getOnlineBookingAccountName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        // set play service availability
        boolean playServicesAvailable = checkPlayServices();
        createButton.setEnabled(playServicesAvailable);
        connectButton.setEnabled(playServicesAvailable);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored account name whenever the screen returns, so button states match
        // what was stored since the view was last shown.
        updateButtonStates();
    }

    @Override
    protected void dismissProgress() {
        super.dismissProgress();
        updateButtonStates();
    }

    /**
     * Pushes blocked slots for the given name and reports the boolean outcome as a toast or an
     * error.
     */
    private class ReflectNowTask extends AsyncTask<Void, Void, Boolean> {
        String username;

        ReflectNowTask(String username) {
            this.username = username;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return OnlineBookingUtil.sendBlockedSlots(username);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dismissProgress();

            if(success) {
                Toast.makeText(OnlineBookingSettingFragment.this.getActivity(), R.string.completed, Toast.LENGTH_SHORT).show();
            } else {
                showErrorRes(R.string.error);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }
    }

    private class UploadDataTask extends AsyncTask<Void, Void, Boolean> {
        String username;
        /**
         * Resolved when the task is constructed on the main thread, so doInBackground only reads a
         * plain string.
         */
        final String nonNamed = getString(R.string.non_named);

        UploadDataTask(String username) {
            this.username = username;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return OnlineBookingUtil.refreshOnlineMaster(username, nonNamed);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dismissProgress();
            if(success) {
                Toast.makeText(getActivity(), R.string.msg_data_uploaded, Toast.LENGTH_SHORT).show();
            } else {
                showErrorRes(R.string.error);
            }
        }
    }

    /**
     * Sends the given name with this device's ID through connectDeviceToAccount; a true result is
     * reported as a deletion.
     */
    private class DeleteBookingTask extends AsyncTask<Void, Void, Boolean> {
        String username;

        DeleteBookingTask(String username) {
            this.username = username;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return OnlineBookingUtil.connectDeviceToAccount(username, SystemUtil.getDeviceId(BaseApplication.getAppContext()));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The stored name is cleared before dismissProgress, so the account buttons switch off
            // in the same pass.
            if(success) {
                Toast.makeText(getActivity(), R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                Preferences.setOnlineBookingAccountName(null);
                userNameField.setText("");
            } else {
                showError(getString(R.string.error));
            }
            dismissProgress();
        }
    }

    /**
     * This task is part of the GeneratePinTask flow.
     */
    private class VerifyPasswordTask extends AsyncTask<Void, Void, Boolean> {
        String username;
        String pin;

        /**
         * Takes the PIN first and the name second, the reverse of the field order; callers must
         * pass them that way.
         */
        VerifyPasswordTask(String pin, String username) {
            this.username = username;
            this.pin = pin;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return OnlineBookingUtil.checkPin(pin, username);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Only the failure path dismisses progress here. On success the progress stays up
            // while fetchTokenAndRegister continues the flow, and RegisterBookingTask dismisses
            // it.
            if(success) {
                // pw entered is correct -> get FCM token and register
                fetchTokenAndRegister(username, pin);
            } else {
                showError(getString(R.string.msg_password_wrong));
                dismissProgress();
            }
        }
    }

    // registration process workflow
    // Activity -> GeneratePinTask -> { VerifyPasswordTask, fetchTokenAndRegister -> RegisterBookingTask }

    /**
     * This task connects two components
     * Web App Account -> Android Device
     */
    private class GeneratePinTask extends AsyncTask<Void, Void, Integer> {
        String username;
        /**
         * Compared with the value generatePinAndSend returns. 1 opens a PIN prompt, 3 registers at
         * once, 4 reports the name as not registered, and any other value shows a generic error.
         */
        int resultPinRequired = 1;
        int resultExisting = 3;
        int resultNotRegistered = 4;

        GeneratePinTask(String username) {
            this.username = username;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return OnlineBookingUtil.generatePinAndSend(username, SystemUtil.getDeviceId(BaseApplication.getAppContext()));
        }

        @Override
        protected void onPostExecute(final Integer resultCode) {
            AppLog.logDebugFormatted("GeneratePinAndSendToDeviceTask", "resultCode : %d", resultCode);
            // Progress is hidden before branching; the PIN prompt's OK shows it again for
            // VerifyPasswordTask.
            dismissProgress();

            if(resultCode == resultPinRequired) {  // pw required case
                HeaderAlertDialogBuilder alert = new HeaderAlertDialogBuilder(getActivity());
                alert.setTitle(getString(R.string.pin));
                final EditText input = new EditText(getActivity());
                // Numeric keypad only; the entered text is sent as typed, including an empty
                // string.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setView(input);
                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // verify pw
                        new VerifyPasswordTask(input.getText().toString(), username).execute();
                        showProgress();
                    }
                });
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling ends the flow with no further call, since progress is already
                        // hidden.
                        dialog.cancel();
                    }
                });
                alert.show();
            } else if(resultCode == resultExisting) {
                // No prompt for this code: registration proceeds with the literal string
                // "existing" passed as the pin.
                fetchTokenAndRegister(username, "existing");
            } else if(resultCode == resultNotRegistered) {
                // Uses the current field text, not the lowercased name that was sent.
                showError(getString(R.string.msg_url_not_registered, "http://booking-site.example/booking/" + userNameField.getText().toString()));
            } else {
                showError("error");
            }
        }
    }

    /**
     * Static with a weak fragment reference, so onPostExecute does nothing once the fragment has
     * been collected. Everything needed from the fragment is copied in the constructor.
     */
    private static class SetupOnlineBookingTask extends AsyncTask<Void, Void, Boolean> {
        String username;
        String token;
        boolean isNewAccount;
        WeakReference<OnlineBookingSettingFragment> fragmentRef;
        String deviceId;
        String defaultName;

        SetupOnlineBookingTask(String username, boolean isNewAccount, String token, OnlineBookingSettingFragment fragment) {
            this.username = username;
            this.token = token;
            this.isNewAccount = isNewAccount;
            this.fragmentRef = new WeakReference<>(fragment);
            // deviceId stays null if the fragment is detached at construction, and is then passed
            // on as null.
            if(fragment.getActivity() != null) {
                this.deviceId = SystemUtil.getDeviceId(fragment.getActivity());
            }
            this.defaultName = fragment.getString(R.string.non_named);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Example: with isNewAccount true and changeAccount returning false, registerToken
            // runs as a fallback; with isNewAccount false, only registerToken runs.
            boolean success = false;
            if(isNewAccount) {
                success = OnlineBookingUtil.changeAccount(token, username, deviceId);
            }
            // if it's not new account or if change fails, create a new one
            if(!isNewAccount || !success) {
                success = OnlineBookingUtil.registerToken(token, username, deviceId);
            }
            // refreshOnlineMaster's result is ignored, so the returned value reflects only the
            // account step.
            if(success) {
                // once data is created locally, send all data
                OnlineBookingUtil.refreshOnlineMaster(username, defaultName);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // If the fragment is gone, the account name is never stored, even when the server step
            // succeeded.
            OnlineBookingSettingFragment fragment = fragmentRef.get();
            if(fragment == null) return;

            if(success) {
                // Stored before dismissProgress so updateButtonStates sees the new account.
                Preferences.setOnlineBookingAccountName(username);
                fragment.showInfoRes(R.string.msg_online_booking_web_setup_complete);
            } else {
                fragment.showErrorRes(R.string.error);
            }
            fragment.dismissProgress();
        }
    }

    /**
     * Static with a weak reference like SetupOnlineBookingTask; a true result means the name is
     * free.
     */
    private static class CheckUsernameTask extends AsyncTask<Void, Void, Boolean> {
        String username;
        boolean replaceExisting;
        WeakReference<OnlineBookingSettingFragment> fragmentRef;

        CheckUsernameTask(String username, boolean replaceExisting, OnlineBookingSettingFragment fragment) {
            this.username = username;
            this.replaceExisting = replaceExisting;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return OnlineBookingUtil.checkUserNameAvailable(username);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final OnlineBookingSettingFragment fragment = fragmentRef.get();
            // Needs both the fragment and its activity, since the token listener is scoped to that
            // activity.
            if(fragment == null || fragment.getActivity() == null) return;

            BaseActivity activity = (BaseActivity)fragment.getActivity();
            if(result) { // username not taken
                AppLog.logDebugFormatted("OnlineBookingSettingFragment", "username %s is available", username);
                // local -> get FCM token and register
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                        activity, new com.google.android.gms.tasks.OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                AppLog.logDebugFormatted("OnlineBookingSettingFragment", "success to get token : %s", instanceIdResult.getToken());
                                // replaceExisting becomes SetupOnlineBookingTask's isNewAccount;
                                // progress stays visible until that task's onPostExecute dismisses
                                // it.
                                new SetupOnlineBookingTask(username, replaceExisting, instanceIdResult.getToken(), fragment).execute();
                            }
                        }
                );
            } else {
                // The message is formatted with the lowercased name that was checked.
                fragment.showError(String.format(fragment.getString(R.string.msg_selected_path_taken), username));
                fragment.dismissProgress();
            }
        }
    }
}
