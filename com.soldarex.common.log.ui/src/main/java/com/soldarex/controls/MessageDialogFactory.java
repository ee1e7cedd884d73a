/*
 * Shows modal error, warning and information alerts with the given title and message and no
 * header. An error can carry a throwable whose stack trace goes into the alert's expandable area.
 */
package com.soldarex.controls;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;

/**
 * Opens modal JavaFX message dialogs. Call it on the JavaFX thread.
 */
public class MessageDialogFactory {

	/**
	 * When a throwable is given, its full stack trace goes into a read-only text area that the
	 * user can expand; a null throwable gives a plain alert.
	 */
	public void openError(String title, String message, Throwable throwable) {
		Alert alert = createAlert(AlertType.ERROR, title, message);
		if (throwable != null) {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			TextArea details = new TextArea(trace.toString());
			details.setEditable(false);
			alert.getDialogPane().setExpandableContent(details);
		}
		// showAndWait blocks until the user closes the alert.
		alert.showAndWait();
	}

	public void openError(String title, String message) {
		openError(title, message, null);
	}

	public void openWarning(String title, String message) {
		createAlert(AlertType.WARNING, title, message).showAndWait();
	}

	public void openInformation(String title, String message) {
		createAlert(AlertType.INFORMATION, title, message).showAndWait();
	}

	private Alert createAlert(AlertType type, String title, String message) {
		Alert alert = new Alert(type, message);
		alert.setTitle(title);
		// A null header leaves only the message in the dialog's content area.
		alert.setHeaderText(null);
		return alert;
	}
}
