package com.dallator.eong.util;

import com.dallator.eong.Editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class is a factory to create filters for the file chooser.
 * 
 * @see javax.swing.JFileChooser
 */
public class FileFilters {

	Editor editor;

	/**
	 * Constructs a factory for file filters of the editor
	 * 
	 * @param editor
	 *            the editor instance.
	 */
	public FileFilters(Editor editor) {
		this.editor = editor;
	}

	/**
	 * Creates and returns a filter for all image file types.
	 * 
	 * @return a FileFilter for image formats.
	 */
	public FileFilter getImageFilter() {
		return new ImageFileFilter();
	}

	/**
	 * Creates and returns a filter for all document (XML, HTML, XHTML) file
	 * types.
	 * 
	 * @return a FileFilter for document formats.
	 */
	public FileFilter getDocumentFilter() {
		return new DocumentFileFilter();
	}

	/**
	 * Creates and returns a filter for multimedia file types.
	 * 
	 * @return a FileFilter for object formats.
	 */
	public FileFilter getMediaFilter() {
		return new MediaFileFilter();
	}

	/**
	 * A filter for image files.
	 * 
	 */
	private class ImageFileFilter extends FileFilter {

		FileExtensions extensions = new FileExtensions();

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			// Directories are always accepted so the chooser can browse into them. Files without
			// an extension are rejected.
			String extension = extensions.getExtension(f);
			if (extension != null) {
				// The extension is lower-cased first, so matching ignores case.
				if (extension.equals(FileExtensions.EXT_TIFF) || extension.equals(FileExtensions.EXT_TIF) || extension.equals(FileExtensions.EXT_GIF) || extension.equals(FileExtensions.EXT_JPEG) || extension.equals(FileExtensions.EXT_JPG) || extension.equals(FileExtensions.EXT_SVG) || extension.equals(FileExtensions.EXT_PNG)) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return editor.getLocaleCodeFromString("L_IMAGE_FILTER"); //$NON-NLS-1$
		}
	}

	/**
	 * A filter for XML, HTML and XHTML files.
	 * 
	 */
	private class DocumentFileFilter extends FileFilter {

		FileExtensions extensions = new FileExtensions();

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String extension = extensions.getExtension(f);
			if (extension != null) {
				if (extension.equals(FileExtensions.EXT_XML) || extension.equals(FileExtensions.EXT_HTML) || extension.equals(FileExtensions.EXT_HTM) || extension.equals(FileExtensions.EXT_XHTML)) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return editor.getLocaleCodeFromString("L_DOCUMENT_FILTER"); //$NON-NLS-1$
		}
	}

	/**
	 * A filter for multimedia files: MP3, MPG, AVI, WAV, SWF, FLV, MOV, RM,
	 * WMV
	 * 
	 */
	private class MediaFileFilter extends FileFilter {

		FileExtensions extensions = new FileExtensions();

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}

			String extension = extensions.getExtension(f);
			if (extension != null) {
				if (extension.equals(FileExtensions.EXT_MP3) || extension.equals(FileExtensions.EXT_MPG) || extension.equals(FileExtensions.EXT_AVI) || extension.equals(FileExtensions.EXT_WAV) || extension.equals(FileExtensions.EXT_SWF) || extension.equals(FileExtensions.EXT_FLV) || extension.equals(FileExtensions.EXT_MOV) || extension.equals(FileExtensions.EXT_RM) || extension.equals(FileExtensions.EXT_WMV)) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			return editor.getLocaleCodeFromString("L_OBJECT_FILTER"); //$NON-NLS-1$
		}
	}

	private class FileExtensions {
		
		public static final String EXT_JPEG = "jpeg";
		public static final String EXT_JPG = "jpg";
		public static final String EXT_GIF = "gif";
		public static final String EXT_TIFF = "tiff";
		public static final String EXT_TIF = "tif";
		public static final String EXT_PNG = "png";
		public static final String EXT_SVG = "svg";
		public static final String EXT_XML = "xml";
		public static final String EXT_HTML= "html";
		public static final String EXT_HTM= "htm";
		public static final String EXT_XHTML = "xhtml";
		public static final String EXT_MP3= "mp3";
		public static final String EXT_MPG = "mpg";
		public static final String EXT_AVI = "avi";
		public static final String EXT_WAV = "wav";
		public static final String EXT_SWF = "swf";
		public static final String EXT_FLV = "flv";
		public static final String EXT_MOV = "mov";
		public static final String EXT_RM = "rm";
		public static final String EXT_WMV = "wmv";		
		
		/**
		 * Gets the extension of a file.
		 * 
		 * @param f
		 *            the file to ask.
		 * @return a String, containing the extension without the dot or null if
		 *         there is no extension.
		 */
		public String getExtension(File f) {
			String extension = null;
			String filename = f.getName();
			int i = filename.lastIndexOf('.');

			// A leading dot, as in ".png", or a trailing dot gives null. For example, "a.tar.gz"
			// gives "gz".
			if (i > 0 && i < filename.length() - 1) {
				extension = filename.substring(i + 1).toLowerCase();
			}
			return extension;
		}
	}
}
