// Stand-in for e(fx)clipse's FXObservableUtil, which no registry serves: only the member this project calls.
package org.eclipse.fx.core.observable;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

import org.eclipse.fx.core.Subscription;

public final class FXObservableUtil {
	private FXObservableUtil() {
	}

	/**
	 * Runs the runnable at each invalidation of the observable until the subscription is disposed.
	 */
	public static Subscription onInvalidate(Observable observable, Runnable runnable) {
		InvalidationListener listener = o -> runnable.run();
		observable.addListener(listener);
		return () -> observable.removeListener(listener);
	}
}
