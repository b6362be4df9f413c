/*
 * Lazily creates one holder of a Volley request queue built on the application object. Each added
 * request is tagged, so cancelAllRequest with the same tag drops that group together.
 */
package com.qualatec.android.xdoolii.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.qualatec.android.xdoolii.MainApp;

public class ApiClient {

    private static ApiClient mInstance = null;

    private ApiClient() {}

    private final MainApp mApplication = MainApp.getInstance();

    /**
     * Relies on mApplication being set first, which holds because field initializers run in
     * declaration order.
     */
    private final RequestQueue mRequestQueue = Volley.newRequestQueue(mApplication);

    public static ApiClient getInstance() {
        if (mInstance == null) {
            mInstance = new ApiClient();
        }
        return mInstance;
    }

    public <T> void addRequest(Object tag, Request<T> request) {
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    public void cancelAllRequest(Object obj) {
        mRequestQueue.cancelAll(obj);
    }

}
