/*
 * An edit text that lets the user insert placeholder tokens, shown as inline icon images, and
 * converts its content to and from an HTML string for storage. insertPlaceHolder maps a view id to
 * a PlaceHolderType and builds an img tag whose src is that enum constant's name.
 * PlaceHolderImageGetter maps the same name back to a FontAwesome icon. getTextForPreference turns
 * the spans into HTML and strips paragraph, underline and br tags but keeps the img tags, so
 * setTextFromHtml can later rebuild the icons through the same getter.
 */
package au.com.alrirex.util.widget;

import com.mikepenz.iconics.IconicsDrawable;
import org.apache.commons.text.StringEscapeUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.text.HtmlCompat;

import au.com.alrirex.util.AppLog;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import net.tapgroom.R;

public class ImageEditText extends AppCompatEditText {

	private static final String TAG = "ImageEditText";

	/**
	 * The constant names double as img src values in saved text, so renaming a constant stops
	 * older stored text from resolving to the matching icon.
	 */
	enum PlaceHolderType {
		Customer,
		Time,
		Date,
		Stylist,
		ServiceMenu,
		Pet,
		Point,
		Reward
	}

	public ImageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void insertPlaceHolder(int resourceId) {
		// Any id not listed below falls through to Pet, so an unknown id still inserts an icon
		// instead of failing.
		PlaceHolderType imageName;
		if (resourceId == R.id.place_holder_customer) {
			imageName = PlaceHolderType.Customer;
		} else if (resourceId == R.id.place_holder_time) {
			imageName = PlaceHolderType.Time;
		} else if (resourceId == R.id.place_holder_date) {
			imageName = PlaceHolderType.Date;
		} else if (resourceId == R.id.place_holder_stylist) {
			imageName = PlaceHolderType.Stylist;
		} else if (resourceId == R.id.place_holder_service_menu) {
			imageName = PlaceHolderType.ServiceMenu;
		} else if (resourceId == R.id.place_holder_point) {
			imageName = PlaceHolderType.Point;
		} else if (resourceId == R.id.place_holder_reward) {
			imageName = PlaceHolderType.Reward;
		} else {
			imageName = PlaceHolderType.Pet;
		}

		AppLog.logDebugFormatted(TAG, "imageName %s", imageName);
		Spanned imageSpan = HtmlCompat.fromHtml("<img src=\"" + imageName + "\" />", 0, new PlaceHolderImageGetter(), null);

		// A selection made backwards has start after end, so min and max put them in order; with
		// no selection both equal the cursor and the icon is inserted there.
		int start = this.getSelectionStart();
		int end = this.getSelectionEnd();

		Editable editableText = this.getText();
		editableText.replace(Math.min(start, end), Math.max(start, end), imageSpan, 0, imageSpan.length());
	}

	public String getTextForPreference() {

		String original = HtmlCompat.toHtml(this.getText(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
		AppLog.logDebugFormatted(TAG, "original : %s", original);
		// Paragraph tags carrying attributes are removed by the regex before the plain ones. The
		// unescape then turns entities such as &amp; back into characters, so the stored string
		// holds readable text.
		String converted = StringEscapeUtils.unescapeHtml4(original.replaceAll("<p .+?>", "").replace("<p>", "").replace("</p>", "").replace("<u>", "").replace("</u>", "").replace("<br>", ""));
		AppLog.logDebugFormatted(TAG, "converted : %s", converted);
		return converted;
	}

	public void setTextFromHtml(String html) {

		if(html == null) html = "";

		AppLog.logDebugFormatted(TAG, "original : %s", html);
		// The HTML parser treats newlines as plain whitespace, so they become br tags to keep the
		// line breaks.
		String converted = html.replace("\n", "<br>");
		AppLog.logDebugFormatted(TAG, "converted : %s", converted);

		Spanned text = HtmlCompat.fromHtml(converted, 0, new PlaceHolderImageGetter(), null);
		this.setText(text);
	}

	private class PlaceHolderImageGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String source) {

			// Text size in px divided by scaledDensity gives sp; for example, 48px at
			// scaledDensity 3 gives 16, and the icon is then drawn at 26dp.
			int size = (int) (getTextSize() / getResources().getDisplayMetrics().scaledDensity);
			AppLog.logDebugFormatted(TAG, "souce %s sizeSp %d" , source, size);

			FontAwesome.Icon icon;
			if (PlaceHolderType.Customer.name().equals(source)) {
				icon = FontAwesome.Icon.faw_user;
			} else if (PlaceHolderType.Time.name().equals(source)) {
				icon = FontAwesome.Icon.faw_clock;
			} else if (PlaceHolderType.Date.name().equals(source)) {
				icon = FontAwesome.Icon.faw_calendar;
			} else if (PlaceHolderType.Stylist.name().equals(source)) {
				icon = FontAwesome.Icon.faw_smile;
			} else if (PlaceHolderType.ServiceMenu.name().equals(source)) {
				icon = FontAwesome.Icon.faw_list;
			} else if (PlaceHolderType.Point.name().equals(source)) {
				icon = FontAwesome.Icon.faw_star;
			} else if (PlaceHolderType.Reward.name().equals(source)) {
				icon = FontAwesome.Icon.faw_gift;
			} else {
				icon = FontAwesome.Icon.faw_paw;
			}

			AppLog.logDebugFormatted(TAG, "FA test %s %s %s", icon.getFormattedName(), icon.name(), icon.toString());
			return new IconicsDrawable(getContext())
					.icon(icon)
					.color(Color.WHITE)
					.sizeDp(size + 10)
					.backgroundColor(getResources().getColor(R.color.bbutton_success))
					.paddingDp(3).roundedCornersDp(3);
		}
	}
}
