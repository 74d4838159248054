/*
 * Lets the user pick one customer photo from a grid and returns its full path to the caller. Paths
 * come from BookingDao; blank ones are skipped and the rest are wrapped as StyleOption objects
 * whose photo1 holds the path. The list is shown in reverse order. A single tap sets RESULT_OK
 * with the path and finishes, while double taps and refresh do nothing.
 */
package au.com.alrirex.activity.catalog;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.tapgroom.R;

public class PhotoSelectActivity extends BaseActivity implements CatalogImageView.ImageActionListener {

	GridView photoGrid;
	
	@Override
	protected void preCreateSetup() {
		super.preCreateSetup();
		if(BaseApplication.isTablet){
			applyDialogTheme();
		}
	}
	
	@Override
	protected void initLayout() {
		setTitle(R.string.customer_photo);
		photoGrid = new GridView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		photoGrid.setLayoutParams(params);
		photoGrid.setNumColumns(BaseApplication.isTablet ? 4 : 3);
		// Spacing is 5 dp and padding 10 dp, turned into pixels by density; density 2 gives 10 px
		// gaps and 20 px padding.
		int spacing = (int)(BaseApplication.density * 5);
    	photoGrid.setHorizontalSpacing(spacing);
		photoGrid.setVerticalSpacing(spacing);
		int left = (int)(BaseApplication.density * 10);
		photoGrid.setPadding(left, left, left, left);
		setContentView(photoGrid);
		
		if (BaseApplication.isTablet) {
			// For example, with BaseApplication.screenWidth at 1280, the width is (int)(0.65 *
			// 1280) = 832 px.
			int height = (int)(0.9 * BaseApplication.screenHeight);
			int width = (int)(0.65 * BaseApplication.screenWidth);
			getWindow().setLayout(width, height);
		}
		
		// set photo
		List<String> photoList = BookingDao.getAllPhotoPaths();
		if (photoList.size() == 0) {
			Toast.makeText(this, R.string.msg_no_photo_found, Toast.LENGTH_SHORT).show();
			// finish() does not return from this method, so the loop below still runs over the
			// empty list and an adapter is set before the activity closes.
			finish();
		}
		List<StyleOption> list = new ArrayList<StyleOption>();
		for (String path : photoList) {
			AppLog.logDebugFormatted("PhotoSelectActivity", "cust photo %s", path);
			if (FormatUtil.isEmpty(path)) continue;
			StyleOption option = new StyleOption();
			option.setPhoto1(path);
			list.add(option);
		}
		// Reversed so the last path returned by BookingDao appears first in the grid.
		Collections.reverse(list);
		CatalogPhotoAdapter adapter = new CatalogPhotoAdapter(this, list);
		photoGrid.setAdapter(adapter);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onPhotoSingleTap(StyleOption option) {
		AppLog.logDebugFormatted("PhotoSelectActivity", "photo selected : path %s", option.getPhoto1());
		// photo1 holds a path relative to AppConfig.customerDir; the caller reads the joined path
		// from the imageFilePath extra.
		setResult(RESULT_OK, new Intent().putExtra("imageFilePath", AppConfig.customerDir + "/" + option.getPhoto1()));
		finish();
	}

	@Override
	public void onPhotoDoubleTap(StyleOption option) {
	}
}
