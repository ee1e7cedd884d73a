package com.soldarex.common.log.osgi;

import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

/**
 * Wires all required OSGi services together.
 *
 */
@Component(immediate = true)
public class OSGILogListenerComponent {

	private final OSGILogListener logListener = new OSGILogListener();
	private final OSGILogFilter logFilter = new OSGILogFilter();

	@Reference
	public void setLogReaderService(final ExtendedLogReaderService service) {
		// The filter is passed with the listener, so entries below the configured level never
		// reach it.
		service.addLogListener(logListener, logFilter);
	}

	/**
	 * Removes the listener when the component is deactivated, so a restart does not add a second one.
	 */
	public void unsetLogReaderService(final ExtendedLogReaderService service) {
		service.removeLogListener(logListener);
	}

	@Reference
	public void setEnvironmentInfo(final EnvironmentInfo info) {
		logListener.initEnvironmentInfo(info);
	}

	/**
	 * Optional, dynamic and greedy, and bound only to the Log4J factory. The component can start
	 * without it, caching entries until it binds, and a later match is bound when it appears.
	 */
	@Reference(policyOption = ReferencePolicyOption.GREEDY, policy = ReferencePolicy.DYNAMIC, target = "(component.name=org.eclipse.fx.core.log4j.Log4JLoggerFactory)", cardinality = ReferenceCardinality.OPTIONAL)
	public void setLoggerFactory(final LoggerFactory loggerFactory) {
		logListener.initLoggerFactory(loggerFactory);
	}

	/**
	 * The listener keeps using the old factory after unbinding. A later bind replaces it.
	 */
	public void unsetLoggerFactory(final LoggerFactory loggerFactory) {
		// nothing to release; the listener keeps the last logger factory
	}

}
