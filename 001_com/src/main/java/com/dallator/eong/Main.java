package com.dallator.eong;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JApplet;

/**
 *
 * This is the main applet class. It hands over to the Editor
 * class for further control.
 */
public class Main extends JApplet {

	Editor editor = null;

	public Main() {
		setFocusable(false);
		setFocusCycleRoot(true);
	}

	public void init() {
		editor = new Editor(this);
		editor.init();
	}

	public void start() {
		editor.start();
	}


	public void stop() {
		editor.stop();
	}


	public void destroy() {
		editor.destroy();
		editor = null;

		Container cnt = this;
		while (cnt.getParent() != null) {
			cnt = cnt.getParent();
		}

		// destroy all the editor components
		disposeComponentTree(cnt);
	}

	private void disposeComponentTree(Component c) {

		if (c instanceof Container) {
			Container cont = (Container) c;
			for (int i=0; i<cont.getComponentCount(); i++) {
				disposeComponentTree(cont.getComponent(i));
			}
			cont.removeAll();
		}

		if (c instanceof Window) {
			((Window)c).dispose();
		}
	}

}
