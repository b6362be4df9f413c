package com.qualatec.android.xdoolii.request.request;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the operator's new avatar (JPEG) as one multipart part "imageData" to
 * updateOperatorImage.do. The answer holds, next to RN and RI, "imageUrl": the new avatar's file
 * name (not a URL), the same kind of value as UserData.IMG.
 */
public class UpdateAvatarImage extends ExtendsRequest {

	private final ByteArrayOutputStream baos;
	private String imageUrl;

	public UpdateAvatarImage(Context context, ByteArrayOutputStream baos) {
		super(context);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("oid", getOperatorId());
		this.paramStr = paramToString(param);
		this.baos = baos;
	}

	@Override
	public String getRequestUrl() {
		return getReqParam("updateOperatorImage.do", paramStr);
	}

	/**
	 * Sends the image as the siblings do (TransactRequest). 96 when the upload fails, 95 when the
	 * answer is no JSON.
	 */
	@Override
	public int connectUrl() {
		return connectImage(baos);
	}

	@Override
	public int parseBody(InputStream is) {
		try {
			JSONObject jo = getJsonObject(is);
			int ret = getResultNumber(jo);
			imageUrl = jo.optString("imageUrl", null);
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return T_RESULT_EX_JSON_EXC;
	}

	/**
	 * The new avatar's file name; null until a successful upload.
	 */
	public String getImageUrl() {
		return imageUrl;
	}
}
