// Stand-in for e(fx)clipse's Theme type, which no registry serves: only the member this project calls.
package org.eclipse.fx.ui.services.theme;

public interface Theme {
	String getId();
}
