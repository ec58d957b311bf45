/*
 * Modal progress dialog that runs a font cache build in the background. When the window opens,
 * StartOnOpenListener starts a low-priority CacheBuildThread, which runs a FontCacheBuilder. The
 * builder's status callbacks are passed to the event dispatch thread to update the task and
 * message labels. When the build ends, normally or through any Throwable, the dialog disposes
 * itself on the event dispatch thread, and that ends the blocking setVisible call of the caller.
 */
package com.dallator.pdfreactor.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FontCacheDialog extends JDialog {

	private static final int DIALOG_WIDTH = 400;
	private static final int DIALOG_HEIGHT = 100;

	private JLabel taskLabel = null;
	private JLabel messageLabel = null;

	public FontCacheDialog(JFrame owner) {
		super(owner, "Building Font Cache", true);

		setResizable(false);
		// Close requests are ignored, so the user cannot dismiss the dialog mid-build; only the
		// dispose in the build thread's finally block closes it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new StartOnOpenListener());

		// Initial position centered within an 800x600 area
		Rectangle dimensions = new Rectangle(0, 0, 800, 600);
		// With the 800x600 area, the top-left of the 400x100 dialog lands at (800/2-200, 600/2-50)
		// = (200, 250); centerAndPack later replaces these bounds.
		setBounds(dimensions.x + (dimensions.width / 2) - 200,
				dimensions.y + (dimensions.height / 2) - 50, DIALOG_WIDTH,
				DIALOG_HEIGHT);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel);

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridLayout(2, 1, 0, 2));
		contentPanel.add(statusPanel, BorderLayout.NORTH);

		JPanel taskPanel = new JPanel();
		taskPanel.setLayout(new BorderLayout());
		statusPanel.add(taskPanel);
		taskPanel.add(new JLabel("Task: "), BorderLayout.WEST);
		taskLabel = new JLabel("Initializing");
		// The fixed preferred size keeps the packed dialog width independent of the initial label
		// text.
		taskLabel.setPreferredSize(new Dimension(300, 10));
		taskPanel.add(taskLabel, BorderLayout.CENTER);

		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());
		statusPanel.add(messagePanel);
		messagePanel.add(new JLabel("Message: "), BorderLayout.WEST);
		messageLabel = new JLabel("Please Wait");
		messageLabel.setPreferredSize(new Dimension(300, 10));
		messagePanel.add(messageLabel, BorderLayout.CENTER);

		centerAndPack();
	}

	private void centerAndPack() {
		Dimension size = getPreferredSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog on the screen from its preferred size; a 400x100 preferred size on a
		// 1920x1080 screen gives an origin of (760, 490). pack() then sets the final size.
		setBounds(screenSize.width / 2 - size.width / 2, screenSize.height / 2
				- size.height / 2, size.width, size.height);
		pack();
	}

	private class StartOnOpenListener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent evt) {
			// The build starts only after the dialog is shown, so the dispose at the end of the
			// build cannot run before the modal dialog is open.
			CacheBuildThread thread = new CacheBuildThread();
			thread.start();
		}
	}

	private class CacheBuildThread extends Thread {

		public CacheBuildThread() {
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			try {
				FontCacheBuilder cacheBuilder = new FontCacheBuilder();
				cacheBuilder.addListener(new ProgressReporter());
				cacheBuilder.buildFontCache();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						FontCacheDialog.this.dispose();
					}
				});
			}
		}

		private class ProgressReporter implements StatusListener {

			@Override
			public void onStatus(final String task, final String message) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						taskLabel.setText(task);
						messageLabel.setText(message);
					}
				});
			}
		}
	}
}
