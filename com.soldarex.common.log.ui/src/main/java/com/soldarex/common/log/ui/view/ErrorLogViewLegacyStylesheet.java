/*
 * Supplies the error log view's CSS to the theme service as an OSGi component, but only for the
 * theme whose id is "theme.legacy". The component framework injects a LoggerFactory through
 * setLogger, and getURL then resolves the stylesheet relative to this class, logging any failure.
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

/**
 * Stylesheet for the error log viewer. Applies to the legacy theme.
 */
@Component
public class ErrorLogViewLegacyStylesheet implements Stylesheet {

    private Logger logger;

    @Override
    public boolean appliesToTheme(Theme t) {
        // Calling equals on the literal means a theme with a null id just yields false.
        return "theme.legacy".equals(t.getId());
    }

    /**
     * The "-" value declares no unbind method, so the field keeps its logger.
     */
    @Reference(unbind = "-")
    public void setLogger(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.createLogger(ErrorLogViewLegacyStylesheet.class.getName());
    }

    @Override
    public URL getURL(Theme t) {
        try {
            // The theme argument is not consulted; every call resolves the same file.
            return ResourceUtils.getURL(ErrorLogViewLegacyStylesheet.class, "error-log-view-legacy.css");
        } catch (Exception ex) {
            logger.error("Unable to load the Error Log View stylesheet", ex);
        }
        // Reached only after the lookup threw, so callers get null instead of an exception.
        return null;
    }

}
