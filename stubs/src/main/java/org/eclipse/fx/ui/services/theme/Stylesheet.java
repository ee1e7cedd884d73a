// Stand-in for e(fx)clipse's theme Stylesheet service type, which no registry serves: only the members this project calls.
package org.eclipse.fx.ui.services.theme;

import java.net.URL;

/**
 * A stylesheet that a component contributes to one or more themes.
 */
public interface Stylesheet {
	boolean appliesToTheme(Theme t);

	URL getURL(Theme t);
}
