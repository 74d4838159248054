/*
 * Lets the user edit a reminder, confirmation or loyalty-reward message template, in an SMS or an
 * other variant, and send test messages. onCreateView reads the "messageType" intent extra into
 * isConfirmation and isLoyaltyReward. Together with the toggle group's SMS choice, these flags
 * decide which Preferences keys are loaded and written. Every body and subject edit is saved
 * straight to Preferences, and the character count is kept up to date. The SMS, email, WhatsApp
 * and LINE buttons first call validateTemplate, then build preview text from a demo booking or
 * demo rewards through MessageTemplateActivity and hand it to the matching sender.
 */
package au.com.alrirex.activity.marketing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.activity.MessageTemplateActivity;
import au.com.alrirex.activity.admin.MailSettingActivity;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.BookingServiceMenu;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.LoyaltyReward;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.MailSendTask;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.ImageEditText;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tapgroom.R;

public class MessageTemplateFragment extends BaseFragment {
	/**
	 * getTextForPreference gives the string that is stored, and setTextFromHtml loads a stored
	 * string into the field.
	 */
	ImageEditText bodyField;
	EditText emailField;
	EditText telField;

	TextView charCountView;
	MaterialButtonToggleGroup templateTypeGroup;

	/**
	 * Both flags are set once in onCreateView; when both are false, the screen edits the reminder
	 * template.
	 */
	boolean isConfirmation;
	boolean isLoyaltyReward;

	/**
	 * Shared by every placeholder button. The clicked button's view id tells insertPlaceHolder
	 * which placeholder to insert, so the buttons must keep these ids even when relabelled.
	 */
	View.OnClickListener placeholderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			bodyField.insertPlaceHolder(v.getId());
		}
	};

	// プレビュー用のアポイントメント生成
	private Booking buildDemoAppointment() {
		// The demo booking has id -1, starts now, and uses customer, stylist and two menu names
		// (menu ids 1 and 2) taken from string resources.
		Booking app = new Booking();
		app.setId(-1);
		app.setStartDateTime(new Date());

		Customer customer = new Customer();
		customer.setName(getString(R.string.demo_user_1));
		app.setCustomer(customer);

		KennelSchedule stylist = new KennelSchedule();
		stylist.setName(getString(R.string.demo_stylist_1));
		app.setStylist(stylist);
		app.setCustomer(customer);


		List<BookingServiceMenu> serviceMenuList = new ArrayList<BookingServiceMenu>();
		BookingServiceMenu sm = new BookingServiceMenu();
		sm.setServiceMenuName(getString(R.string.demo_menu_1));
		ServiceMenu m = new ServiceMenu();
		m.setId(1);
		m.setMenu(sm.getServiceMenuName());
		sm.setServiceMenu(m);
		serviceMenuList.add(sm);
		sm = new BookingServiceMenu();
		sm.setServiceMenuName(getString(R.string.demo_menu_3));
		m = new ServiceMenu();
		m.setId(2);
		m.setMenu(sm.getServiceMenuName());
		sm.setServiceMenu(m);
		serviceMenuList.add(sm);
		app.setServiceMenuList(serviceMenuList);
		return app;
	}

	/**
	 * Holds one demo reward: 10.0 discount rate, 20 points, acquired now.
	 */
	private List<LoyaltyReward> buildDemoPayments() {
		LoyaltyReward lr = new LoyaltyReward();
		lr.setDiscountRate(10.0);
		lr.setAcquireDate(new Date());
		lr.setPoint(20);
		List<LoyaltyReward> demoRewards = new ArrayList<>();
		demoRewards.add(lr);
		return demoRewards;
	}

	// メッセージ本文のプレビュー作成
	private String buildMessageText(boolean isSMS) {
		// Picks the template type from the two flags and isSMS. Loyalty uses the demo rewards and
		// only the demo customer; the other kinds use the full demo booking. For example,
		// isConfirmation true with isSMS false gives OthersConfirmation.
		String messageText;
		if (isLoyaltyReward) {
			messageText = MessageTemplateActivity.buildLoyaltyMessage(buildDemoPayments(), buildDemoAppointment().getCustomer(), isSMS ? MessageTemplateActivity.MessageTemplateType.SmsLoyaltyReward : MessageTemplateActivity.MessageTemplateType.OthersLoyaltyReward, getActivity());

		} else {
			messageText = MessageTemplateActivity.buildMessage(buildDemoAppointment(), isConfirmation ? (isSMS ? MessageTemplateActivity.MessageTemplateType.SmsConfirmation : MessageTemplateActivity.MessageTemplateType.OthersConfirmation
		) : (isSMS ? MessageTemplateActivity.MessageTemplateType.SmsReminder : MessageTemplateActivity.MessageTemplateType.OthersReminder), getActivity());
		}
		AppLog.logDebug("MessageTemplateFragment", messageText);
		return messageText;
	}

	// 各種メッセージアプリにテンプレートデータを送る
	private void sendViaApp(SystemUtil.ChatApp app) {

		if (!validateTemplate()) return;

		// Chat apps always receive the non-SMS variant.
		String mail = buildMessageText(false);
		SystemUtil.shareViaChatApp(getActivity(), mail, app);
	}

	void sendSms() {
		// If the stripped number is empty, the method returns without sending or showing an error;
		// the SMS button checks the field before calling it.
		String tel = FormatUtil.stripPhone(telField.getText().toString());
		if (FormatUtil.isEmpty(tel)) return;
		String message = buildMessageText(true);
		SystemUtil.sendSms(getActivity(), tel, message);
	}

	boolean isSmsSelected() {
		return this.templateTypeGroup.getCheckedButtonId() == R.id.template_type_sms;
	}

	/**
	 * Clearing focus fires the body's focus listener, which runs the object-replacement check. The
	 * template fails only when both the SMS and the other body for the current kind are empty. For
	 * example, a reminder with an empty SMS body but a filled other body passes.
	 */
	boolean validateTemplate() {
		// delete focus
		bodyField.clearFocus();

		// check template is empty or not
		if ((!isConfirmation && !isLoyaltyReward && FormatUtil.isEmpty(Preferences.getTemplateReminderSmsBody1()) && FormatUtil.isEmpty(Preferences.getTemplateReminderOthersBody1()))
				|| (isConfirmation && FormatUtil.isEmpty(Preferences.getTemplateConfirmationSmsBody1()) && FormatUtil.isEmpty(Preferences.getTemplateConfirmationOthersBody1()))
				|| (isLoyaltyReward && FormatUtil.isEmpty(Preferences.getTemplateLoyaltyRewardSmsBody()) && FormatUtil.isEmpty(Preferences.getTemplateLoyaltyRewardOthersBody()))
				) {
			showError(getString(R.string.msg_mandate_register_common, getString(R.string.template)));
			return false;
		}
		return true;
	}

	void updateCharCount() {
		// Removes img tags and then converts the HTML to plain text, so neither images nor markup
		// add to the length. The label shows 153 when the text is GSM text and 70 otherwise; for
		// example, "Hi Ann" shows length 6 with 153.
		String countString = bodyField.getTextForPreference().replaceAll("<img src=[^>]*>", "");
		String body = Html.fromHtml(countString).toString();
		boolean isLimitedType = FormatUtil.isGsmText(body);
		AppLog.logDebugFormatted("MessageTemplateFragment", "char count %d gsm:%b %s", body.length(), FormatUtil.isGsmText(body), body);
		charCountView.setText(String.format("%s : %d" + "  (1SMS = %d)", getString(R.string.fixed_part), body.length(), isLimitedType ? 153 : 70));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {

		// If the extra is missing, messageType is null, both flags stay false, and the reminder
		// template is used.
		MessageTemplateActivity.MessageTemplateType messageType = (MessageTemplateActivity.MessageTemplateType) getActivity().getIntent().getSerializableExtra("messageType");
		isConfirmation = messageType == MessageTemplateActivity.MessageTemplateType.SmsConfirmation || messageType == MessageTemplateActivity.MessageTemplateType.OthersConfirmation;
		isLoyaltyReward = messageType == MessageTemplateActivity.MessageTemplateType.SmsLoyaltyReward || messageType == MessageTemplateActivity.MessageTemplateType.OthersLoyaltyReward;
		AppLog.logDebugFormatted("MessageTemplateFragment", "isConfirmation ? %b isRLoyaltyReward %b", isConfirmation, isLoyaltyReward);

		rootView = inflater.inflate(R.layout.message_template, container, false);
		bodyField = (ImageEditText) rootView.findViewById(R.id.message_template_body);
		final EditText subjectField = rootView.findViewById(R.id.subject);
		emailField = (EditText) rootView.findViewById(R.id.email);
		telField = (EditText) rootView.findViewById(R.id.tel);
		charCountView = rootView.findViewById(R.id.char_count);
		templateTypeGroup = rootView.findViewById(R.id.template_type_segment);

		// 初期値の設定
		subjectField.setText(isConfirmation ? Preferences.getConfirmationMessageTitle() : isLoyaltyReward ? Preferences.getTemplateLoyaltyRewardTitle() : Preferences.getTemplateReminderTitle());
		emailField.setText(Preferences.getLastReminderTestEmail());
		telField.setText(Preferences.getLastReminderTestTel());
		// The body starts with the SMS variant, and the subject is hidden just below, matching the
		// SMS choice. updateCharCount has to run after this load so the count reflects the loaded
		// text.
		bodyField.setTextFromHtml(isConfirmation ? Preferences.getTemplateConfirmationSmsBody1() : isLoyaltyReward ? Preferences.getTemplateLoyaltyRewardSmsBody() : Preferences.getTemplateReminderSmsBody1());
		// 入力したテキストのサイズカウント表示
		updateCharCount();

		// SMS選択時は件名非表示
		subjectField.setVisibility(View.GONE);

		// 入力したテキストの検証
		bodyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				// validate str
				AppLog.logDebugFormatted("MessageTemplateFragment", "focus change : %b", b);
				// This only shows an error; it does not clear or block the text.
				if (FormatUtil.hasObjectReplacement(bodyField.getTextForPreference())) {
					showError(String.format(Locale.getDefault(), getString(R.string.msg_not_valid_common), "[OBJ]"));
				}
			}
		});
		// 入力したテキストの保存
		bodyField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// テキスト変更ごとに保存
			@Override
			public void afterTextChanged(Editable s) {
				String bodyString = bodyField.getTextForPreference();
				// A body containing an object replacement character is logged with the current
				// state and is not saved, so it never overwrites the stored template. The count is
				// not updated either.
				if (FormatUtil.hasObjectReplacement(bodyString)) {
					AppLog.logCrashlyticsMessage("MessageTemplateFragment", String.format("isSMS : %b isConfirmation : %b isLoyalty :%b \n editing templateBody : %s \n stored template : %s", isSmsSelected(), isConfirmation, isLoyaltyReward, bodyString, Preferences.getTemplateReminderSmsBody1()));
					return;
				}
				// The key is chosen from the kind and the toggle selection at the moment of the
				// edit.
				if (isConfirmation) {
					if (isSmsSelected()) {
						Preferences.setTemplateConfirmationSmsBody1(bodyString);
					} else {
						Preferences.setTemplateConfirmationOthersBody1(bodyString);
					}
				} else if (isLoyaltyReward) {
					if (isSmsSelected()) {
						Preferences.setTemplateLoyaltyRewardSmsBody(bodyString);
						AppLog.logDebug("MessageTemplateFragment", "loyalty template saved");
					} else {
						Preferences.setTemplateLoyaltyRewardOthersBody(bodyString);
					}
				} else {
					if (isSmsSelected()) {
						Preferences.setTemplateReminderSmsBody1(bodyString);
					} else {
						Preferences.setTemplateReminderOthersBody1(bodyString);
					}
				}
				// ここでいいタイミングなのでカウントも更新
				updateCharCount();
			}
		});
		subjectField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each kind has a single title key, shared by the SMS and other variants.
				String subjectString = subjectField.getText().toString();
				if (isConfirmation) {
					Preferences.setConfirmationMessageTitle(subjectString);
				} else if (isLoyaltyReward) {
					Preferences.setTemplateLoyaltyRewardTitle(subjectString);
				} else {
					Preferences.setTemplateReminderTitle(subjectString);
				}
			}
		});

		// 各ボタンのイベントの設定

		rootView.findViewById(R.id.send_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validate first, then require a phone number, then remember it as the last test
				// number before sending.
				if (!validateTemplate()) return;

				if (FormatUtil.isEmpty(telField)) {
					showError(getString(R.string.msg_mandate_common, getString(R.string.tel_no)));
					return;
				}
				Preferences.setLastReminderTestTel(telField.getText().toString());
				sendSms();
			}
		});

		// メール送信
		rootView.findViewById(R.id.send_email).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!validateTemplate()) return;
						if (FormatUtil.isEmpty(emailField)) {
							showError(getString(R.string.msg_mandate_common, getString(R.string.email)));
							return;
						}
						// The address is remembered before the account check, so it is kept even
						// if sending stops there.
						Preferences.setLastReminderTestEmail(emailField.getText().toString());
						AppLog.logDebug("MessageTemplateFragment", "gmail account : " + Preferences.getStoredGa2());
						// With no stored account, the error dialog's button opens
						// MailSettingActivity, and nothing is sent.
						if (FormatUtil.isEmpty(Preferences.getStoredGa2())) {
							showErrorResWithListener(R.string.msg_set_gmail_account, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getActivity(), MailSettingActivity.class);
									startActivity(intent);
								}
							});
							return;
						}
						if (NetworkUtil.checkNetworkAvailable(getActivity(), true)) {
							// Loyalty is checked first, so the type code is "3" for loyalty, "2"
							// for confirmation and "0" for reminder. The message is built as the
							// non-SMS variant.
							String templateType = isLoyaltyReward ? "3" : isConfirmation ? "2" : "0";
							new MailSendTask(getActivity(), emailField.getText().toString(), buildMessageText(false), templateType).execute();
						}
					}
				});

		rootView.findViewById(R.id.whatsapp).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendViaApp(SystemUtil.ChatApp.WHATSAPP);
					}
				});

		rootView.findViewById(R.id.line).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendViaApp(SystemUtil.ChatApp.LINE);
					}
				});

		templateTypeGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
				// Ignores the event for the button being unchecked, so the fields switch only once
				// per change.
				if (!isChecked) return;

				if (checkedId == R.id.template_type_sms) {
					subjectField.setVisibility(View.GONE);
					charCountView.setVisibility(View.VISIBLE);
					// Replaces the edited body with the stored text for the newly chosen variant.
					bodyField.setTextFromHtml(isConfirmation ? Preferences.getTemplateConfirmationSmsBody1() : isLoyaltyReward ? Preferences.getTemplateLoyaltyRewardSmsBody() : Preferences.getTemplateReminderSmsBody1());
				} else {
					subjectField.setVisibility(View.VISIBLE);
					updateCharCount();
					charCountView.setVisibility(View.GONE);
					bodyField.setTextFromHtml(isConfirmation ? Preferences.getTemplateConfirmationOthersBody1() : isLoyaltyReward ? Preferences.getTemplateLoyaltyRewardOthersBody() : Preferences.getTemplateReminderOthersBody1());
				}
			}
		});

		// プレースホルダーのイベント設定
		rootView.findViewById(R.id.place_holder_customer).setOnClickListener(placeholderClickListener);
		Button dateHolder = rootView.findViewById(R.id.place_holder_date);
		dateHolder.setOnClickListener(placeholderClickListener);
		Button timeHolder = rootView.findViewById(R.id.place_holder_time);
		timeHolder.setOnClickListener(placeholderClickListener);
		Button serviceMenuHolder = rootView.findViewById(R.id.place_holder_service_menu);
		serviceMenuHolder.setOnClickListener(placeholderClickListener);
		Button stylistHolder = rootView.findViewById(R.id.place_holder_stylist);
		stylistHolder.setOnClickListener(placeholderClickListener);
		Button petHolder = rootView.findViewById(R.id.place_holder_pet);
		petHolder.setOnClickListener(placeholderClickListener);
		Button pointHolder = rootView.findViewById(R.id.place_holder_point);
		pointHolder.setOnClickListener(placeholderClickListener);
		Button rewardHolder = rootView.findViewById(R.id.place_holder_reward);
		rewardHolder.setOnClickListener(placeholderClickListener);

		// loyalty reward の場合はテンプレートが違うのでプレースホルダーボタンの方も変更
		if (isLoyaltyReward) {
			timeHolder.setVisibility(View.GONE);
			serviceMenuHolder.setVisibility(View.GONE);
			stylistHolder.setVisibility(View.GONE);
			petHolder.setVisibility(View.GONE);
			dateHolder.setText(R.string.point_expiry);
		} else {
			pointHolder.setVisibility(View.GONE);
			rewardHolder.setVisibility(View.GONE);
			// INVISIBLE hides the pet button but keeps its space in the layout.
			petHolder.setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.INVISIBLE);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
