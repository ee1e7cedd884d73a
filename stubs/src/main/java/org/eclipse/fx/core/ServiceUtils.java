// Stand-in for e(fx)clipse's ServiceUtils, which no registry serves: only the member this project calls.
package org.eclipse.fx.core;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks services up outside OSGi through their META-INF/services registration. Like a Declarative
 * Services component, a service is one instance: each call answers the same one.
 */
public final class ServiceUtils {
	private static final Map<Class<?>, Optional<?>> SERVICES = new ConcurrentHashMap<>();

	private ServiceUtils() {
	}

	/**
	 * @return the registered implementation of the type, empty when none is registered
	 */
	@SuppressWarnings("unchecked")
	public static <S> Optional<S> getService(Class<S> serviceClass) {
		return (Optional<S>) SERVICES.computeIfAbsent(serviceClass,
				type -> ServiceLoader.load(type, type.getClassLoader()).findFirst());
	}
}
