/*
 * Updates one profile field of the current operator: the signature, the phone number or the
 * password. Every kind goes to updateOperator.do with "oid" plus fields that depend on the
 * ProfileUpdate value. The constructor reads the varargs by position, so each kind needs its own
 * count of strings.
 */
package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import com.qualatec.android.xdoolii.utils.Base64;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.HashMap;

public class UpdateOperatorRequest extends ExtendsRequest {
	
	public enum ProfileUpdate {
		PROFILE_UPDATE_SIGNATURE (0),
		PROFILE_UPDATE_PHONE (1),
		PROFILE_UPDATE_PASSWORD (2);
		
		private int value;
		private ProfileUpdate(int value) { this.value = value; }
		protected int getTypeValue() { return value; }
		/**
		 * Compares by code value; each constant matches only itself.
		 */
		protected boolean isType(ProfileUpdate type) { return type.getTypeValue() == value; }
	}

	/**
	 * 0 -> Operator signature, 1 -> String phone param, 2 -> fromPassword, toPassword
	 */
	public UpdateOperatorRequest(Context context, ProfileUpdate type, String... param) {
		// Signature and phone need at least one string and password needs two; fewer throws
		// ArrayIndexOutOfBoundsException.
		super(context);
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("oid", getOperatorId());

        if (type.isType(ProfileUpdate.PROFILE_UPDATE_SIGNATURE)) {
            paramMap.put("signature", param[0]);
            // TAG is declared below but, as a static field, is set before any constructor runs.
            Utils.logh(TAG, "PROFILE_UPDATE_SIGNATURE " + param[0]);
        } else if (type.isType(ProfileUpdate.PROFILE_UPDATE_PHONE)) {
            paramMap.put("phone", param[0]);
            Utils.logh(TAG, "PROFILE_UPDATE_PHONE " + param[0]);
        } else if (type.isType(ProfileUpdate.PROFILE_UPDATE_PASSWORD)) {
        	// Both passwords are sent as Base64 of default-charset bytes, the same encoding Login
        	// uses.
        	paramMap.put("oldpw", Base64.encode(param[0].getBytes()));
        	paramMap.put("newpw", Base64.encode(param[1].getBytes()));
        	// Only the update kind is logged here, not the password values.
        	Utils.logh(TAG, "PROFILE_UPDATE_PASSWORD");
        } else {
        	// All three constants are handled above, so this branch is not reached by the current
        	// constants.
        	throw new IllegalArgumentException("Undefined ProfileUpdate type !");
        }
        this.paramStr = paramToString(paramMap);
	}
	
	private final static String TAG = UpdateOperatorRequest.class.getSimpleName();

	@Override
	public String getRequestUrl() {
		return getReqParam("updateOperator.do", paramStr);
	}

}
