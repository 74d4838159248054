/*
 * Lets the user pick the display language, date format and time format, each stored through
 * Preferences as a short string code. initLayout first reads each stored code and checks the
 * matching control, and only then attaches the listeners, so restoring the saved state never
 * writes back or restarts anything. Date and time changes are saved at once and confirmed with a
 * toast. A language change saves the new code and returns to MenuActivity. All language buttons
 * share one listener, which keeps only the tapped button checked.
 */
package au.com.alrirex.activity.admin;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import au.com.alrirex.activity.MenuActivity;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import net.tapgroom.R;

public class RegionLanguageActivity extends au.com.alrirex.activity.BaseActivity {
	RadioButton englishButton;
	RadioButton japaneseButton;
	RadioButton germanButton;
	RadioButton frenchButton;
	RadioButton italianButton;
	RadioButton russianButton;
	RadioButton spanishButton;
    RadioButton chineseButton;
    RadioButton koreanButton;
    RadioButton portugueseButton;
    RadioButton arabicButton;
	/**
	 * Holds all eleven language buttons; the shared listener walks this array to uncheck every
	 * button before re-checking the tapped one, so the order here does not matter.
	 */
	RadioButton[] languageButtons;
	RadioGroup dateFormatGroup;
	RadioGroup timeFormatGroup;

    @Override
	protected void initLayout() {
		setTitle(R.string.display_option);
		setContentView(R.layout.display_option);

		englishButton = (RadioButton) findViewById(R.id.radio_button_english);
		japaneseButton = (RadioButton) findViewById(R.id.radio_button_japanese);
		germanButton = (RadioButton) findViewById(R.id.radio_button_german);
        frenchButton = (RadioButton) findViewById(R.id.radio_button_french);
        italianButton = (RadioButton) findViewById(R.id.radio_button_italian);
        russianButton = (RadioButton) findViewById(R.id.radio_button_russian);
        spanishButton = (RadioButton) findViewById(R.id.radio_button_spanish);
        chineseButton = (RadioButton) findViewById(R.id.radio_button_chinese);
        koreanButton = (RadioButton) findViewById(R.id.radio_button_korean);
        portugueseButton = (RadioButton) findViewById(R.id.radio_button_portuguese);
        arabicButton = (RadioButton) findViewById(R.id.radio_button_arabic);
		languageButtons = new RadioButton[] {englishButton, japaneseButton, germanButton, koreanButton, frenchButton, italianButton, russianButton, spanishButton, chineseButton, portugueseButton, arabicButton};

		// Any stored code other than the ten tested here, null included, falls through to English.
		if ("ja".equals(Preferences.getLanguageCode())) {
			japaneseButton.setChecked(true);
		} else if ("de".equals(Preferences.getLanguageCode())) {
			germanButton.setChecked(true);
		} else if ("es".equals(Preferences.getLanguageCode())) {
            spanishButton.setChecked(true);
        } else if ("fr".equals(Preferences.getLanguageCode())) {
            frenchButton.setChecked(true);
        } else if ("it".equals(Preferences.getLanguageCode())) {
            italianButton.setChecked(true);
        } else if ("ru".equals(Preferences.getLanguageCode())) {
            russianButton.setChecked(true);
        } else if ("zh".equals(Preferences.getLanguageCode())) {
            chineseButton.setChecked(true);
        } else if ("ko".equals(Preferences.getLanguageCode())) {
            koreanButton.setChecked(true);
        } else if ("pt".equals(Preferences.getLanguageCode())) {
            portugueseButton.setChecked(true);
        } else if ("ar".equals(Preferences.getLanguageCode())) {
            arabicButton.setChecked(true);
		} else {
			englishButton.setChecked(true);
		} 
		
		// Listeners are attached only after the initial check above, so restoring the saved
		// language does not fire a save or a restart.
		englishButton.setOnCheckedChangeListener(languageListener);
		japaneseButton.setOnCheckedChangeListener(languageListener);
		germanButton.setOnCheckedChangeListener(languageListener);
        koreanButton.setOnCheckedChangeListener(languageListener);
        frenchButton.setOnCheckedChangeListener(languageListener);
        italianButton.setOnCheckedChangeListener(languageListener);
        russianButton.setOnCheckedChangeListener(languageListener);
        spanishButton.setOnCheckedChangeListener(languageListener);
        chineseButton.setOnCheckedChangeListener(languageListener);
        portugueseButton.setOnCheckedChangeListener(languageListener);
        arabicButton.setOnCheckedChangeListener(languageListener);

		dateFormatGroup = (RadioGroup) findViewById(R.id.radio_group_date_format);
		// Stored codes map as "0" to year-month-day, "2" to month-day-year and anything else to
		// day-month-year. The listener below writes "1" for day-month-year, so a stored "1" shows
		// as that format.
		if ("0".equals(Preferences.getDefaultDateFormatCode())) {
			dateFormatGroup.check(R.id.radio_button_format_ymd);
        } else if("2".equals(Preferences.getDefaultDateFormatCode())){
            dateFormatGroup.check(R.id.radio_button_format_mdy);
		} else {
			dateFormatGroup.check(R.id.radio_button_format_dmy);
		}
		dateFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int position) {
				// Reads the group's current selection instead of the position argument; any
				// selection other than the two named buttons is saved as "1".
				if (dateFormatGroup.getCheckedRadioButtonId() == R.id.radio_button_format_ymd) {
					Preferences.setDateFormatCode("0");
                } else if(dateFormatGroup.getCheckedRadioButtonId() == R.id.radio_button_format_mdy) {
                    Preferences.setDateFormatCode("2");
				} else {
					Preferences.setDateFormatCode("1");
				}
				Toast.makeText(RegionLanguageActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
			}
		});
		
		AppLog.logDebug(logTag, "timeFormat : " + Preferences.getTimeFormatCode());
		timeFormatGroup = (RadioGroup) findViewById(R.id.radio_group_time_format);

		// Only "1" selects 12-hour; any other stored value, null included, shows 24-hour, and
		// choosing 24-hour writes "0".
		if ("1".equals(Preferences.getTimeFormatCode())) {
			timeFormatGroup.check(R.id.radio_button_format_12hr);
		} else {
			timeFormatGroup.check(R.id.radio_button_format_24hr);
		}
		timeFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int position) {
				if (timeFormatGroup.getCheckedRadioButtonId() == R.id.radio_button_format_12hr) {
					Preferences.setTimeFormatCode("1");
				} else {
					Preferences.setTimeFormatCode("0");
				}
				Toast.makeText(RegionLanguageActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Shared by all language buttons. Calls with isChecked false, including those caused by its
	 * own unchecking loop, are ignored, so only a newly checked button can lead to a save.
	 */
	CompoundButton.OnCheckedChangeListener languageListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				AppLog.logDebugFormatted(logTag, "lang onCheckedChange %b", isChecked);
				// Clearing every button and then re-checking the tapped one leaves exactly one
				// language button checked.
				for (RadioButton button : languageButtons) {
					button.setChecked(false);
				}
				buttonView.setChecked(true);
                // Starts as "en", so the English button, or any button id not matched below, maps
                // to English.
                String langCode = "en";
				if (buttonView.getId() == R.id.radio_button_japanese) {
                    langCode = "ja";
                } else if(buttonView.getId() == R.id.radio_button_german) {
                    langCode = "de";
                } else if(buttonView.getId() == R.id.radio_button_french) {
                    langCode = "fr";
                } else if(buttonView.getId() == R.id.radio_button_italian) {
                    langCode = "it";
                } else if(buttonView.getId() == R.id.radio_button_russian) {
                    langCode = "ru";
                } else if(buttonView.getId() == R.id.radio_button_spanish) {
                    langCode = "es";
                } else if(buttonView.getId() == R.id.radio_button_chinese) {
                    langCode = "zh";
                } else if(buttonView.getId() == R.id.radio_button_korean) {
                    langCode = "ko";
                } else if(buttonView.getId() == R.id.radio_button_portuguese) {
                    langCode = "pt";
                } else if(buttonView.getId() == R.id.radio_button_arabic) {
                    langCode = "ar";
				}

                // For example, tapping Japanese while "ja" is already stored ends here with no
                // toast and no restart.
                if(langCode.equals(Preferences.getLanguageCode())) {
                    // same language, skip processing
                    return;
                } else {
                    // The new code is stored before MenuActivity is started.
                    Preferences.setLanguageCode(langCode);
                    Toast.makeText(RegionLanguageActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(RegionLanguageActivity.this, MenuActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes every activity above an existing MenuActivity
                    // in the task, this screen included, so the user lands back on the menu.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
			}
		}
	};

}
