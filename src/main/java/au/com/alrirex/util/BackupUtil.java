package au.com.alrirex.util;

import org.apache.commons.io.FileUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.admin.BackupRestoreActivity;
import au.com.alrirex.data.DatabaseHelper;
import au.com.alrirex.dao.BaseMgr;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tapgroom.R;

import org.json.JSONObject;

public class BackupUtil {

	private static String TAG = "BackupUtil";
	
	/**
	 * Locale.US keeps the digits ASCII on every device. Example: a backup taken at 14:05:09 gets a
	 * name ending "_140509a.zip"; two backups in the same second to one dir share a name.
	 */
	private static DateFormatter timestampFormat = new DateFormatter("yyyy-MM-dd_HHmmss", Locale.US);
	
	// photo dir name -> archive file name inside the backup
	final static Map<String, String> photoArchiveNames = new HashMap<>();
	static {
		photoArchiveNames.put("customer", "customer_photo.zip");
		photoArchiveNames.put("catalog", "catalog_photo.zip");
		photoArchiveNames.put("drawing", "sr_drawing.zip");
		photoArchiveNames.put("goods", "goods_photo.zip");
		photoArchiveNames.put("expense", "expense_photo.zip");
	}
	
	public static File createBackup() {
		return createBackup(FileUtil.getPrimaryDir().getPath());
	}

	/**
	 * preference.json exists in targetDirPath only while it is archived. The returned File is the
	 * zip in that directory.
	 */
	public static File createBackup(String targetDirPath) {
		
		AppLog.logDebug(TAG, "start backup db");
		List<File> backupFiles = new ArrayList<>();
		backupFiles.add(new File(AppConfig.databaseFile));
		
		backupFiles.add(new File(AppConfig.sharedPrefsDir, "pref_alrirex.xml"));
		
		File prefJson = new File(targetDirPath, "preference.json");
		Preferences.exportPreferencesToFile(prefJson);
		
		backupFiles.add(prefJson);
		
		// archive database file, preference xml and preference json into one zipfile  
		AppLog.logDebug(TAG,"start archive backup files");
		File[] backup = backupFiles.toArray(new File[backupFiles.size()]);
		String zipName = "bu_"+timestampFormat.format(new Date())+"a.zip";
		FileUtil.archiveFiles(backup, targetDirPath, zipName, false);
		prefJson.delete();
		
		return new File(targetDirPath, zipName);
	}

	// check if next backup is necessary, based on last backup date and interval
	public static boolean isAutoBackupDue() {
		// check if autobackup turned on
		AppLog.logDebugFormatted(TAG, "autobackup enabled %b", Preferences.isAutoBackupEnabledFlg());
		if (Preferences.isAutoBackupEnabledFlg()) {
			if (Preferences.getAutoBackupDropboxLastDatetime() == null){
				AppLog.logDebug(TAG, "last backup null,, execute backup,,, ");
				return true;
			}

			// last backup date plus interval days
			Calendar last = new GregorianCalendar();
			last.setTime(Preferences.getAutoBackupDropboxLastDatetime());
			last.add(Calendar.DAY_OF_YEAR, Preferences.getAutoBackupInterval());

			AppLog.logDebugFormatted(TAG,"check if need to backup (auto periodic) last : %s interval: %d days", 
					FormatUtil.formatDateTime(Preferences.getAutoBackupDropboxLastDatetime()), Preferences.getAutoBackupInterval());

			if((new Date()).after(last.getTime())){
				AppLog.logDebug(TAG, "need to backup");
				return true;				
			}
		}
		AppLog.logDebug(TAG, "NO need to backup");
		return false;
	}

	// Upload backup file to DropBox. includes image sync
	public static void startOnlineBackup(final Context context, boolean includePhoto){
		
		// The busy flags are cleared only in the job's finally block, so any new path that sets
		// uploadInProgress must reach that block or later backups and syncs are skipped.
		if (BaseApplication.uploadInProgress || BaseApplication.syncInProgress) {
			// already running upload
			AppLog.logDebug(TAG, "online backup/sync already running,,,,");
			return;
		}
		BaseApplication.uploadInProgress = true;
		
		// Created on the calling thread so results can be posted back to it; the no-argument
		// Handler needs a Looper on this thread, so call this from the UI thread when passing a
		// BackupRestoreActivity.
		final Handler handler = new Handler();
		
		Runnable backupJob = new Runnable() {
			public void run() {
				// createBackup writes the zip into the primary dir, and the upload and the delete
				// in finally rebuild that same path from its name, so all three must agree on the
				// directory.
				File backupFile = BackupUtil.createBackup();
				try {
					AppLog.logDebug(TAG, "start backup on thread");
					// In background Thread
					DropboxV2Util.chunkedUploadFile(new File(FileUtil.getPrimaryDir(), backupFile.getName()), "/", DropboxClientFactory.getClient());
			
					// Recorded only after the upload returns without an exception; isAutoBackupDue
					// and showBackupReminder both read this value.
					Preferences.setAutoBackupDropboxLastDatetime(new Date());
					// completion  for upload
					// if called from UI, notify the activity, otherwise show notification
					if (context instanceof BackupRestoreActivity) { // UI triggered
						handler.post(new Runnable() {
							public void run() {
								((BackupRestoreActivity)context).onDropboxLinked(backupFile.getName());
							}
						});
					}
					else { // not triggered from UI
						if (Preferences.isAutoBackupNotifyWhenCompleteFlg()) {
							String CHANNEL_ID = AppConfig.notificationChannelId;
							final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
							notiBuilder.setAutoCancel(true);
				            notiBuilder.setTicker(context.getString(R.string.noti_title_auto_backup_complete));
				            notiBuilder.setContentTitle(context.getString(R.string.noti_title_auto_backup_complete));
				            notiBuilder.setContentText(context.getString(R.string.msg_online_backup_succeeded, backupFile.getName()));
							notiBuilder.setSmallIcon(R.drawable.logo_icon);
							notiBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_icon));
				
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							// Channels exist only from Android O; creating a channel with an id
							// that already exists does not add a second one, so repeating this on
							// every notify is harmless.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								int importance = NotificationManager.IMPORTANCE_DEFAULT;
								NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), importance);
								notificationChannel.setLightColor(Color.GREEN);
								notificationChannel.enableVibration(true);
								notificationManager.createNotificationChannel(notificationChannel);
							}
							// Success and failure share id 1, so a newer result replaces the older
							// notification.
							notificationManager.notify(1, notiBuilder.build());
						}
					}
				}
				
			// connection failed for some reason 
			// if called from UI, show dialog, otherwise show notification
			catch (DbxException | IOException | InterruptedException e) {
				AppLog.logDebug(TAG, e.toString());
				final String errorMessage;
				// no error code available, so matching on the error string
				if (e.toString().contains("401") || e.toString().contains("403")) {
					errorMessage = context.getString(R.string.msg_dropbox_exception_authentication_fail);
					// disable further backup 
					Preferences.setAutoBackupEnabledFlg(false); 
					
					DropboxClientFactory.clearSession();
				}
				// insufficient storage space 
				else if (e.toString().contains("507")){
					errorMessage = context.getString(R.string.msg_dropbox_exception_storage_shortage);
				}
				else if (e.toString().contains("insufficient_space")){
					errorMessage = context.getString(R.string.msg_dropbox_exception_storage_shortage);					
				}
				else {
					errorMessage = context.getString(R.string.msg_dropbox_exception_unexpected);
				}
				
				// backup failed dialog for UI triggered connection, notification otherwise
				if(context instanceof BackupRestoreActivity){
					handler.post(new Runnable() {
						public void run() {
							((BackupRestoreActivity)context).showBackupFailedDialog(errorMessage+"\n\n"+e.getMessage());
						}
					});
				}
				else{
					String CHANNEL_ID = AppConfig.notificationChannelId;
					final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
					notiBuilder.setAutoCancel(true);
			        notiBuilder.setTicker(context.getString(R.string.noti_title_auto_backup_failed));
			        notiBuilder.setContentTitle(context.getString(R.string.noti_title_auto_backup_failed));
			        notiBuilder.setContentText(errorMessage);
					notiBuilder.setSmallIcon(R.drawable.logo_icon);
					notiBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_icon));
		
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						int importance = NotificationManager.IMPORTANCE_DEFAULT;
						NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), importance);
						notificationChannel.setLightColor(Color.GREEN);
						notificationChannel.enableVibration(true);
						notificationManager.createNotificationChannel(notificationChannel);
					}
					notificationManager.notify(1, notiBuilder.build());
				}
			}
			finally {
				// Nested finally so the busy flag is cleared even if the delete throws.
				try{
					// delete temporary backup file 
					new File(FileUtil.getPrimaryDir(), backupFile.getName()).delete();				
				}
				finally{
					BaseApplication.uploadInProgress = false;					
				}
			}
			}
		}; 

		// The photo upload below is started on the calling thread right away, without waiting for
		// the backup job.
		new Thread(backupJob).start();
		
		if (includePhoto) {
			// image sync 
			ImageSyncUtil.uploadAllImages();
		}
	}
	
	/**
	 * Shows at most one reminder per 14 days, and only when auto backup is off, the last Dropbox
	 * backup is older than 14 days or absent, and the install is more than 14 days old.
	 */
	public static void showBackupReminder(final Context context) {
		if (Preferences.isAutoBackupEnabledFlg()) {
			// skip when backup is set
			AppLog.logDebug(TAG, "Autobackup enabled");
			return;
		}
		Calendar twoWeeksEarlier = Calendar.getInstance();
		twoWeeksEarlier.add(Calendar.DAY_OF_YEAR, -14);
		if (Preferences.getLastBackupRemindDate() != null && twoWeeksEarlier.getTime().before(Preferences.getLastBackupRemindDate())) {
			// if last reminder date is within 2 weeks 
			AppLog.logDebug(TAG, "2 wks within last backup reminder");
			return;
		}
		
		if (Preferences.getAutoBackupDropboxLastDatetime() != null && twoWeeksEarlier.getTime().before(Preferences.getAutoBackupDropboxLastDatetime())) {
			// if last backup date is within 2 weeks 
			AppLog.logDebug(TAG, "2 wks within last local backup");
			return;
		}
		
		if (twoWeeksEarlier.getTime().before(new Date(SystemTimeUtil.getFirstInstallTime(context)))) {
			// do not show for first 2 weeks
			AppLog.logDebug(TAG, "2 wks within install");
			return;
		}
		
		HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(context);
		builder.setTitle(R.string.warning);
        final String lastBackup = Preferences.getAutoBackupDropboxLastDatetime() == null ? "N/A" : FormatUtil.formatDate(Preferences.getAutoBackupDropboxLastDatetime());
        // The message string is treated as HTML.
        builder.setMessage(Html.fromHtml(context.getString(R.string.msg_backup_remind, lastBackup)));
        builder.setPositiveButton(R.string.not_now, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
            }
        });
        builder.setNeutralButton(R.string.setup, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(context, BackupRestoreActivity.class);
				context.startActivity(intent);
				}
			});
        builder.setCancelable(true);
        builder.show();
        
        // Stored regardless of which button is chosen, so the 14-day wait applies even after "not
        // now".
        Preferences.setLastBackupRemindDate(new Date());
	}

	/**
	 * Extracts into dataDir/tmp/extract. Any inner .zip marks an Android backup (db.zip, photo
	 * zips, prefs.zip); otherwise it is read as an iOS backup. Returns false for a newer schema,
	 * and the temp dir is removed on every path.
	 */
	public static boolean restoreFromArchive(File archive) throws IOException {
		// extract db & photo zip
		String tempPath = BaseApplication.dataDir + "/tmp/extract";
		try {
			AppLog.logDebug(TAG, "Restore... ");
			File targetDir = new File(tempPath);
			targetDir.mkdirs();
		
			FileUtil.extractZip(archive,targetDir, true);
			// database file is archived as db.zip, preference as prefs.zip,
			// photo dirs as separate zip files
			AppLog.logDebug(TAG,"db.zip, customer_photo.zip, catalog_photo.zip extracted.");
		
		// a backup without inner zip files is not an android backup (e.g. one from iOS)
		String[] backupFileList = targetDir.list();
		boolean isAlrirexBackup = false;
		for (String element : backupFileList) {
			if (element.endsWith(".zip")) {
				isAlrirexBackup = true;
				break ;
			}
		}
		File prefJsonFile = new File(tempPath, "preference.json");

		if (isAlrirexBackup) {
			AppLog.logDebug(TAG, "start restore database");
			File dbFile = new File(tempPath, "db.zip");
			FileUtil.extractZip(dbFile, new File(tempPath), false); // extract zip file to work dir
	        // database file name is fixed so no need to loop through files
			SQLiteDatabase targetDb = SQLiteDatabase.openDatabase(tempPath+"/alrirex.db", null, SQLiteDatabase.OPEN_READWRITE);
			int targetVersion = targetDb.getVersion();
	        AppLog.logDebugFormatted(TAG, "current db version : tmp db version  %d : %d", DatabaseHelper.getDatabaseVersion(), targetVersion);
	        targetDb.close();
	        // Only a backup from a newer schema is refused, and then the live database and
	        // preferences are left as they were. Equal or older versions go on and are upgraded
	        // when the helper opens them below.
	        if (DatabaseHelper.getDatabaseVersion() < targetVersion) {
	        	return false; // need to return to activity 
	        }
	        else {
	        	// db.zip is extracted a second time, now over the live database location.
	        	FileUtil.extractZip(dbFile, new File(AppConfig.databasesDir), false); // extract database to final location					
	        	AppLog.logDebug(TAG, "database restored");
	        }
	        
	        // restore photo dirs
	        // "customer", "catalog", "drawing", "goods", "expense"
			for (String photoType : photoArchiveNames.keySet()) {
				String archiveName = photoArchiveNames.get(photoType);
					AppLog.logDebugFormatted(TAG,"start restore %s photo", photoType);
					File archivedFile = new File(tempPath, archiveName);
		
					File photoDir = new File(AppConfig.filesDir+"/"+photoType);
					if (!photoDir.exists()) {
						photoDir.mkdir();
					}
					
					FileUtil.extractZip(archivedFile, photoDir, true);
					AppLog.logDebugFormatted(TAG, "%s photo restored", photoType);
				}
				
			// restore preference xml file
			AppLog.logDebug(TAG,"start restpre preference");
			FileUtil.extractZip(new File(tempPath, "prefs.zip"), new File(AppConfig.sharedPrefsDir), false);
			AppLog.logDebug(TAG,"preference restored");
			prefJsonFile.delete();
		}
		
		// restore iOS generated .zip backup file
		else {
			AppLog.logDebug(TAG,"extract backup file from iOS");
			File alrirex2File = new File (tempPath, "alrirex2.db");
			File alrirexFile = new File (tempPath, "alrirex.db");

			// iOS backups may name the database alrirex2.db. It is renamed so the steps below
			// need only alrirex.db.
			if (alrirex2File.exists()) {
				AppLog.logDebug(TAG, "alrirex2.db found, rename to alrirex.db");
				FileUtils.copyFile(alrirex2File, alrirexFile);
				alrirex2File.delete();
			}
	        // adjust the iOS database to match android db  
			DatabaseHelper.prepareMigrationDatabase(alrirexFile);
				
			// copy alrirex.db to the database file location
			File targetFile = new File(AppConfig.databaseFile);
			FileUtils.copyFile(alrirexFile, targetFile);
			alrirexFile.delete();
				
	        // restore photo 
			
			for (String photoType : photoArchiveNames.keySet()) {
				File sourceDir = new File(AppConfig.filesDir+"/"+photoType);
				File unzippedPhoto = new File(tempPath+"/"+photoType); // image temp location (outside ZIP) 
				
				if (sourceDir.exists()) {
					FileUtils.cleanDirectory(sourceDir);
				}
				
				if (unzippedPhoto.exists()) {
					FileUtils.copyDirectory(unzippedPhoto, sourceDir, true);	// copy to destination dir
				}
				
				// Each photo type ends up with a directory even when the backup holds no photos of
				// that type.
				if (!sourceDir.exists()) {
					sourceDir.mkdir();
				}
			}

			// reload preference from JSON
			try {
				String jsonStr = FileUtils.readFileToString(
					new File(tempPath, "preference.json"), "UTF-8"
					);
				JSONObject jsonobj = new JSONObject(jsonStr);
				Preferences.importPreferencesFromJson(jsonobj);
			} catch (Exception e) {
				// fails if iOS json not exist
				AppLog.logDebugFormatted(TAG,"pref json not found --> ok, old backup : %s", e.getMessage());
			}
		}

			// create database helper here to migrate if necessary 
			DatabaseHelper helper = new DatabaseHelper(BaseApplication.getAppContext());
			SQLiteDatabase db = helper.getWritableDatabase();
			BaseMgr.setDatabase(db);
					
			// migrate settings 
			((BaseApplication)BaseApplication.getApplication()).migrateSettings();
			
	        // reinitialise cache
	        AppDataCache.loadAll();
	        
	        return true;
			}
			finally {
				// A cleanup failure is only printed; it never replaces the return value or an
				// exception already thrown.
				try {
						FileUtils.deleteDirectory(new File(tempPath));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	
	/**
	 * Restores the flat layout that createBackup writes (alrirex.db, pref_alrirex.xml,
	 * preference.json). The caller decides which platform produced it; nothing here detects it.
	 */
	public static boolean restoreFromBackup(File backup, boolean isAndroidGeneratedBackup) throws IOException, SQLiteException {
		// extract db & preference files
		String tempPath = BaseApplication.dataDir + "/tmp/extract";
		try {
				AppLog.logDebug(TAG, "Restore... ");
				File targetDir = new File(tempPath);
				targetDir.mkdirs();
				
				FileUtil.extractZip(backup,targetDir, true);
				AppLog.logDebug(TAG,"alrirex.db, preference.xml, preference.json extracted.");
				
				File prefJsonFile = new File(tempPath, "preference.json");
				File dbFile = new File(tempPath, "alrirex.db");
				File targetFile = new File(AppConfig.databaseFile);
				// store save datetime for later adjustment 
				long timestamp = dbFile.lastModified();
				
				// isAndroidGeneratedBackup: restore regular android backup file
				if (isAndroidGeneratedBackup) {
					SQLiteDatabase targetDb = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
					int targetVersion = targetDb.getVersion();
					AppLog.logDebugFormatted(TAG,"current db version : tmp db version  %d : %d", DatabaseHelper.getDatabaseVersion(), targetVersion);
					targetDb.close();
					if (DatabaseHelper.getDatabaseVersion() < targetVersion) {
						return false; // need to return to activity
					}

					// copy alrirex.db to the database file location
					FileUtils.copyFile(dbFile, targetFile);
					AppLog.logDebugFormatted(TAG, "copying to %s", targetFile); 

					AppLog.logDebug(TAG, "database restored");
					AppLog.logDebug(TAG,"start restpre preference");
					// Android backups restore preferences from the XML copy; the JSON is used only
					// for iOS backups.
					FileUtils.copyFile(new File(tempPath, "pref_alrirex.xml"), new File(AppConfig.sharedPrefsDir, "pref_alrirex.xml"));
					AppLog.logDebug(TAG,"preference restored");
					prefJsonFile.delete();
				}
				else {		
					AppLog.logDebug(TAG,"extract backup file from iOS");
					// adjust the iOS database to match android db
					DatabaseHelper.prepareMigrationDatabase(dbFile);

					// copy alrirex.db to the database file location
					FileUtils.copyFile(dbFile, targetFile);
					dbFile.delete();

					// reload preference from JSON
					try {
						String jsonStr = FileUtils.readFileToString(
								prefJsonFile, "UTF-8"
						);
						JSONObject jsonobj = new JSONObject(jsonStr);
						Preferences.importPreferencesFromJson(jsonobj);
					} catch (Exception e) {
						// fails if iOS json not exist
						AppLog.logDebugFormatted(TAG,"pref json not found --> ok, old backup : %s", e.getMessage());
					}
				}
				
				// create database helper here to migrate if necessary
				AppLog.logDebugFormatted(TAG, "db tstamp 1 : %s", FormatUtil.formatDateTimeSeconds(new Date(targetFile.lastModified())));
				DatabaseHelper helper = new DatabaseHelper(BaseApplication.getAppContext());
				SQLiteDatabase db = helper.getWritableDatabase();
				// when db migration is executed they trigger write and timestamp messed up
				BaseMgr.setDatabase(db);

				AppLog.logDebugFormatted(TAG, "db tstamp 2  : %s", FormatUtil.formatDateTimeSeconds(new Date(targetFile.lastModified())));

				// replace timestamp with original one not to confuse backup timestamp
				targetFile.setLastModified(timestamp);
				AppLog.logDebugFormatted(TAG, "db tstamp 3  : %s", FormatUtil.formatDateTimeSeconds(new Date(targetFile.lastModified())));
				// migrate settings
				((BaseApplication)BaseApplication.getApplication()).migrateSettings();
				
		        // reinitialise cache
		        AppDataCache.loadAll();
		        
		        return true;
			}
			finally {
				try {
						FileUtils.deleteDirectory(new File(tempPath));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
}
