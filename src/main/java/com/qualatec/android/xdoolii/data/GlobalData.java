package com.qualatec.android.xdoolii.data;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qualatec.android.xdoolii.request.data.MesInfoCount;
import com.qualatec.android.xdoolii.request.data.UserData;

/**
 * What the app holds while it runs: the logged-in user, the badge counters and the login
 * greeting. MainApp owns the one instance.
 */
public class GlobalData {

	/** Rows asked for per list page. */
	private static final int PAGE_SIZE = 20;

	public MesInfoCount mesInfoCount = new MesInfoCount();
	public String loginGiveMsg = "";

	private UserData userData;

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public int getPageSize() {
		return PAGE_SIZE;
	}

	public DisplayMetrics getMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** True while no logged-in user is held, e.g. before login or after the process was restarted. */
	public boolean isDataInvalid() {
		return userData == null || userData.getID() <= 0;
	}
}
