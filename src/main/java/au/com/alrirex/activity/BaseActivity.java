/*
 * Base class for the app's activities, providing a fixed creation sequence, shared dialogs, a
 * counted progress spinner, font and icon styling, and trial-limit checks. onCreate is final and
 * runs in this order: detect dialog mode from the theme, apply the main theme, read the tag
 * strings, call preCreateSetup, lock orientation, measure the display once per process, then call
 * super.onCreate. After that it adjusts the action bar on short phones and calls initLayout then
 * initContent, but only when the orientation matches the device type. It then styles the view tree
 * with overrideFonts and adds a sliding-menu toggle button on phones. onResume is also final and
 * calls refresh only in a matching orientation, while progressCount lets nested callers share one
 * spinner and is reset in onStart and onPause.
 */
package au.com.alrirex.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CatalogPhotoMgr;
import au.com.alrirex.dao.PaymentMgr;
import au.com.alrirex.activity.admin.LicenseActivity;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SubscriptionUtil;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.tapgroom.R;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Static, so shared by every activity; each onCreate reloads them from string resources, and
	 * overrideFonts compares view tags against them to pick a typeface.
	 */
	public static String sectionTag;
	public static String fieldTag;
	public static String listTag;
	
	/**
	 * Taken from the runtime class, so each subclass logs under its own simple name.
	 */
	public String logTag = this.getClass().getSimpleName(); 
	
	public ProgressDialog progressDialog;
	protected SlidingMenu slidingMenu;
	
	/**
	 * True when the theme's themeName attribute is "dialogTheme" or applyDialogTheme ran; in that
	 * case onCreate requests no orientation. Nothing here ever sets it back to false.
	 */
	protected boolean dialogMode;
	/**
	 * Set only by applyDialogTheme; when true, onCreateOptionsMenu skips the menu icon setup.
	 */
	private boolean dialogThemed;
	/**
	 * The context as handed to attachBaseContext, before the locale is applied.
	 */
	protected Context baseContext;
	
	/**
	 * Both flags are read in onCreate after preCreateSetup and super.onCreate, so a subclass must
	 * set them in field initializers or preCreateSetup. If both are set, actionBarHidden wins.
	 */
	public boolean actionBarHidden = false; // if action bar should be hidden on small phones
	public boolean actionBarNavEnabled = false; // if action bar display options should be adjusted on small phones
	
	/*
	 * override to initialize some object that has to be initialize before super.onCreate
	 * */
	protected void preCreateSetup() {	}
	
	/**
	 * Called from onCreate only when isOrientationMatched is true, and always before initContent;
	 * in the wrong orientation neither is called.
	 */
	protected abstract void initLayout(); 

	/*
	 * override to initialize content, to be called before refresh
	 * savedIntstanceState is not null when recreating an activity after losing instance.
	 */
	protected void initContent(Bundle savedInstanceState) {	} 
		
	/*
	 * override to refresh, to be called onResume 
	 * */
	protected void refresh() {	}
	
	/**
	 * Call this before onCreate's orientation step (for example, from preCreateSetup) so that
	 * dialogMode stops the orientation lock.
	 */
	protected void applyDialogTheme() {
		dialogThemed = true;
		setTheme(R.style.DialogTheme);
		dialogMode = true;
	}

	/** DialogTheme with a window sized for the tablet screen. */
	protected void applyDialogThemeForTablet() {
		// Unlike applyDialogTheme, this sets neither dialogThemed nor dialogMode, so orientation
		// is still locked unless the theme attribute marks dialog mode.
		setTheme(R.style.DialogThemeForTablet);
	}
	
	/**
	 * When disabling, every view is disabled first. EditTexts then get the primary light text
	 * color back so their content stays readable. Check boxes and radio buttons are re-enabled but
	 * made unclickable at 0.8 alpha, so they look inactive without the system grey. Enabling
	 * restores enabled, clickable and full alpha on every view alike.
	 */
	public void setViewsEnabled(boolean enabled, View... views) {
		if (!enabled) {
			for (View v : views) {
				v.setEnabled(false);
				// change text color
				if (v instanceof EditText) {
					((TextView)v).setTextColor(getResources().getColor(android.R.color.primary_text_light));
				} else if (v instanceof CheckBox || v instanceof RadioButton) {
					// this disables text view but avoid graying out for checkbox and radiobgroup
					v.setEnabled(true);
					v.setAlpha(0.8f);
					v.setClickable(false);
				}
			}
		} else {
			for (View v : views) {
				v.setEnabled(true);
				v.setClickable(true);
				v.setAlpha(1.0f);
			}
		}
	}
	
	/**
	 * A Cancel button is added only when a listener is given; with null, the dialog shows OK
	 * alone, which just closes it.
	 */
	public void showSimpleDialog(String title, String message, DialogInterface.OnClickListener listener) {
		showDialog2(title, message, (listener != null), listener);
	}

	/**
	 * Cancel gets no listener, so it only dismisses. The dialog is not shown while the activity is
	 * finishing, because its window can no longer host one.
	 */
	public void showDialog2(String title, String message, boolean showCancel, DialogInterface.OnClickListener listener) {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, listener);
		if (showCancel) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		Dialog dialog = builder.create();
		if (dialog != null) {
			if (!isFinishing()) {
				dialog.show();
			}
		}
	}

	public void showErrorRes(int stringId){
		showError(getString(stringId));
	}

	public void showErrorResWithListener(int stringId, DialogInterface.OnClickListener listener) {
		showErrorWithListener(getString(stringId), listener);
	}

	/**
	 * Error chain: showErrorRes and showError both end in showErrorWithListener, which uses the
	 * Error title, so Cancel appears only when a listener is passed.
	 */
	public void showError(String message){
		showErrorWithListener(message, null);
	}

	public void showErrorWithListener(String message, DialogInterface.OnClickListener listener) {
		showSimpleDialog(getString(R.string.error), message, listener);
	}
	
	public void openHelp(long articleId) {
		openHelpAnchor(articleId, null);
	}
	
	/**
	 * Builds the help-center article address from the numeric ID and appends "#" plus the anchor
	 * when one is given. It then opens the address through a browsable VIEW intent. For example,
	 * article 42 with anchor "tips" ends in "42#tips".
	 */
	public void openHelpAnchor(long articleId, String anchor) {
		String url = "http://support.salon.example/hc/articles/" + articleId;
		if (anchor != null) {
			url += "#" + anchor;
		}
		AppLog.logDebugFormatted(logTag, "open help %s", url);
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        startActivity(intent);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
        // Keeps the unwrapped context, then hands super a locale-applied one so that resources
        // resolve in the language chosen in the app.
        baseContext = newBase;
        // manually set locale
        super.attachBaseContext(SystemUtil.applyLocale(newBase));
    }

	public void showInfoRes(int stringId) {
		showInfo(getString(stringId));
	}
	
	public void showInfo(String message) {
		showSimpleDialog(getString(R.string.information), message, null);
	}
	
	/**
	 * The dialog is not cancelable, so the user must choose OK, which only closes it, or the
	 * license button, which opens LicenseActivity. No finishing check is done here.
	 */
	public void showInfoWithLicenseButton(String message) {
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
		builder.setTitle(R.string.information);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNeutralButton(R.string.check_license_price, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(BaseActivity.this, LicenseActivity.class);
				startActivity(intent);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Number of showProgress calls not yet matched by dismissProgress; the spinner is closed only
	 * when this falls to 0 or below.
	 */
	int progressCount = 0;
	
	public void showProgress() {
		showProgressWithMessage(null);
	}
	
	/**
	 * A single non-cancelable spinner is created once and reused. The message is set to null when
	 * none is given, so text from an earlier call does not linger. The count rises even if the
	 * activity is finishing, so every call must be paired with dismissProgress. Example: two loads
	 * start, giving 2; the first dismiss gives 1 and the spinner stays; the second gives 0 and it
	 * closes.
	 */
	public void showProgressWithMessage(String msg) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
		}
		if (msg != null) {
			progressDialog.setMessage(msg);
		} else {
			// clear previous msg if set
			progressDialog.setMessage(null);
		}
		if (!isFinishing()) {
			progressDialog.show();
		}
		progressCount++;
		AppLog.logDebugFormatted(logTag, "progressDialog : show %d", progressCount);
		
	}
	
	public void dismissProgress() {
		progressCount--;
		AppLog.logDebugFormatted(logTag, "progressDialog : dismiss %d", progressCount);
		if (progressCount > 0) {
			// not dismiss if there's other active call
			return;
		} 
		// Closing is skipped while finishing or when the dialog is not showing; in that case the
		// count is left as it stands.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
			// Resetting to 0 gives the next showProgress a clean start even when dismiss calls
			// outnumbered show calls.
			progressCount = 0;
		}
	}
	
	/**
	 * On phones only, Back first returns a ViewPager to page 0, then closes an open sliding menu,
	 * and only after that falls through to the default. Tablets go straight to the default.
	 */
	@Override
	public void onBackPressed() {
		AppLog.logDebug(logTag, "back pressed");
		
		// on phones, go back to the first page or close the sliding menu first
		if (!BaseApplication.isTablet) {
			// The activity's root layout is the first child of the content frame; only that
			// layout's first child is checked for a ViewPager.
			ViewGroup content = (ViewGroup)((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			if (content != null && content.getChildAt(0) instanceof ViewPager) {
				ViewPager vpPager = (ViewPager)content.getChildAt(0);
				if (vpPager.getCurrentItem() != 0) {
					vpPager.setCurrentItem(0);
					return;
				}
			}
			if (slidingMenu != null && slidingMenu.isMenuShowing()) {
				slidingMenu.showContent(true);
				return;
			}
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {

		AppLog.logDebugFormatted(logTag, "savedInstanceState null : %b", (savedInstanceState == null));
		
		// set dialogMode if dialogTheme 
		try {
		TypedValue typedValue = new TypedValue();
		// Reads the custom themeName attribute of the current theme. Any exception leaves
		// dialogMode as it was.
		getTheme().resolveAttribute(R.attr.themeName, typedValue, true);
		if ("dialogTheme".equals(typedValue.string)) {
			dialogMode = true;
		}
		} catch (Exception e) {
			// ignore, keep the default mode
		}
		
		// set theme
		setTheme(R.style.MainTheme); 
		
		// set up tags
		sectionTag = getString(R.string.sectionTitle);
		// These must be loaded before preCreateSetup and layout inflation so that overrideFonts
		// can match the tags.
		fieldTag = getString(R.string.fieldTitle);
		listTag = getString(R.string.listHeader);

		// Runs before the orientation step and super.onCreate, so a subclass can set dialogMode,
		// actionBarHidden or actionBarNavEnabled here, or apply a dialog theme.
		preCreateSetup();
		
	    // The window pans instead of resizing when the keyboard opens, and the keyboard starts
	    // hidden.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	
		// Set Orientation
		if (!dialogMode) {
			// Tablets are held to landscape and phones to portrait, with the sensor choosing which
			// side. Activities in dialog mode keep whatever orientation they get.
			if (BaseApplication.isTablet) {
				AppLog.logDebug(logTag, "isTablet : " + BaseApplication.isTablet );
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else {
			AppLog.logDebug(logTag, "not requesting orientation as dialog theme");
		}

		// Must run before the action-bar check below, which divides BaseApplication.screenHeight.
		// It returns early in the wrong orientation, so measuring waits for an activity in the
		// matched orientation.
		initDisplayInfo();
		
		super.onCreate(savedInstanceState);

		// adjust the action bar on small phones
		AppLog.logDebug(logTag, "super onCreate checking orientation");
		// screenHeight is the orientation-adjusted pixel height, so dividing by density gives
		// dp. For example, 1280 px at density 2.0 is 640 and is left alone, while 1080 px at 2.0
		// is 540 and is adjusted. If screenHeight was never measured, 0 / density passes the
		// test.
		if (!BaseApplication.isTablet 
				&& BaseApplication.screenHeight / BaseApplication.density < 580
		) {
			// Only one change is applied: hiding the bar takes precedence, and otherwise the
			// home/up affordance is removed.
			if (actionBarHidden) {
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
			} else if (actionBarNavEnabled && getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
			}
		}
		
		// In the wrong orientation, the layout and content are not built at all, so no screen is
		// laid out for an orientation it was not meant for.
		if (isOrientationMatched()) {
			initLayout();
			initContent(savedInstanceState);
		}
		// Runs whether or not initLayout ran, walking whatever content view exists.
		overrideFonts(getWindow().getDecorView().findViewById(android.R.id.content));

		// add FAB to toggle the sliding menu on phones
		if (!BaseApplication.isTablet && slidingMenu != null) {
			AppLog.logDebug(logTag, "adding FAB prep");
			View mainView = findViewById(R.id.main_layout);
			if (mainView instanceof FrameLayout) {
				AppLog.logDebug(logTag, "adding FAB");
				FrameLayout mainFrameLayout = (FrameLayout) mainView;
				FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(this).inflate(R.layout.fab, mainFrameLayout, false);
				mainFrameLayout.addView(fab);
				Drawable d = new IconDrawable("fa-reorder", 32, getResources().getColor(R.color.white), this);
				fab.setImageDrawable(d);
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (slidingMenu != null) {
							slidingMenu.toggle();
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Activities given a dialog theme through applyDialogTheme get the default menu without
		// the helper's icon setup.
		if (!dialogThemed) {
			OptionMenuHelper.setupMenuIcons(menu, this);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Balances one outstanding showProgress and closes the spinner if that was the last one.
		dismissProgress();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection goes to the helper, and its result is returned as the handled flag.
		return OptionMenuHelper.handleMenuItem(item, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Closes the spinner regardless of how many callers are outstanding and zeroes the count,
		// so no dialog stays up over a paused activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressCount = 0;
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();

		AppLog.logDebug(logTag, "super onResume checking orientation");
		if (isOrientationMatched()) {
			refresh();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Resets the count for the new visible period, discarding any leftover pairings.
		progressCount = 0;
	}

	/*
	 * applies custom fonts and button bar icons by view tag
	 * */
	public void overrideFonts(View view) {
		// Walks the view tree recursively: ViewGroups are descended into, and only TextViews and
		// their subclasses are styled.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				overrideFonts(((ViewGroup)view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// With Arabic chosen, EditTexts pick up RTL direction from any RTL character. The
			// constant-first equals tolerates a null language code.
			if (view instanceof EditText && "ar".equals(Preferences.getLanguageCode())) {
				// language specific setting
				if (Build.VERSION.SDK_INT >= 17) { 
					tv.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
				}
			}
			// A tag equal to none of the three strings leaves the typeface unchanged.
			if (tv.getTag() != null) {
				if (tv.getTag().equals(sectionTag)) {
					tv.setTypeface(BaseApplication.georgiaFont);
				} else if (tv.getTag().equals(fieldTag)) {
					tv.setTypeface(BaseApplication.typewriterFont);
				} else if (tv.getTag().equals(listTag)) {
					tv.setTypeface(BaseApplication.courierFont);
				}
			}
			
			if (view instanceof Button 
					&& getString(R.string.buttonBarButton).equals(view.getTag())) 
			{
				
				AppLog.logDebugFormatted(logTag, "buttonBarButton %s %s", view.getTag(), ((Button)view).getText());
				// The label is compared with localized string resources, so matching follows the
				// current language. For example, a button whose text equals R.string.save gets a
				// floppy icon with its label hidden. Pay, check out, service record, search and
				// refund keep their labels, and unmatched text passes a null icon with showLabel
				// false.
				String text = ((Button)view).getText().toString();
				String iconCode = null;
				boolean showLabel = true;
				if (text.equals(getString(R.string.save))) {
					iconCode = "fa-floppy-o";
					showLabel = false;
				} else if (text.equals(getString(R.string.add)) || text.equals(getString(R.string.create))) {
					iconCode = "fa-plus";
					showLabel = false;
				} else if (text.equals(getString(R.string.clear))) {
					iconCode = "fa-eraser";
					showLabel = false;
				} else if (text.equals(getString(R.string.delete))) {
					iconCode = "fa-trash-o";
					showLabel = false;
				} else if (text.equals(getString(R.string.check_out)) || text.equals(getString(R.string.pay))) {
					iconCode = "fa-usd";					
				} else if (text.equals(getString(R.string.edit))) {
					iconCode = "fa-pencil-square-o";
					showLabel = false;
				} else if (text.equals(getString(R.string.return_str))) {
					iconCode = "fa-undo";
					showLabel = false;
				} else if (text.equals(getString(R.string.cancel))) {
					iconCode = "fa-times";
					showLabel = false;
				} else if (text.equals(getString(R.string.ok)) || text.equals(getString(R.string.yes))) {
					iconCode = "fa-circle-o";
					showLabel = false;
				} else if (text.equals(getString(R.string.service_record))) {
					iconCode = "fa-folder-o";
					showLabel = true;
				} else if (text.equals(getString(R.string.card_reader))) {
					iconCode = "fa-credit-card";
					showLabel = false;
				} else if (text.equals(getString(R.string.activate)) || text.equals(getString(R.string.deactivate))) {
					iconCode = "fa-star-half-o";
					showLabel = false;
				} else if (text.equals(getString(R.string.search))) {
					iconCode = "fa-search";
					showLabel = true;
				} else if (text.equals(getString(R.string.refund))) {
					iconCode = "fa-retweet";
					showLabel = true;
				} else if (text.equals(getString(R.string.revert))) {
					iconCode = "fa-undo";
					showLabel = false;
				} else {
					showLabel = false;
				}
				
				IconDrawable.applyIcon((TextView)view, iconCode, showLabel, false);
			}
		}
	}

	/**
	 * Runs once per process: once screenHeight is non-zero, later activities skip it. It is also
	 * skipped in the wrong orientation. Width goes to screenWidth and height to screenHeight,
	 * swapped so the height is the long side on phones and the short side on tablets. For example,
	 * a phone reporting 1920 wide × 1080 high ends with screenHeight 1920 and screenWidth
	 * 1080.
	 */
	private void initDisplayInfo() {
		
		if (BaseApplication.screenHeight != 0 || !isOrientationMatched()) {
			AppLog.logDebug(logTag, "Skipping to set display info");
			return;
		}
		
		// The metrics follow the current rotation, which is why the swap below may be needed.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		AppLog.logDebug(logTag, "initialize from metrix : density : " + metrics.density 
				+ " densityDpi : " + metrics.densityDpi 
				+ " height pixels:" + metrics.heightPixels
				+ " widthPixels : " + metrics.widthPixels
				+ " xdpi : " + metrics.xdpi
				+ " ydpi : " + metrics.ydpi
				+ " rotation : " + display.getRotation()
		);

		BaseApplication.screenWidth = metrics.widthPixels;
		BaseApplication.screenHeight = metrics.heightPixels;
		
		// swap so that the values match the expected orientation
		if ((BaseApplication.isTablet && BaseApplication.screenHeight > BaseApplication.screenWidth)
				|| (!BaseApplication.isTablet && BaseApplication.screenHeight < BaseApplication.screenWidth)) 
		{
			AppLog.logDebug(logTag, "switching height and width");
			int tmp = BaseApplication.screenHeight;
			BaseApplication.screenHeight = BaseApplication.screenWidth;
			BaseApplication.screenWidth = tmp;
		}
		
		AppLog.logDebug(logTag, "after adjust : w " + BaseApplication.screenWidth + " h " + BaseApplication.screenHeight);
	}
	
	/**
	 * Tablets match only landscape and phones only portrait; any other configuration value,
	 * including undefined, returns false.
	 */
	protected boolean isOrientationMatched() {
		if ((BaseApplication.isTablet &&  // for tablet
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) // landscape then ok
				|| (!BaseApplication.isTablet  // for non tablet
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))  // portrait then ok
		{
			AppLog.logDebug(logTag, "orientation match ");
			return true;
		} else {
			AppLog.logDebug(logTag, "orientation not match ");
			return false;
		}
	}

	/**
	 * A valid subscription passes without counting. Otherwise type 1 counts bookings, 2 payments
	 * and 3 catalog photos, and any other type counts 0. The count must be strictly below
	 * AppConfig.maxRows: with a limit of 50, 49 passes and 50 fails. On failure the trial message
	 * is shown before returning false, so callers only need to stop.
	 */
	public boolean isWithinTrialLimit(int type) {
		
		// no limit with a valid subscription
		if ( SubscriptionUtil.isSubscriptionValid() ) {
			return true;
		}
		
		int numberOfRows;
		switch (type) {
		  case 1: 
			  numberOfRows = BookingDao.getBookingCount();
			  break;
		  case 2: 
			  numberOfRows = PaymentMgr.count();
			  break;
		  case 3: 
			  numberOfRows = CatalogPhotoMgr.count();
			  break;
		  default:
			  numberOfRows = 0;
			  break;
		}

		if (numberOfRows < AppConfig.maxRows) {
			return true;
		}
		
		showTrialLimitMessage();
		return false;
		
	}
	
	/**
	 * The message variant depends on the app flavor. The row limit is formatted into the string,
	 * and Html.fromHtml followed by toString turns its markup into plain text for the dialog.
	 */
	private void showTrialLimitMessage() {
		String msg;
		if (AppFlavor.isTapPos()) {
			msg = Html.fromHtml(getString(R.string.msg_trial_limit_pos, AppConfig.maxRows)).toString();
		} else {
			msg = Html.fromHtml(getString(R.string.msg_trial_limit, AppConfig.maxRows)).toString();
		}
		
		showInfoWithLicenseButton(msg);
	}

	/**
	 * The caller is expected to have shown progress: every path ends in dismissProgress, either at
	 * once for a null or already-acknowledged purchase, or inside the asynchronous callback.
	 */
	protected void acknowledgeSubscription(Purchase purchase, BillingClient billingClient) {
		// if not already acknowledged
		if (purchase == null || purchase.isAcknowledged()){
			dismissProgress();
			return;
		}
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
		billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				// On success, the license dialog offers OK only, and OK then opens the rate
				// dialog; any other response code shows an error instead.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					AppLog.logDebug(logTag, "subscription purchase acknowledged");
					showDialog2(getString(R.string.license), getString(R.string.msg_license_registered), false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SystemUtil.showRateDialog(BaseActivity.this);
						}
					});
				} else {
					showError("Failed to acknowledge the subscription purchase.");
				}
				dismissProgress();
			}
		});
	}
}
