/*
 * An image view showing a service menu drawable looked up by name through reflection, on a rounded
 * background whose stroke uses the icon colour. showIcon stores the name and colour, sets the
 * image and a fresh GradientDrawable, then styles it for the current width. onSizeChanged repeats
 * the styling once the real width is known, since the width is 0 before layout. A null colour
 * marks an icon shown without frame or padding.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppLog;

import net.tapgroom.R;

public class ServiceMenuIconView extends ImageView {

	/**
	 * The sm_base colour is read from resources on first use and shared by every instance; 0 means
	 * it has not been loaded yet.
	 */
	private static int cachedBaseColor = 0;
	private String iconName;
	private Integer iconColor; // null=no color archived icon

	public ServiceMenuIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Expects the background to be the GradientDrawable that showIcon installs.
	 */
	private void adjustAppearance(int size) {

		GradientDrawable bgShape = (GradientDrawable) getBackground();

		// adjust corner and stroke
		if(!hasNoColor()) {
				if (size > 0) {
					// For example, a width of 64 gives 8px padding, an 8px corner radius and a 4px
					// stroke in the icon colour.
					int padding = size/8;
					this.setPadding(padding,padding,padding,padding);

					float radius = padding;
					bgShape.setCornerRadius(radius);
					bgShape.setStroke(size/16,iconColor);

					if(cachedBaseColor == 0) {
						cachedBaseColor = getContext().getResources().getColor(R.color.sm_base);
						AppLog.logDebug("ServiceMenuIconView", "getting base color from resource");
					}

					bgShape.setColor(cachedBaseColor);
					AppLog.logDebugFormatted("ServiceMenuIconView","padding %dpx %fdp radius %fpx %fdp color %d",padding,radius/BaseApplication.density,radius,radius/BaseApplication.density,iconColor);
				} else {
					AppLog.logDebug("ServiceMenuIconView", "adjustAppearance size 0");
				}
		} else {
			setPadding(0,0,0,0);
			AppLog.logDebug("ServiceMenuIconView", "adjustAppearance : old icon");
		}
	}

	private boolean hasNoColor() {
		return iconColor == null;
	}

	public void showIcon(String name, Integer color) {

		// Removing .png lets file-style names match the drawable field name.
		name = name.replace(".png","");

		iconName = name;
		iconColor = color;

		try {
			// Reads the static int field of that name from the net.tapcommon drawable R class. If
			// no field has that name, the error is logged and the previous image stays.
			int r = net.tapcommon.R.drawable.class.getField(name).getInt(null);
			setImageResource(r);
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logError("ServiceMenuIconView","icon image not found " + name);
		}

		// set shape
		setBackgroundDrawable(new GradientDrawable());

		adjustAppearance(getWidth());
		AppLog.logDebugFormatted("ServiceMenuIconView","name : %s size : %d %d color %d",name,getWidth(),getHeight(),color);

	}


	public void applyRightMargin() {

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
		// Converts 3dp to px; the layout params must be LinearLayout params or the cast fails.
		lp.setMargins(0,0,(int)( 3.0f * BaseApplication.density),0);
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		super.onMeasure(wSpec, hSpec);

		AppLog.logDebugFormatted("ServiceMenuIconView","onMeasure %d %d %d %d",wSpec,hSpec,getWidth(),getHeight());

	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		AppLog.logDebugFormatted("ServiceMenuIconView","onSizeChanged %d %d %d %d",xNew,yNew,xOld,yOld);

		adjustAppearance(xNew);

	}

	/**
	 * Constructor for views built in code, shown straight away with the given menu's icon.
	 */
	public ServiceMenuIconView(Context c, ServiceMenu serviceMenu) {
        super(c);
		setImage(serviceMenu);
	}

	public void setIconSize(int width) {

		// LayoutParams
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,width);
		setLayoutParams(params);
	}

	/** Shows the icon again, e.g. after a size change. */
	public void refresh() {
		// Does nothing if no icon has been shown yet.
		if (iconName != null) {
			showIcon(iconName, iconColor);
		}
	}

	public void setImage(ServiceMenu serviceMenu) {
        // A null menu leaves the current image unchanged.
        if (serviceMenu != null) {
			showIcon(serviceMenu.getIcon(), serviceMenu.getIconColor());
		}
	}
}
