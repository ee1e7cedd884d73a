/*
 * Implements ThreadSynchronize by handing work to the JavaFX application thread through
 * Platform.runLater, blocking in the synchronous variants and using CompletableFuture's delayed
 * executor for scheduled runs.
 */
package com.soldarex.example;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.eclipse.fx.core.Subscription;
import org.eclipse.fx.core.ThreadSynchronize;

/**
 * Runs work on the JavaFX application thread, as the host application's ThreadSynchronize does.
 */
final class FxThreadSynchronize implements ThreadSynchronize {

	@Override
	public <V> V syncExec(Callable<V> callable, V defaultValue) {
		try {
			// On the FX thread the callable runs inline, because blocking there on a queued task
			// would wait for the very thread that must run it.
			return Platform.isFxApplicationThread() ? callable.call() : asyncExec(callable).get();
		} catch (Exception e) {
			// Any failure yields defaultValue, whether the callable threw (get wraps that in
			// ExecutionException) or the wait was interrupted.
			return defaultValue;
		}
	}

	@Override
	public void syncExec(Runnable runnable) {
		syncExec(() -> {
			runnable.run();
			return null;
		}, null);
	}

	@Override
	public <V> Future<V> asyncExec(Callable<V> callable) {
		FutureTask<V> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task;
	}

	@Override
	public void asyncExec(Runnable runnable) {
		Platform.runLater(runnable);
	}

	@Override
	public Subscription scheduleExecution(long delay, Runnable runnable) {
		CompletableFuture<Object> future = scheduleExecution(delay, () -> {
			runnable.run();
			return null;
		});
		return () -> future.cancel(false);
	}

	@Override
	public <T> CompletableFuture<T> scheduleExecution(long delay, Callable<T> callable) {
		CompletableFuture<T> future = new CompletableFuture<>();
		Executor later = CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS);
		// After delay milliseconds a pool thread queues the work on the FX thread; a future
		// cancelled before then skips the call.
		later.execute(() -> Platform.runLater(() -> {
			if (future.isCancelled()) {
				return;
			}
			try {
				future.complete(callable.call());
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		}));
		return future;
	}
}
