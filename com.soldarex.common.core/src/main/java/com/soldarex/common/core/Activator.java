package com.soldarex.common.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The core bundle's activator: keeps the bundle context while the bundle runs.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	/**
	 * @return the context of the running core bundle, or null when it is not running
	 */
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}
}
