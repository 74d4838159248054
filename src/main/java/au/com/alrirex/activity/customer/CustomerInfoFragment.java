/*
 * Shows a customer's detail screen: a strip of booking photos above a two-page pager holding the
 * basic information and summary data fragments. The customer is taken from the hosting
 * CustomerInfoActivity when the view is created. Each onResume rebuilds the photo list from that
 * customer's bookings and gives the gallery a new adapter. The adapter pads the list with
 * placeholder entries and decodes each photo at a size that depends on the device type. When a
 * photo file is missing locally and a Dropbox session exists, it fetches the photo in the
 * background.
 */
package au.com.alrirex.activity.customer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.model.Booking;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tapgroom.R;

public class CustomerInfoFragment extends BaseFragment {

	private CustomerBasicInfoFragment informationFragment;
	private CustomerSummaryDataFragment dataFragment;
	private Customer customer;
	private Gallery photoGallery;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.logDebug("CustomerInfoFragment", "onCreateView");
		// layout
		rootView = inflater.inflate(R.layout.customer_info_base, container, false);

		// getActivity can return null when the fragment is detached; customer then stays null and
		// onResume shows only placeholders.
		CustomerInfoActivity parent = (CustomerInfoActivity) getActivity();
		if (parent != null) {
			customer = parent.customer;
		}

		photoGallery = (Gallery) rootView.findViewById(R.id.gallery_customer_photo);

		// Both page fragments are created once per view and handed out by InfoPagerAdapter; the
		// child fragment manager scopes them to this fragment rather than to the activity.
		informationFragment = new CustomerBasicInfoFragment();
		dataFragment = new CustomerSummaryDataFragment();

		FragmentManager fm = getChildFragmentManager();
		InfoPagerAdapter adapter = new InfoPagerAdapter(fm);

		ViewPager vp = (ViewPager) rootView.findViewById(R.id.view_pager_main2);
		PagerTabStrip indicator = (PagerTabStrip) rootView.findViewById(R.id.pager_tab_strip2);
		indicator.setTabIndicatorColor(getResources().getColor(R.color.pink_a400));
		indicator.setDrawFullUnderline(true);
		vp.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts empty so that, without a customer, the loop adds nothing and the gallery shows
		// six placeholders.
		List<Booking> bookings = new ArrayList<>();
		if (customer != null) {
			bookings = BookingDao.getBookingsForCustomer(customer.getId(), true);
		}
		AppLog.logDebug("CustomerInfoFragment", "complete service list size : " + bookings.size());

		int photoLength = 0;
		List<File> photoFiles = new ArrayList<>();
		for (Booking booking : bookings) {
			// Only each booking's first photo is used, and bookings with an empty photo name are
			// skipped; the name is resolved as a file under AppConfig.customerDir.
			if (!FormatUtil.isEmpty(booking.getPhoto1())) {
				AppLog.logDebug("CustomerInfoFragment", "photo exists : "
						+ booking.getPhoto1());
				photoFiles.add(new File(AppConfig.customerDir, booking.getPhoto1()));
				photoLength++;
			}
		}
		photoGallery.setAdapter(new PhotoGalleryAdapter(photoFiles));
		// The tap message is attached only when there are no real photos, so tapping a placeholder
		// explains where photos come from; with photos, any listener set on an earlier resume is
		// removed.
		if (photoLength == 0) {
			photoGallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					AppLog.logDebug("CustomerInfoFragment", "gallery click");
					showInfoRes(R.string.msg_customer_photo_from_sr);
				}
			});
		} else {
			photoGallery.setOnItemClickListener(null);
		}
		// Selects index 2, the third entry; the adapter always holds at least six entries, so that
		// index exists.
		photoGallery.setSelection(2);
	}

	class InfoPagerAdapter extends FragmentPagerAdapter {
		InfoPagerAdapter(FragmentManager fm) {
			// BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
			// state.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 maps to the data page; getCount limits positions to 0 and
			// 1.
			return (position == 0) ? informationFragment : dataFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (position == 0) ? getString(R.string.information) : getString(R.string.data);

		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	class PhotoGalleryAdapter extends BaseAdapter{
		List<File> photos;
		Drawable emptyPhoto;
		/**
		 * Cell width in pixels; cell height is always photoSize * 4 / 3.
		 */
		int photoSize;

		PhotoGalleryAdapter(List<File> photos) {
			// photo size depends on the device type
			if (BaseApplication.isTablet) {
				// For example, a phone with density 2.0 gets 81 * 2.0 = 162 px wide and 162 * 4 /
				// 3 = 216 px high.
				photoSize = (int) (100 * BaseApplication.density);
			} else {
				photoSize = (int) (81 * BaseApplication.density);
			}
			this.photos = photos;
			// Pads the given list itself up to six entries with files named "dummy"; with two
			// photos, four are added, and with six or more, none are added.
			int emptyPhotoCount = Math.max((6 - photos.size()),0);  // size can be negative;
			for (int i = 0; i < emptyPhotoCount; i++) {
				this.photos.add(new File("dummy"));
			}
			emptyPhoto = ContextCompat.getDrawable(getContext(), R.drawable.empty_photo);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int i) {
			return photos.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is not reused, so scrolling
			// decodes each photo again.
			final ImageView iv = new ImageView(getActivity());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setPadding((int) BaseApplication.density,0,(int)BaseApplication.density,0);
			iv.setLayoutParams(new Gallery.LayoutParams(photoSize, photoSize * 4 / 3));
			AppLog.logDebugFormatted("CustomerInfoFragment", "gallery iv w : %d h %d", iv.getLayoutParams().width,iv.getLayoutParams().height);
			final File photoFile = photos.get(i);
			// Placeholder entries are recognised by name alone and get the empty-photo drawable
			// without any disk access.
			if (photoFile.getName().equals("dummy")) {
				iv.setImageDrawable(emptyPhoto);
				return iv;
			}

			// The download runs off the main thread into customerDir under the same file name and
			// is then decoded; onPostExecute puts the result, or the empty photo on failure, into
			// this same ImageView. Without a Dropbox login, nothing is fetched.
			if (!photoFile.exists()) {
				// missing locally, download it from the image sync storage
				if (DropboxV2Util.isLoggedIn()) {
					AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(Void... voids) {
							Bitmap b = null;
							try {
								// For example, a photo named a.jpg is fetched from
								// /images/customer/a.jpg.
								String folder =  "/images/customer";
								final String dbPath = folder + "/" + photoFile.getName();
								DropboxV2Util.downloadFile(dbPath, new File(AppConfig.customerDir)
										, DropboxClientFactory.getClient());
								String filePath = photoFile.getPath();
								b = ImageUtil.decodeScaledBitmap(filePath, photoSize, photoSize * 4 /3);
								AppLog.logDebugFormatted("CustomerInfoFragment", "file downloaded from imageSync : %s", dbPath);
							} catch (DbxException | IOException e) {
								e.printStackTrace();
							}
							return b;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							if (bitmap != null) {
								iv.setImageBitmap(bitmap);
							} else {
								iv.setImageDrawable(emptyPhoto);
							}
						}
					};
					task.execute();
				}

			}

			// This runs even after a download has started, so the view first shows whatever the
			// local decode gives, or the empty photo; the task's onPostExecute later overwrites
			// it.
			Bitmap b = ImageUtil.decodeScaledBitmap(photoFile.getPath(), photoSize, photoSize * 4 / 3);

			if (b != null) {
				iv.setImageBitmap(b);
			} else {
				iv.setImageDrawable(emptyPhoto);
			}

			return iv;
		}
	}



}
