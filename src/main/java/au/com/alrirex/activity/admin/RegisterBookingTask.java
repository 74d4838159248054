/*
 * Finishes the connect flow. In the background it connects the device to the account with the
 * token and the PIN held by FcmTokenListener, and on success downloads the account's salon info.
 * On the main thread it then stores the account name or shows an error through the listener's
 * fragment.
 */
package au.com.alrirex.activity.admin;

import android.os.AsyncTask;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.OnlineBookingUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;

import net.tapgroom.R;

class RegisterBookingTask extends AsyncTask<Void, Void, Boolean> {
    final FcmTokenListener listener;
    final String token;

    RegisterBookingTask(FcmTokenListener listener, String token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = OnlineBookingUtil.connectDeviceToAccountWithPin(token, listener.username, SystemUtil.getDeviceId(BaseApplication.getAppContext()), listener.pin);
        if(success) {
            // if register is successful, download saved info from server
            OnlineBookingUtil.downloadSalonInfo(listener.username);
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if(success) {
            // save username to properties for later use
            Preferences.setOnlineBookingAccountName(listener.username);

            listener.fragment.showInfoRes(R.string.msg_online_booking_web_setup_complete);
        } else {
            listener.fragment.showErrorRes(R.string.error);
        }
        // Runs on both outcomes, reloading the salon fields from Preferences; dismissProgress
        // comes last so the button refresh sees the name saved above.
        listener.fragment.salonNameField.setText(Preferences.getOnlineBookingSalonName());
        listener.fragment.telField.setText(Preferences.getOnlineBookingSalonTel());
        listener.fragment.emailField.setText(Preferences.getOnlineBookingSalonEmail());
        listener.fragment.dismissProgress();
    }
}
