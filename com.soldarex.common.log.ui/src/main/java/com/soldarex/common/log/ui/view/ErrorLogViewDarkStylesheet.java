/*
 * Provides, as an OSGi component, the error log view's stylesheet for the theme whose id is
 * "theme.dark". getURL resolves the CSS file relative to this class, and if the lookup throws it
 * logs the error and returns null.
 */
package com.soldarex.common.log.ui.view;

import com.soldarex.uidesigner.rcp.common.utils.ResourceUtils;

import java.net.URL;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.fx.ui.services.theme.Stylesheet;
import org.eclipse.fx.ui.services.theme.Theme;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class ErrorLogViewDarkStylesheet implements Stylesheet {

    private Logger logger;

    @Override
    public boolean appliesToTheme(Theme t) {
        return "theme.dark".equals(t.getId());
    }

    /**
     * The logger is created from the injected factory, and getURL relies on it to report a failed
     * lookup. unbind "-" declares that there is no unbind method.
     */
    @Reference(unbind = "-")
    public void setLogger(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.createLogger(ErrorLogViewDarkStylesheet.class.getName());
    }

    @Override
    public URL getURL(Theme t) {
        try {
            return ResourceUtils.getURL(ErrorLogViewDarkStylesheet.class, "error-log-view-dark.css");
        } catch (Exception ex) {
            logger.error("Unable to load the Error Log View stylesheet", ex);
            return null;
        }
    }
}
