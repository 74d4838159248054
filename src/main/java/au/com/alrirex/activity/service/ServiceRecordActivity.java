/*
 * Shows one booking's service record, found by an id list and a position passed in the intent. An
 * image fragment and an info fragment sit side by side on tablets or as two pager tabs on phones.
 * Unfinished services open in edit mode. Completed ones open read-only, can switch to edit, and
 * can be swiped to a neighbouring record, which restarts this activity at the new position. The
 * edit state is read back from the Edit button's visibility. Saves go through commitEdit, and
 * checkout comes back through onActivityResult with request code 99.
 */
package au.com.alrirex.activity.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import java.util.Arrays;

import net.tapgroom.R;

public class ServiceRecordActivity extends BaseActivity implements GestureDetector.OnGestureListener {

	// member
	private ViewPager pager;
	private Button saveButton , cancelButton , deleteButton , editButton , checkOutButton;
	private ServiceRecordImageFragment imageFragment;
	private ServiceRecordInfoFragment infoFragment;
	/**
	 * Package-visible so CheckOutClickListener can put it in the checkout intent; replaced by a
	 * fresh database copy after checkout and on state restore.
	 */
	Booking booking;
	/**
	 * Ids of the records that can be swiped through; position indexes the one shown, and a left
	 * swipe lowers it toward the record the code calls newer.
	 */
	private int[] recordIds;
	/**
	 * Carried over unchanged into the intent of the next record when swiping.
	 */
	private int position;
	private int selectedTab;
	
	// for gesture
	private GestureDetector gestureDetector;	
	
	/**
	 * Drops the logo and icon bitmaps held statically in BaseApplication; called on save, cancel,
	 * delete, finish and destroy.
	 */
	private void clearBookingCache() {
		BaseApplication.logoBitmap = null;
		BaseApplication.iconBitmap = null;		
	}
	
    /**
     * Edit mode has no field of its own: setEditMode hides the Edit button exactly while editing,
     * so its visibility is the state.
     */
    final boolean isEditing() {
		return editButton.getVisibility() == View.GONE;
	}
    
	/**
	 * When infoFragment.validateHairColors() fails, this returns at once and the screen stays in
	 * edit mode. Otherwise images are saved before the booking, then edit mode ends.
	 */
	final void commitEdit(boolean isEditable) {
		if ( ! infoFragment.validateHairColors()) {
    		return;
    	}
    	imageFragment.saveImages();
    	infoFragment.saveBooking(isEditable);
		setEditMode(false, false);
    }
    
    // set Edit mode (the Save, Delete, Edit, Cancel buttons)
	private void setEditMode(boolean edit, boolean isInit) {
		saveButton.setVisibility(edit ? View.VISIBLE : View.GONE);
		deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
		editButton.setVisibility(edit ? View.GONE : View.VISIBLE);
		cancelButton.setText(getString(edit ? R.string.cancel : R.string.return_str));
		IconDrawable.setIcon(cancelButton, edit ? "fa-times" : "fa-undo");

		if ( ! isInit) {
			imageFragment.updateViewState(edit);
			infoFragment.setEditable(edit);
		}
	}		

	// go to next / previous service record
	private void moveToRecord(int pos) {
		// pos is an offset, -1 toward newer and 1 toward older; for example, position 3 with pos
		// -1 starts the new activity at index 2.
		position += pos;
		Intent intent = new Intent(this, ServiceRecordActivity.class);
		intent.putExtra("treatmentRecordList", recordIds);
		intent.putExtra("position", position);
		intent.putExtra("selectedTabNo", selectedTab);
		// This activity ends and a new one starts, so the next record is loaded from scratch with
		// the same id list and tab number.
		finish();
		startActivity(intent);
		AppLog.logDebug("ServiceRecordActivity", "start animation");
		// Older records use the left-in animation and newer ones the right-in, matching the swipe
		// direction.
		if (pos > 0) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		AppLog.logDebug("ServiceRecordActivity", "finish animation");
	}
	
	@Override
	protected void preCreateSetup() {
		setTitle(R.string.service_record);		
	}
	
	@Override
	protected void initLayout() {
		setContentView(R.layout.service_record_main);

		Intent intent = getIntent();
		// Both numbers default to 0 when absent; a missing or empty id list ends the screen below
		// before any view is set up.
		position = intent.getIntExtra("position", 0);
		recordIds = intent.getIntArrayExtra("treatmentRecordList");
		selectedTab = intent.getIntExtra("selectedTabNo", 0);
		AppLog.logDebugFormatted("ServiceRecordActivity", "ids : %s, position : %d", Arrays.toString(recordIds), position);
		
		if (recordIds == null || recordIds.length == 0) {
			AppLog.logDebug("ServiceRecordActivity", "initial booking entity null");
			finish();
			return;
		} else {
			// Requires position to be a valid index into recordIds.
			booking = BookingDao.getBookingById(recordIds[position]);
			AppLog.logDebug("ServiceRecordActivity", "bookList not null -> position : " + position);
		} 

		saveButton = (Button) findViewById(R.id.button_save);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		deleteButton = (Button) findViewById(R.id.button_delete);
		editButton = (Button) findViewById(R.id.button_edit);
		checkOutButton = (Button) findViewById(R.id.button_check_out);
		checkOutButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFFAA0000));
		// A completed service starts read-only and gets the swipe detector; an unfinished one
		// starts editable and cannot be swiped.
		final boolean isEditable = ! booking.isServiceComplete();

		// hide delete while the service is not complete; hide check out once there's a fee
		if (isEditable) {
			deleteButton.setVisibility(View.GONE);
		} else {
			gestureDetector = new GestureDetector(this, this);
		}
		if (booking.getFee() != null) {
			checkOutButton.setVisibility(View.GONE);
		}
		
		imageFragment = new ServiceRecordImageFragment();
		infoFragment = new ServiceRecordInfoFragment();

		// pass booking object
		Bundle args = new Bundle();
		// Only the image fragment receives the booking through arguments.
		args.putSerializable("bookingObj", booking);
		imageFragment.setArguments(args);

		// for tablet
		if (BaseApplication.isTablet) {
			// add two fragments
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// The tablet layout has both containers, so both fragments show at once and pager
			// stays null, which onFling treats as no tabs.
			transaction.replace(R.id.service_record_image, imageFragment);
			transaction.replace(R.id.service_record_info, infoFragment);
			transaction.commit();
			AppLog.logDebug("ServiceRecordActivity", "fragment transaction commint");
		}
		// tab view for smartphone
		else {
			// On phones one fragment shows at a time: tab 0 holds images, tab 1 information.
			TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
			pager = (ViewPager) findViewById(R.id.view_pager_main);
			// set up tab-strip
			PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
			pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
			pagerTabStrip.setDrawFullUnderline(true);

			pager.setAdapter(adapter);
		}
		
		// button event
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isEditable is the value captured when the screen was built, not the current
				// mode.
				commitEdit(isEditable);
				clearBookingCache();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if current mode is edit mode, cancel edit mode
				if (booking.isServiceComplete() && isEditing()) {
					setEditMode(false, false);
				}
				// if in record mode, finish activity and back
				else {
					finish();
				}
				clearBookingCache();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cannot delete if this record has payment info
				if (booking.getPaymentId() != null) {
					showError(getString(R.string.msg_can_not_delete_parent_record_as_child_record_exists,
							getString(R.string.service_record), getString(R.string.payment_data)));
					return;
				}
				// confirm dialog
				AlertDialog.Builder builder = new HeaderAlertDialogBuilder(ServiceRecordActivity.this);
				builder.setMessage(getString(R.string.msg_confirmation_delete, getString(R.string.service_record)));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// delete
						BookingDao.deleteBooking(booking);
						Toast.makeText(ServiceRecordActivity.this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
						// Result code 1 with the deleted booking as an extra goes back to the
						// activity that opened this one.
						setResult(1, new Intent().putExtra("booking", booking));
						finish();
						clearBookingCache();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Checkout gets its own listener so it can offer to save first while editing.
		checkOutButton.setOnClickListener(new CheckOutClickListener(this, isEditable));

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(true, false);
			}
		});

		// initial button state
		setEditMode(isEditable, true);
		// setEditMode(true, ...) makes Delete visible, so an unfinished record hides it again
		// right after.
		if (isEditable) {
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    // Each touch goes to the detector before the child views handle it, so swipes are seen
	    // over the fragments' own views too.
	    if (gestureDetector != null) {
	        gestureDetector.onTouchEvent(event);
	    }
	    return super.dispatchTouchEvent(event);
	}
	
	/*
	 * finish activity and clear the cached bitmaps
	 */
	@Override
	public void finish() {
		super.finish();
		clearBookingCache();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugFormatted("ServiceRecordActivity", "onActivityResult reqCode %d", requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// 99 is the request code the checkout listeners use; only RESULT_OK triggers the refresh.
		if (requestCode == 99 && resultCode == RESULT_OK) {
			// update booking entity with fee (obtained from check out)
			booking = BookingDao.getBookingById(booking.getId());
			infoFragment.showFee(booking.getFee());
			// hide checkout button if fee entered (checked out)
			if (booking.getFee() != null) {
				checkOutButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		AppLog.logDebugFormatted("ServiceRecordActivity", "onDestory %b", isOrientationMatched());
		super.onDestroy();
		clearBookingCache();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// Swiping applies only to completed records of customers who are not walk-ins.
			if ( ! booking.isServiceComplete() || booking.isWalkInCustomer()) {
				return false;
			}
			AppLog.logDebug("ServiceRecordActivity", "onFling : abs(x1-x2) : " + Math.abs(e1.getX() - e2.getX()) + " abs(Velocity) : " + Math.abs(velocityX));
			// A left swipe needs horizontal travel over scaledPixelBase and speed over 120 px/s;
			// for example, starting at x 400 and ending at 100 travels 300 px left.
			if((e1.getX() - e2.getX()) > BaseApplication.scaledPixelBase && Math.abs(velocityX) > 120f) {
				// swipe to the left : newer record
				if (pager == null || pager.getCurrentItem() == 1) {
					// Index 0 is the newest, so nothing lies further that way.
					if (position == 0) {
						Toast.makeText(this, R.string.msg_no_newer_record, Toast.LENGTH_SHORT).show();
						return false;
					} else {
						moveToRecord(-1);
						return false;
					}
				}
			}
			if ((e2.getX() - e1.getX()) > BaseApplication.scaledPixelBase && Math.abs(velocityX) > 120f) {
				// swipe to the right : older record
				if (pager == null || pager.getCurrentItem() == 0) {
					// Example: with 5 ids at position 4 there is no older record, so a toast shows
					// instead.
					if (position == recordIds.length - 1) {
						Toast.makeText(this, R.string.msg_no_older_record, Toast.LENGTH_SHORT).show();
						return false;
					} else {
						moveToRecord(1);
					}
				}		
			}
		} catch (Exception e) {
			// Any exception here is printed and the fling is ignored.
			e.printStackTrace();
		}

		// Every path returns false, so the fling is never reported as consumed.
		return false;
	}

	@Override
	protected void onPause() {
		AppLog.logDebug("ServiceRecordActivity", "onPause");
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// reload booking from database by its saved id
		if (booking == null) {
			// If the field is empty, the serialized copy saved in onSaveInstanceState is used;
			// either way it is then reloaded by id from the database.
			booking = (Booking) savedInstanceState.get("bookingEntity");
		}
		AppLog.logDebugFormatted("ServiceRecordActivity", "onRestoreInstanceState booking null? %b", booking == null);
		if (booking != null) {
			booking = BookingDao.getBookingById(booking.getId());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		AppLog.logDebug("ServiceRecordActivity", "onSavedInstanceState");
		super.onSaveInstanceState(savedInstanceState);
		// The key must match the one read in onRestoreInstanceState.
		savedInstanceState.putSerializable("bookingEntity",  booking);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Touches that no child view took also reach this method and go to the same detector.
	    if (gestureDetector != null) {
	        gestureDetector.onTouchEvent(event);
	    }
		return super.onTouchEvent(event);
	}
			
	// Tab pager adapter
	class TabPagerAdapter extends FragmentStatePagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
            // 1 is FragmentStatePagerAdapter's behaviour flag for resuming only the current
            // fragment.
            super(fm, 1);
        }

		@Override
		public Fragment getItem(int position) {
			// Returns the activity's two existing fragments, so the buttons and the pager share
			// the same instances.
			return (position == 0) ? imageFragment : infoFragment; 
		}

		@Override
		public Parcelable saveState() {
			return null;
		}	
		
		@Override
		public CharSequence getPageTitle(int position) {
			return (position == 0) ? getString(R.string.image) : getString(R.string.information);
		}
		
		@Override
        public int getCount() {
            return 2;
        }		
    }

	// other OnGestureListener callbacks
	@Override
	public boolean onDown(MotionEvent arg0) {
		// onDown reports true; the other callbacks below do nothing and report false.
		return true;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
