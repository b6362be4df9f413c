/*
 * Resolves one remote image to a URL from its name, type code and owner id, and shows it in an
 * ImageView through the app's shared Volley ImageLoader. A subclass file on disk serves as the
 * fallback. The URL is fixed in the constructor; each subclass supplies only the local file path,
 * a log tag and, optionally, a save quality. A non-null response is painted, written to the local
 * path at that quality, and faded in when it did not come from memory. getImageCacheOrLocal reads
 * the memory cache first, then the disk file, and puts what it reads from disk back into the
 * cache. saveToLocalPath copies the disk file into an export folder and asks the media scanner to
 * index it.
 */
package com.qualatec.android.xdoolii.data.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import cn.gl.lib.img.LocalMemory;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.qualatec.android.thirdlib.uploadpic.AlbumHelper;
import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.request.request.ExtendsRequest;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.SharedPref;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 通天塔图片相关下载和存储，管理，
 *
 */
public abstract class ImageDataBase {
    protected static final boolean LOG_IMG = false;
    
    /**
     * 个人头像!!!
     */
    protected static final int IMG_PERSONNEL_BIG = 0;
    
    /**
     * 个人头像small!!!
     */
    protected static final int IMG_PERSONNEL_SMALL = IMG_PERSONNEL_BIG + 1;
    
    /**
     * 部门头像
     */
    protected static final int IMG_DEPART = IMG_PERSONNEL_SMALL + 1;
    
    /**
     * 公司头像
     */
    protected static final int IMG_COMPANY = IMG_DEPART + 1;
    
    /**
     * 奖品头像
     */
    protected static final int IMG_PRIZE = IMG_COMPANY + 1;
    
    /**
     * 会员卡Logo
     */
    protected static final int IMG_COM_LOGO = IMG_PRIZE + 1;
    
    /**
     * 发布big!!!
     */
    protected static final int IMG_REPORT_BIG = IMG_COM_LOGO + 1;
    
    /**
     * 发布small!!!
     */
    protected static final int IMG_REPORT_SMALL = IMG_REPORT_BIG + 1;
    
    /**
     * 转发big!!!
     */
    protected static final int IMG_SEND_BIG = IMG_REPORT_SMALL + 2;
    
    /**
     * 转发small!!!
     */
    protected static final int IMG_SEND_SMALL = IMG_REPORT_SMALL + 1;
    
    /**
     * 圈子 small!!!
     */
    protected static final int IMG_CIRCLE_SMALL = IMG_SEND_BIG + 1;

    /**
     * 圈子 big!!!
     */
    protected static final int IMG_CIRCLE_BIG = IMG_CIRCLE_SMALL + 1;

    /**
     * Server-side name of the image and the basis of the local file name. Only setImageName
     * changes it after construction, and that change does not reach imageUrl.
     */
    private String imageName;

    /**
     * One of the IMG_ type codes; it selects the URL form and, in the avatar subclasses, the
     * directory level.
     */
    private int operateType;

    protected Context context;

    /**
     * Computed once in the constructor. It is null when the builder gives nothing usable, and then
     * every network load returns null without calling the listener.
     */
    private String imageUrl;

    /**
     * Target decode size for disk loads. It is used only when both width and height are above
     * zero; otherwise the file is decoded at its own size.
     */
    private int imageWidth;

    private int imageHeight;

    /**
     * Decoder and writer for the local file, one per instance.
     */
    private LocalMemory localMemory;

    /**
     * Owner id passed to the URL builder; the avatar and logo subclasses also use it as a
     * directory level.
     */
    private int oid;

    protected ImageDataBase(
        Context context,
        int oid,
        String imageName,
        int operateType,
        int imageWidth,
        int imageHeight) {
        this.oid = oid;
        this.context = context;
        this.imageName = imageName;
        this.operateType = operateType;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Must come after the oid, imageName and operateType assignments because the URL is built
        // from them. getLocalPath is not called during construction, so subclass code does not run
        // here.
        this.imageUrl = getOperImageUrl();
        this.localMemory = new LocalMemory();
    }

    protected ImageDataBase(Context context, String imageName, int operateType, int imageWidth,
        int imageHeight) {
        // The owner defaults to the logged-in user's ID from the app's global data.
        this(context, MainApp.getInstance().getGlobalData().getUserData().getID(), imageName, operateType, imageWidth, imageHeight);
    }

    /**
     * On a memory-cache miss, decodes the local file and stores the bitmap in the Volley cache
     * under the same URL, so the next call or a later network get is served from memory. Returns
     * null when neither the cache nor the disk has the image.
     */
    public Drawable getImageCacheOrLocal() {
        Drawable draw = bitmapToDrawable(context, MainApp.getInstance().getImageLoader().getCache(imageUrl));
        if (draw == null) {
            // Both dimensions must be positive; a 0 x 0 instance from the short subclass
            // constructors decodes at full size.
            if (imageWidth > 0 && imageHeight > 0) {
                draw = localMemory.getDrawable(getLocalPath(), context, imageWidth, imageHeight);
            } else {
                draw = localMemory.getDrawable(context, getLocalPath());
            }
            if (draw != null) {
                MainApp.getInstance().getImageLoader()
                    .putCache(imageUrl, drawableToBitmap(draw));
            }

        }
        return draw;
    }

    /**
     * 获取处理后的图片资源
     */
    public ImageContainer
        getImageContainer(final ImageView imageView) {
        // Same as the callback version, with no callback and no default or error image.
        return getImageContainer(imageView, null);
    }

    /**
     * 获取处理后的图片资源
     */
    public ImageContainer
        getImageContainer(final ImageView imageView, ImageDataLoadCallback callback) {
        // A 0 for either resource means none in the next overload.
        return getImageContainer(imageView, callback, 0, 0);
    }

    /**
     * 获取处理后的图片资源
     */
    public ImageContainer getImageContainer(final ImageView imageView
    , ImageDataLoadCallback callback
    , int defDrawable, final int errorDrawable) {
        Drawable defDraw;
        // Resource id 0 means no default image.
        if (defDrawable == 0) {
            defDraw = null;
        } else {
            defDraw = context.getResources().getDrawable(defDrawable);
        }
        // When pictures are allowed only on Wi-Fi and the device is not on Wi-Fi, the default is
        // shown if there is one and null is returned. No request is made, and the callback is not
        // called at all, not even onPreExcute.
        if (SharedPref.getPictureWifiOnly(context)
            && !Utils.isConnectionWifi(context)) {
            if (defDraw != null)
                imageView.setImageDrawable(defDraw);
            return null;
        }
        return getImageContainer(imageView, callback, defDraw, errorDrawable);
    }
    /**
     * 获取处理后的图片资源
     */
    public ImageContainer getImageContainer(final ImageView imageView
    , ImageDataLoadCallback callback
    , Drawable defaultDrawable, final int errorImageResId) {
    	// Volley's ImageLoader answers synchronously first. On a cache hit it passes the bitmap
    	// with isImmediate true. On a miss it passes a null bitmap, and defaultDrawable is shown
    	// while loading. The network result then arrives with isImmediate false.
    	if (callback != null) {
    		callback.onPreExcute();
    	}
		return getImageContainerByListener(new ImageListener() {

	        @Override
	        public void onErrorResponse(VolleyError error) {
	            // An error resource of 0 leaves the view showing what it had.
	            if (errorImageResId != 0) {
	                imageView.setImageResource(errorImageResId);
	            }
	            if(callback != null) {
	        		callback.onErrorResponse();
	        	}
	        }
	
	        @Override
	        public void onResponse(ImageContainer response, boolean isImmediate) {
	            if (response.getBitmap() != null) {
	                imageView.setImageBitmap(response.getBitmap());
	                // Runs on every non-null answer, cache hits included, so the disk file is
	                // rewritten each time the image is shown.
	                saveBitmapSync(response.getBitmap());
	                // Fades from 30% to full opacity over one second, only for bitmaps that
	                // arrived after the get call returned.
	                if (!isImmediate) {
		                AlphaAnimation alphaSmallAnim = new AlphaAnimation(0.3f, 1);
		                alphaSmallAnim.setDuration(1000);
		                imageView.startAnimation(alphaSmallAnim);
					}
	                if(callback != null) {
	            		callback.onSuccessResponse();
	            	}
	            } else {
	                if (defaultDrawable != null) {
	                    imageView.setImageDrawable(defaultDrawable);
	                } else {
	                    // With no default, the null placeholder answer is only logged and the view
	                    // keeps its earlier content.
	                    Utils.logw(getTag(), "onResponse "
	                                + getImageName()
	                                + "bitmap NULL   isImmediate: "+isImmediate);
	                }
	            }
	        }
        });
    }

    public ImageContainer getImageContainerByListener(final ImageListener listener) {
        // A null URL returns null and the listener is never called. Through the overload above,
        // this means onPreExcute has fired but no success or error call follows.
        return imageUrl == null ? null : MainApp
                    .getInstance()
                    .getImageLoader()
                    .get(
                        imageUrl,
                        listener);
    }

    private String getOperImageUrl() {
        String ret = ExtendsRequest.getOperImageUrl(imageName, operateType, oid);
        // A value with surrounding spaces is trimmed. A blank value, or one not beginning with
        // http after trimming (such as a bare file name), becomes null. A null from the builder
        // stays null.
        if (ret != null) {
            ret = ret.trim();
            if (TextUtils.isEmpty(ret) || !ret.startsWith("http")) {
                ret = null;
            }
        }
        return ret;
    }

    protected void saveBitmap(Bitmap bitmap) {
        // Writes through LocalMemory to getLocalPath() at the subclass quality. The avatar
        // subclasses extend this to delete older files afterwards.
        localMemory.saveBitmap(bitmap, getLocalPath(), getBitmapSaveQuality());
    }

    protected int getBitmapSaveQuality() {
        // Default 100; the circle and send types use 90 and the large report type 70.
        return 100;
    }

    public void saveBitmapSync(final Bitmap bitmap) {
        // Despite the name, the Runnable is invoked with run(), not started on a thread, so the
        // write finishes on the calling thread before this returns. An empty name skips the save
        // with a warning.
        if (getImageName().isEmpty()) {
            Utils.logw(getTag(), "getImageName().isEmpty() !!!");
        } else {
            new Runnable() {

                @Override
                public void run() {
                    saveBitmap(bitmap);
                }
            }.run();
        }
    }

    /**
     * 将Drawable转化为Bitmap
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        // Casts directly, so only a BitmapDrawable is accepted; null gives null.
        return drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        // Wraps the bitmap with the context's resources so the drawable takes their display
        // density; null gives null.
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * Full path of this image's file, or null when its directory cannot be created. The shown
     * implementations create the directory as a side effect of each call.
     */
    protected abstract String getLocalPath();

    /**
     * Copies the local file into externalFilesDir/TDB_images as tdbexport plus the current
     * milliseconds plus .jpg, so repeated exports get new names. Returns the export directory
     * path, not the file path. Returns null when there is no path or no local file, when the
     * directory cannot be made, or when any step throws.
     */
    public String saveToLocalPath() {
        String ret = null;
        String path = getLocalPath();
        if (path != null) {
            try {
                if (new File(path).exists()) {
                    ret = FileUtils.getFilePathName(FileUtils.externalFilesDir(context), "TDB_images");
                    if (FileUtils.makeDirs(ret)) {
                        File newFile =
                            new File(ret, "tdbexport" + System.currentTimeMillis() + ".jpg");
                        int byteread = 0;
                        // Both streams are closed by try-with-resources before the toast and the
                        // scan, so the scanner sees a complete file.
                        try (InputStream inStream = new FileInputStream(path);
                            FileOutputStream fs = new FileOutputStream(newFile)) {
                            // Copies in 1 KB chunks until read returns -1 at end of file.
                            byte[] buffer = new byte[1024];
                            while ((byteread = inStream.read(buffer)) != -1) {
                                fs.write(buffer, 0, byteread);
                            }
                            fs.flush();
                        }
                        Utils.toastShort(context
                            .getString(R.string.str_img_operation_result_save_success, ret), context);
                        scanPhoto(newFile);
                    } else {
                        ret = null;
                    }
                }
            } catch (Exception e) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Indexes the exported file with no MIME type hint. When scanning finishes, AlbumHelper's
     * image bucket state is reset and the path is logged.
     */
    private void scanPhoto(File newFile) {
        String[] paths = new String[] {
            newFile.toString()
        };
        MediaScannerConnection.scanFile(
            context,
            paths,
            null,
            new OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AlbumHelper.getHelper().resetHasBuildImagesBucketList();
                    Utils.logh(getTag(), "onScanCompleted " + path);
                }
            });
    }

    /**
     * 日志信息
     */
    private String getLog() {
        return "{" + imageName + " ,  , " + operateType
            + " ( " + imageWidth + " x " + imageHeight + " ) }\r\n path: " + getLocalPath()
            + "\r\n imageUrl: " + imageUrl;
    }

    /**
     * Log tag; each shown subclass returns its simple class name.
     */
    protected abstract String getTag();

    public String getImageName() {
        return imageName;
    }

    /**
     * Does not recompute imageUrl, so the new name affects only the local path and the save
     * checks.
     */
    protected void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getOperateType() {
        return operateType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getOid() {
        return oid;
    }

    /**
     * onPreExcute runs before the request, onSuccessResponse after a non-null bitmap is shown and
     * saved, and onErrorResponse after the error image is set. None of them runs for the null
     * placeholder answer.
     */
    public interface ImageDataLoadCallback {
    	public void onPreExcute();
		public void onSuccessResponse();
        public void onErrorResponse();
    }
}
