/*
 * Sizes three photo frames from the screen metrics on BaseApplication. Frame 1 gets a 3:4 width to
 * height ratio, and frames 2 and 3 each get half of its width and height.
 */
package au.com.alrirex.util;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;

import net.tapgroom.R;

public class PhotoFrameSizer {

	public static void adjustPhotoFrames(View view) {

		int frame1height, frame1width;
		// Example on a tablet with density 2 and a 1600x2560 screen: height 0.72*(2560-120) gives
		// 1756 and width 1317; the second-frame budget 0.48*(1600-80)=729.6 is below 1975.5, so
		// width becomes (729.6-40)*0.66, which is 455, and height becomes 606.
		if (BaseApplication.isTablet) {
			frame1height = (int) (0.72 * (BaseApplication.screenHeight - 60F * BaseApplication.density));
			frame1width = (int) (0.75 * frame1height);
			double frame2width = 0.48 * (BaseApplication.screenWidth - 40F * BaseApplication.density);
			if (frame2width < 1.5 * frame1width) {
				AppLog.logDebug("DisplaySizeAdjustUtil", " re-adjust size,,, ");
				frame1width = (int) ((frame2width - 20F * BaseApplication.density) * 0.66);
				frame1height = (int) (frame1width / 0.75);
			}
		} else {
			// On a phone the width is 66% of the screen width less 20 dp, and the height follows
			// from the 3:4 ratio.
			frame1width = (int) (0.66 * (BaseApplication.screenWidth - 20F * BaseApplication.density));
			frame1height = (int) (frame1width / 0.75);
		}

		AppLog.logDebug("DisplaySizeAdjustUtil", "photo frame adjusted : y " + frame1height / BaseApplication.density
				+ " x: " + frame1width / BaseApplication.density);
		// LinearLayout.LayoutParams take effect only when the frames sit directly inside a
		// LinearLayout.
		FrameLayout frame1 = (FrameLayout) view.findViewById(R.id.FrameLayoutPhoto1);
		frame1.setLayoutParams(new LinearLayout.LayoutParams(frame1width, frame1height));

		FrameLayout frame2 = (FrameLayout) view.findViewById(R.id.FrameLayoutPhoto2);
		frame2.setLayoutParams(new LinearLayout.LayoutParams(frame1width / 2, frame1height / 2));

		FrameLayout frame3 = (FrameLayout) view.findViewById(R.id.FrameLayoutPhoto3);
		frame3.setLayoutParams(new LinearLayout.LayoutParams(frame1width / 2, frame1height / 2));
	}
}
