/*
 * Receives the Firebase instance ID result that the fragment requested and starts a
 * RegisterBookingTask with the new token. The task reads the fragment, account name and PIN back
 * from this listener's fields.
 */
package au.com.alrirex.activity.admin;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

class FcmTokenListener implements OnSuccessListener<InstanceIdResult> {
    final OnlineBookingSettingFragment fragment;
    final String username;
    final String pin;

    FcmTokenListener(OnlineBookingSettingFragment fragment, String username, String pin) {
        this.fragment = fragment;
        this.username = username;
        this.pin = pin;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        String newToken = instanceIdResult.getToken();
        new RegisterBookingTask(this, newToken).execute();
    }
}
