/*
 * Shared helpers for toasts, network checks, version lookups, role checks, phone number matching,
 * HTML entity replacement, emoji replacement and clipboard copy. The connection state is cached:
 * ConnectionCheck stores its result in a static field, and isConnected and isConnectionWifi read
 * it. Role checks split the logged-in user's comma-separated role string and look for one exact
 * entry.
 */
package com.qualatec.android.xdoolii.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import cn.gl.lib.utils.BaseUtils;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.R;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils extends BaseUtils {

	public static final boolean CUSTOMER_DATA = true;
	
	public static void toastShort(int resId, Context ctx){
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}
	
	public static void toastShort(String str, Context ctx){
		Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Result of the last ConnectionCheck; it stays the same until the next check.
	 */
	private static boolean connection;
	
	public static boolean isConnected(){
		return connection;
	}
	
	public static boolean ConnectionCheck(Context ctx){
		// Reset first, so a missing ConnectivityManager or no active network both report
		// disconnected.
		connection = false;
		ConnectivityManager conMan = 
			(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);     // ConnectivityManager.TYPE_MOBILE   TYPE_WIFI
		if(null == conMan){
			logw("", "xxx get ConnectivityManager fail xxx ");
		}
		else{
			NetworkInfo anwi = conMan.getActiveNetworkInfo();
			if(null == anwi){
				logw("", "xxx NetworkInfo fail xxx ");
			}
			else{
				if(anwi.isConnected())
					connection = true;
			}
		}
		return connection;
	}
	
	public static boolean isConnectionWifi(Context ctx){
		// Returns false without asking the system when the last ConnectionCheck found no
		// connection, so that check must run first.
		if(connection){
			ConnectivityManager conMan = 
				(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			if(null == networkInfo)
				return false;
			return (ConnectivityManager.TYPE_WIFI == networkInfo.getType());
		}
		return false;
	}
	
	public static boolean isNotOperator(int operatorId){
		// Compares with the ID of the user held in the app's global data.
		return operatorId != MainApp.getInstance().getGlobalData().getUserData().getID();
	}
	
	public static String getNoteNumString(int num){
		// 0 or less gives null, 5 gives "5", 42 gives "42", and 99 or 150 give "99".
		String temp = String.valueOf(num);
		if(num <= 0)
			temp = null;
		else if( num >= 10) {     // 两位数
			if( num >= 99)
				temp = "99";
		}
		return temp;
	}
	
/** 替换 hmtl字符中的一些高字符串  content @param 字符串*/		
	public static String parseHtmlContent(CharSequence content){
		// Only &quot; and &nbsp; are replaced; other entities are left as they are.
		if(null == content || 0 == content.length())
			return "";
		else
			return content.toString().replaceAll("&quot;", "\"").replaceAll("&nbsp;", " ");
	}

	public static CharSequence getTransferContent(Context context, String ext){
		// The text is trimmed before emoji replacement, so ext must not be null.
		return FaceParser.getInstance(context).replaceByFace(ext.trim());
	}
	public static int getVersionCode(Context context){
		// Stays 0 if the package lookup throws NameNotFoundException.
		int verCode = 0;
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			verCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}
	
	public static String getVersionName(Context context){
		String verName = "";
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			verName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}
	
	public static boolean isMobileNum(String mobiles){
		// 常用手机号码过滤
        Pattern p = Pattern.compile("^((13[0-9])|(15[0,1,2,3,5,6,7,8,9])|(18[0-9]|14[57])|170)\\d{8}$");
        Matcher m = p.matcher(mobiles);    
        return m.matches();    
    }
	
	public static boolean isDepartmentManager(){
		String  roleIds = MainApp.getInstance().getGlobalData().getUserData().getROLES();
		boolean isDm = false;
		if(null != roleIds && roleIds.length() > 0){
			String dm = String.valueOf(19);
			// Each comma-separated entry must equal the whole code, so "119" does not count as a
			// match.
			final String[] roles = roleIds.split(",");
			for( String role : roles){
				if(role.equals(dm)){
					isDm = true;
					break;
				}				
			}
		}
		return isDm;
	}
	
	public static boolean isCompanyManager(){
		String  roleIds = MainApp.getInstance().getGlobalData().getUserData().getROLES();
		boolean isCm = false;
		if(null != roleIds && roleIds.length() > 0){
			// Same exact-entry match as isDepartmentManager, with its own code.
			String cm = String.valueOf(27);
			
			final String[] roles = roleIds.split(",");
			for( String role : roles){
				if(role.equals(cm)){
					isCm = true;
					break;
				}				
			}
		}
		return isCm;
	}
	
/**	是否显示  新年背景    */
	public static boolean displayNewYearBackground(){
		Calendar cur = Calendar.getInstance();
		// Adds one to the current month before the comparison.
		cur.set(Calendar.MONTH, cur.get(Calendar.MONTH) + 1);
		
		Calendar before = Calendar.getInstance();
		// set(year, month, day) keeps the time fields, so the cutoff has the current time of day.
		before.set(2015, 2, 28);
		
		Utils.logh("", "cur   : " + cur.get(Calendar.YEAR) 
					+ "-" + cur.get(Calendar.MONTH)
					+ "-" + cur.get(Calendar.DAY_OF_MONTH));
		Utils.logh("", "before: " + before.get(Calendar.YEAR) 
				+ "-" + before.get(Calendar.MONTH)
				+ "-" + before.get(Calendar.DAY_OF_MONTH));
		
		return cur.before(before);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyToClipboard(Context context, String content){
	    // Above API 11 it uses the content ClipboardManager with a plain-text ClipData, otherwise
	    // the older text clipboard; the success toast shows either way.
	    if(Build.VERSION.SDK_INT > 11){
	        // 获取系统剪贴板  
	        ClipboardManager clipboard = (ClipboardManager)context.getSystemService( Context.CLIPBOARD_SERVICE);
	        // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）  
	        ClipData clipData = ClipData.newPlainText( "tuanduibao", content); 
	        // 把数据集设置（复制）到剪贴板
	        clipboard.setPrimaryClip(clipData);
	    }
	    else {
	        // 获取系统剪贴板  
	        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	        // 把数据集设置（复制）到剪贴板
	        clipboard.setText(content); 
	    }
	    
	    Utils.toastShort(R.string.str_copy_success, context);
	}
}
