/*
 * Stores documents as files under one base directory, with subfolders for the context's creation
 * day and hour. Each file name joins the context's id and page number, so load, save and delete on
 * the same context all reach the same file. Each operation locks on the context object, so
 * concurrent calls that share one context run one at a time. isValid writes a random string
 * through save, reads it back through load and removes it through delete, and reports true only if
 * every step works and the text matches.
 */
package com.dallator.pdfreactor.webservice.plugin.storage;

import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FileStoragePlugin implements StoragePlugin {

	/**
	 * Base directory; with a null path it is the pdfreactor-webservice subfolder of the system
	 * temp folder.
	 */
	private final File directory;

	public FileStoragePlugin() {
		this(null);
	}

	/**
	 * A path without a trailing separator gets one appended, e.g. "/data/out" becomes
	 * "/data/out/". With null, the temp folder is found by creating and deleting a throwaway temp
	 * file and keeping its parent path. If that throws, the builder stays empty and the directory
	 * resolves to the working directory through getAbsolutePath.
	 */
	public FileStoragePlugin(final String path) {
		StringBuilder fullPath = new StringBuilder();
		if (path != null) {
			fullPath.append(path);
			if (!path.endsWith(File.separator)) {
				fullPath.append(File.separator);
			}
		} else {
			try {
				File temp = File.createTempFile("test", "");
				String tempPath = temp.getAbsolutePath();
				temp.delete();
				fullPath.append(tempPath.substring(0, tempPath.lastIndexOf(File.separator)));
				fullPath.append(File.separator);
				fullPath.append("pdfreactor-webservice");
				fullPath.append(File.separator);
			} catch (IOException e) {
				// ignore if we don't have access to temp folder
			}
		}
		directory = new File(fullPath.toString());
		// The mkdirs result is ignored; if it fails, the failure shows up later when streams
		// cannot be opened.
		directory.mkdirs();
	}

	@Override
	public InputStream load(final DocumentContext context) {
		// The lock is the context instance, so two distinct contexts with the same id and date do
		// not exclude each other.
		synchronized (context) {
			InputStream result = null;
			final File document = fileFor(context);
			try {
				// A missing or unreadable file yields null, which the StoragePlugin contract
				// requires.
				result = new FileInputStream(document);
			} catch (FileNotFoundException e) {
				// do nothing
			}
			return result;
		}
	}

	@Override
	public OutputStream save(final DocumentContext context) {
		synchronized (context) {
			final File write = fileFor(context);
			OutputStream out = null;

			try {
				// Opening truncates an existing file. The caller owns the returned stream and must
				// close it.
				out = new FileOutputStream(write);
			} catch (FileNotFoundException e) {
				// do nothing
			}

			return out;
		}
	}

	@Override
	public boolean delete(final DocumentContext context) {
		synchronized (context) {
			final File document = fileFor(context);
			if (document != null) {
				// Returns false both when the file is missing and when it cannot be removed.
				return document.delete();
			}
			return false;
		}
	}

	protected File fileFor(final DocumentContext context) {
		// For example, id "abc" with page 2 gives the file name "abc_2".
		return resolveFile(context.getId() + "_" + context.getPageNumber(), context.getDate());
	}

	protected File resolveFile(final String filename, final Date date) {
		// A fresh SimpleDateFormat is made on each call because that class is not thread-safe;
		// formatting uses the default time zone. For example, a context created in hour 14 maps to
		// <directory>/<yyyy-MM-dd>/14/abc_2.prt.
		File file = new File(directory.getAbsolutePath() + File.separator + new SimpleDateFormat("yyyy-MM-dd").format(date) + File.separator + new SimpleDateFormat("HH").format(date) + File.separator + filename + ".prt");
		// Creates the day and hour folders so that save can open the file; load and delete create
		// them as well.
		file.getParentFile().mkdirs();
		return file;
	}

	@Override
	public void onCreate() {
		reset();
	}

	@Override
	public void onDestroy() {
		reset();
	}

	private void reset() {
	}

	@Override
	public boolean isValid(final DocumentContext context) {
		synchronized (context) {
			boolean result = true;
			try {

				// A random UUID makes it unlikely that a leftover file from an earlier check
				// matches the expected text.
				final String content = UUID.randomUUID().toString();
				String data = null;
				InputStream in = null;

				OutputStream out = save(context);
				// If save returned null, the write below throws a NullPointerException, which the
				// catch also turns into false.
				if (out == null) {
					result = false;
				}
				out.write(content.getBytes());
				out.close();
				out.flush();

				in = load(context);
				if (in == null) {
					result = false;
				}
				final byte[] buffer = new byte[content.getBytes().length];
				in.read(buffer);
				in.close();

				data = new String(buffer);

				if (data == null || !data.equals(content)) {
					result = false;
				}

				// The probe file must also be removable for the storage to count as valid.
				if (!delete(context)) {
					result = false;
				}

				delete(context);

			} catch (Exception e) {
				// Any exception, including the NullPointerException from a missing stream, makes
				// the check fail.
				result = false;
			}
			return result;
		}
	}
}
