/*
 * Manages Dropbox-based backup and restore: a link switch, a manual online backup, restore and
 * delete of backup zips stored in Dropbox, and auto-backup settings persisted through Preferences.
 * On each refresh the Dropbox client is restored and refreshBackupStatus enables or disables the
 * controls by token presence, then fetches the account email asynchronously into onAccountInfo.
 * listBackupFiles fills the shared backupFiles list. Its indices are used by the restore chooser,
 * through selectedBackupIndex, which RestoreExecuteListener reads later, and by the delete dialog,
 * through onConfirm. Restores run in RestoreTask and deletions on a plain thread, and both report
 * back on the UI thread.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.BackupUtil;
import au.com.alrirex.util.FileUtil;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageSyncUtil;
import au.com.alrirex.util.NetworkUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.SystemUtil;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;
import au.com.alrirex.util.dropbox.ListFolderTask;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;
import au.com.alrirex.util.widget.MultiItemSelectDialog;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tapgroom.R;

/**
 * Implements three callbacks: account info from DropboxV2Util, image-sync results from
 * ImageSyncUtil, and row selection from MultiItemSelectDialog. This activity receives each of
 * those async results.
 */
public class BackupRestoreActivity extends BaseActivity
	implements DropboxV2Util.AccountInfoTask.AccountInfoCallback, ImageSyncUtil.ImageSyncListener,
	MultiItemSelectDialog.SelectionListener {

	// for dropbox v2
	private List<FileMetadata> backupFiles;

	// gui elements
	CompoundButton autoBackupSwitch;
	SwitchCompat dropboxLinkSwitch;
	Button restoreAutoBackupButton;
	Button deleteOnlineBackupButton;
	Button onlineBackupNowButton;
	TextView emailText;

	// for database restore
	int selectedBackupIndex;

	// for backup spinner
	Integer[] intervalDays = { 1, 7, 14, 30, 90, 180, 365 };

	/**
	 * Removes every occurrence of backup_ from the name and appends the short size, e.g.
	 * backup_a.zip becomes a.zip followed by its size in parentheses.
	 */
	private String formatBackupName(FileMetadata metadata) {
		return String.format("%s (%s)", metadata.getName().replace("backup_", ""),
			Formatter.formatShortFileSize(this, metadata.getSize()));
	}

	// dropbox - list contents
	private void listBackupFiles(final int mode) {
		showProgressWithMessage(null);
		// mode 0 leads to the restore chooser and mode 1 to the delete dialog; any other value
		// lists the files and shows nothing. The callback replaces backupFiles on each run, so
		// later index lookups refer to the latest listing, and both callbacks dismiss the progress
		// shown above.
		ListFolderTask task = new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.ListFolderCallback() {
			@Override
			public void onResult(List<FileMetadata> listing) {
				dismissProgress();
				backupFiles = new ArrayList<>();
				for (Metadata metadata : listing) {
					AppLog.logDebugFormatted(logTag, "list file : %s", metadata.getName());
					// Keeps only file entries whose lower-cased name ends with zip, so folders and
					// other files never get an index in backupFiles.
					if (metadata instanceof FileMetadata && metadata.getName().toLowerCase().endsWith("zip")) {
						backupFiles.add((FileMetadata) metadata);
					}
				}
				if (backupFiles.size() == 0) {
					showErrorRes(R.string.msg_no_backup_file);
				} else {
					if (mode == 0) {
						showRestoreDialog(backupFiles);
					} else if (mode == 1) {
						showDeleteDialog();
					}
				}
			}

			@Override
			public void onError(Exception e) {
				// A listing failure shows the same no-backup message as an empty folder, as info
				// rather than error.
				AppLog.logDebugFormatted(logTag, "listFolderFailed : %s", e.getMessage());
				showInfoRes(R.string.msg_no_backup_file);
				dismissProgress();
			}
		});
		task.execute("");
	}

	// dropbox - show dialog to select and restore backup file
	private void showRestoreDialog(List<FileMetadata> metadatas) {
		HeaderAlertDialogBuilder dialog = new HeaderAlertDialogBuilder(this);
		List<String> names = new ArrayList<>();
		for (FileMetadata metadata : metadatas) {
			names.add(formatBackupName(metadata));
		}
		// matches the initially checked item
		selectedBackupIndex = 0;
		dialog.setTitle(R.string.select_backup_to_restore);
		// A tap only records the index; nothing is restored until the positive button is pressed.
		dialog.setSingleChoiceItems(names.toArray(new String[metadatas.size()]), 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AppLog.logDebug(logTag, Integer.toString(i));
				selectedBackupIndex = i;
			}
		});
		// RestoreConfirmListener gets this same list, so selectedBackupIndex indexes the rows
		// shown here.
		dialog.setPositiveButton(R.string.restore, new RestoreConfirmListener(this, metadatas));
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		dialog.create().show();
	}

	// dropbox - show dialog to select and delete backup file
	private void showDeleteDialog() {
		// Rows are built in backupFiles order, so each row position reported to onConfirm is also
		// an index into backupFiles.
		List<List<String>> datas = new ArrayList<>();
		for (FileMetadata metadata : backupFiles) {
			List<String> data = new ArrayList<>();
			data.add(metadata.getName().replace("backup_", ""));
			data.add(Formatter.formatShortFileSize(this, metadata.getSize()));
			datas.add(data);
		}
		// Two columns, the name without the backup_ prefix and the size, with width weights 1 and
		// 0.5; the chosen rows come back through onConfirm.
		MultiItemSelectDialog.newInstanceWithWeights(
			datas, new String[] {
				getString(R.string.name), getString(R.string.size)},
			new float[] { 1, 0.5f }, R.string.delete, false, this)
			.show(getSupportFragmentManager(), "test");
	}

	// called by imageSync when online backup is completed
	@Override
	public void onSyncFinished(boolean success) {
		AppLog.logDebugFormatted(logTag, "imageSync For onlineBakupCompleted : %b", success);
		// On success, refreshBackupStatus also dismisses the progress shown when the backup
		// started; on failure, showBackupFailedDialog dismisses it.
		if (success) {
			showInfo(getString(R.string.completed));
			refreshBackupStatus();
		} else {
			showBackupFailedDialog(getString(R.string.failed));
		}
	}

	@Override
	protected void initLayout() {

		setTitle(R.string.backup_restore);
		setContentView(R.layout.admin_backup);

		// link with dropbox
		dropboxLinkSwitch = (SwitchCompat) findViewById(R.id.switch_dropbox_link);
		// Unlinking from the switch refreshes status, so the dependent controls are disabled and
		// the auto-backup flag is cleared.
		SwitchCompat.OnCheckedChangeListener onCheckedChangeListener = DropboxV2Util.createDbLinkListener(BackupRestoreActivity.this,
			new DropboxV2Util.UnlinkCallback() {
				@Override
				public void onUnlinked() {
					refreshBackupStatus();
				}
			});
		dropboxLinkSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

		// online backup now
		onlineBackupNowButton = (Button) findViewById(R.id.online_backup_now);
		onlineBackupNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Refuses while an upload or sync is running or a sync was recent, before any
				// progress is shown.
				if (isBackupBusy()) {
					return;
				}

				if (NetworkUtil.checkNetworkAvailable(BackupRestoreActivity.this, true)) {
					showProgressWithMessage(getString(R.string.msg_backup_running));
					BackupUtil.startOnlineBackup(BackupRestoreActivity.this, false);
				}
			}
		});

		// button - restore from auto backup file
		restoreAutoBackupButton = (Button) findViewById(R.id.button_restore_from_auto_backup_file);
		restoreAutoBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isBackupBusy()) {
					return;
				}
				listBackupFiles(0);
			}
		});

		// switch - automatic backup
		autoBackupSwitch = (CompoundButton) findViewById(R.id.switch_automatic_backup);
		// The stored value is applied before the listener is attached, so loading the screen does
		// not write it back. Later programmatic setChecked calls, as in refreshBackupStatus, do
		// trigger the listener.
		autoBackupSwitch.setChecked(Preferences.isAutoBackupEnabledFlg());
		autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				AppLog.logDebugFormatted(logTag, "checked changed %b", b);
				Preferences.setAutoBackupEnabledFlg(b);
			}
		});

		// cb - auto backup wifi only
		final CheckBox wifiOnly = (CheckBox) findViewById(R.id.cb_auto_backup_wifi_only);
		wifiOnly.setChecked(Preferences.isAutoBackupWifiOnly());
		wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.setAutoBackupWifiOnly(isChecked);
			}
		});

		// cb - notify when backup complete
		final CheckBox notifyComplete = (CheckBox) findViewById(R.id.cb_notify_auto_backup_complete);
		notifyComplete.setChecked(Preferences.isAutoBackupNotifyWhenCompleteFlg());
		notifyComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.setAutoBackupNotifyWhenCompleteFlg(isChecked);
			}
		});

		// spinner - backup interval
		int defaultDate = Preferences.getAutoBackupInterval();
		Spinner spinner = (Spinner) findViewById(R.id.auto_backup_interval);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_dropdown_item,
			getResources().getStringArray(R.array.auto_backup_interval));
		spinner.setAdapter(adapter);
		// intervalDays must line up with the auto_backup_interval string array. The stored day
		// count becomes a position, e.g. 30 gives 3, and a value not in intervalDays gives -1.
		spinner.setSelection(Arrays.asList(intervalDays).indexOf(defaultDate));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Maps the chosen position back to days, e.g. position 2 stores 14.
				Preferences.setAutoBackupInterval(intervalDays[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// button - delete online backup
		deleteOnlineBackupButton = (Button) findViewById(R.id.button_delete_online_backup_file);
		deleteOnlineBackupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Lists files in delete mode; the chosen files arrive in onConfirm.
				listBackupFiles(1);
			}
		});

		emailText = (TextView) findViewById(R.id.db_email);
		// show button to reset last backup date only for debug

		Button clearLastBackupDate = (Button) findViewById(R.id.clear_last_backup_date);
		// Visible only in debuggable builds. Clearing the last backup time makes the status line
		// show not_available after the refresh.
		clearLastBackupDate.setVisibility(BaseApplication.debuggable ? View.VISIBLE : View.GONE);
		clearLastBackupDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Preferences.setAutoBackupDropboxLastDatetime(null);
				refreshBackupStatus();
			}
		});
	}

	@Override
	protected void refresh() {
		super.refresh();

		AppLog.logDebug(logTag, "onResume");
		// Restores the Dropbox client before refreshBackupStatus, so the account lookup it may
		// start has a client to use.
		DropboxClientFactory.restoreClient();
		refreshBackupStatus();
	}

	@Override
	public void onAccountInfo(String email) {
		// A null email is treated as an authentication failure: status is rebuilt and an error
		// shown. Otherwise the email fills the field that refreshBackupStatus cleared.
		if (email == null) {
			refreshBackupStatus();
			showErrorRes(R.string.msg_dropbox_exception_authentication_fail);
		} else {
			emailText.setText(email);
		}
	}

	@Override
	public void onConfirm(SparseBooleanArray items) {
		final List<FileMetadata> selectedFiles = new ArrayList<>();

		// Only keys whose value is true count as selected; each key is a row position and so an
		// index into backupFiles.
		for (int i = 0; i < items.size(); i++) {
			if (items.valueAt(i)) {
				int j = items.keyAt(i);
				AppLog.logDebugFormatted(logTag, "selected pos : %d", j);
				selectedFiles.add(backupFiles.get(j));
			}
		}

		if (selectedFiles.size() == 0) {
			showError(getString(R.string.msg_common_select, getString(R.string.file)));
			return;
		}

		// Created here on the UI thread so the worker thread can post its result messages back to
		// it.
		final Handler handler = new Handler();

		// delete thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean anyDeleted = false;
				boolean anyFailed = false;

				for (int i = 0; i < selectedFiles.size(); i++) {
					try {
						// Files are addressed by name under the root, e.g. /backup_a.zip.
						String path = "/" + selectedFiles.get(i).getName();
						DropboxV2Util.deleteFile(path, DropboxClientFactory.getClient());
						// Set when at least one delete succeeds. A failed delete is recorded
						// and does not stop the rest.
						anyDeleted = true;
					} catch (DbxException e) {
						e.printStackTrace();
						anyFailed = true;
					}
				}
				// Any failure shows the failed error even if other files were deleted; the deleted
				// toast appears only when every delete succeeded.
				if (anyFailed) {
					handler.post(new Runnable() {
						public void run() {
							showError(getString(R.string.failed));
						}
					});
				} else if (anyDeleted) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(BackupRestoreActivity.this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Upload in progress is checked first and wins over a running or recent sync. Each case shows
	 * its own message and returns true, so callers simply return.
	 */
	boolean isBackupBusy() {
		if (BaseApplication.uploadInProgress) {
			showInfoRes(R.string.msg_backup_already_executing);
			return true;
		} else if (BaseApplication.syncInProgress || BaseApplication.wasSyncedRecently()) {
			showInfoRes(R.string.msg_sync_proc_running);
			return true;
		}
		return false;
	}

	public void onDropboxLinked(String formattedEmail) {
		// Registers this activity as the listener, so the upload's results arrive through the
		// ImageSyncListener methods here.
		ImageSyncUtil.uploadAllImagesWithListener(this);
	}

	public void showBackupFailedDialog(String errorMessage) {
		AppLog.logDebugFormatted(logTag, "onlineBakupFailed : %s", errorMessage);
		// Not cancelable, so the user must press OK or the Dropbox button, which opens the Dropbox
		// site with ACTION_VIEW. Progress is dismissed after the dialog is shown.
		final HeaderAlertDialogBuilder dialog = new HeaderAlertDialogBuilder(this);
		dialog.setTitle(R.string.error);
		dialog.setMessage(errorMessage);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		dialog.setNeutralButton("Dropbox", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://www.dropbox.com/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		dialog.show();
		dismissProgress();
	}

	public void refreshBackupStatus() {
		//last backup date time
		TextView lastBackupDate = (TextView) findViewById(R.id.last_auto_backup_datetime);
		AppLog.logDebug(logTag, "last backup : " + Preferences.getAutoBackupDropboxLastDatetime());
		// A null stored time shows not_available; otherwise FormatUtil formats it.
		String lastBackup = Preferences.getAutoBackupDropboxLastDatetime() == null ?
			getString(R.string.not_available) : FormatUtil.formatDateTime(Preferences.getAutoBackupDropboxLastDatetime());
		lastBackupDate.setText(getString(R.string.last_backup, lastBackup));

		// enable or disable auto backup switch by availability of dropbox user
		boolean hasDropboxToken = DropboxV2Util.hasAnyToken();
		dropboxLinkSwitch.setChecked(hasDropboxToken);
		autoBackupSwitch.setEnabled(hasDropboxToken);
		restoreAutoBackupButton.setEnabled(hasDropboxToken);
		onlineBackupNowButton.setEnabled(hasDropboxToken);
		deleteOnlineBackupButton.setEnabled(hasDropboxToken);

		// Cleared each time and refilled by onAccountInfo once the account lookup returns.
		emailText.setText(null);
		if (!hasDropboxToken) {
			// Without a token, auto backup is switched off both on screen and in stored
			// preferences.
			autoBackupSwitch.setChecked(false);
			Preferences.setAutoBackupEnabledFlg(false);
		} else {
			// Runs on the thread pool executor so it does not queue behind other AsyncTasks on the
			// default serial executor.
			new DropboxV2Util.AccountInfoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		dismissProgress();
	}

	// dropbox - restore from backup file
	class RestoreTask extends AsyncTask<File, Void, Boolean> {

		/**
		 * Must be an Activity: onPostExecute casts it to check isFinishing before showing the
		 * error dialog.
		 */
		Context context;

		public RestoreTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(File... params) {
			// params[0] carries only the Dropbox name. The file is downloaded into the primary
			// directory under that name and then restored. Any exception leaves success false, and
			// the finally block deletes the local copy either way.
			boolean success = false;
			File backupFile = null;

			try {
				// download file from dropbox
				File primaryDir = FileUtil.getPrimaryDir();
				backupFile = new File(primaryDir, params[0].getName());
				DropboxV2Util.downloadFile("/" + params[0].getName(), primaryDir, DropboxClientFactory.getClient());
				// Names starting with backup_ go through restoreFromArchive; others go through
				// restoreFromBackup, with the flag true when the name ends in a.zip. Only that
				// second path downloads all images, and only after success.
				if (backupFile.getName().startsWith("backup_")) {
					success = BackupUtil.restoreFromArchive(backupFile);
				} else {
					success = BackupUtil.restoreFromBackup(backupFile, backupFile.getName().endsWith("a.zip"));
					if (success) {
						ImageSyncUtil.downloadAllImages();
					}
				}
				// Reached only when the download and restore threw nothing, whatever their result.
				Preferences.setStoredSir(false);
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (backupFile != null) {
					backupFile.delete();
				}
			}
			return success;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download; onPostExecute dismisses this progress on
			// both outcomes.
			showProgressWithMessage(getString(R.string.msg_restore_running));
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (success) {
				showInfoRes(R.string.msg_restore_completed);
			} else {
				// The failure message combines unsupported format, update advice and a disk space
				// check; Update opens this app's store listing.
				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(this.context);
				String message = context.getString(R.string.msg_data_format_not_supported) + "\n" +
					context.getString(R.string.msg_update_app, context.getString(R.string.app_name)) + "\n\n" +
					getString(R.string.msg_check_disk_space);
				builder.setMessage(message);
				builder.setTitle(R.string.error);
				builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SystemUtil.openOwnAppInPlayStore(BackupRestoreActivity.this);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.setCancelable(false);

				Dialog errDialog = builder.create();
				// Skips the dialog when the activity is finishing, so no window is shown for a
				// closing activity.
				if (errDialog != null && !((Activity) context).isFinishing()) {
					errDialog.show();
				}
			}
			dismissProgress();
		}
	}

	@Override
	public void onImageDownloaded(File image) {
		// dummy for single image download callback
	}

	@Override
	public void onCancel() {
		// do nothing
	}
}
