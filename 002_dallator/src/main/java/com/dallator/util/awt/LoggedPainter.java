/*
 * Paints a group of child painters as one: paint hands the Graphics to each registered painter
 * through the ObserverList, using one shared handler, and can give them a copy of the Graphics
 * that is disposed afterwards. The Log and the painter list are both created on demand. A listener
 * on the log's "logger" property is attached only once both exist, and it copies that value into
 * the painter list's own log.
 */
package com.dallator.util.awt;

import com.dallator.util.Log;
import com.dallator.util.ObserverList;

import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class LoggedPainter implements Painter {

	private static final PaintHandler PAINT_HANDLER = new PaintHandler();

	private boolean isolated;

	ObserverList painters;

	Log logger;

	private LoggerListener loggerListener;

	public LoggedPainter() {
	}

	public void setIsolated(boolean isolated) {
		this.isolated = isolated;
	}

	public boolean isIsolated() {
		return isolated;
	}

	public final Log getLogger() {

		// Created on first use; if painters already exist, the listener is attached now, because
		// addPainter only attaches one when a logger is present.
		if (logger == null) {

			logger = new Log();

			if (painters != null) {
				attachLogListener();
			}

		}

		return logger;

	}

	public void addPainter(Painter painter) {

		if (painter != null) {

			if (painters == null) {

				painters = new ObserverList();

				if (logger != null) {
					attachLogListener();
				}

			}

			painters.add(painter);

		}

	}

	public void removePainter(Painter painter) {

		if (painters != null) {

			painters.remove(painter);

			// Dropping the empty list and its listener lets a later addPainter rebuild both from
			// scratch.
			if (painters.isEmpty()) {

				painters = null;
				detachLogListener();

			}

		}

	}

	@Override
	public void paint(Graphics graphics) {

		if (painters != null) {

			if (isolated) {
				// Isolated mode gives painters a copy, so font, color or transform changes they
				// make do not carry back into the caller's Graphics.
				Graphics g = graphics.create();
				try {
					painters.dispatchEvent(g, PAINT_HANDLER);
				} finally {
					g.dispose();
				}
			} else {
				painters.dispatchEvent(graphics, PAINT_HANDLER);
			}

		}

	}

	private void attachLogListener() {

		if (loggerListener == null) {

			loggerListener = new LoggerListener();

			logger.addPropertyChangeListener("logger", loggerListener);

		}

	}

	private void detachLogListener() {

		if (loggerListener != null) {

			logger.removePropertyChangeListener("logger", loggerListener);

			loggerListener = null;

		}

	}

	final class LoggerListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			painters.getLog().setLogger(logger.getLogger());
		}

	}

	static final class PaintHandler implements ObserverList.EventHandler {

		@Override
		public void handleEvent(Object target, Object param) {
			((Painter) target).paint((Graphics) param);
		}

	}

}
