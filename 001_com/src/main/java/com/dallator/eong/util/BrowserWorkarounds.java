/*
 * Renders the editor into a small gray indexed image and hands it to JavaScript, either as a
 * base64 PNG data URI or, in single-color mode, as absolutely positioned div rectangles.
 * replaceEditor(true) attaches a RefreshListener to view events and caret moves, so each change
 * calls createImageFromEditor. That method queues a render on the executor and forces the actual
 * paint onto the event thread. lastHash is shared across renders: a render whose pixel hash
 * matches the previous one is not sent. replaceEditor(false) detaches the listener and, except on
 * Mac, starts focus restoration; close stops the executor.
 */
package com.dallator.eong.util;

import com.dallator.apache.xerces.impl.dv.util.Base64;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.eong.Editor;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.events.PhasedListener;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Works around some browser rendering issues.
 */
public class BrowserWorkarounds {

	/**
	 * Its queue holds at most one waiting task, and a newer task replaces it, so a burst of edits
	 * collapses into one pending render.
	 */
	private SingleThreadExecutor executor = new SingleThreadExecutor();

	/**
	 * Pixel hash of the last image that was handled; it is reset to 0 when replacement stops.
	 */
	private int lastHash = 0;

	private boolean singleColorMode = false;

	private static final byte[] gray16Levels = { (byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };

	/**
	 * The same level array is used for red, green and blue, so every palette entry is a gray; 8
	 * bits per pixel index into it.
	 */
	private static final IndexColorModel gray16Model = new IndexColorModel(8, gray16Levels.length, gray16Levels, gray16Levels, gray16Levels);

	private static final byte[] gray8Levels = { (byte) 0x00, (byte) 0x22, (byte) 0x44, (byte) 0x66, (byte) 0x99, (byte) 0xBB, (byte) 0xDD, (byte) 0xFF, };

	private static final IndexColorModel gray8Model = new IndexColorModel(8, gray8Levels.length, gray8Levels, gray8Levels, gray8Levels);

	private static final byte[] gray4Levels = { (byte) 0x00, (byte) 0x55, (byte) 0xAA, (byte) 0xFF };

	private static final IndexColorModel gray4Model = new IndexColorModel(8, gray4Levels.length, gray4Levels, gray4Levels, gray4Levels);

	final Editor editor;

	private RefreshListener listener = null;

	public BrowserWorkarounds(Editor editor) {
		this.editor = editor;
		this.listener = new RefreshListener();
	}

	public void replaceEditor(boolean replace) {
		// Keeps whatever mode was set by the last two-argument call.
		replaceEditor(replace, this.singleColorMode);
	}

	public void replaceEditor(boolean replace, boolean singleColorMode) {
		if (replace) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// remove any pending inplace toolbar
					editor.getXMLComponent().getInplaceToolbar().deactivateInplaceToolbar();
				}
			});
			this.singleColorMode = singleColorMode;

			// watch editor document for changes
			editor.getXMLComponent().getViewRoot().addViewEventListener(4, this.listener);
			editor.getXMLComponent().getCaret().addCaretListener(this.listener);
			// Renders once right away, so a replacement exists before any document or caret event
			// arrives.
			createImageFromEditor();
		} else {
			// stop watching document for changes
			editor.getXMLComponent().getViewRoot().removeViewEventListener(4, this.listener);
			editor.getXMLComponent().getCaret().removeCaretListener(this.listener);
			// Clearing the hash means the next activation sends its first image even if the editor
			// looks unchanged.
			this.lastHash = 0;

			// restore focus
			if (!SystemToolkit.isMac()) {
				new Thread(new FocusRestorer()).start();
			}
		}
	}

	public void createImageFromEditor() {
		if (this.editor != null) {
			// The mode is captured now, so a later replaceEditor call cannot switch the branch of
			// a task that is already queued.
			final boolean monochrome = this.singleColorMode;
			this.executor.execute(new Runnable() {
				@Override
				public void run() {
					if (editor != null) {
						// The configured timeout value is reused as the maximum character length
						// that sendImage accepts for the data URI.
						long imageCapacity = editor.getEditorConfiguration().getTimeoutMillis();
						BufferedImage image = null;
						Graphics2D graphics = null;
						double scale = 1;
						int[] pixels = null;
						int height = editor.getHeight();
						int width = editor.getWidth();
						if (!monochrome) {
							IndexColorModel[] colorModels = { gray16Model, gray8Model, gray4Model };
							// Tries 16, 8 and then 4 gray levels at each scale, then shrinks by
							// 0.7. For example, 1000x600 becomes 700x420 and then 490x294, until
							// an image fits or the pixels are unchanged.
							do {
								for (int i = 0; i < colorModels.length; i++) {
									image = new BufferedImage((int) (width * scale), (int) (height * scale), BufferedImage.TYPE_BYTE_INDEXED, colorModels[i]);
									graphics = createScaledGraphics(image, scale);
									if (SwingUtilities.isEventDispatchThread()) {
										// already on event thread -> can paint
										// directly
										editor.paint(graphics);
									} else {
										// paint has to run on event thread ->
										// invoke and wait
										final Graphics2D graphicsCopy = graphics;
										try {
											SwingUtilities.invokeAndWait(new Runnable() {
												@Override
												public void run() {
													editor.paint(graphicsCopy);
												}
											});
										} catch (InterruptedException e) {} catch (InvocationTargetException e) {}
									}
									graphics.dispose();
									// Hashes the ARGB values of the whole rendered image; an equal
									// hash ends the task without sending.
									int hash = Arrays.hashCode(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
									if (hash != lastHash) {
										lastHash = hash;
										// A false result means the data URI was too long, so the
										// loop moves on to fewer grays or a smaller scale.
										// lastHash already holds this attempt's hash.
										if (sendImage(image, imageCapacity)) {
											return;
										}
									} else {
										return;
									}
								}
								scale *= 0.7;
							} while (height * scale > 0 && width * scale > 0);
						} else {

							// create image
							image = new BufferedImage((int) (width * scale), (int) (height * scale), BufferedImage.TYPE_BYTE_INDEXED, gray4Model);
							// Single-color mode always uses the 4-level palette at full scale.
							graphics = createScaledGraphics(image, scale);

							// draw image
							if (SwingUtilities.isEventDispatchThread()) {
								// we're already on the event thread -> can paint directly
								editor.paint(graphics);
							} else {
								// paint has to run on event thread -> invoke and wait
								final Graphics2D graphicsCopy = graphics;
								try {
									SwingUtilities.invokeAndWait(new Runnable() {
										@Override
										public void run() {
											editor.paint(graphicsCopy);
										}
									});
								} catch (InterruptedException e) {} catch (InvocationTargetException e) {}
							}

							// dispose graphics
							graphics.dispose();

							// check hash (check if change has occured since last time)
							pixels = image.getRGB(0, 0, width, height, null, 0, width);
							int hash = Arrays.hashCode(pixels);
							if (hash != lastHash) {
								lastHash = hash;
							} else {
								return;
							}

							// go through image, find rectangles and write div code for them
							final BitSet processed = new BitSet(width * height);
							final BitSet visited = new BitSet(width * height);
							// Marks in processed every pixel whose RGB is anything but pure white;
							// the index is col + row * width.
							for (int row = 0; row < height; row++) {
								for (int col = 0; col < width; col++) {
									if ((pixels[col + row * width] & 0x00FFFFFF) < 0x00FFFFFF) {
										processed.set(col + row * width);
									}
								}
							}
							// Run state for a row scan: a run of marked, unvisited pixels opens a
							// rectangle and widens it pixel by pixel.
							boolean inRect = false;
							boolean fullRectSoFar = true;
							int rectX = 0;
							int rectY = 0;
							int rectWidth = 1;
							int rectHeight = 1;
							StringBuffer html = new StringBuffer();
							for (int y = 0; y < height; y++) {
								for (int x = 0; x < width; x++) {
									// Visited pixels are skipped, so areas already covered by a
									// rectangle grown downward are not emitted again.
									if (processed.get(x + y * width) && !visited.get(x + y * width)) {
										visited.set(x + y * width);
										if (!inRect) {
											// mark rectangle
											inRect = true;
											fullRectSoFar = true;
											rectX = x;
											rectY = y;
											rectWidth = 1;
											rectHeight = 1;
										} else {
											rectWidth++;
										}
									} else {
										if (inRect) {
											// check if next rows also are covered fully
											// if so, mark rectangle end for those too
											inRect = false;
											// Grows the run downward while each following row is
											// fully marked over the same columns, and marks those
											// rows visited. Example: a run at x 2..4 on row 0,
											// with rows 1 and 2 fully marked there and row 3 not,
											// gives rectHeight 3.
											int check = rectY + 1;
											while (check < height && fullRectSoFar) {
												fullRectSoFar = true;
												for (int i = rectX + check * width; i <= rectX + check * width + rectWidth - 1 && fullRectSoFar; i++) {
													fullRectSoFar = processed.get(i);
												}
												if (fullRectSoFar) {
													rectHeight++;
													for (int d = rectX + check * width; d <= rectX + check * width + rectWidth - 1 && fullRectSoFar; d++) {
														visited.set(d);
													}
												}
												check++;
											}
											// The div's top border thickness carries the
											// rectangle's height in black.
											html.append("<div style=\"width: " + rectWidth + "px; height: 1px; position: absolute; left: " + rectX + "px; top: " + rectY + "px; background-color: none; border-top: " + rectHeight + "px solid #000000\"></div>\n");
										}
									}
								}
								// A run that reaches the right edge is closed here with the same
								// downward growth, so it does not carry into the next row.
								if (inRect) {
									// check if next rows also are covered fully
									// if so, mark rectangle end for those too
									inRect = false;
									int check = rectY + 1;
									while (check < height && fullRectSoFar) {
										fullRectSoFar = true;
										for (int i = rectX + check * width; i <= rectX + check * width + rectWidth - 1 && fullRectSoFar; i++) {
											fullRectSoFar = processed.get(i);
										}
										if (fullRectSoFar) {
											rectHeight++;
											for (int di = rectX + check * width; di <= rectX + check * width + rectWidth - 1 && fullRectSoFar; di++) {
												visited.set(di);
											}
										}
										check++;
									}
									html.append("<div style=\"width: " + rectWidth + "px; height: 1px; position: absolute; left: " + rectX + "px; top: " + rectY + "px; background-color: none; border-top: " + rectHeight + "px solid #000000\"></div>\n");
								}
							}
							try {
								// Sends all rectangles as one string and blocks on the returned
								// future until the call completes.
								editor.getJavaScriptManager().call(editor.getJSObjectName() + ".setReplacementDivContent", html.toString()).get();
							} catch (ExecutionException e) {} catch (InterruptedException e) {}
						}
					}
				}
			});
		}
	}

	/**
	 * Speed hints and disabled antialiasing limit intermediate shades. The scale transform lets
	 * the editor paint at full size into the smaller image.
	 */
	private Graphics2D createScaledGraphics(BufferedImage image, double scale) {
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics.scale(scale, scale);
		return graphics;
	}

	/**
	 * Returns false only when the encoded string exceeds maxLength. It returns true after a send
	 * and also after an IOException, and in both cases the caller stops trying.
	 */
	private boolean sendImage(BufferedImage image, long maxLength) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String image64 = "";
		try {
			ImageIO.write(image, "png", baos);
			byte[] imageBytes = baos.toByteArray();
			image64 = "data:;base64,\n" + Base64.encode(imageBytes);
			if (image64.length() > maxLength) {
				return false;
			}
			try {
				editor.getJavaScriptManager().call(editor.getJSObjectName() + ".setReplacementImage", image64).get();
			} catch (ExecutionException e) {} catch (InterruptedException e) {}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Re-posts itself while the focus target does not yet hold focus.
	 */
	public class FocusRestorer implements Runnable {
		/**
		 * Each run posts a check to the event thread. If the focus target lacks focus, it requests
		 * focus and starts a new thread that repeats the check, ending once focus is held.
		 */
		@Override
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!editor.getMainPanel().getFocusTarget().isFocusOwner()) {
						editor.getMainPanel().getFocusTarget().requestFocus();
						new Thread(new FocusRestorer()).start();
					}
				}
			});
		}
	}

	/**
	 * Document view events and caret moves both lead to the same re-render.
	 */
	private class RefreshListener implements PhasedListener, CaretListener {
		@Override
		public void onEvent(int id, BlockBox sender) {
			createImageFromEditor();
		}

		@Override
		public void caretUpdate(CaretEvent e) {
			createImageFromEditor();
		}
	}

	public void close() {
		// Interrupts the running render and drops any queued one.
		this.executor.shutdownNow();
	}
}
