/*
 * Responds to a new authentication-method button being checked by running a security check; the
 * AuthMethodCallback it passes then saves or reverts the choice. It shares the ignoreNextCheck
 * flag with SecurityActivity and with AuthMethodCallback.
 */
package au.com.alrirex.activity.admin;

import au.com.alrirex.util.widget.WidgetUtil;

import com.google.android.material.button.MaterialButtonToggleGroup;

class AuthMethodChangeListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {

    final SecurityActivity activity;
    final MaterialButtonToggleGroup toggleGroup;

    AuthMethodChangeListener(SecurityActivity activity, MaterialButtonToggleGroup toggleGroup) {
        this.activity = activity;
        this.toggleGroup = toggleGroup;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup toggleGroup, int checkedId, boolean isChecked) {
        // ignore if not checked
        if (!isChecked)
            return;
        // ignore auto check after credential check fail
        if (activity.ignoreNextCheck) {
            // The flag is one-shot. Clearing it here skips only the revert made by onDenied, so
            // the user's next real tap is checked again.
            activity.ignoreNextCheck = false;
            return;
        }
        WidgetUtil.checkSecurity(new AuthMethodCallback(this), activity);
    }

}
