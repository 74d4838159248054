/*
 * A MaterialButton that takes an icon name and a button type from XML attributes and styles itself
 * to match. Type 10 gets a state list icon, white when checked and gray otherwise. Other types get
 * a single icon, gray for the plain type and white for the rest, and the info and plain types also
 * get their own background colours. For every type except the icon type, onMeasure turns a
 * wrap-content height into the standard button height and makes a button with no text square, with
 * its icon centred.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.IconDrawable;

import com.google.android.material.button.MaterialButton;

import net.tapgroom.R;

public class MaterialIconButton extends MaterialButton {

    /**
     * Icon size in dp, chosen once per process from whether the device is a tablet.
     */
    static int iconSize = BaseApplication.isTablet ? 22 : 18;

    // buttonType
    final int typeDefault = 0;
    /**
     * These match the ints of the buttonType XML attribute; any other value is styled like the
     * default type.
     */
    final int typeInfo = 1;
    final int typePlain = 2;
    final int typeIcon = 10;

    private int buttonType = typeDefault;

    public MaterialIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaterialIconButton);

        String iconName = a.getString(R.styleable.MaterialIconButton_materialIcon);
        buttonType = a.getInt(R.styleable.MaterialIconButton_buttonType, typeDefault);

        if (iconName != null) {
            AppLog.logDebugFormatted("MaterialIconButton", "%s %d", iconName, buttonType);
            if(buttonType == typeIcon) {
                StateListDrawable selector = new StateListDrawable();
                // Fades the old icon out over 400ms when the checked state changes.
                selector.setExitFadeDuration(400);
                selector.addState(
                        new int[] {android.R.attr.state_checked},
                        new IconDrawable(iconName, iconSize, Color.WHITE, context));
                selector.addState(
                        new int[] {},
                        new IconDrawable(iconName, iconSize, Color.GRAY, context));
                setIcon(selector);
            } else {
                int iconColor;
                if(buttonType == typePlain) {
                    iconColor = Color.GRAY;
                } else {
                    iconColor = Color.WHITE;
                }
                setIcon(new IconDrawable(iconName, iconSize, iconColor, context));
                if(getHeight() == LinearLayout.LayoutParams.WRAP_CONTENT)
                    setHeight(getResources().getDimensionPixelSize(R.dimen.material_normal_button_height));
            }
        }

        if(buttonType == typeInfo) {
            setBackgroundColor(getResources().getColor(R.color.button_info));
        } else if(buttonType == typePlain) {
            setBackgroundColor(getResources().getColor(R.color.button_plain));
            setTextColor(Color.DKGRAY);
        }

        // Recycled only after every attribute has been read, since the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(buttonType != typeIcon) {

            ViewGroup.LayoutParams params = getLayoutParams();

            if(params.height == LinearLayout.LayoutParams.WRAP_CONTENT)
                params.height = getResources().getDimensionPixelSize(R.dimen.material_normal_button_height);

            // Because && binds tighter than ||, this reads as null text or empty text; either way
            // only buttons without text are squared.
            if(getText() == null || getText().length() == 0 && buttonType != typeIcon) {
                // Left padding of half the spare height centres the icon; for example, a 48px
                // height and an 18dp icon at density 2 give (48 - 36) / 2 = 6px.
                setPadding((int)(getResources().getDimension(R.dimen.material_normal_button_height) - (iconSize * BaseApplication.density)) / 2,0,0,0);
                setGravity(Gravity.CENTER);
                params.width = getResources().getDimensionPixelSize(R.dimen.material_normal_button_height);
            }

            setLayoutParams(params);
        }
    }
}
