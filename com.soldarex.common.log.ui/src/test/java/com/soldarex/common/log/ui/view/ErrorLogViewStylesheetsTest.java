/*
 * Tests the dark, light and legacy error-log stylesheets. For each theme id, exactly one of the
 * three must apply. Its URL must name the CSS file for that theme, and the file must contain the
 * error-log-view selector.
 */
package com.soldarex.common.log.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.fx.core.internal.JUtilLoggerFactory;
import org.eclipse.fx.ui.services.theme.Stylesheet;
import org.eclipse.fx.ui.services.theme.Theme;
import org.junit.jupiter.api.Test;

class ErrorLogViewStylesheetsTest {

	@Test
	void eachStylesheetAppliesToItsOwnThemeOnly() throws Exception {
		ErrorLogViewDarkStylesheet dark = new ErrorLogViewDarkStylesheet();
		// Each stylesheet is given a logger factory before use.
		dark.setLogger(new JUtilLoggerFactory());
		ErrorLogViewLightStylesheet light = new ErrorLogViewLightStylesheet();
		light.setLogger(new JUtilLoggerFactory());
		ErrorLogViewLegacyStylesheet legacy = new ErrorLogViewLegacyStylesheet();
		legacy.setLogger(new JUtilLoggerFactory());
		Map<String, Stylesheet> byTheme = Map.of("theme.dark", dark, "theme.light", light, "theme.legacy", legacy);

		for (Map.Entry<String, Stylesheet> expected : byTheme.entrySet()) {
			// Theme is built from the entry's getKey, so the theme's id is the map key.
			Theme theme = expected::getKey;
			List<Stylesheet> applying = byTheme.values().stream().filter(s -> s.appliesToTheme(theme)).toList();
			// The applying list must hold exactly the expected stylesheet and no other.
			assertEquals(List.of(expected.getValue()), applying);
			URL url = expected.getValue().getURL(theme);
			// substring(6) drops "theme.", so theme.dark expects a file ending in
			// error-log-view-dark.css.
			assertTrue(url.getPath().endsWith("error-log-view-" + expected.getKey().substring(6) + ".css"), url.toString());
			try (InputStream css = url.openStream()) {
				assertTrue(new String(css.readAllBytes()).contains(".error-log-view"));
			}
		}
	}
}
