package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Umeng share's configuration (not served): which platforms the share panel offers
 * and in what order. A platform is offered only once its handler was added (addHandler).
 */
public class SocializeConfig {

	private static final Set<SHARE_MEDIA> handlers = EnumSet.noneOf(SHARE_MEDIA.class);

	private List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.values()));
	private List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>();

	public static synchronized void addHandler(SHARE_MEDIA platform) {
		handlers.add(platform);
	}

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(platforms));
	}

	public void setPlatformOrder(SHARE_MEDIA... order) {
		this.order = new ArrayList<SHARE_MEDIA>(Arrays.asList(order));
	}

	/** The configured platforms that have a handler, those named in the order first. */
	public synchronized List<SHARE_MEDIA> getOfferedPlatforms() {
		List<SHARE_MEDIA> offered = new ArrayList<SHARE_MEDIA>();
		for (SHARE_MEDIA p : order) {
			if (platforms.contains(p) && handlers.contains(p) && !offered.contains(p)) {
				offered.add(p);
			}
		}
		for (SHARE_MEDIA p : platforms) {
			if (handlers.contains(p) && !offered.contains(p)) {
				offered.add(p);
			}
		}
		return offered;
	}
}
