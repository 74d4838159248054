/*
 * Image helpers: decoding a file to a bitmap near a target size with its aspect ratio kept,
 * rendering a view to a bitmap, building timestamped image file names, and a dialog showing an
 * image file fitted to the screen. The zoom dialog fits the image to the screen minus a margin,
 * then uses decodeScaledBitmap to load it at that size.
 */
package au.com.alrirex.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.com.alrirex.BaseApplication;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import net.tapgroom.R;

public class ImageUtil {

  /**
   * Returns null when the bounds pass reads no size, which covers missing or unreadable files.
   * Otherwise the result matches the source aspect ratio, with its longer side equal to the
   * matching requested side.
   */
  public static Bitmap decodeScaledBitmap(String path, int imageWidth, int imageHeight) {
    // Find out the dimensions of the image without allocating memory
    BitmapFactory.Options dbo = new BitmapFactory.Options();
    dbo.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, dbo);
    int outWidth = dbo.outWidth;
    int outHeight = dbo.outHeight;

    if(outWidth ==0 || outHeight ==0 ){
      AppLog.logDebug("ImageUtil", "imageHeight or Width 0");
      return null;
    }
    AppLog.logDebug("ImageUtil", "outWH : " + outWidth + " : " + outHeight + " path : " + path + " exists : " + (new File(path).exists()));
    
    // Landscape keeps the requested width and derives the height; portrait and square keep the
    // height. For example, 4000x3000 requested at 800x800 becomes 800x600.
    if(outWidth > outHeight){
      imageHeight = outHeight * imageWidth / outWidth;
    }else{
      imageWidth = outWidth * imageHeight / outHeight;
    }

    int inSampleSize = 1;
    // Doubles the sample size until the subsampled image is at most twice the target. For
    // 4000x3000 to 800x600: 1 gives 4000 > 1600, 2 gives 2000 > 1600, and 4 gives 1000x750, which
    // stops.
    while(outWidth/inSampleSize > 2* imageWidth || outHeight/inSampleSize > 2*imageHeight)
      inSampleSize = inSampleSize << 1; // * 2

    // Decode with inSampleSize
    BitmapFactory.Options options = new BitmapFactory.Options();
    AppLog.logDebug("ImageUtil", "width : " + outWidth + " -> " + imageWidth + " hight : " + outHeight + " -> " + imageHeight);
    AppLog.logDebug("ImageUtil", 
      "scale W : " + outWidth/(float)imageWidth +
      " scale H : " + outHeight/(float)imageHeight +
      " sampleSize : " + inSampleSize);
    options.inSampleSize = inSampleSize;
    options.outHeight = imageHeight;
    options.outWidth = imageWidth;
    Bitmap newBitmap = BitmapFactory.decodeFile(path, options);
    
    // Resizes the subsampled bitmap, e.g. 1000x750, to the exact target, e.g. 800x600. The zero
    // checks skip this when integer division rounded a side down to 0.
    if(newBitmap != null && imageHeight !=0 && imageWidth !=0){
      AppLog.logDebug("ImageUtil", "width : " + newBitmap.getWidth() + " hight : " + newBitmap.getHeight());
      AppLog.logDebug("ImageUtil", "scaling after decode,,,");
      newBitmap = Bitmap.createScaledBitmap(newBitmap, imageWidth, imageHeight, false);
    }
    return newBitmap;
  }
  
  // capture view to bitmap
  public static Bitmap captureViewBitmap(View v) {
    // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid out.
    int height = v.getHeight();
    Bitmap b = Bitmap.createBitmap(v.getWidth(), height, Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    return b;
  }
  
  // builds a time stamped file name, with an optional sequence number
  public static String buildFileName(final int seq, final ImageFormat fType){     
    DateFormatter df = new DateFormatter("yyyyMMdd_HHmmss-SSS", Locale.US);
    String dateTime = df.format(new Date());
    StringBuffer fileName = new StringBuffer(dateTime);
    if(seq > 0){
      fileName.append("_");
      fileName.append(seq);
    }
    fileName.append(".");
    if(fType == ImageFormat.PNG)
      fileName.append("png");
    else
      fileName.append("jpg");
    return fileName.toString();
  }
    
  public static String newFileName(ImageFormat fType){
    // Passing -1 leaves out the sequence suffix.
    return buildFileName(-1, fType);
  }

  // utility dialog
  public static Dialog showZoomDialog(Context context, final File file){
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.photo_zoom);
    ImageView imaging = (ImageView) dialog.findViewById(R.id.photo1);
    
    if(file.exists()){
      // get file size first
      BitmapFactory.Options dbo = new BitmapFactory.Options();
      dbo.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), dbo);
      int newWidth = dbo.outWidth;
      int newHeigth = dbo.outHeight;
      AppLog.logDebug("ImageUtil", "org image w " + newWidth + " h " + newHeigth);

      // The available area is the screen less 50 density-scaled pixels per side.
      int height = BaseApplication.screenHeight - (int)(BaseApplication.density *50);
      int width = BaseApplication.screenWidth - (int)(BaseApplication.density *50);
      
      // fit the image into the available area, keeping its aspect ratio
      int scaledWidth = newWidth*height/newHeigth;
      if(scaledWidth > width){
        height = newHeigth*width/newWidth;        
      } else {
        width = scaledWidth;
      }
      AppLog.logDebug("ImageUtil", "image w " + width + " h " + height);

      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
      imaging.setLayoutParams(lp);
      Bitmap newBitmap = ImageUtil.decodeScaledBitmap(file.getAbsolutePath(), width, height);
      if(newBitmap != null){
        AppLog.logDebug("ImageUtil", "zoomed image w " +newBitmap.getWidth() + " h " + newBitmap.getHeight());
        imaging.setImageBitmap(newBitmap);
      }
      imaging.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }});
      }
      return dialog;
  }
  
  public enum ImageFormat { PNG, JPG }
}
