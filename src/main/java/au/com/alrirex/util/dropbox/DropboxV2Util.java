/*
 * Wraps Dropbox v2 calls for the app: token checks backed by Preferences, an app key per flavour,
 * account and space info, single, chunked and batch uploads, downloads, moves, deletes, listings,
 * and linking or unlinking from a switch. Most helpers take a DbxClientV2 from the caller, while
 * fileExists and the two AsyncTask classes fetch the shared one from DropboxClientFactory
 * themselves. Many helpers print a Dropbox or I/O error and rethrow it unchanged. The AsyncTask
 * classes do network work off the main thread and report through callbacks. A rejected token
 * during the account lookup, or an unlink, clears the stored session.
 */
package au.com.alrirex.util.dropbox;

import org.apache.commons.io.FileUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.CompoundButton;

import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.Preferences;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishArg;
import com.dropbox.core.v2.files.UploadSessionFinishBatchJobStatus;
import com.dropbox.core.v2.files.UploadSessionFinishBatchLaunch;
import com.dropbox.core.v2.files.UploadSessionFinishBatchResultEntry;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.IndividualSpaceAllocation;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.dropbox.core.v2.users.TeamSpaceAllocation;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class DropboxV2Util {

	/**
	 * Package-private. DropboxClientFactory.restoreClient uses this check and hasLegacyToken to
	 * choose which stored token to load.
	 */
	static boolean hasShortLiveToken() {
		return Preferences.getDropboxSltCredential() != null;
	}

	static boolean hasLegacyToken() {
		return Preferences.getDropboxAccessToken() != null;
	}

	/**
	 * True when either stored token is present. This says nothing about whether the shared client
	 * has been built yet.
	 */
	public static boolean hasAnyToken() {
		AppLog.logDebugFormatted("DropboxV2Util", "connecting with long live token %b", hasLegacyToken());
		return (hasLegacyToken() || hasShortLiveToken());
	}

	/**
	 * Returns the Dropbox app key for the running flavour, or null for a flavour not listed here.
	 * createDbLinkListener passes this key to Auth.startOAuth2PKCE.
	 */
	public static String getAppKey() {
		if (AppFlavor.isAlriRex()) {
			return "YOUR_DROPBOX_APP_KEY_1";
		} else if (AppFlavor.isTapGroom()) {
			return "YOUR_DROPBOX_APP_KEY_2";
		} else if (AppFlavor.isTapNail()) {
			return "YOUR_DROPBOX_APP_KEY_3";
        } else if (AppFlavor.isTapPosApp()) {
			return "YOUR_DROPBOX_APP_KEY_4";
		} else if (AppFlavor.isTapPosTrial()) {
			return "YOUR_DROPBOX_APP_KEY_5";
		} else if (AppFlavor.isTapBiz()) {
			return "YOUR_DROPBOX_APP_KEY_6";
        } else {
            return null;
        }
	}

	/* Account Functions */
	public static FullAccount getCurrentAccount2(DbxClientV2 client) throws DbxException {
		// Catching and rethrowing leaves any DbxException unchanged, so callers see the same
		// errors as a direct getCurrentAccount call.
		try {
			FullAccount account = client.users().getCurrentAccount();
			return account;
		} catch (DbxException ex) {
			throw ex;
		}
	}

	/**
	 * Fetches the account email and space usage in the background. On success it hands the
	 * callback a string of the form [email (used/allocated)], with both sizes formatted by
	 * FormatUtil.
	 */
	public static class AccountInfoTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Both fields are written in doInBackground and read in onPostExecute. Each stays null if
		 * the lookup fails before reaching it.
		 */
		String email = null;
		String usageSummary = null;

		AccountInfoCallback callback;
		public interface AccountInfoCallback {
			void onAccountInfo(String result);
		}

		public AccountInfoTask(AccountInfoCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
			try {
				FullAccount account = DropboxV2Util.getCurrentAccount2(DropboxClientFactory.getClient());
				email = account.getEmail();
				SpaceUsage space = DropboxClientFactory.getClient().users().getSpaceUsage();
				SpaceAllocation allocation = space.getAllocation();
				// Stays 0 when the allocation is neither individual nor team.
				long allocated = 0;
				if (allocation.isIndividual()) {
					IndividualSpaceAllocation detail = allocation.getIndividualValue();
					allocated = detail.getAllocated();
				} else if (allocation.isTeam()) {
					TeamSpaceAllocation detail = allocation.getTeamValue();
					allocated = detail.getAllocated();
				}
				long used = space.getUsed();
				this.usageSummary = String.format("%s/%s", FormatUtil.formatFileSize(used), FormatUtil.formatFileSize(allocated));
				
				AppLog.logDebugFormatted("DropboxV2Util", "DBX account info %s %s %s %s", account.getName(), account.getEmail(), account.getAccountId(), account.getAccountType().name());
				AppLog.logDebugFormatted("DropboxV2Util", "allocation %s/%s", FileUtils.byteCountToDisplaySize(used), FileUtils.byteCountToDisplaySize(allocated));

			} catch (Exception ex) {
				ex.printStackTrace();
				if(ex instanceof InvalidAccessTokenException){
					return false;
				} else if(ex instanceof IllegalArgumentException) {
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// False means the token was rejected: the stored session is wiped and the callback
			// receives null.
			if(!success) {
				DropboxClientFactory.clearSession();
				callback.onAccountInfo(null);
			} else if (this.email != null) {
				callback.onAccountInfo(String.format("[%s (%s)]",email, usageSummary));
			}
		}
	}

	/* File and Folder Functions */
	public static FileMetadata downloadFile(String remoteFilePath, File localFolder, DbxClientV2 client) throws DbxException, IOException {
		AppLog.logDebugFormatted("DropboxV2Util", "downloadFile : remoteFilePath %s localFolder %s", remoteFilePath , localFolder.getPath());
		
		// Keeps only the last segment of the remote path, e.g. /backup/data.db is saved as data.db
		// inside localFolder.
		File localFile = new File(localFolder, (new File(remoteFilePath)).getName());
        OutputStream outputStream = null;

		// Creates the folder if it is missing. An existing path that is not a directory is
		// rejected before any network call.
		if(!localFolder.exists()) {
			if (!localFolder.mkdirs()) {
				throw new RuntimeException("Unable to create directory: " + localFolder);
			}
		} else if (!localFolder.isDirectory()) {
			throw new IllegalStateException("Download path is not a directory: " + localFolder);
		}

		try {
            DbxDownloader<FileMetadata> downloader = client.files().download(remoteFilePath);
            FileMetadata downloadedMetaData = downloader.getResult();

            AppLog.logDebugFormatted("DropboxV2Util", "downloadMetadata: %s size : %d", downloadedMetaData.toString(), downloadedMetaData.getSize());

            // A zero-size remote file writes nothing: no local file is created and the downloader
            // is only closed.
            if (downloadedMetaData.getSize() > 0) {
                outputStream = new FileOutputStream(localFile);
                downloader.download(outputStream);
                // Sets the local timestamp to the remote client-modified time. It falls back to
                // the server-modified time, then to the current time.
                localFile.setLastModified(downloadedMetaData.getClientModified() != null ? downloadedMetaData.getClientModified().getTime() : (downloadedMetaData.getServerModified() != null ? downloadedMetaData.getServerModified() : new Date()).getTime());
                AppLog.logDebugFormatted("DropboxV2Util", "file downloaded set time %s", FormatUtil.formatDateTimeSeconds(new Date(localFile.lastModified())));
            } else {
                downloader.close();
            }
            return downloadedMetaData;
		} catch (DbxException | IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// The local output is closed in finally, so its handle is released even when the
			// download throws.
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	public static Metadata moveFile(String fromPath, String toPath, DbxClientV2 client) throws DbxException {
		AppLog.logDebugFormatted("DropboxV2Util", "move : %s to %s", fromPath, toPath);
		try {
			// Logs the move, then prints and rethrows any Dropbox error unchanged.
			Metadata result = client.files().move(fromPath, toPath);
			return result;
		} catch (DbxException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public static Metadata deleteFile(String path, DbxClientV2 client) throws DbxException {
		AppLog.logDebugFormatted("DropboxV2Util", "delete : %s", path);
		try {
			// Same wrapping as moveFile: the Dropbox error is printed and rethrown.
			Metadata result = client.files().delete(path);
			return result;
		} catch (DbxException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Any DbxException makes this return false, whether the path is missing or the call failed for
	 * another reason such as network or authorisation.
	 */
	public static boolean fileExists(String remotePath) {
		try {
			DbxClientV2 client = DropboxClientFactory.getClient();
			client.files().getMetadata(remotePath);
		} catch (DbxException e) {
			return false;
		}
		return true;
	}

	/**
	 * Revokes the token in the background. The session is cleared in finally, so the local tokens
	 * and client are dropped even when the revoke call fails.
	 */
	private static class TokenRevokeTask extends AsyncTask<Void, Void, Void> {
		UnlinkCallback callback;
		TokenRevokeTask(UnlinkCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DropboxClientFactory.getClient().auth().tokenRevoke();
			} catch (DbxException e) {
				e.printStackTrace();
			} finally {
				DropboxClientFactory.clearSession();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The callback runs on the main thread after the session is already cleared, and is
			// skipped when null.
			if(callback != null) {
				callback.onUnlinked();
			}
		}
	}

	public interface UnlinkCallback {
		void onUnlinked();
	}

	/**
	 * Switching on with no stored token starts the PKCE flow with account-read and file read/write
	 * scopes. restoreClient later picks up the resulting credential through Auth.getDbxCredential.
	 * Switching off with a token revokes it and unlinks. Setting the switch to match the current
	 * token state makes no call.
	 */
	public static CompoundButton.OnCheckedChangeListener createDbLinkListener(Context context, UnlinkCallback callback) {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLog.logDebugFormatted("getDBLinkChangeListener", "checked changed %b", isChecked);
				if (isChecked && !DropboxV2Util.hasAnyToken()) {
					Auth.startOAuth2PKCE(context,
							DropboxV2Util.getAppKey(),
							DropboxClientFactory.getRequestConfig(),
							Arrays.asList("account_info.read", "files.content.write", "files.content.read"));
				}else if(!isChecked && DropboxV2Util.hasAnyToken()) {
					AppLog.logDebugFormatted("getDBLinkChangeListener", "hasToken %b",  DropboxV2Util.hasShortLiveToken());
					new TokenRevokeTask(callback).execute();
				}
			}
		};
	}


	public static boolean isLoggedIn() {
		return DropboxV2Util.hasAnyToken();
    }

	/**
	 * Uploads the whole file in one request to remoteFolder/name. It overwrites any existing file
	 * and sends the local modification time as the client-modified time.
	 */
	public static FileMetadata uploadFile2(File localFile, String remoteFolder, DbxClientV2 client) throws DbxException, IOException {
		String remoteFileName = localFile.getName();
		AppLog.logDebugFormatted("DropboxV2Util", "uploadFile : localFile %s remoteFolder %s remoteFileName %s modified %d"
				, localFile.getPath() , remoteFolder, remoteFileName, localFile.lastModified());
		
        // Opened before the try, and closed in finally whether the upload succeeds or fails.
        InputStream inputStream = new FileInputStream(localFile);

        // Adds a trailing slash only when it is absent, e.g. /backup becomes /backup/ and the file
        // goes to /backup/data.db.
        remoteFolder = remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/";
        String remotePath = remoteFolder + remoteFileName;

		FileMetadata metadata;

		try {
		    metadata = client.files().uploadBuilder(remotePath)
                    .withClientModified(new Date(localFile.lastModified()))
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

			// The last logged value is the local time rounded down to whole seconds, e.g. 12345 ms
			// gives 12000.
			AppLog.logDebugFormatted("DropboxV2Util", "just uploaded : %s %d : %d : %d diff %d  bug %d",
                    localFile.getName(), localFile.lastModified(), metadata.getClientModified().getTime(), metadata.getServerModified().getTime(),
                    localFile.lastModified() - metadata.getClientModified().getTime(),
                    localFile.lastModified() - localFile.lastModified() % 1000);
		} catch (DbxException | IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			inputStream.close();
		}
		
		return metadata;
	}
	
	/**
	 * Unlike uploadFile2, this sets no client-modified time. The caller's stream is closed here
	 * whether or not the upload succeeds.
	 */
	public static FileMetadata uploadStream(InputStream inputStream, String remoteFolder, String remoteFileName, DbxClientV2 client) throws DbxException, IOException {
		AppLog.logDebugFormatted("DropboxV2Util", "uploadStream : remoteFolder %s remoteFileName %s"
				, remoteFolder, remoteFileName);

		remoteFolder = remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/";
		String remotePath = remoteFolder + remoteFileName;

		FileMetadata metadata;

		try {
			metadata = client.files().uploadBuilder(remotePath)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(inputStream);

			AppLog.logDebugFormatted("DropboxV2Util", "uploaded stream : %s", metadata.toString());

		} catch (DbxException | IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			inputStream.close();
		}
		
		return metadata;
	}
	
	/**
	 * Files under 4 MiB go through uploadFile2. Larger files go through an upload session in 4 MiB
	 * pieces, with up to five attempts that resume from the byte offset held in uploaded. On a
	 * non-retryable session error, or after the last failed attempt, it returns null instead of
	 * throwing.
	 */
	public static FileMetadata chunkedUploadFile(File localFile, String remoteFolder, DbxClientV2 client) throws IOException, DbxException, InterruptedException {
		AppLog.logDebugFormatted("DropboxV2Util", "chunkedUploadFile : localFile %s remoteFolder %s", localFile.getPath(), remoteFolder);

		long localFileSize = localFile.length();

		// 4L << 20 is 4,194,304 bytes, used both as the size limit for a single upload and as the
		// chunk size.
		long CHUNKED_UPLOAD_THRESHOLD = 4L << 20;
		if(localFileSize < CHUNKED_UPLOAD_THRESHOLD){
			AppLog.logDebug("DropboxV2Util", "file size too small. use uploadFile() instead");
			return uploadFile2(localFile, remoteFolder, client);
		}

		long uploaded = 0L;
		int uploadRetryCount = 5;
		DbxException thrown = null;
		String sessionId = null;

		for (int i = 0; i < uploadRetryCount; ++i) {
			if (i > 0) {
				AppLog.logDebugFormatted("DropboxV2Util", "Retrying chunked upload (%d / %d attempts)\n", i + 1, uploadRetryCount);
			}

			// Each attempt reopens the file and skips to the current offset, so a retry continues
			// from the last offset the code or server recorded.
			InputStream fis = new FileInputStream(localFile);

			try {
				fis.skip(uploaded);
				long remaining;

				AppLog.logDebug("DropboxV2Util", "#1");
				if(sessionId == null) {
					// Runs only on the first attempt, or on a later one if the session was never
					// opened. The opening chunk advances the offset by one full chunk.
					sessionId = client.files().uploadSessionStart().uploadAndFinish(fis, CHUNKED_UPLOAD_THRESHOLD).getSessionId();
					uploaded += CHUNKED_UPLOAD_THRESHOLD;
					logUploadProgress(uploaded, localFileSize);
				}

				AppLog.logDebug("DropboxV2Util", "#2");
				UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
				// Appends while more than one chunk remains, so the finish call always carries the
				// last part. Example with a 10 MiB file: start sends 0–4 MiB, one append sends 4–8
				// MiB, and finish sends the remaining 2 MiB.
				while ((remaining = localFileSize - uploaded) > CHUNKED_UPLOAD_THRESHOLD) {
					client.files().uploadSessionAppendV2(cursor).uploadAndFinish(fis, CHUNKED_UPLOAD_THRESHOLD);
					uploaded += CHUNKED_UPLOAD_THRESHOLD;
					logUploadProgress(uploaded, localFileSize);
					cursor = new UploadSessionCursor(sessionId, uploaded);
					AppLog.logDebug("DropboxV2Util", "#3");
				}

				remoteFolder = remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/";
				String remotePath = remoteFolder + localFile.getName();

                AppLog.logDebugFormatted("DropboxV2Util", "remote path : %s", remotePath);

				// The commit overwrites any existing file and records the local modification time.
				CommitInfo commitInfo = CommitInfo.newBuilder(remotePath)
						.withMode(WriteMode.OVERWRITE)
                        .withClientModified(new Date(localFile.lastModified()))
						.build();

				FileMetadata metadata = client.files().
						uploadSessionFinish(cursor, commitInfo).
						uploadAndFinish(fis, remaining);
                AppLog.logDebugFormatted("DropboxV2Util", "success chunked upload : %s", metadata.toStringMultiline());
				return metadata;
			} catch (RetryException ex) {
				// The server asked for a retry: wait the requested backoff, then loop with the
				// same session and offset.
				thrown = ex;
				backoffSleep(ex.getBackoffMillis()); // back off and retry
			} catch (NetworkIOException ex) {
				// network issue with Dropbox (maybe a timeout?) try again
				thrown = ex;
			} catch (UploadSessionLookupErrorException ex) {
				// On an incorrect offset, take the server's correct offset so the next attempt
				// skips to it. Any other lookup error ends the upload with null.
				thrown = ex;
				if (ex.errorValue.isIncorrectOffset()) {
					uploaded = ex.errorValue
							.getIncorrectOffsetValue()
							.getCorrectOffset();
				} else {
					AppLog.logDebug("DropboxV2Util", "Error uploading to Dropbox: " + thrown.getMessage());
					return null;
				}
			} catch (UploadSessionFinishErrorException ex) {
				thrown = ex;
				// Only a lookup failure caused by an incorrect offset is retried from the
				// corrected position. Every other finish error returns null.
				if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
					uploaded = ex.errorValue
							.getLookupFailedValue()
							.getIncorrectOffsetValue()
							.getCorrectOffset();
				} else {
					// some other error so bail
					AppLog.logDebug("DropboxV2Util", "Error uploading to Dropbox: " + thrown.getMessage());
					return null;
				}
			} finally {
				fis.close();
			}
		}

		// Reached only after all five attempts failed, and thrown holds the last caught error.
		AppLog.logDebug("DropboxV2Util", "Maxed out upload attempts to Dropbox. Most recent error: " + thrown.getMessage());
		return null;
	}

	/**
	 * Uploads files in groups of 20. Each file gets its own session, and a single upload closes
	 * it. Each group is then committed with one finish-batch call and polled until done. Remote
	 * paths are remoteFolder + name with no slash added, so remoteFolder needs its own trailing
	 * '/'.
	 */
	public static void batchUploadFiles(List<File> localFiles, String remoteFolder, DbxClientV2 client, UploadProgressListener progressListener) throws IOException, DbxException {
		String localFileName;

		int batchSize = 20;
		// Example with 45 files: batchSetCount is 2, and the groups hold 20, 20 and 45 % 20 = 5
		// files.
		int batchSetCount = localFiles.size() / batchSize;
		int retryCount = 0;

		AppLog.logDebugFormatted("DropboxV2Util", "batchUpload fileSize : %d  batchSetCount : %d remoteFolder %s", localFiles.size(), batchSetCount, remoteFolder);

		// upload in batches of batchSize
		for (int s = 0; s <= batchSetCount; s++){
			List<UploadSessionFinishArg> uploadSessionFinishArgList = new ArrayList<>();

			int currentBatchSize = (s == batchSetCount) ? localFiles.size() % batchSize : batchSize;

			for(int i = 0; i < currentBatchSize; i++){
				// Position in the whole list; this is what the progress listener receives.
				int index = s * batchSize + i;

				File localFile = localFiles.get(index);
                localFileName = remoteFolder + localFile.getName();

                String localPath = localFile.getAbsolutePath();
                String sessionId = null;
                boolean sessionStarted = false;

                while(!sessionStarted) {
                    InputStream inputStream = new FileInputStream(localFile);
                    try {
                        // Passing true closes the session with this single upload of the whole
                        // file.
                        UploadSessionStartUploader uploader = client.files().uploadSessionStart(true);
                        UploadSessionStartResult result = uploader.uploadAndFinish(inputStream);
                        sessionId = result.getSessionId();
                        sessionStarted = true;
                    } catch (DbxException ex) {
                        // retryCount is shared across every file in the call. Four retries one
                        // second apart are allowed in total, and the fifth failure rethrows.
                        if (retryCount <= 3) {
                            AppLog.logDebugFormatted("DropboxV2Util", "exception %d", retryCount);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            retryCount++;
                        } else {
                            throw ex;
                        }
                    } finally {
                        inputStream.close();
                    }
                }

                    long localFileSize = localFile.length();
                    // The cursor offset is the file length, because the whole file went in the
                    // start call.
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, localFileSize);

                    AppLog.logDebugFormatted("DropboxV2Util", "uploaded #%d %s offset %d %s lastModified %d", i, localPath, localFileSize, localFile.getName(), localFile.lastModified());
                    // The commit path is remoteFolder + name, with overwrite mode and the local
                    // modification time.
                    CommitInfo commitInfo = new CommitInfo(
                            localFileName, WriteMode.OVERWRITE, false, new Date(localFile.lastModified()), false,
                            null, false
                    );

                    uploadSessionFinishArgList.add(new UploadSessionFinishArg(cursor, commitInfo));
                    if (progressListener != null) {
						progressListener.onProgress(index);
                    }
			}

			AppLog.logDebugFormatted("DropboxV2Util","Batch entries %d commit", s);
			// One finish-batch call commits every session collected for this group.
			UploadSessionFinishBatchLaunch launchHolder = client.files().uploadSessionFinishBatch(uploadSessionFinishArgList);
			// Polls once a second until the async commit is no longer in progress. A file that
			// failed to commit fails the whole upload.
			UploadSessionFinishBatchJobStatus status;
			while ((status = client.files().uploadSessionFinishBatchCheck(launchHolder.getAsyncJobIdValue())).isInProgress()) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			AppLog.logDebugFormatted("DropboxV2Util", "batch upload finish %s", status.toString());
			// Any failed entry aborts the whole call with an IOException. Groups committed earlier
			// stay uploaded.
			for (UploadSessionFinishBatchResultEntry entry : status.getCompleteValue().getEntries()) {
				if (entry.isFailure()) {
					throw new IOException("Batch commit failed: " + entry.getFailureValue());
				}
			}
		}
	}

	public interface UploadProgressListener {
		void onProgress(int uploaded);
	}
	
	/**
	 * Reads the remote file straight into a Properties object without saving it locally. The
	 * downloader's stream is closed in finally.
	 */
	public static Properties loadProperties(String remoteFilePath, DbxClientV2 client) throws DbxException, IOException {
		Properties props = new Properties();

		InputStream inputStream = null;

		try {
			DbxDownloader<FileMetadata> downloader = client.files().download(remoteFilePath);
			inputStream = downloader.getInputStream();
			props.load(inputStream);
            AppLog.logDebug("DropboxV2Util", downloader.getResult().toString());
			AppLog.logDebugFormatted("DropboxV2Util", "prop file downloaded %s", props.toString());
			return props;
		} catch (DbxException | IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if(inputStream != null) {
				inputStream.close();
			}
		}
	}

	public static List<FileMetadata> listFolder(String path, DbxClientV2 client) throws DbxException {
		return listFolderRecursive(path, false, client);
	}

	/**
	 * Follows the cursor until hasMore is false, so folders of any size are returned in full.
	 * Entries that are not FileMetadata are dropped, including folders. With includeSubfolder
	 * true, files from nested folders are included.
	 */
	public static List<FileMetadata> listFolderRecursive(String path, boolean includeSubfolder, DbxClientV2 client) throws DbxException {
		ListFolderResult result = client.files().listFolderBuilder(path).withRecursive(includeSubfolder).start();
		List<FileMetadata> fileList = new ArrayList<>();
		while (true) {
			for (Metadata item : result.getEntries()) {
				if(item instanceof FileMetadata){
					fileList.add((FileMetadata) item);
				} else if(item instanceof FolderMetadata){
					// ignore folder
				}
			}

			if (!result.getHasMore()) {
				break;
			}

			result = client.files().listFolderContinue(result.getCursor());
		}

		return fileList;
	}

	/**
	 * The percentage is computed in double, e.g. 8 MiB of 10 MiB logs 80.00%.
	 */
	private static void logUploadProgress(long uploaded, long size) {
		AppLog.logDebugFormatted("DropboxV2Util", "Uploaded %12d / %12d bytes (%5.2f%%)\n",
                uploaded, size, 100 * (uploaded / (double) size));
    }

	/**
	 * Rethrows the interruption, so chunkedUploadFile stops instead of moving to the next attempt.
	 */
	private static void backoffSleep(long backoffMillis) throws InterruptedException {
		try {
			Thread.sleep(backoffMillis);
		} catch (InterruptedException ex){
			AppLog.logDebug("DropboxV2Util", "Error uploading to Dropbox: interrupted during backoff.");
			throw ex;
		}
	}
}
