package com.dallator.eong;

import com.dallator.util.StringToolkit;

import java.applet.AppletContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JOptionPane;

/**
 * ContentCache
 * 
 * Serializable snapshot of the editor document, stored in the applet
 * context under the configured cache key.
 * 
 */
public class ContentCache implements Serializable {
	
	/**
	 * Keeps cached streams readable while the class shape stays compatible.
	 */
	private static final long serialVersionUID = 5167589492739501934L;

	static final String CONTENT_CACHING_KEY = "CONTENTCACHING";

	private final String documentKey;

	private final String configKey;
	
	/**
	 * Creates the cache.
	 */
	public ContentCache(Editor editor) {		
		configKey = editor.getEditorConfiguration().getConfigKey();
		documentKey = editor.getDocumentManager().getDocumentKey();
	}

	/**
	 * Stores the cached content in the configured form into the 
	 * editor.
	 */
	private void storeContent(Editor editor) {
		// Only the keys are serialized; the document manager rebuilds the content from them.
		editor.getDocumentManager().restoreDocument(documentKey, configKey);
	}
	
	/**
	 * Returns the configured cache key, or null if content caching
	 * is disabled.
	 */
	private static String getCacheKey(Editor editor) {
		String cacheKey = null;
		EditorConfiguration config = editor.getEditorConfiguration();		
		if (config.getEmptyText() != null) {
			cacheKey = config.getEmptyText();
		}
		return cacheKey;
	}

	/**
	 * Stores a new ContentCache for the supplied editor. 
	 */
	static void save(Editor editor) {		
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			String cacheKey = getCacheKey(editor);
			if (!StringToolkit.isEmpty(cacheKey)) {
				baos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(baos);						
				oos.writeObject(new ContentCache(editor));
				// Closing flushes the object stream, so the byte array is complete before it is
				// read.
				oos.close();				
				// Set to null so the finally block does not close the stream a second time.
				oos = null;
				editor.getAppletContext().setStream(
						cacheKey, new ByteArrayInputStream(baos.toByteArray()));
			}			
		} catch (Exception e) {
			// Failures are only logged; save never throws to its caller.
			e.printStackTrace();
		} finally {
			if (null != oos) {
				try {
					oos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	/**
	 * Restores any available cache for the supplied editor once the
	 * user confirmed it.
	 */
	public static boolean restore(Editor editor) {	
		String cacheKey = getCacheKey(editor);
		if (!StringToolkit.isEmpty(cacheKey)) {
			AppletContext appletContext = editor.getAppletContext();
			InputStream sourceStream = appletContext.getStream(cacheKey);
			// Nothing is consumed unless a cache exists and the user agrees.
			if (null != sourceStream) if (confirmRestore(editor)) {
				ObjectInputStream ois = null;
				try {
					// The cache is cleared before reading, so it is offered only once, even if
					// deserialization fails.
					appletContext.setStream(cacheKey, null);
				} catch (IOException ignored) {
				}
				try {
					ois = new ObjectInputStream(sourceStream);
					ContentCache cc = (ContentCache)ois.readObject();
					cc.storeContent(editor);
					return true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (ClassNotFoundException cnfe) {
					cnfe.printStackTrace();
				} finally {
					// Closing the object stream also closes the wrapped source stream.
					InputStream streamToClose = (null != ois) ? ois : sourceStream;
					if (null != streamToClose) {
						try {
							streamToClose.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the user confirmed the content restore process.
	 */
	static boolean confirmRestore(Editor editor) {
		// 0 is the yes option of the dialog.
		return 0 == JOptionPane.showConfirmDialog(
				editor.getMainPanel(), 
				editor.getLocaleCodeFromString("L_CONTENT_CACHE"), 
				editor.getLocaleCodeFromString("L_CONTENT_CACHE_TTL"), 
				JOptionPane.YES_NO_OPTION);
	}
}
