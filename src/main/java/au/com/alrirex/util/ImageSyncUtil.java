/*
 * Keeps the local image folders named in AppConfig in step with Dropbox folders /images/<target>/,
 * where each target has one local and one remote folder. Uploading lists local files by extension,
 * lists /images recursively, groups the online names by folder and uploads each local name not
 * found online. Downloading takes the file names the database references, subtracts those already
 * on disk, keeps the ones present online and downloads them, then deletes local files the database
 * no longer references. Both full syncs run on a new thread. They return early while
 * BaseApplication.wasSyncedRecently() is true, and they call setUploadTimestamp(true) before the
 * work and setUploadTimestamp(false) when it ends. Single-file transfers run as AsyncTasks on the
 * thread-pool executor.
 */
package au.com.alrirex.util;

import org.apache.commons.collections4.ListUtils;

import android.os.AsyncTask;
import android.os.Handler;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.dao.BookingDao;
import au.com.alrirex.dao.CatalogPhotoMgr;
import au.com.alrirex.dao.ExpenseMgr;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.model.Expense;
import au.com.alrirex.model.Goods;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Syncs the local image folders (customer, catalog, goods, expense, drawing)
 * with the Dropbox folder /images/[customer|catalog|goods|expense|drawing]/
 */
public class ImageSyncUtil {
  private static final String TAG = "ImageSyncUtil";
  
		/**
		 * Each constant maps to a local folder in localDirFor and a remote subfolder in
		 * remoteDirFor; values() order drives the migration loop and the map set-up.
		 */
		public enum SyncTarget {
			  SYNC_TARGET_CUSTOMER
			, SYNC_TARGET_CATALOG
			, SYNC_TARGET_DRAWING
			, SYNC_TARGET_GOODS
			, SYNC_TARGET_EXPENSE
		};

		/**
		 * onSyncFinished is posted through a Handler to the thread that started the upload;
		 * onImageDownloaded is called from onPostExecute on the UI thread.
		 */
		public interface ImageSyncListener {
			void onSyncFinished(boolean success);
			void onImageDownloaded(File file);
		}
		
		/**
		 * Skips the whole move when /images already exists. Otherwise each /sync/<target> folder
		 * is moved to /images/<target>, each in its own try so that one failed move does not stop
		 * the rest.
		 */
		public static void migrateSyncFolders(){
		  AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          AppLog.logDebug(TAG, "migrating sync image folders to /images/ ");
          if(DropboxV2Util.fileExists("/images")){
        		AppLog.logDebug(TAG, "/images/ folder exists, skip migrating");        		
          } else {          
    				// Sets the same BaseApplication state that the full upload and download syncs
    				// check before starting.
    				BaseApplication.setUploadTimestamp(true);
    				for(SyncTarget target : SyncTarget.values()){
              try {
                String source = remoteDirFor(target, "/sync/");
                // Strips the trailing slash added by remoteDirFor, e.g. /sync/customer/ becomes
                // /sync/customer, so the folder itself is moved.
                if(source.endsWith("/")) source = source.substring(0, source.length()-1);
                String dest = remoteDirFor(target, "/images/");
                if(dest.endsWith("/")) dest = dest.substring(0, dest.length()-1);
                DropboxV2Util.moveFile(source, dest, DropboxClientFactory.getClient());
              } catch (Exception e) {
                e.printStackTrace();
              }
    				}
    				BaseApplication.setUploadTimestamp(false);
          }
        }
      });
		}
		
		/**
		 * Does nothing when Dropbox is not logged in. The path and remote folder are passed in the
		 * order ImageUploadTask reads them: params[0], then params[1].
		 */
		public static void uploadImageFile(final File file, final SyncTarget target){
      final String remoteDir = remoteDirFor(target, "/images/");
      // upload
      if(DropboxV2Util.isLoggedIn()){
        AppLog.logDebug(TAG , "start uploading in background");
        // THREAD_POOL_EXECUTOR lets several uploads run in parallel instead of queuing on
        // AsyncTask's serial executor.
        new ImageUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{file.getPath(), remoteDir});
        AppLog.logDebug(TAG, "end uploading in background");
      }
		}
			
		public static void uploadAllImages(){
		  uploadAllImagesWithListener(null);
		}
		
		/**
		 * Every target gets a key, even an empty list, so callers' get() never returns null. Only
		 * the listing call is inside the try, so a listing failure yields the empty or partly
		 * filled lists.
		 */
		private static Map<SyncTarget, List<String>> listOnlineImagesByTarget() throws DbxException {
			DbxClientV2 client = DropboxClientFactory.getClient();
  		Map<SyncTarget, List<String>> imageMaps = new HashMap<SyncTarget, List<String>>();
  		for(SyncTarget target : SyncTarget.values()){ // init map
  			imageMaps.put(target, new ArrayList<String>());
  		}
  		try{
  		  List<FileMetadata> onlineImages = DropboxV2Util.listFolderRecursive("/images", true, client);
  	  	for(FileMetadata meta : onlineImages){
  	  	  // Keeps only image names, then picks the target by the first folder substring found in
  	  	  // the lowercased path. For example, /images/goods/a.jpg goes to goods. Only the bare
  	  	  // name is stored, so later matching ignores folders.
  	  	  if(meta.getName().endsWith(".jpg") || meta.getName().endsWith("png")){ // skip files that are not images
  	  		  if(meta.getPathLower().contains("customer/")){
  	  		  	imageMaps.get(SyncTarget.SYNC_TARGET_CUSTOMER).add(meta.getName());
  	  		 	}
  	  		  else if(meta.getPathLower().contains("goods/")){ 
  	  		  	imageMaps.get(SyncTarget.SYNC_TARGET_GOODS).add(meta.getName());
  	  		  }
  	  		  else if(meta.getPathLower().contains("catalog/")){
  	  		  	imageMaps.get(SyncTarget.SYNC_TARGET_CATALOG).add(meta.getName());
  	  		  }
  	  		  else if(meta.getPathLower().contains("expense/")){
  	  		  	imageMaps.get(SyncTarget.SYNC_TARGET_EXPENSE).add(meta.getName());
  	  		  }
  	  		  else if(meta.getPathLower().contains("drawing/")){
  	  		  	imageMaps.get(SyncTarget.SYNC_TARGET_DRAWING).add(meta.getName());
  	  		  }
  	  		}
    		}
    	} catch(DbxException ex){
    	  AppLog.logDebug(TAG, "error loading /images folder ==> possible");
    	}
  		return imageMaps;			
		}
			
		// uploads the local files whose names are not online yet
		private static void uploadMissingImages(List<File> localFiles, List<String> onlineNames, String childLocation){
			try {
			  AppLog.logDebugFormatted(TAG, "local size : %d online size : %d" , localFiles.size(), onlineNames.size());
				List<File> uploadTarget = new ArrayList<File>();
				for(File file : localFiles){
					if(!onlineNames.contains(file.getName()))
						uploadTarget.add(file);
				}
				
				//upload
				AppLog.logDebugFormatted(TAG, "upload size (%s) : %d" , childLocation, uploadTarget.size());
				if(uploadTarget.size()>0){
				  DbxClientV2 client = DropboxClientFactory.getClient();
					DropboxV2Util.batchUploadFiles(uploadTarget, "/images/" + childLocation, client, null);
				}
			} catch (DbxException | IOException e) {
				e.printStackTrace();
			}
		}
		
  public static void uploadAllImagesWithListener(final ImageSyncListener listener) {
    // Static synchronized methods lock the same Class object, so this check and set cannot
    // interleave with downloadAllImages or another upload call.
    synchronized (ImageSyncUtil.class) {
    if (BaseApplication.wasSyncedRecently()) {
      AppLog.logDebug(TAG, "another imageSync is running.");
      return;
    }
    // The Handler binds to the calling thread's Looper, so with a listener this must be called
    // from a thread that has one, such as the UI thread.
    final Handler handler = listener==null?null:new Handler();
    BaseApplication.setUploadTimestamp(true);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          
          //local files
          File customerDir = new File(AppConfig.customerDir);
          // Customer, catalog, goods and expense images are matched as jpg and drawings as png,
          // the same split the download side uses.
          List<File> customerFiles = FileUtil.listFiles(customerDir, "jpg");
          File catalogDir = new File(AppConfig.catalogDir);
          List<File> catalogFiles = FileUtil.listFiles(catalogDir, "jpg");
          File goodsDir = new File(AppConfig.goodsDir);
          List<File> goodsFiles = FileUtil.listFiles(goodsDir, "jpg");
          File expenseDir = new File(AppConfig.expenseDir);
          List<File> expenseFiles = FileUtil.listFiles(expenseDir, "jpg");
          File drawingDir = new File(AppConfig.drawingDir);
          List<File> drawingFiles = FileUtil.listFiles(drawingDir, "png");

          // online images
          Map<SyncTarget, List<String>> onlineImages = listOnlineImagesByTarget();
          List<String> onlineCustomers = onlineImages.get(SyncTarget.SYNC_TARGET_CUSTOMER);
          List<String> onlineCatalogs = onlineImages.get(SyncTarget.SYNC_TARGET_CATALOG);
          List<String> onlineGoods = onlineImages.get(SyncTarget.SYNC_TARGET_GOODS);
          List<String> onlineExpenses = onlineImages.get(SyncTarget.SYNC_TARGET_EXPENSE);
          List<String> onlineDrawings = onlineImages.get(SyncTarget.SYNC_TARGET_DRAWING);

          // upload missing files
          uploadMissingImages(customerFiles, onlineCustomers, "customer/");
          uploadMissingImages(catalogFiles, onlineCatalogs, "catalog/");
          uploadMissingImages(goodsFiles, onlineGoods, "goods/");
          uploadMissingImages(expenseFiles, onlineExpenses, "expense/");
          uploadMissingImages(drawingFiles, onlineDrawings, "drawing/");

          // Reports success after all five targets even if some uploads failed, because
          // uploadMissingImages swallows its own errors. Only a DbxException escaping the listing
          // step reaches the false branch.
          if(listener != null)
            handler.post(new Runnable() {
              @Override
              public void run() {
                listener.onSyncFinished(true);
              }
            });
        }catch (DbxException e3) {
          e3.printStackTrace();
          if(listener != null)
            handler.post(new Runnable() {
              @Override
              public void run() {
                listener.onSyncFinished(false);
              }
            });               
        }finally{
          // Runs on every exit, including exceptions other than DbxException, which skip the
          // listener but still clear the state.
          AppLog.logDebug(TAG, "Setting false for isImageSyncInProgress : uploadSync");
          BaseApplication.setUploadTimestamp(false);
        }
      }
    }).start();
    }
	}
		
	/**
	 * Parameters arrive as file name, Dropbox folder, local folder. The listener is held weakly so
	 * the task does not keep it alive; if it has been collected, the result is dropped.
	 */
	private static class ImageDownloadTask extends AsyncTask<String, Void, File> {
  
  	private WeakReference<ImageSyncListener> listenerRef;
  	
		ImageDownloadTask(ImageSyncListener listener) {
    	listenerRef = new WeakReference<ImageSyncListener>(listener);
    }
		
		@Override
		protected File doInBackground(String... params) {
			try {
				String dbxLocation = params[1];
				String fileName= params[0];
				String localLocation = params[2];
				
        DbxClientV2 client = DropboxClientFactory.getClient();
        // The remote path is folder plus name, e.g. /images/goods/ + a.jpg. The returned File is
        // built from the downloaded metadata name inside the local folder.
        FileMetadata mData = DropboxV2Util.downloadFile(dbxLocation + fileName, new File(localLocation), client);
				if(mData!= null && mData.getName()!=null){
					AppLog.logDebugFormatted(TAG, "file downloaded from imageSync : %s/%s", dbxLocation, fileName);				
					return new File(localLocation, mData.getName());
				}
			} catch (DbxException | IOException e) {
				e.printStackTrace();
			}
			// Null on any failure; onPostExecute then skips the listener.
			return null;
		}
		
		@Override
		protected void onPostExecute(File result) {
			ImageSyncListener listener = listenerRef.get();
			if(result!= null && listener != null)
				listener.onImageDownloaded(result);
		}
	}
	
	/**
	 * Does nothing, and never calls the listener, when Dropbox is not logged in.
	 */
	public static void downloadImageForTarget(final String fileName, final SyncTarget target, final ImageSyncListener listener) {
		String dbxLocation = remoteDirFor(target, "/images/");
		String localLocation = localDirFor(target);
		// download
		if (DropboxV2Util.isLoggedIn()) {
		  ImageDownloadTask iTask = new ImageDownloadTask(listener);
  		iTask.executeOnExecutor(
  				AsyncTask.THREAD_POOL_EXECUTOR,
  				new String[] { fileName, dbxLocation, localLocation});
		}
	}

	private static class ImageUploadTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
		  try{
        DbxClientV2 client = DropboxClientFactory.getClient();
        DropboxV2Util.uploadFile2(new File(params[0]), params[1], client);
		  }catch(DbxException | IOException ex){
		    ex.printStackTrace();
		  }
			return null;
		}
	}

    /**
     * Returns null for a null target, since no branch matches.
     */
    private static String localDirFor(final SyncTarget target) {
		  String localDir = null;
      if(target == SyncTarget.SYNC_TARGET_CUSTOMER)
      		localDir = AppConfig.customerDir;
      else if(target == SyncTarget.SYNC_TARGET_CATALOG)
      		localDir = AppConfig.catalogDir;
      else if(target == SyncTarget.SYNC_TARGET_DRAWING)
      	  localDir = AppConfig.drawingDir;
      else if(target == SyncTarget.SYNC_TARGET_GOODS)
          localDir = AppConfig.goodsDir;
      else if(target == SyncTarget.SYNC_TARGET_EXPENSE)
          localDir = AppConfig.expenseDir;
      
      return localDir;
	}
  
    /**
     * Creates the local folder first if needed. Returns null on failure, and
     * downlodIncrementalImageFiles ignores the return value.
     */
    private static FileMetadata downloadImage(String fName, String remoteDir, String localDir){
      File dir = new File(localDir);
      AppLog.logDebugFormatted(TAG, "temp folder %s exists : %b", dir.getName(), dir.exists());
      if(!dir.exists()) dir.mkdirs();
      try {
        DbxClientV2 client = DropboxClientFactory.getClient();
        return DropboxV2Util.downloadFile(remoteDir + fName, dir, client);
      }catch(DbxException | IOException ex){
        ex.printStackTrace();
      }
      return null;
    }
    
    /**
     * Same guard as the upload sync. The state is cleared in the thread's finally block, not when
     * this method returns.
     */
    public static synchronized void downloadAllImages(){
      if(BaseApplication.wasSyncedRecently()){
        AppLog.logDebug(TAG, "another imageSync is running.");
        return;
      }
      BaseApplication.setUploadTimestamp(true);
      
      // path /images/(customer|catalog|goods|expense|drawing)/(file)
      Thread downloadThread = new Thread(new Runnable(){
        public void run() {
          try{
            // local image files
            List<String> localCustomerFiles = FileUtil.listFileNames(new File(AppConfig.customerDir), "jpg");
            List<String> localCatalogFiles = FileUtil.listFileNames(new File(AppConfig.catalogDir), "jpg");
            List<String> localGoodsFiles = FileUtil.listFileNames(new File(AppConfig.goodsDir), "jpg");
            List<String> localExpenseFiles = FileUtil.listFileNames(new File(AppConfig.expenseDir), "jpg");
            List<String> localDrawingFiles = FileUtil.listFileNames(new File(AppConfig.drawingDir), "png");

            // image files referenced in the db
            List<String> dbCustomerFiles = BookingDao.getAllPhotoPaths();
            List<String> dbCatalogFiles = CatalogPhotoMgr.photoPaths();
            List<String> dbGoodsFiles = new ArrayList(); 
            for(Goods goods : GoodsMasterMgr.listAll()){
                if(!FormatUtil.isEmpty(goods.getPhotoFile()))                
                  dbGoodsFiles.add(goods.getPhotoFile());
            }
            List<String> dbExpenseFiles = new ArrayList(); 
            for(Expense expense : ExpenseMgr.listAll()){
                if(!FormatUtil.isEmpty(expense.getReceiptFile()))              
                  dbExpenseFiles.add(expense.getReceiptFile());
            }
            List<String> dbDrawingFiles = BookingDao.getAllDrawingPaths();

            downlodIncrementalImageFiles(dbCustomerFiles, localCustomerFiles, "/images/customer/", AppConfig.customerDir);
            downlodIncrementalImageFiles(dbCatalogFiles, localCatalogFiles, "/images/catalog/", AppConfig.catalogDir);
            downlodIncrementalImageFiles(dbGoodsFiles, localGoodsFiles, "/images/goods/", AppConfig.goodsDir);
            downlodIncrementalImageFiles(dbExpenseFiles, localExpenseFiles, "/images/expense/", AppConfig.expenseDir);
            downlodIncrementalImageFiles(dbDrawingFiles, localDrawingFiles, "/images/drawing/", AppConfig.drawingDir);
          } finally {
            AppLog.logDebug(TAG, "Setting false for isImageSyncInProgress : syncDownload");
            BaseApplication.setUploadTimestamp(false);
          }
        }
      });
      downloadThread.start();      
    }
    
    private static void downlodIncrementalImageFiles(List<String> localDBImageFiles, List<String> localImageFiles, String dropboxLocation, String localLocation){
      List<String> downloadFiles = ListUtils.subtract(localDBImageFiles, localImageFiles);
      
      final DbxClientV2 client;
      try {
        client = DropboxClientFactory.getClient();
        // keep only the files that exist online
        List<FileMetadata> onlineImages = DropboxV2Util.listFolder(dropboxLocation, client);
        List<String> onlineFnames = new ArrayList<String>();
        for(FileMetadata fMeta : onlineImages){
          onlineFnames.add(fMeta.getName());
        }
        AppLog.logDebugFormatted(TAG, "before remove online non-existing %d", downloadFiles.size());
        // Drops names that are not in the Dropbox folder so no download is tried for them. If the
        // listing throws, the unfiltered list from the subtract is kept.
        downloadFiles = ListUtils.intersection(downloadFiles, onlineFnames);
        AppLog.logDebugFormatted(TAG, "after remove online non-existing %d", downloadFiles.size());
      }catch(DbxException ex){
      }
            
      List<String> deleteFiles = ListUtils.subtract(localImageFiles, localDBImageFiles);            
      
      AppLog.logDebugFormatted(TAG, "downlodIncrementalImageFiles %s: localImageSize %d localDBImageSize %d downloadSize %d deleteSize %d", 
        dropboxLocation, localImageFiles.size(), localDBImageFiles.size(), downloadFiles.size(), deleteFiles.size());

      for(String fName : downloadFiles){
        downloadImage(fName, dropboxLocation, localLocation);
      }
      // remove local files if not in db
      for(String fName : deleteFiles){
        // Names are resolved inside localLocation; a failed delete is ignored.
        new File(localLocation, fName).delete();
      }
    }

    /**
     * Appends the target's subfolder to the given base, e.g. SYNC_TARGET_GOODS with /images/ gives
     * /images/goods/. A null target returns the base unchanged.
     */
    static String remoteDirFor(final SyncTarget target, final String dropboxPath){
      String dropboxLocation = dropboxPath;
      if(target == SyncTarget.SYNC_TARGET_CUSTOMER){
      	dropboxLocation += "customer/";
      } else if(target == SyncTarget.SYNC_TARGET_CATALOG){
      	dropboxLocation += "catalog/";
      } else if(target == SyncTarget.SYNC_TARGET_DRAWING){
      	dropboxLocation += "drawing/";
      } else if(target == SyncTarget.SYNC_TARGET_GOODS){
          dropboxLocation += "goods/";
      } else if(target == SyncTarget.SYNC_TARGET_EXPENSE){
          dropboxLocation += "expense/";
      }
      return dropboxLocation;
    }
}
