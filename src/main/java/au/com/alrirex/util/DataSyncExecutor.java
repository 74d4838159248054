/*
 * Syncs app data through the Dropbox folder /sync_v2. uploadData builds a backup archive and
 * uploads it with a sync.properties description into a random temporary remote folder, then swaps
 * that folder in as /sync_v2. downloadAndRestore fetches the archive from /sync_v2 and restores
 * it. loadRemoteProperties reads the remote description for comparison, and isOnlineDataImportable
 * checks version compatibility. BaseApplication.syncInProgress guards uploads. The local staging
 * folders tmp_ul and tmp_dl are deleted after each run, and image sync follows in the matching
 * direction.
 */
package au.com.alrirex.util;

import org.apache.commons.io.FileUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DataSyncExecutor {

    /**
     * Local staging folders: the upload archive is built in tmp_ul, and downloads land in tmp_dl.
     */
    private final static String tmpUploadDir = BaseApplication.dataDir + "/tmp_ul";
    private final static String tmpDownloadDir = BaseApplication.dataDir + "/tmp_dl";

    private static void uploadProperties(String deviceName, String versionName, long timeStamp, String uploadDir) throws DbxException, IOException {
        // The text carries customer and booking counts that are queried at this call.
        String propString = new SyncProperties(versionName, deviceName, timeStamp).buildPropertiesText();
        // getBytes(String) can throw UnsupportedEncodingException, which is an IOException and
        // propagates to the caller.
        InputStream propStream = new ByteArrayInputStream(propString.getBytes("UTF-8"));
        String filename = "sync.properties";
        DropboxV2Util.uploadStream(propStream, uploadDir, filename, DropboxClientFactory.getClient());
    }

    public static void downloadAndRestore() throws DbxException, IOException {
        // These device-local settings are captured before the restore and written back in finally,
        // so whatever the restore does, they end as they were.
        boolean autoUploadFlg = Preferences.isAutoDataUploadFlg();
        int autoUploadInterval = Preferences.getAutoDataUploadIntervalMins();
        boolean useReminderFlg = Preferences.isAutoReminderUseFlg();
        String deviceNameForSync = Preferences.getDeviceNameForSync();
        boolean autoBackupFlg = Preferences.isAutoBackupEnabledFlg();
        int autoBackupDay = Preferences.getAutoBackupInterval();
        int reminderTarget = Preferences.getAutoReminderMode();

        boolean isRemoteFullArchive = true;
        FileMetadata downloadFile = null;

        try {
            // clean temp dir
            try {
                // Clears files left from an earlier run; a failure here is only logged, so the
                // download still goes ahead.
                FileUtils.deleteDirectory(new File(tmpDownloadDir));
            } catch (IOException e) {
                if (BaseApplication.debuggable) e.printStackTrace();
            }

            // download zip file ---
            List<FileMetadata> dropboxData = DropboxV2Util.listFolder("/sync_v2", DropboxClientFactory.getClient());
            for (FileMetadata data : dropboxData) {
                String filename = data.getName();

                // Takes the first matching file in listing order. A name ending in a.zip is
                // treated as a full archive, e.g. "x_a.zip" gives true; "x_i.zip" gives false.
                if (filename.endsWith("a.zip") || filename.endsWith("i.zip")) {
                    downloadFile = downloadRemoteFile(filename);
                    isRemoteFullArchive = filename.endsWith("a.zip");
                    break;
                }
            }

            if (downloadFile == null) {
                // No matching archive aborts with an IOException; the finally block still restores
                // settings, clears tmp_dl and downloads images.
                throw new IOException();
            }

            //  restore from downloaded backup file
            BackupUtil.restoreFromBackup(new File(tmpDownloadDir, downloadFile.getName()), isRemoteFullArchive);
        } finally {
            Preferences.setAutoDataUploadFlg(autoUploadFlg);
            Preferences.setAutoDataUploadIntervalMins(autoUploadInterval);
            Preferences.setAutoReminderUseFlg(useReminderFlg);
            Preferences.setAutoReminderMode(reminderTarget);
            Preferences.setDeviceNameForSync(deviceNameForSync);
            Preferences.setAutoBackupEnabledFlg(autoBackupFlg);
            Preferences.setAutoBackupInterval(autoBackupDay);

            // delete temp files
            cleanTempFolder(false);

            // downlaod images
            ImageSyncUtil.downloadAllImages();
        }
    }

    private static FileMetadata downloadRemoteFile(String fileName) throws IOException, DbxException {

        FileMetadata downloadFile = null;

        // temp folder for download
        File tmpFolder = new File(tmpDownloadDir);
        AppLog.logDebugFormatted("DataSyncExecutor", "temp folder %s exists : %b", tmpFolder.getName(), tmpFolder.exists());
        if (!tmpFolder.exists()) {
            // Needed because downloadAndRestore has just deleted this folder.
            tmpFolder.mkdirs();
        }

        // remote file path
        String dropboxPath = "/sync_v2/" + fileName;

        try {
            // downloadAndRestore then reads the file from tmpDownloadDir under its remote name.
            downloadFile = DropboxV2Util.downloadFile(dropboxPath, tmpFolder, DropboxClientFactory.getClient());
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            AppLog.logDebugFormatted("DataSyncExecutor", "DbxException on downloading file %s", fileName);
            // Rethrown after logging, so the caller sees the failure and no restore is attempted.
            throw e;
        }
        return downloadFile;
    }

    /**
     * upload data for sync. It contains files / db / sync.properties
     */
    public static void uploadData(String deviceName, String versionName) throws DbxException, IOException {

        // Returns without uploading and without an exception while another sync or upload runs.
        if (BaseApplication.syncInProgress || BaseApplication.uploadInProgress) {
            AppLog.logDebug("DataSyncExecutor", "another upload sync / backup process runnning.");
            return;
        }

        try {
            // Cleared again by cleanTempFolder in finally, whether the upload succeeds or fails.
            BaseApplication.syncInProgress = true;

            // upload into a temp dir, then replace the sync dir with it
            String randomStr = UUID.randomUUID().toString().substring(0, 6);
            String tempTargetDir = "/sync_temp_" + randomStr;

            // The database file's modification time in milliseconds; File.lastModified gives 0 if
            // the file is absent.
            long timestamp = new File(AppConfig.databaseFile).lastModified();

            AppLog.logDebug("DataSyncExecutor", "start uploading process");
            // Both uploads go to the temporary folder first, so a failure in either leaves
            // /sync_v2 as it was.
            uploadFile(BackupUtil.createBackup(tmpUploadDir), tempTargetDir);
            uploadProperties(deviceName, versionName, timestamp, tempTargetDir);

            // delete sync folder
            try {
                // Deletion can fail, for example on the first upload when no /sync_v2 exists yet;
                // that is ignored so the move can go ahead.
                DropboxV2Util.deleteFile("/sync_v2", DropboxClientFactory.getClient());
            } catch (DbxException e) {
                AppLog.logDebugFormatted("DataSyncExecutor", "sync folder delete failed ---> ok %s", e.getMessage());
            }

            DropboxV2Util.moveFile(tempTargetDir, "/sync_v2", DropboxClientFactory.getClient());

            // Recorded only once the move has succeeded.
            Preferences.setAutoDataUploadLastUploadTime(timestamp);
            AppLog.logDebug("DataSyncExecutor", "end uploading process");
        } finally {
            // delete temp files
            cleanTempFolder(true);
            ImageSyncUtil.uploadAllImages();
        }
    }

    public static SyncProperties loadRemoteProperties() {

        // Returns null on any failure, including a missing file or no Dropbox client.
        SyncProperties remoteProperties = null;

        try {
            Properties properties = DropboxV2Util.loadProperties("/sync_v2/sync.properties", DropboxClientFactory.getClient());
            remoteProperties = new SyncProperties(properties);
        } catch (Exception e) {
            AppLog.logDebug("DataSyncExecutor", "sync.prop not found on dbox");
        }
        return remoteProperties;
    }

    /**
     * Also clears syncInProgress, since both directions end through here.
     */
    private static void cleanTempFolder(boolean uploadTempFlg) {
        // delete temp files
        BaseApplication.syncInProgress = false;

        try {
            FileUtils.deleteDirectory(new File((uploadTempFlg) ? tmpUploadDir : tmpDownloadDir));
        } catch (IOException e) {
            if (BaseApplication.debuggable) e.printStackTrace();
        }
    }

//  upload file //

    private static void uploadFile(File localFile, String remoteDir) throws IOException, DbxException {
        FileMetadata uploadedFile;

        try {
            uploadedFile = DropboxV2Util.uploadFile2(localFile, remoteDir, DropboxClientFactory.getClient()); // v2

            AppLog.logDebugFormatted("DataSyncExecutor", "The uploaded to DB : %s rev : %s", localFile.getName(), uploadedFile.getRev());
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            AppLog.logDebugFormatted("DataSyncExecutor", "DbxException on uploading file %s", localFile);
            throw e;
        }
    }

    public static boolean isOnlineDataImportable(Context context, boolean ios, int onlineVersionCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            boolean importableFlg = false;

            // compare version code by major digit
            if (!ios && packageInfo.versionCode >= onlineVersionCode || ios && packageInfo.versionCode / 10 >= onlineVersionCode / 10)
                importableFlg = true;

            AppLog.logDebugFormatted("DataSyncExecutor", "online data importable ? %b app ver %d online ver %d isIOSData %b ",
                    importableFlg, packageInfo.versionCode, onlineVersionCode, ios);

            return importableFlg;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the data is treated as not importable.
            return false;
        }
    }
}
