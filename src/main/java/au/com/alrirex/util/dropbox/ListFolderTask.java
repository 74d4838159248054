/*
 * Lists the files of one Dropbox folder on a background thread through DropboxV2Util.listFolder,
 * then reports to a callback on the main thread. A DbxException is kept and passed to onError;
 * otherwise onResult receives the list. Only the first string given to execute is used as the
 * folder path.
 */
package au.com.alrirex.util.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.util.List;

public class ListFolderTask extends AsyncTask<String, Void, List<FileMetadata>> {

	public interface ListFolderCallback {
		void onResult(List<FileMetadata> data);
		void onError(Exception e);
	}

	private final DbxClientV2 client;
	private final ListFolderCallback callback;
	/**
	 * Written in doInBackground and read in onPostExecute.
	 */
	private Exception error;

	public ListFolderTask(DbxClientV2 client, ListFolderCallback callback) {
		this.client = client;
		this.callback = callback;
	}


	@Override
	protected List<FileMetadata> doInBackground(String... params) {
		try {
			return DropboxV2Util.listFolder(params[0], client);
		} catch (DbxException ex) {
			error = ex;
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<FileMetadata> result) {
		super.onPostExecute(result);
		if(error != null) {
			callback.onError(error);
		} else {
			callback.onResult(result);
		}
	}
}
