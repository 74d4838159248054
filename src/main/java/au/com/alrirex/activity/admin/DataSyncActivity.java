/*
 * Screen for syncing the app database through Dropbox. It shows the local and online timestamps,
 * app versions and record counts, and offers upload, download, clearing of the online copy and
 * auto-upload settings. refreshStatus reads the local database file time and then, if a Dropbox
 * token exists, loads the remote properties in the background and enables the buttons to match.
 * The upload and sync listeners compare the stored timestamps and counts to choose their warnings
 * before starting SyncTask. refreshStatus and the click handlers depend on the views bound in
 * initLayout.
 */
package au.com.alrirex.activity.admin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.DataSyncExecutor;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SyncProperties;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;
import au.com.alrirex.util.dropbox.DropboxV2Util.AccountInfoTask;
import au.com.alrirex.util.dropbox.DropboxV2Util.AccountInfoTask.AccountInfoCallback;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;

import net.tapgroom.R;

/**
 * Also receives the Dropbox account email through onAccountInfo, after refreshStatus starts an
 * AccountInfoTask with this activity.
 */
public class DataSyncActivity extends BaseActivity implements AccountInfoCallback {
	Spinner uploadIntervalSpinner;

	/**
	 * Filled only by a successful properties load in refreshStatus. refreshStatus does not reset
	 * them, so after a failed load they keep the values from the previous load.
	 */
	int onlineCustomerCount;
	int onlineBookingCount;

	/**
	 * Captured in initLayout so that refreshStatus can undo the red highlight on both timestamp
	 * views.
	 */
	int defaultTextColor;
	Button appUpdateButton;
	Button refreshButton;
	Button clearOnlineButton;
	EditText deviceNameField;
	TextView uploadedByView;
	Button uploadButton;
	/**
	 * Checks the network first, then the app-wide sync and upload flags, so a new upload is
	 * refused while either kind of transfer is marked as running. The confirmation text depends on
	 * how the local and online timestamps compare.
	 */
	View.OnClickListener uploadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!NetworkUtil.checkNetworkAvailable(DataSyncActivity.this, true)) {
				return;
			}
			if(BaseApplication.syncInProgress) {
				showInfoRes(R.string.msg_sync_proc_running);
				return;
			}
			if(BaseApplication.uploadInProgress) {
				showInfoRes(R.string.msg_backup_already_executing);
				return;
			}
			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(DataSyncActivity.this);
			builder.setTitle(R.string.data_sync);
			// A missing online timestamp counts as local being newer. For example, local 1000 and
			// online 900 gives the plain upload prompt, equal values give the same-data message,
			// and online 1100 warns that online is newer. longValue is used for equality because
			// == on two Long objects compares references.
			if (onlineTimestamp == null || localTimestamp > onlineTimestamp) {
				builder.setMessage(R.string.msg_confirm_upload_for_sync);
			} else if (localTimestamp.longValue() == onlineTimestamp.longValue()){
				builder.setMessage(R.string.msg_local_online_same_data_for_sync);
			} else {
				builder.setMessage(R.string.msg_online_data_newer_than_local_for_upload);
			}
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Warns when online has more than 20 extra customers or bookings. For example,
					// 130 online customers against 100 local is a difference of 30, so a second
					// dialog listing both counts must be accepted before mode 1 (upload) runs.
					if(onlineCustomerCount - CustomerDao.countCustomers() > 20 || onlineBookingCount - BookingDao.getBookingCount() > 20) {
						// seems local data is less than online data
						String msg = getString(R.string.msg_online_has_more_record_than_local) + buildCountSummary();
						HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(DataSyncActivity.this);
						builder.setTitle(R.string.warning);
						builder.setMessage(msg);
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new SyncTask(DataSyncActivity.this, 1).execute();
							}
						});
						builder.show();
					} else {
						new SyncTask(DataSyncActivity.this, 1).execute();
					}
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	};
	Button syncButton;
	/**
	 * Runs the same guards as upload, in the order flags then network, and then picks a download
	 * message from the timestamp comparison.
	 */
	View.OnClickListener syncListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(BaseApplication.syncInProgress) {
				showInfoRes(R.string.msg_sync_proc_running);
				return;
			}
			if(BaseApplication.uploadInProgress) {
				showInfoRes(R.string.msg_backup_already_executing);
				return;
			}
			if(!NetworkUtil.checkNetworkAvailable(DataSyncActivity.this, true)) {
				return;
			}
			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(DataSyncActivity.this);
			builder.setTitle(R.string.data_sync);
			// Local newer than online warns before downloading, equal times give the same-data
			// message, and only older local data gets the plain download prompt.
			if (localTimestamp > onlineTimestamp) {
				builder.setMessage(R.string.msg_local_data_newer_than_online_for_download);
			} else if (localTimestamp.longValue() == onlineTimestamp.longValue()){
				builder.setMessage(R.string.msg_local_online_same_data_for_sync);
			} else {
				builder.setMessage(R.string.msg_confirm_download_for_sync);
			}
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Downloads at once when online holds no records at all, or when local exceeds
					// online by at most 20 in both tables. For example, 150 local against 120
					// online customers (30 more) needs a second confirmation before mode 2
					// (download) runs.
					if(onlineCustomerCount == 0 && onlineBookingCount == 0 ||
							CustomerDao.countCustomers() - onlineCustomerCount <= 20 && BookingDao.getBookingCount() - onlineBookingCount <= 20) {
							// execute sync
						new SyncTask(DataSyncActivity.this, 2).execute();
					} else {
						// seems online data is less than local data
						String msg = getString(R.string.msg_local_has_more_record_than_online) + buildCountSummary();
						HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(DataSyncActivity.this);
						builder.setTitle(R.string.warning);
						builder.setMessage(msg);
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new SyncTask(DataSyncActivity.this, 2).execute();
							}
						});
						builder.show();
					}
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	};

	/**
	 * Holds this activity so the clear flow can later call showError and refreshStatus on it.
	 */
	View.OnClickListener clearListener = new ClearDataListener(this);

	/**
	 * Local counts are read from the DAOs at call time; online counts come from the fields set by
	 * the last properties load.
	 */
	private String buildCountSummary() {
		// local data count
		// online data count
		return String.format(
				"\n\n%s\n %s : %d  %s : %d \n\n%s\n%s : %d  %s : %d",
				getString(R.string.local_data),
				getString(R.string.customer), CustomerDao.countCustomers(),
				getString(R.string.booking), BookingDao.getBookingCount(),
				getString(R.string.online_data),
				getString(R.string.customer), onlineCustomerCount,
				getString(R.string.booking), onlineBookingCount);
	}

	/**
	 * Set by refreshStatus from the database file's modification time in milliseconds.
	 */
	Long localTimestamp;
	/**
	 * Cleared to null at the start of each refreshStatus and set only when the remote properties
	 * load succeeds.
	 */
	Long onlineTimestamp;

	TextView localAppVersionView;
	/**
	 * Read from the installed package in initLayout. It stays 0 if the lookup fails.
	 */
	int localVersionCode;
	TextView onlineAppVersionView;
	/**
	 * Passed with onlineIsIos to isOnlineDataImportable to decide whether download or app update
	 * is offered.
	 */
	int onlineVersionCode;

	TextView currentTimestampView;
	TextView onlineTimestampView;

	/**
	 * Runs one upload or download in the background behind a progress dialog that cannot be
	 * cancelled. onPreExecute copies the device name and local version text from the views on the
	 * UI thread, and doInBackground uses those copies.
	 */
	public class SyncTask extends AsyncTask<Void, Integer, String> {
		ProgressDialog progressDialog;
		// 1: upload, 2: download
		int mode;
		Context context;
		String deviceName;
		String appVersion;

		public SyncTask(Context context, int mode) {
			super();
			this.context = context;
			this.mode = mode;
		}

		@Override
		protected String doInBackground(Void... none) {
			// Null means success. Any caught error becomes a user message that showSyncResult
			// shows in an error dialog.
			String msg = null;
			try {
				// A mode other than 1 or 2 does no work and returns null, which is reported as
				// success.
				if(mode == 2) {
					DataSyncExecutor.downloadAndRestore();
				} else if(mode == 1) {
					DataSyncExecutor.uploadData(deviceName, appVersion.toString());
				}
			} catch(DbxException|IOException|SQLiteException e) {
				AppLog.logDebug(logTag, "error during upload/download");
				e.printStackTrace();
				// A timeout is recognised by the exception's cause and a storage shortage by the
				// text insufficient_space in the message. Every other error gets the generic retry
				// text with the exception message filled in.
				if(e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
					AppLog.logDebug(logTag, "TIMEOUT!!");
					msg = getString(R.string.msg_dropbox_timeout) + "\n\n" + e.getMessage();
				} else if(e.getMessage() != null && e.getMessage().contains("insufficient_space")) {
					msg = getString(R.string.msg_dropbox_exception_storage_shortage) + "\n\n" + e.getMessage();
				} else {
					msg = getString(R.string.msg_error_retry_later, e.getMessage());
				}
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			// No UI work is done once the activity is finishing.
			if (isFinishing()) {
				return;
			}

			// The result and the status refresh appear only while the dialog from onPreExecute is
			// still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				showSyncResult(msg);
				refreshStatus();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(DataSyncActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.msg_synchronize_cont));
			progressDialog.show();

			deviceName = deviceNameField.getText().toString();
			appVersion = localAppVersionView.getText().toString();

		}
	}

	/**
	 * A non-null message opens an error dialog that cannot be cancelled. Its neutral button opens
	 * the Dropbox website in a browser.
	 */
	private void showSyncResult(String msg) {
		if (msg == null) {
			Toast.makeText(this, R.string.msg_success_to_synchronize_data, Toast.LENGTH_SHORT).show();
		} else {
			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(msg);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setNeutralButton("Dropbox", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse("http://www.dropbox.com/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			builder.show();
		}
	}

	TextView dropboxEmailView;
	private CompoundButton dropboxSwitch;
	private CompoundButton dataSyncSwitch;
	private CompoundButton autoUploadSwitch;

	/**
	 * True when the remote properties say their timestamp is in seconds; refreshStatus then marks
	 * the online version as iOS.
	 */
	boolean onlineIsIos;

	/**
	 * Resets the online fields, disables all five action buttons and fills in the local database
	 * time. It stops there if no Dropbox token exists. With a token, it enables upload and
	 * refresh, fetches the account info and loads the remote properties in the background. Only a
	 * load that completes enables sync or app update, and clear.
	 */
	final void refreshStatus() {
		// clear var
		onlineTimestamp = null;
		onlineIsIos = false;

		// clear view
		syncButton.setEnabled(false);
		uploadButton.setEnabled(false);
		clearOnlineButton.setEnabled(false);
		refreshButton.setEnabled(false);
		appUpdateButton.setEnabled(false);
		onlineTimestampView.setText(R.string.not_available);
		uploadedByView.setText(R.string.not_available);
		onlineAppVersionView.setText(R.string.not_available);

		// set current data timestamp
		File file = new File(AppConfig.databaseFile);
		// File.lastModified returns 0 when the database file does not exist.
		localTimestamp = file.lastModified();
		currentTimestampView.setText(FormatUtil.formatDateTimeSeconds(new Date(localTimestamp)));
		currentTimestampView.setTextColor(defaultTextColor);


		// set online data timestamp in background
		onlineTimestampView.setTextColor(defaultTextColor);
		dropboxEmailView.setText(null);

		// Without a token every action button stays disabled, and the online fields keep their
		// not-available text.
		if (!DropboxV2Util.hasAnyToken()) {
			return;
		}

		uploadButton.setEnabled(true);
		refreshButton.setEnabled(true);
		// The result arrives through onAccountInfo.
		new AccountInfoTask(this).execute();

		// task for retrieving online data count
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			// Written on the background thread and read in onPostExecute. When
			// loadRemoteProperties returns null, no online field or button is updated.
			SyncProperties syncProperties = null;
			@Override
			protected Void doInBackground(Void... none) {
				syncProperties = DataSyncExecutor.loadRemoteProperties();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if(syncProperties != null) {
					try {
						onlineTimestamp = syncProperties.getDbTimestamp();
						// Read before the counts, so it is already set even if a later getter
						// throws.
						onlineIsIos = syncProperties.isTimestampInSeconds();
						String version = syncProperties.getAppVersion();
						onlineVersionCode = syncProperties.getAppVersionCode();
						if(onlineIsIos) {
							version = version + " (iOS)";
						}
						onlineAppVersionView.setText(version);

						AppLog.logDebugFormatted(logTag, "app ver online : %d local : %d", onlineVersionCode, localVersionCode);
						AppLog.logDebugFormatted(logTag, "online : %d  local : %d", onlineTimestamp, localTimestamp);

						// Colours the newer side red. For example, online 2000 against local 1500
						// reddens the online time, and equal times keep the default colours reset
						// by refreshStatus.
						if (onlineTimestamp.longValue() != localTimestamp.longValue()) {
							if(onlineTimestamp > localTimestamp) {
								// newer(online)
								onlineTimestampView.setTextColor(Color.RED);
							} else {
								// newer(local)
								currentTimestampView.setTextColor(Color.RED);
							}
						}
						// If the online data cannot be imported by this app version, the online
						// version turns red and only app update is enabled. Otherwise download is
						// enabled.
						if(!DataSyncExecutor.isOnlineDataImportable(DataSyncActivity.this, onlineIsIos, onlineVersionCode)) {
							onlineAppVersionView.setTextColor(Color.RED);
							appUpdateButton.setEnabled(true);
						} else {
							syncButton.setEnabled(true);
						}

						onlineCustomerCount = syncProperties.getCustomerRecordCount();
						onlineBookingCount = syncProperties.getBookingRecordCount();
						onlineTimestampView.setText(FormatUtil.formatDateTimeSeconds(new Date(onlineTimestamp)));
						uploadedByView.setText(syncProperties.getDeviceName());
						clearOnlineButton.setEnabled(true);
					} catch (NumberFormatException e) {
						if (BaseApplication.debuggable) {
							e.printStackTrace();
						}
					}
				}
				// Dismisses the progress shown in onPreExecute whether or not the properties were
				// loaded.
				dismissProgress();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressWithMessage(getString(R.string.msg_refresh_data_cont));
			}
		};
		// Uses the thread pool executor instead of the serial executor behind execute(), so this
		// load can run alongside tasks started with execute().
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void initLayout() {
		setTitle(R.string.data_sync);
		setContentView(R.layout.data_sync);

		deviceNameField = (EditText) findViewById(R.id.device_name);
		Button deviceNameButton = (Button) findViewById(R.id.update_device_name);
		uploadButton = (Button) findViewById(R.id.upload_current_data);
		uploadButton.setOnClickListener(uploadListener);

		syncButton = (Button) findViewById(R.id.sync_with_online_data);
		syncButton.setOnClickListener(syncListener);

		clearOnlineButton = (Button) findViewById(R.id.clear_online_data);
		clearOnlineButton.setOnClickListener(clearListener);

		refreshButton = (Button) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshStatus();
			}
		});

		appUpdateButton = (Button) findViewById(R.id.app_update);
		appUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtil.openOwnAppInPlayStore(DataSyncActivity.this);
			}
		});

		localAppVersionView = (TextView) findViewById(R.id.local_app_version);
		PackageManager pm = getPackageManager();
		try {
			// If the lookup throws, the version text stays unset and localVersionCode keeps its
			// default of 0.
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			localVersionCode = packageInfo.versionCode;
			localAppVersionView.setText(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		onlineAppVersionView = (TextView) findViewById(R.id.online_app_version);


		currentTimestampView = (TextView) findViewById(R.id.current_data_timestamp);
		onlineTimestampView = (TextView) findViewById(R.id.online_data_timestamp);
		defaultTextColor = currentTimestampView.getTextColors().getDefaultColor(); //store default text color (to reset color)

		uploadedByView = (TextView) findViewById(R.id.uploaded_by);

		deviceNameField.setText(Preferences.getDeviceNameForSync());
		deviceNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name is rejected with an error; otherwise the name is saved to
				// preferences.
				if (FormatUtil.isEmpty(deviceNameField)) {
					showError(getString(R.string.msg_mandate_common, getString(R.string.device_name)));
					return;
				}
				Preferences.setDeviceNameForSync(deviceNameField.getText().toString());
				Toast.makeText(DataSyncActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
			}
		});

		dropboxSwitch = (CompoundButton) findViewById(R.id.switch_dropbox_link);
		// Unlinking refreshes the status, which clears the online fields and disables the buttons.
		dropboxSwitch.setOnCheckedChangeListener(DropboxV2Util.createDbLinkListener(this, new DropboxV2Util.UnlinkCallback() {
			@Override
			public void onUnlinked() {
				refreshStatus();
			}
		}));
		dropboxEmailView = (TextView) findViewById(R.id.db_email);

		// The cover is made clickable and is shown while multi-device sync is off and hidden when
		// it is on.
		LinearLayout cover = (LinearLayout) findViewById(R.id.cover);
		cover.setClickable(true);
		if(Preferences.isUseMultiDeviceSync()) {
			cover.setVisibility(View.GONE);
		} else {
			cover.setVisibility(View.VISIBLE);
		}

		dataSyncSwitch = (CompoundButton) findViewById(R.id.switch_data_sync_enable);
		dataSyncSwitch.setChecked(Preferences.isUseMultiDeviceSync());
		dataSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning sync off also unchecks auto upload. If auto upload was on, this fires
				// that switch's listener, which saves the flag and cancels the timer.
				if(!isChecked) {
					cover.setVisibility(View.VISIBLE);
					autoUploadSwitch.setChecked(false);
				} else {
					cover.setVisibility(View.GONE);
				}
				Preferences.setUseMultiDeviceSync(isChecked);
				refreshStatus();
			}
		});

		// auto upload
		autoUploadSwitch = (CompoundButton) findViewById(R.id.switch_auto_upload_enable);
		autoUploadSwitch.setChecked(Preferences.isAutoDataUploadFlg());
		autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.setAutoDataUploadFlg(isChecked);
				AppLog.logDebugFormatted(logTag, "auto upload set to %b", Preferences.isAutoDataUploadFlg());
				// Checking starts the auto-upload timer and unchecking cancels it, right after the
				// flag is saved.
				if(isChecked) {
					((BaseApplication)getApplication()).startAutoUploadTimer();
				} else {
					((BaseApplication)getApplication()).cancelAutoUpload();
				}
			}
		});

		uploadIntervalSpinner = (Spinner) findViewById(R.id.spinner_upload_interval);
		// Each entry is both the spinner label and the number of minutes. A saved value not in
		// this list makes getPosition return -1.
		final String[] intervals = {"1", "5", "10", "15", "30", "60"};
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_textview, intervals);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		uploadIntervalSpinner.setAdapter(dataAdapter);
		uploadIntervalSpinner.setSelection(dataAdapter.getPosition(Integer.toString(Preferences.getAutoDataUploadIntervalMins())));
		uploadIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
				// The timer is restarted only while auto upload is on, so that the new interval is
				// used.
				Preferences.setAutoDataUploadIntervalMins(Integer.parseInt(intervals[position]));
				if(Preferences.isAutoDataUploadFlg()) {
					((BaseApplication)getApplication()).cancelAutoUpload();
					((BaseApplication)getApplication()).startAutoUploadTimer();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		findViewById(R.id.data_sync_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHelp(360000884333L);
			}
		});
	}

	@Override
	protected void refresh() {
		DropboxClientFactory.restoreClient();
		dropboxSwitch.setChecked(DropboxV2Util.hasAnyToken());
		refreshStatus();
	}

	@Override
	public void onAccountInfo(String email) {
		if(email == null) {
			DropboxClientFactory.clearSession();
			refreshStatus();
			showErrorRes(R.string.msg_dropbox_exception_authentication_fail);
			return;
		}
		dropboxEmailView.setText(email);
	}
}
