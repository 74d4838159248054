/*
 * Builds app alert dialogs whose title area is a custom coloured header bar holding a single
 * tagged TextView. The constructor creates the bar with createHeaderLayout, finds its text view by
 * tag and installs the bar as the custom title. Both setTitle overloads then write into that view
 * and also pass the title on to the base builder.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import au.com.alrirex.BaseApplication;

import net.tapgroom.R;

public class HeaderAlertDialogBuilder extends AlertDialog.Builder {

	public static String TITLE_TAG = "main_title";

	public HeaderAlertDialogBuilder(final Context context) {
		super(context, R.style.AlertDialogCustom);
		LinearLayout header = createHeaderLayout(context);
		// The lookup works only because createHeaderLayout tags its TextView with TITLE_TAG.
		titleView = (TextView) header.findViewWithTag(TITLE_TAG);
		setCustomTitle(header);
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		titleView.setText(title);
		return super.setTitle(title);
	}

	@Override
	public AlertDialog.Builder setTitle(int title) {
		titleView.setText(getContext().getString(title));
		return super.setTitle(title);
	}

	private TextView titleView;

	public static LinearLayout createHeaderLayout(final Context context) {
		LinearLayout layout = new LinearLayout(context);
		// Heights and margins are in dp scaled by density: 44 dp at density 2.0 is 88 px.
		int height = (int) (44 * BaseApplication.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, height);
		layout.setMinimumHeight(height);
		layout.setLayoutParams(params);
		layout.setBackgroundColor(context.getResources()
			.getColor(R.color.cyan_700));
		TextView titleView = new TextView(context);
		titleView.setTag(TITLE_TAG);
		params = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins((int) (20 * BaseApplication.density), 0, 0, 0); // l t r b
		titleView.setTextColor(Color.WHITE);
		// getDimension already returns pixels, so the unit is PX to avoid scaling the size twice.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) context
			.getResources()
			.getDimension(
				R.dimen.header_text_size));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setLayoutParams(params);
		layout.addView(titleView);

		return layout;
	}

}
