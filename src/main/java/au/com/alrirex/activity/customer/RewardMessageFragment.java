/*
 * Dialog that builds one loyalty-reward message for a customer and lets the user send it by SMS,
 * email, WhatsApp or LINE. newInstance stores the rewards and customer in the arguments bundle,
 * and onCreateDialog reads them back, builds the text once through MessageTemplateActivity and
 * gives that same text to every send button. The dialog can only be closed with its cancel button,
 * which notifies the host if it implements RewardMessageListener.
 */
package au.com.alrirex.activity.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.admin.MailSettingActivity;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.MailSendTask;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MessagingIconButton;

import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

// display message to be sent along with reward
public class RewardMessageFragment extends DialogFragment {

    /**
     * Both come from the arguments that newInstance sets, so a re-created dialog has them too.
     */
    List<LoyaltyReward> customers;
    Customer customer;

    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null and
     * cancel just closes the dialog.
     */
    RewardMessageListener listener;

    /**
     * A single reward is wrapped in a one-element list so both factories share one path.
     */
    public static RewardMessageFragment newInstance(LoyaltyReward loyaltyReward, Customer customer) {
        List<LoyaltyReward> list = new ArrayList<>();
        list.add(loyaltyReward);
        return newInstance(list, customer);
    }

    public static RewardMessageFragment newInstance(List<LoyaltyReward> loyaltyRewardList, Customer customer) {
        RewardMessageFragment fragment = new RewardMessageFragment();
        Bundle args = new Bundle();
        // The rewards are put into an ArrayList because putSerializable needs a Serializable
        // value, which the List interface isn't.
        args.putSerializable("rewards", new ArrayList<>(loyaltyRewardList));
        args.putSerializable("customer", customer);
        fragment.setArguments(args);
        return fragment;
    }

    // interface for completion(cancel) of message send
    public interface RewardMessageListener {
        /**
         * Called only from the cancel button; sending a message doesn't call it.
         */
        public void onCancel();
    }

    private void sendViaMessenger(SystemUtil.ChatApp app, String message) {
        SystemUtil.shareViaChatApp(getActivity(), message, app);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        customers = (List<LoyaltyReward>) requireArguments().getSerializable("rewards");
        customer = (Customer) requireArguments().getSerializable("customer");

        // builder
        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the dialog builder supplies the container through
        // setView.
        View layout = inflater.inflate(R.layout.loyalty_reward_message_send, null);

        TextView tv = (TextView) layout.findViewById(R.id.customer_name);
        tv.setText(customer.getName());

        builder.setView(layout);

        // build
        String message = MessageTemplateActivity.buildLoyaltyMessage(customers, customer, MessageTemplateActivity.MessageTemplateType.SmsLoyaltyReward, getActivity());

        // The message was built from the SmsLoyaltyReward template and is reused for email and the
        // chat apps; SMS is offered only when the customer has a phone number.
        Button sms = (Button) layout.findViewById(R.id.smsSend);

        sms.setEnabled(FormatUtil.isEmpty(customer.getPhoneNumber()) == false);
        sms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored number is passed through stripPhone before it reaches the SMS helper.
                String phoneNumber = FormatUtil.stripPhone(customer.getPhoneNumber());

                SystemUtil.sendSmsMessage(getActivity(), phoneNumber, message, true);
            }
        });

        Button email = (Button) layout.findViewById(R.id.emailSend);
        // Email is offered only for an address that is non-empty and passes isValidEmail.
        email.setEnabled(!FormatUtil.isEmpty(customer.getEmail()) && FormatUtil.isValidEmail(customer.getEmail()));
        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check stored gmail address is stored
                if (FormatUtil.isEmpty(Preferences.getStoredGa2())) {
                    // With no stored mail account, the user is sent to mail settings instead of
                    // sending.
                    Intent intent = new Intent(getActivity(), MailSettingActivity.class);
                    startActivity(intent);
                    Toast.makeText(getActivity(), R.string.msg_set_gmail_account, Toast.LENGTH_SHORT).show();
                } else {
                    // The host activity is cast to MailSendListener, so it must implement that
                    // interface or this click throws.
                    MailSendTask task = new MailSendTask(getActivity(), customer.getEmail(), message, "3", (MailSendTask.MailSendListener) getActivity());
                    task.execute();
                }
            }
        });

        // Both are MessagingIconButton views, kept here as plain ImageButton references.
        ImageButton whatsapp = (MessagingIconButton) layout.findViewById(R.id.whatsapp);
        ImageButton line = (MessagingIconButton) layout.findViewById(R.id.line);

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendViaMessenger(SystemUtil.ChatApp.WHATSAPP, message);
            }
        });

        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendViaMessenger(SystemUtil.ChatApp.LINE, message);
            }
        });

        // Cancel is the only way out, since the dialog is made non-cancelable below.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        builder.setTitle(R.string.reward_acquisition_message);
        builder.setCancelable(false);
        // The DialogFragment flag is what stops back presses and outside touches from dismissing
        // the dialog it shows.
        setCancelable(false);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the listener still get the dialog; they just aren't told
        // about cancellation.
        if (context instanceof RewardMessageListener) {
            listener = (RewardMessageListener) context;
        }
    }
}
