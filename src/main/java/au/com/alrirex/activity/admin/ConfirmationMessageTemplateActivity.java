/*
 * Hosts the message template editor for confirmation and reward messages. preCreateSetup picks the
 * title from the messageType extra and, on tablets, sizes the window as a fraction of the screen;
 * on phones it applies the main theme instead. initLayout then places a new
 * MessageTemplateFragment over the activity's whole content area.
 */
package au.com.alrirex.activity.admin;

import android.content.res.Configuration;

import androidx.fragment.app.FragmentTransaction;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.marketing.MessageTemplateFragment;

import net.tapgroom.R;

public class ConfirmationMessageTemplateActivity extends MessageTemplateActivity {

    @Override
    protected void preCreateSetup() {
        // A missing extra casts to null and falls through to the reward title, since only the two
        // confirmation types select booking_confirmation.
        MessageTemplateActivity.MessageTemplateType type = (MessageTemplateActivity.MessageTemplateType) getIntent().getSerializableExtra("messageType");
        setTitle((type == MessageTemplateActivity.MessageTemplateType.SmsConfirmation ||
                type == MessageTemplateActivity.MessageTemplateType.OthersConfirmation)
                ? R.string.booking_confirmation : R.string.reward_acquisition_message);

        if (BaseApplication.isTablet) {
            // On tablets the window is 90% of screenHeight high, and 55% of screenWidth wide
            // on extra-large screens or 65% otherwise, truncated. E.g. screenWidth 1280 gives
            // 704 or 832.
            final int height = (int) (BaseApplication.screenHeight * 0.9);
            final int width;
            // The mask isolates the size-class bits of screenLayout before they are compared with
            // the extra-large class.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                width = (int) (BaseApplication.screenWidth * 0.55);
            } else {
                width = (int) (BaseApplication.screenWidth * 0.65);
            }
            getWindow().setLayout(width, height);
        } else {
            // Phones keep the default window size and only get the theme.
            setTheme(R.style.MainTheme);
        }
    }

    @Override
    protected void initLayout() {

        // create fragment
        MessageTemplateFragment fragment = new MessageTemplateFragment();

        // set fragment to fragment container
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing android.R.id.content puts the fragment in the activity's root content view, so
        // no layout resource is set here.
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }
}
