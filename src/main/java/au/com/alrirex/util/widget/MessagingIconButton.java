/*
 * An image button that shows a LINE or WhatsApp icon, chosen by the service XML attribute, and
 * turns orange when the given customer has that service flagged. Each show method records which
 * service is enabled, and setCustomer checks that flag against the customer's matching flag.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.Customer;

import net.tapgroom.R;

public class MessagingIconButton extends androidx.appcompat.widget.AppCompatImageButton {

	boolean lineEnabled = false; // default
	boolean whatsappEnabled = false; // default

	public MessagingIconButton(Context context, AttributeSet attrs) {
		super(context,attrs);

		int padding = (int)(1.0f * BaseApplication.density);
		this.setPadding(padding,padding,padding,padding);

		if(Build.VERSION.SDK_INT > 16) {
			this.setBackground(null);
		}

		this.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessagingIconButton, 0, 0);
		try {
			String name = a.getString(R.styleable.MessagingIconButton_service);

			// Matching ignores case; any other value leaves no image and both flags false, so
			// setCustomer then always clears the background.
			if("whatsapp".equalsIgnoreCase(name))
				showWhatsappIcon();
			if("line".equalsIgnoreCase(name))
				showLineIcon();
		} finally {
			a.recycle();
		}

	}

	public void showLineIcon() {
		lineEnabled = true;
		setImageResource(R.drawable.line_icon);
	}

	public void showWhatsappIcon() {
		whatsappEnabled = true;
		setImageResource(R.drawable.whatsapp_icon);
	}

	public void setCustomer(Customer customer) {
		// A null customer, or a customer without the flag for the enabled service, gets a
		// transparent background.
		if(customer != null && ((lineEnabled && customer.isLineFlg()) || (whatsappEnabled && customer.isWhatsappFlg()))) {
			setBackgroundColor(getResources().getColor(R.color.orange_a400));
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
    }
}
