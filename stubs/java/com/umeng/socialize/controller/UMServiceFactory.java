package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Umeng share's UMServiceFactory (not served): one share service per descriptor. */
public class UMServiceFactory {

	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = services.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			services.put(descriptor, service);
		}
		return service;
	}
}
