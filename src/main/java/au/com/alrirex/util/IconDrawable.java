/*
 * A Drawable that paints one glyph from an icon font, looked up by FontAwesome name and centred in
 * a square area, or a string resource when no name is set. The static helpers build one and attach
 * it as the top compound drawable of a TextView. All sizes are given in dp and turned into pixels
 * once in the private constructor, which also configures the Paint; the public constructors then
 * set iconName and backgroundColor before any draw.
 */
package au.com.alrirex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesome;

import net.tapgroom.R;

public class IconDrawable extends Drawable {

	private final int width;
	private final int height;
	private final float areaHeight;
	private final int textResId;
	private final Context context;
	private final Paint paint;
	private final int color;
	private final float textSize;
	private final boolean antiAlias;
	private final boolean fakeBold;
	private final float shadowDx;
	private final float shadowDy;
	private final float shadowRadius;
	private final int shadowColor;

	private String iconName;
	private int backgroundColor = 0;

	public static void setIcon(TextView textView, String iconOrDrawableName) {
		applyIcon(textView, iconOrDrawableName, false, true);
	}

	/**
	 * With force false, an existing top drawable is kept. A null name falls back to "fa-question",
	 * and the icon is 29 dp square. Bounds must be set before setCompoundDrawables, which uses
	 * them as given.
	 */
	public static void applyIcon(TextView textView, String iconOrDrawableName, boolean emphasize, boolean force) {
		// check to see if it should apply icon (only if image is not assigned)
		if (!force) {
			Drawable topImage = textView.getCompoundDrawables()[1];
			if (topImage != null)
				return;
		}

		if (iconOrDrawableName == null) {
			iconOrDrawableName = "fa-question";
		}
		int iconTextColor = textView.getResources().getColor(R.color.bottom_button_text);
		textView.setTextColor(iconTextColor);
		if (emphasize) {
			textView.setBackgroundColor(textView.getResources().getColor(R.color.bottom_button_bar_background_emphasis));
		}
		IconDrawable iconDrawable = new IconDrawable(iconOrDrawableName, 29, iconTextColor, textView.getContext());
		int height = iconDrawable.getIntrinsicHeight();
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), height);

		textView.setCompoundDrawables(null, iconDrawable, null, null);
	}

	/**
	 * Scales by the physical horizontal dpi over 160, not by the logical density. Example: with
	 * xdpi 320, 29 dp becomes 58 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	public static IconDrawable create(String iconOrDrawableName, Context context) {
		int color = context.getResources().getColor(R.color.cyan_700);
		return new IconDrawable(iconOrDrawableName, 20, color, context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		float x = (float) width / 2.0f;
		String text;
		// An unknown icon name falls back to "fa-star"; with no name, the string resource
		// textResId is drawn, which both public constructors set to 0.
		if (iconName != null) {
			text = (String) FontAwesome.getFaMap().get(iconName);
			if (text == null)
				text = (String) FontAwesome.getFaMap().get("fa-star");
		} else {
			text = context.getResources().getString(textResId);
		}
		// The default backgroundColor 0 is fully transparent, so nothing shows behind the glyph
		// unless the six-argument constructor supplies a color.
		canvas.drawColor(backgroundColor);
		// The text is centred horizontally through Align.CENTER. Because ascent is negative, the
		// baseline sits below the middle. Example: areaHeight 97 and ascent -40 give a baseline at
		// 68.5.
		canvas.drawText(text, x, (areaHeight - paint.ascent()) / 2, paint);
	}

	public int getIntrinsicHeight() {
		return height;
	}

	public int getIntrinsicWidth() {
		return width;
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);

	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	private IconDrawable(int textResId, int areaSize, int textSize, int color, boolean antiAlias, boolean fakeBold,
			float shadowDx, float shadowDy, float shadowRadius, int shadowColor, Context context) {
		this.context = context;
		this.textResId = textResId;
		// Using 97% of the area as the height for centring shifts the glyph slightly upward.
		areaHeight = dpToPx(areaSize) * 0.97f;
		this.textSize = dpToPx(textSize);
		this.height = dpToPx(areaSize);
		this.width = dpToPx(areaSize);
		this.color = color;
		this.antiAlias = antiAlias;
		this.fakeBold = fakeBold;
		this.shadowDx = shadowDx;
		this.shadowDy = shadowDy;
		this.shadowRadius = shadowRadius;
		this.shadowColor = shadowColor;

		this.paint = new Paint();
		this.paint.setStyle(Style.FILL);
		this.paint.setTextAlign(Align.CENTER);
		this.paint.setColor(color);
		this.paint.setTextSize(this.textSize);
		this.paint.setTypeface(CommonUtil.getIconTypeface());
		this.paint.setAntiAlias(antiAlias);
		this.paint.setFakeBoldText(fakeBold);
		this.paint.setShadowLayer(shadowDx, shadowDy, shadowRadius, shadowColor);
	}
	
	public IconDrawable(String iconName, int size, int color, Context context) {
		this(0, size, size, color, true, false, 0.0f, 0.0f, 0.0f, 0, context);
		this.iconName = iconName;
	}
	
	/**
	 * Lets the glyph size differ from the square area, for example a small icon on a larger
	 * colored tile.
	 */
	public IconDrawable(String iconName, int areaSize, int textSize, int color, int backgroundColor, Context context) {
		this(0, areaSize, textSize, color, true, false, 0.0f, 0.0f, 0.0f, 0, context);
		this.iconName = iconName;
		this.backgroundColor = backgroundColor;
	}
}
