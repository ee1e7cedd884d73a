// Stand-in for e(fx)clipse's FXBindings, which no registry serves: only the member this project calls.
package org.eclipse.fx.core.bindings;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.eclipse.fx.core.Subscription;

public final class FXBindings {
	private FXBindings() {
	}

	/**
	 * Fills target with the converted items of source and keeps it so through adds, removes and
	 * clears. Removed items are found by the element made for them, so a target that was reordered
	 * meanwhile stays right.
	 *
	 * @return disposing it stops the binding
	 */
	public static <T, E> Subscription bindContent(List<T> target, ObservableList<E> source, Function<E, T> converter) {
		Map<E, T> converted = new IdentityHashMap<>();
		ListChangeListener<E> listener = change -> {
			while (change.next()) {
				for (E removed : change.getRemoved()) {
					target.remove(converted.remove(removed));
				}
				if (change.wasAdded()) {
					int index = Math.min(change.getFrom(), target.size());
					for (E added : change.getAddedSubList()) {
						T element = converter.apply(added);
						converted.put(added, element);
						target.add(index++, element);
					}
				}
			}
		};
		target.clear();
		for (E item : source) {
			T element = converter.apply(item);
			converted.put(item, element);
			target.add(element);
		}
		source.addListener(listener);
		return () -> source.removeListener(listener);
	}
}
