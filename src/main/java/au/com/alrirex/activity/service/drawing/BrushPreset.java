package au.com.alrirex.activity.service.drawing;

import android.graphics.BlurMaskFilter;

/**
 * Brush settings of the drawing screen: size, colour, blur and the preset type.
 * Types 1 to 4 are the preset buttons (pencil, brush, marker, pen); type 5 is a brush the user
 * adjusted by hand. The blur style code used by prefs and the spinner is 0 for no blur and
 * Blur.ordinal() + 1 otherwise.
 */
public class BrushPreset {

	public static final int PENCIL = 1;
	public static final int BRUSH = 2;
	public static final int MARKER = 3;
	public static final int PEN = 4;
	public static final int CUSTOM = 5;

	public float size;
	public int color;
	public BlurMaskFilter.Blur blurStyle;
	public int blurRadius;
	public int type;

	public BrushPreset(float size, int color, int blurStyle, int blurRadius) {
		this.size = size;
		this.color = color;
		setBlur(blurStyle, blurRadius);
		this.type = CUSTOM;
	}

	public BrushPreset(int type, int color) {
		this.type = type;
		this.color = color;
		switch (type) {
			case PENCIL:
				size = 2;
				break;
			case BRUSH:
				size = 15;
				blurStyle = BlurMaskFilter.Blur.NORMAL;
				blurRadius = 5;
				break;
			case MARKER:
				size = 25;
				blurStyle = BlurMaskFilter.Blur.SOLID;
				blurRadius = 2;
				break;
			default:
				size = 5;
				break;
		}
	}

	public BrushPreset(BrushPreset other) {
		size = other.size;
		color = other.color;
		blurStyle = other.blurStyle;
		blurRadius = other.blurRadius;
		type = other.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Sets blur from the style code (0 = none, Blur.ordinal() + 1 otherwise) and radius. */
	public void setBlur(int blurStyleCode, int radius) {
		if (blurStyleCode > 0 && blurStyleCode <= BlurMaskFilter.Blur.values().length && radius > 0) {
			blurStyle = BlurMaskFilter.Blur.values()[blurStyleCode - 1];
			blurRadius = radius;
		} else {
			blurStyle = null;
			blurRadius = 0;
		}
	}
}
