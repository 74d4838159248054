/*
 * Saves or reverts a change of authentication method once WidgetUtil.checkSecurity reports the
 * outcome of the user's security check. It reaches the toggle group and the activity through the
 * AuthMethodChangeListener that created it.
 */
package au.com.alrirex.activity.admin;

import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.ConfirmationListener;

import com.google.android.material.button.MaterialButtonToggleGroup;

class AuthMethodCallback implements ConfirmationListener {

    final AuthMethodChangeListener changeListener;

    AuthMethodCallback(AuthMethodChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void onConfirmed() {
        MaterialButtonToggleGroup toggleGroup = changeListener.toggleGroup;
        // The stored method is the checked button's child position within the group, so the order
        // of the buttons in the layout must match the stored values.
        Preferences.setSecurityAuthMethod(toggleGroup.indexOfChild(toggleGroup.findViewById(toggleGroup.getCheckedButtonId())));
    }

    @Override
    public void onDenied() {
        // This flag is set before check() so that AuthMethodChangeListener ignores the
        // programmatic re-check and does not ask for security a second time.
        changeListener.activity.ignoreNextCheck = true;
        // reset check setting to previous state
        changeListener.toggleGroup.check(
                changeListener.toggleGroup.getChildAt(Preferences.getSecurityAuthMethod()).getId());
    }

}
