/*
 * Loads thumbnail bitmaps into ImageViews off the main thread and caches them in memory. loadImage
 * tags the view with a LoadingDrawable holding a weak reference to an ImageLoadTask. The task
 * checks the cache, then the local image directory, fetching a missing file from Dropbox when
 * logged in, and decodes and caches a scaled bitmap. On completion the result is shown only if the
 * view still carries that same task; a missing image shows a placeholder for the goods and
 * customer types.
 */
package au.com.alrirex.util.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.IconDrawable;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.dropbox.DropboxClientFactory;
import au.com.alrirex.util.dropbox.DropboxV2Util;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.tapgroom.R;

public class LazyImageLoader {
	public enum ImageType { ImageTypeCatalog, ImageTypeGoodsMaster, ImageTypeCustomer, ImageTypeCustomerForCatalog};
	
	private ImageType imageType;
	private String imageDirectory;
	private int thumbnailSize;
	private IconDrawable placeholderDrawable;
	
	/**
	 * Holds at most one eighth of the maximum heap, counted in bytes; with a 64 MB heap the limit
	 * is 8 MB.
	 */
	private androidx.collection.LruCache<String, Bitmap> memoryCache;
	
	public LazyImageLoader(ImageType imageType){
		this(imageType, null);
	}

	/**
	 * The image type picks the directory, and for goods and customers also the thumbnail size and
	 * placeholder; only those two types read the context, and the others keep thumbnailSize at 0
	 * until setThumbnailSize.
	 */
	public LazyImageLoader(ImageType imageType, Context context){
		final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		AppLog.logDebug("adapter", "maxMemory =" + memoryCacheSize);
		
		memoryCache = new androidx.collection.LruCache<String, Bitmap>(memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// size of the bitmap in bytes
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};	
		
		this.imageType = imageType;
		if(imageType == ImageType.ImageTypeCatalog){
			imageDirectory = AppConfig.catalogDir;
		}else if(imageType == ImageType.ImageTypeCustomerForCatalog){
			imageDirectory = AppConfig.customerDir;
		}else if(imageType == ImageType.ImageTypeGoodsMaster){
			thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.goods_photo_thumbnail_size);
			imageDirectory = AppConfig.goodsDir;
			// Icon size is the thumbnail pixels divided by display density, scaled by 0.4: a 200
			// px thumbnail at density 2 gives 40.
			placeholderDrawable = new IconDrawable("fa-camera", (int)(thumbnailSize/BaseApplication.density*0.4), Color.GRAY, context);
		}else if(imageType == ImageType.ImageTypeCustomer){
			imageDirectory = AppConfig.customerDir;
			thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.goods_photo_thumbnail_size);
			placeholderDrawable = new IconDrawable("fa-camera"
					, (int)(thumbnailSize/BaseApplication.density)
					, 18
					, Color.LTGRAY
					, context.getResources().getColor(R.color.cyan_50)
					, context);			
		}
	}	

	public void setThumbnailSize(int size){
		thumbnailSize = size;
	}
	
	public Bitmap getBitmapFromCache(String key) {
		if(FormatUtil.isEmpty(key)) return null;
	    return memoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap){
		if(key == null || bitmap == null) return;
	    // The first bitmap stored for a key stays; later ones for the same key are ignored.
	    if (getBitmapFromCache(key) == null) {
	    	memoryCache.put(key, bitmap);
	    }
	    
	}
	
	public void clearCache(){
		AppLog.logDebugFormatted("LazyImageLoadUtil", "clearing image cache size of %d", memoryCache.size());	
		memoryCache.evictAll();
		AppLog.logDebugFormatted("LazyImageLoadUtil", "cache cleaned %d", memoryCache.size());		
	}

	/**
	 * Returns false when the view is already loading this key, so loadImage starts nothing;
	 * otherwise any other task on the view is cancelled without interrupting it and true is
	 * returned.
	 */
	public boolean cancelPreviousLoad(String key, ImageView imageView){
		ImageLoadTask task = getLoadingTask(imageView);
		if(task != null){
			String bitmapKey = task.key;
			if(bitmapKey != null && bitmapKey.equals(key)){
				return false;
			}
			// A cancelled AsyncTask still runs doInBackground to the end but does not call
			// onPostExecute.
			task.cancel(false);
		}
		return true;			
	}
	
	private ImageLoadTask getLoadingTask(ImageView imageView){
		if(imageView != null){
			Drawable d = imageView.getDrawable();
			if(d instanceof LoadingDrawable){
				return ((LoadingDrawable) d).getTask();
			}
		}
		return null;
	}
	
	public void loadImage(String imageName, ImageView imageView){
		if(cancelPreviousLoad(imageName, imageView)) {
			ImageLoadTask task = new ImageLoadTask(imageView);
			task.key = imageName;
			if(imageView != null){
				// This drawable is what links the view to its task, both for later cancellation
				// and for the check in onPostExecute.
				imageView.setImageDrawable(new LoadingDrawable(imageView.getResources(), task));
			}
			task.execute(imageName);
		}
	}
	
	class LoadingDrawable extends BitmapDrawable {
	    
	    /**
	     * Weak, so the drawable does not keep a finished or abandoned task alive.
	     */
	    private WeakReference<ImageLoadTask> taskRef;

	    LoadingDrawable(Resources res, ImageLoadTask task){
	    	super(res, (Bitmap) null);
	    	taskRef = new WeakReference<ImageLoadTask>(task);
	    }

	    public ImageLoadTask getTask(){
	    	return taskRef.get();
	    }
	}
	
	class ImageLoadTask extends AsyncTask<String, Void, Bitmap>{		
		// weak reference to the target view
		private final WeakReference<ImageView> imageViewRef;
		public String key = null;
		
		public ImageLoadTask(ImageView imageView){
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// loadImage has set the key already; it is set again from the task's parameter.
			key = params[0];
			if(key == null){
				return null;
			}
			Bitmap bitmap = getBitmapFromCache(key);
			File imageFile = new File(imageDirectory, key);
			AppLog.logDebugFormatted("LazyImageLoadUtil", "imageFile : %s", imageFile.getPath());
			if(bitmap == null){
				if(! imageFile.exists() && DropboxV2Util.isLoggedIn()){
					try {
						// Remote path is /images/ plus the local directory's name and the file
						// name; the file lands in the image directory, any failure is printed, and
						// the existence check below decides what happens next.
						String file = "/images/" + imageFile.getParentFile().getName() + "/" + imageFile.getName();
						DropboxV2Util.downloadFile(file, new File(imageDirectory), DropboxClientFactory.getClient());
						AppLog.logDebugFormatted("LazyImageLoadUtil", "file downloaded from imageSync : %s", file);						
					} catch (DbxException | IOException e) {
						e.printStackTrace();
					}
				}
				if(imageFile.exists()){
					AppLog.logDebugFormatted("LazyImageLoadUtil", "image NOT exists in cache : %s size %d", key, thumbnailSize);
					// Decoded to fit a thumbnailSize square and cached under the image name for
					// later lookups.
					bitmap = ImageUtil.decodeScaledBitmap(imageFile.getPath(), thumbnailSize, thumbnailSize);
					addBitmapToCache(key, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(imageViewRef != null){
				ImageView imageView = imageViewRef.get();
				// A recycled view may now carry a newer task; only the task it still references
				// may set the image.
				if(imageView != null && getLoadingTask(imageView) == this){
					imageView.setImageDrawable(null);
					imageView.setImageBitmap(null);
					if(bitmap != null){
						if(imageType == ImageType.ImageTypeGoodsMaster){
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						AppLog.logDebugFormatted("LazyImageLoadUtil", "setting image size : %d, %d", imageView.getWidth(), imageView.getHeight());
						imageView.setImageBitmap(bitmap);
					}else{
						// no image: show the placeholder for goods and customers
						if(imageType == ImageType.ImageTypeGoodsMaster || imageType == ImageType.ImageTypeCustomer){
							AppLog.logDebug("LazyImageLoadUtil", "setting empty image");
							if(imageType == ImageType.ImageTypeGoodsMaster){
								imageView.setScaleType(ImageView.ScaleType.CENTER);
							}
							imageView.setImageDrawable(placeholderDrawable);
						}else{
							AppLog.logDebug("LazyImageLoadUtil", "error : bitmap null for catalog");
						}
					}
				}
			}
		}		
	}
}
