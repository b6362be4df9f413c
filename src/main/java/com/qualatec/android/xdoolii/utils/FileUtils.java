/*
 * Builds paths under one base folder on external storage, creates folders and files there, and
 * trims the image, voice and avatar caches. Most methods get a folder from externalFilesDir plus
 * getFilePathName, then either create it with makeDirs or empty it with deleteFile and deleteDir
 * from the base class. A cache is trimmed only once its folder size is over a limit: the files are
 * sorted with FileModifySortComparator and the first 40% plus one go. Avatar trimming spares files
 * named after the current user or any operator stored by LoginInfoService. Photos are decoded with
 * sampling, recompressed as JPEG toward 150 KB, then rotated by their EXIF angle.
 */
package com.qualatec.android.xdoolii.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.gl.lib.utils.BaseFileUtils;
import cn.gl.lib.utils.FileModifySortComparator;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.db.DepartMemberService;
import com.qualatec.android.xdoolii.db.LoginInfoService;
import com.qualatec.android.xdoolii.request.data.UserLoginInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FileUtils extends BaseFileUtils {
	
	public static final String BASE_PATH = "TuanDuiBao";
	public static final String LOCAL_SAVE_PATH = "TDB_images";
	
	public static final String APK_PATH = "apk";
	public static final String SEND_PATH = "send";
	public static final String CIRCLE_PATH = "circle";
	public static final String SUPERVISE_PATH = "supervise";
	public static final String IMG_PRIZE = "prize";
	public static final String IMG_AVATAR = "avatar";
	public static final String IMG_PATH_MEMSHIP = "membership";
	public static final String TRANSFER_VOICE_PATH = "transferVoice";
	
	public static final String BIG = "big";
	public static final String SMALL = "small";
	
	public static final String CONFIG_PATH = "cfg";
	public static final String DB_PATH = "db";
	
	/** 清理时删除的文件比例 */
	private static final float RELEASE_PERCENT = 0.4F;
	
	/** 音频转录保存路径  */
	public static final String VOICE_ABS_PATH =  Environment.getExternalStorageDirectory() 
			+ File.separator + BASE_PATH + File.separator +  "voiceTemp" + File.separator;
	
	/**
	 * Returns the base folder on external storage, or null when externalExist reports none; the
	 * derived paths below all pass this value to getFilePathName.
	 */
	public static String externalFilesDir(Context context){
		if(externalExist()){
			return getFilePathName(Environment.getExternalStorageDirectory().getAbsolutePath(), 
					BASE_PATH);
		}
		return null;
	}
	
	/**
	 * Folder names a cache clean-up can target; the avatar and database folders are not among
	 * them.
	 */
	public static String[] getClearPaths(){
		final String[] paths = { APK_PATH, SEND_PATH, CIRCLE_PATH, 
				SUPERVISE_PATH, IMG_PRIZE, IMG_PATH_MEMSHIP,TRANSFER_VOICE_PATH,
				CONFIG_PATH };
		return paths;
	}
	
	/**
	 * @param context
	 * @param name 文件名，扩展名会被去掉
	 * @return 外部存储下 TuanDuiBao/transferVoice/ 目录中的文件路径，目录创建失败时返回 null
	 */
	public static String getVoiceAbsName(Context context, String name){
		// The folder is created before the name is built, so the caller can write to the returned
		// path at once.
		String path = getFilePathName(externalFilesDir(context), TRANSFER_VOICE_PATH);
		if(!makeDirs(path))
			return null;
		// Only the extension is dropped, so "rec.amr" gives a path ending in "rec".
		String temp = getCusPicName(name);
		return getFilePathName(path, temp);
	}

	/**
	 * Deletes the whole APK cache folder; it returns true whenever the folder existed, whatever
	 * deleteDir achieved.
	 */
	public static boolean deleteApkFile(Context context){
		final String path = getApkCacheDir(context);
		if (null != path && new File(path).exists()) {
			deleteDir(path);
			return true;
		}
		return false;
	}
	
	private static String getApkCacheDir(Context context){
		String path = getFilePathName(externalFilesDir(context), APK_PATH);
		if(null == path){    ///安装目录
			path = getFilePathName(context.getFilesDir().getAbsolutePath(), 
					APK_PATH);
		}
		return path;
	}
	
	/**
	 * Gives one fixed file name in the APK cache folder, so each call points at the same file;
	 * null when the folder cannot be made.
	 */
	public static String makeApkCacheFileName(Context context){
		String path = getApkCacheDir(context);
		if(null == path || !makeDirs(path))
			return null;
		return getFilePathName(path, "TuanDuiBao.apk");		
	}
	
	/**
	 * The size check uses getFileSize's units for maxLen. With 10 files, (int)(10 * 0.4 + 1) = 5
	 * files are candidates, but files of known users are skipped, so the returned count can be
	 * lower.
	 */
	public static int deleteAvatarFiles(Context context, int maxLen){
		File dir = new File(getFilePathName(externalFilesDir(context), IMG_PATH_MEMSHIP));
		int delCnt = 0;
		if(dir.exists() && dir.isDirectory() && getFileSize(dir) > maxLen ){
			final File[] files = dir.listFiles();
			delCnt = (int) (files.length * RELEASE_PERCENT + 1);
			Arrays.sort(files, new FileModifySortComparator());
			delCnt = deleteAvatarFiles(context, files, delCnt);
		}
		return delCnt;
	}
	
	/**
	 * Removes every avatar that does not belong to a known user, with no size check.
	 */
	public static int deleteAvatarFiles(Context context){
		File dir = new File(getFilePathName(externalFilesDir(context), IMG_PATH_MEMSHIP));
		int delCnt = 0;
		if(dir.exists() && dir.isDirectory()){
			final File[] files = dir.listFiles();
			delCnt = deleteAvatarFiles(context, files, files.length);
		}
		return delCnt;
	}
	
	// files 里的 file名应是用户的ID
	private static int deleteAvatarFiles(Context context, final File[] files, final int len){
		int delCnt = 0;
		// 取得已登录过的 OperationId
		LoginInfoService dataBase = new LoginInfoService(context);
		// The current user's ID goes in first, and stored operators are added only if not yet
		// present.
		String userIds = "[" + MainApp.getInstance().getGlobalData().getUserData().getID() + "]";
		List<UserLoginInfo> userList = dataBase.queryUserInfo();
		for( UserLoginInfo user : userList){
			String oid = "[" + user.getOperatorId() + "]";
			if(!userIds.contains(oid))
				userIds += oid;
		}
				
		for(int i = 0; i < len; ++i){
			// A file is kept only when its whole name equals an ID, so a name with an extension
			// never matches.
			if(!userIds.contains("[" + files[i].getName() + "]")){
				deleteFile(files[i]);
				++delCnt;
			}
		}
		Utils.logh("deleteAvatar", "  delCnt: " + delCnt);
		return delCnt;
	}
	
	public static int deleteSendImgFile(Context context, int maxLen){
		return deletePercentFile(context, maxLen, SEND_PATH);
	}
	
	public static int deleteCircleImgFile(Context context, int maxLen){
		return deletePercentFile(context, maxLen, CIRCLE_PATH);
	}
	
	public static int deleteSuperviseImgFile(Context context, int maxLen){
		return deletePercentFile(context, maxLen, SUPERVISE_PATH);
	}
	
	public static int deletePrizeImgFile(Context context, int maxLen){
		return deletePercentFile(context, maxLen, FileUtils.IMG_PRIZE);
	}
	
	public static int deleteTransferVoiceFile(Context context, int maxLen){
		return deletePercentFile(context, maxLen, FileUtils.TRANSFER_VOICE_PATH);
	}
	
	/**
	 * With 7 files over the limit, (int)(7 * 0.4 + 1) = 3 files are deleted. The count is returned
	 * whether or not each deleteFile succeeded.
	 */
	private static int deletePercentFile(Context context, int maxLen, String path){
		File dir = new File(getFilePathName(externalFilesDir(context), path));
		
		int delCnt = 0;
		if(dir.exists() && dir.isDirectory() && getFileSize(dir) > maxLen ){
			final File[] files = dir.listFiles();
			delCnt = (int) (files.length * RELEASE_PERCENT + 1);
			Arrays.sort(files, new FileModifySortComparator());
			
			for(int i = 0; i < delCnt; ++i){
				deleteFile(files[i]);
			}
		}
		return delCnt;
	}
	
	/**
	 * getExternalCfgPath makes the folder if missing, so it may be created just before it is
	 * deleted; the department member table is cleared afterwards.
	 */
	public static void deleteDepartMemeberData(Context context){
		// delete file
		deleteDir(getExternalCfgPath(context));
		DepartMemberService dataBase = new DepartMemberService(context);
		dataBase.clearData();
	}
/**	为FileUtils.getVoiceAbsName() 服务 */
	
	public static String getCusPicName(String picName){
		// Cuts at the last dot: "a.b.jpg" gives "a.b", ".hidden" gives "", and null gives "".
		String temp;
		if(null == picName){
			temp = "";
		}else{
			int len = picName.lastIndexOf(".");
			if(-1 != len){
				temp = picName.substring(0, len);
			}else{
				temp = picName;
			}
						
		}
		return temp;
	}
	
	/**
	 * Returns null when there is no external storage path or the folder cannot be created.
	 */
	public static String getExternalCfgPath(Context context){
		String path = getFilePathName(externalFilesDir(context), CONFIG_PATH);
		if(null == path || !makeDirs(path))
			return null;
		return path;
	}
	
	/**
	 * Looks for a file named by the decimal cid in the config folder; it never creates the file,
	 * only the folder.
	 */
	public static File getExternalReceiver(Context context, long cid){
		String path = getExternalCfgPath(context);
		Utils.logh("", "getExternalCfgFile path: " + path + " name: " + cid);
		if(null != path){
			File file = new File(path, String.valueOf(cid));
			if(file.exists()){
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Returns the existing file or a newly created empty one; null when the folder or file cannot
	 * be created or createNewFile throws.
	 */
	public static File createDatabaseFile(Context context, String name){
		String path = getFilePathName(externalFilesDir(context), DB_PATH);
		File file;
		File dir = new File(path);
		if(dir.exists() || dir.mkdirs()){    // 路径存在 或 路径创建成功
			file = new File(path, name);
			if(!file.exists()){
				try {
					if(!file.createNewFile())
						file = null;					
				} catch (IOException e) {
					return null;
				}
			}					
		}else{
			file = null;
		}
		return file;		
	}
	
	
/**	拍照返回图片 旋转	 	 
*/  
	 public static Bitmap turnRight(File file) {  
		String path = file.getAbsolutePath();
		// The angle is read from the original file first, because the decoded and recompressed
		// Bitmap carries no EXIF data.
		int angle = FileUtils.getExifOrientation(path);	
		Bitmap bitmap = null;
		try {
			// Returns null when decoding fails or an IOException is thrown; rotation runs only for
			// a non-zero angle.
			bitmap = revitionImageSize(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(null == bitmap){
			bitmap = null;
		}else{
			Utils.logh("turnRight", 
					"addAlbum bitmap: " + bitmap.getWidth() + " x " + bitmap.getHeight() 
					+ " angle: " + angle + "\n   " + file.getAbsolutePath());
			if(0 != angle){
				bitmap = FileUtils.getExifBitmap(bitmap, angle);
				Utils.logh("turnRight", "exif bitmap " + bitmap.getWidth() + " x " + bitmap.getHeight());
			}
		}
		return bitmap;
	}
	
/**	按 1500 x 1000 采样缩小图片，再压缩  
*/  
     public static Bitmap revitionImageSize(String imgPath) throws IOException {  
		 long start = System.currentTimeMillis();
         BitmapFactory.Options options = new BitmapFactory.Options();  
         // The first decode only fills outWidth and outHeight; the target box is turned to match
         // the image, landscape or portrait.
         options.inJustDecodeBounds = true;  
         BitmapFactory.decodeFile(imgPath, options);
         Utils.logh("FileUtils", "revitionImageSize (" + options.outWidth + " x " + options.outHeight + ")");
         if(options.outWidth > options.outHeight){    // 横
        	 options.inSampleSize = calculateInSampleSize(options, 1500, 1000);
         }else{
        	 options.inSampleSize = calculateInSampleSize(options, 1000, 1500);
         }
         Utils.logh("FileUtils", "revitionImageSize " + options.inSampleSize);
         // Only the second decode allocates pixels, using the chosen inSampleSize.
         options.inJustDecodeBounds = false;
         Bitmap resizedBitmap = BitmapFactory.decodeFile(imgPath, options);
         if(null == resizedBitmap)
        	 return null;
         // 压缩
         Utils.logh("", "<<<<<<<  time   :    " + (System.currentTimeMillis() - start));
         return compressImage(resizedBitmap);
     }	
     
 	/**
 	 * Size target in KB for compressImage.
 	 */
 	private static final int CONPRES_SIZE = 150;   //KB
 	
 	/**
 	 * Quality 100 is tried twice, then 90, 80 and so on down to 0. The loop stops once the JPEG is
 	 * at most 150 * 1024 bytes or quality 0 has been used. The decoded result keeps the same pixel
 	 * size and only carries over the quality loss.
 	 */
 	private static Bitmap compressImage(Bitmap image){   
 		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
 		 
 		 image.compress( Bitmap.CompressFormat.JPEG, 100, baos );
 		 
 		
 		 // Quality
 		 int options = 100;  
 		 Utils.logh("FileUtils", "compressImage old " + (baos.toByteArray().length / 1024));
 		 
 		 while(baos.toByteArray().length > CONPRES_SIZE * 1024 && options >= 0){
 			 baos.reset();
 			 image.compress( Bitmap.CompressFormat.JPEG, options, baos );
 			 options -= 10;
 		 }
 		 Utils.logh("FileUtils", "compressImage new " + (baos.toByteArray().length / 1024));
 		 
 		 ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
 		 return BitmapFactory.decodeStream(isBm, null, null);
 	}
 	
}
