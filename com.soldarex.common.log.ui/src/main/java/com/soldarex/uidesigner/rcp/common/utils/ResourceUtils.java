package com.soldarex.uidesigner.rcp.common.utils;

import java.io.FileNotFoundException;
import java.net.URL;

public final class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * @return the URL of the resource beside the class
	 * @throws FileNotFoundException when there is no such resource
	 */
	public static URL getURL(Class<?> clazz, String name) throws FileNotFoundException {
		URL url = clazz.getResource(name);
		if (url == null) {
			throw new FileNotFoundException("No resource " + name + " beside " + clazz.getName());
		}
		return url;
	}
}
