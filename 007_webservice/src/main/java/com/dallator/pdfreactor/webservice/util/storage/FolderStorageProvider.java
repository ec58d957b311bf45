/*
 * Stores document parts as files under a root folder, grouped into one folder per day and one per
 * hour of each document's date. Page data is written through save to a name with an ".unfinished"
 * suffix, and onDocumentFinished renames it to the final name. Metadata files never carry that
 * suffix and are written by onDocumentFinished itself. Lookups that have a date build the path
 * directly, while lookups with only an id walk every day and hour folder. One shared lock object
 * serialises the file operations, and cleanup removes old day folders and any folders left empty.
 */
package com.dallator.pdfreactor.webservice.util.storage;

import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FolderStorageProvider implements StorageProvider {

	private static final String metadataSuffix = "metadata";
	/**
	 * 86,400,000 ms per day; cleanup multiplies it by its maxAge in days.
	 */
	private static final long millisPerDay = 1000 * 60 * 60 * 24;

	/**
	 * Formats and parses the day folder names; SimpleDateFormat keeps mutable state, and every use
	 * of this instance happens while the lock is held.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private final File rootFolder;
	private final Object lock = new Object();

	public FolderStorageProvider() {
		this(null);
	}

	public FolderStorageProvider(String rootFolderParameter) {
		StringBuilder path = new StringBuilder();
		
		if (rootFolderParameter != null) {
			path.append(rootFolderParameter);
			// Ensures a trailing separator, e.g. "/data/tmp" becomes "/data/tmp/" on a Unix-style
			// system.
			if (!rootFolderParameter.endsWith(File.separator)) {
				path.append(File.separator);
			}
		} else {
			try {
				// A temp file is created and deleted only to learn which directory the JVM uses
				// for temp files; a fixed subfolder is then appended to it.
				File dummy = File.createTempFile("test", "");
				String contextTempDir = dummy.getAbsolutePath();
				dummy.delete();
				// Cuts off the file name, e.g. "/tmp/test123" becomes "/tmp".
				contextTempDir = contextTempDir.substring(0, contextTempDir.lastIndexOf(File.separator));
				path.append(contextTempDir).append(File.separator).append("pdfreactor-webservice").append(File.separator);
			} catch (IOException e) {
			}
		}
		
		this.rootFolder = new File(path.toString());
		this.rootFolder.mkdirs();
	}

	@Override
	public InputStream load(DocumentInfo info) throws IOException {
		InputStream stream = null;
		synchronized (lock) {
			File file = null;
			// Without a date the day and hour folders are unknown, so the whole tree is searched
			// for the exact page name. ".unfinished" files never match, so only finished pages can
			// be found this way.
			if (info.getDate() == null) {
				// only the id was given, so the file has to be searched
				file = findFile(info.getId(), getPageFileName(info.getId(), info.getPageNumber()));
			} else {
				file = getFile(info, true);
			}
			// A missing search result gives null, while a dated path that does not exist makes
			// FileInputStream throw FileNotFoundException.
			if (file != null) {
				stream = new FileInputStream(file);
			}
		}
		return stream;
	}

	@Override
	public InputStream restore(DocumentInfo info) throws IOException {
		InputStream stream = null;
		synchronized (lock) {
			// Metadata is always found by searching for its id, so the document date is not needed
			// here.
			File file = findFile(info.getId(), getMetadataFileName(info.getId()));
			if (file != null && file.exists()) {
				stream = new FileInputStream(file);
			}
		}
		return stream;
	}

	@Override
	public OutputStream save(DocumentInfo info) throws IOException {
		synchronized (lock) {
			// For pages this is the ".unfinished" name and for metadata (negative page number) the
			// final name; it is null when the info has no date. The caller must close the returned
			// stream before onDocumentFinished renames the file.
			File file = getFile(info, false);
			if (file != null) {
				file.getParentFile().mkdirs();
				OutputStream stream = null;
				stream = new FileOutputStream(file);
				return stream;
			} else {
				return null;
			}
		}
	}

	@Override
	public boolean delete(DocumentInfo info) {
		synchronized (lock) {
			// Tries the unfinished name first and then the finished one, so a page can be removed
			// in either state; for metadata both calls yield the same path.
			File file = getFile(info, false);
			File dir = null;
			File secondDir = null;
			boolean del = false;
			if (file != null && file.exists()) {
				dir = file.getParentFile();
				secondDir = dir.getParentFile();
				del = file.delete();
			} else {
				file = getFile(info, true);
				if (file != null && file.exists()) {
					dir = file.getParentFile();
					secondDir = dir.getParentFile();
					del = file.delete();
				}
			}
			// Prunes the hour folder first and then the day folder, so a day folder whose only
			// hour folder was just emptied is removed too.
			if (dir != null && dir.exists() && dir.isDirectory()) {
				String[] entries = dir.list();
				if (entries.length == 0) {
					dir.delete();
				}
			}
			if (secondDir != null && secondDir.exists() && secondDir.isDirectory()) {
				String[] entries = secondDir.list();
				if (entries.length == 0) {
					secondDir.delete();
				}
			}
			return del;
		}
	}

	@Override
	public synchronized boolean exists(DocumentInfo info) {
		String filename = "";
		// A page number of -1 selects the metadata file; either name is found by searching the
		// tree, so the date is not used.
		if (info.getPageNumber() == -1) {
			filename = getMetadataFileName(info.getId());
		} else {
			filename = getPageFileName(info.getId(), info.getPageNumber());
		}
		return findFile(info.getId(), filename) != null;
	}

	@Override
	public void backup(DocumentInfo info) {
		// nothing to back up
	}

	@Override
	public void onDocumentFinished(DocumentInfo info) {
		synchronized (lock) {
			File file = getFile(info, false);
			// Metadata is written here rather than through save; getFile already gives its final
			// name.
			if (info.getPageNumber() == -1) {
				writeMetadata(file, info);
			}
			// Renames a page only once it is complete, e.g. "abc_3.prt.unfinished" becomes
			// "abc_3.prt", so lookups by id never see a partial page.
			if (file != null && file.exists() && info.getPageNumber() >= 0) {
				file.renameTo(getFile(info, true));
			}
		}
	}

	@Override
	public void onCreate() {
		// -1 skips the age test, so only empty folders are removed.
		cleanup(-1);
	}

	@Override
	public void onDestroy() {
		cleanup(-1);
	}

	@Override
	public boolean isValid(DocumentInfo info) {
		synchronized (info) {
			boolean valid = true;
			try {
				// Does a full round trip with a random UUID as the content: save, finish (rename),
				// load again with the same date, compare the text, then delete. Any exception
				// turns the result into false.
				String uuid = UUID.randomUUID().toString();

				OutputStream os = null;
				InputStream is = null;

				os = save(info);
				if (os == null) {
					valid = false;
				}
				byte[] byteStringArr = uuid.getBytes();
				os.write(byteStringArr);
				os.close();
				os.flush();

				onDocumentFinished(info);

				is = load(info);
				if (is == null) {
					valid = false;
				}
				// The buffer is sized to the bytes that were written, so the comparison covers
				// exactly the UUID text.
				byte[] buffer = new byte[byteStringArr.length];
				is.read(buffer);
				is.close();
				String s = new String(buffer);
				if (s == null || !s.equals(uuid)) {
					valid = false;
				}

				if (!delete(info)) {
					valid = false;
				}
				delete(info);
			} catch (Exception e) {
				valid = false;
			}
			return valid;
		}
	}

	@Override
	public void cleanup(int maxAge) {
		synchronized (lock) {
			if (rootFolder.exists()) {
				Date now = new Date();
				File[] files1 = new File(rootFolder.getAbsolutePath()).listFiles();
				for (File f1 : files1) {
					if (f1.exists() && f1.isDirectory()) {
						// A day folder whose name parses as yyyy-MM-dd is deleted whole once it is
						// older than maxAge days; folders with names that do not parse are kept.
						// Example: with maxAge 2, a folder dated two days before today parses to
						// midnight, so at 10:00 today the gap is 2 days 10 hours, which exceeds 2
						// days, and the folder is deleted.
						if (maxAge >= 0) {
							try {
								Date d = dateFormat.parse(f1.getName());
								if (now.getTime() - d.getTime() > (long)maxAge * millisPerDay) {
									WebserviceToolkit.deleteRecursive(f1);
								}
							} catch (Exception e) {
							}
						}
					}
					// For each day folder that is still there, empty hour folders are removed
					// first and then the day folder itself if it has become empty.
					if (f1.exists() && f1.isDirectory()) {
						File[] files2 = new File(f1.getAbsolutePath()).listFiles();
						for (File f2 : files2) {
							if (f2.exists() && f2.isDirectory()) {
								String[] entries = f2.list();
								if (entries.length == 0) {
									f2.delete();
								}
							}
						}
						String[] entries = f1.list();
						if (entries.length == 0) {
							f1.delete();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean supportsAsync() {
		return true;
	}

	private File getFile(DocumentInfo info, boolean finished) {
		// A negative page number means metadata, which always uses the final name whatever the
		// finished flag says.
		if (info.getPageNumber() < 0) {
			return getDatedFile(getMetadataFileName(info.getId()), info.getDate(), true);
		} else {
			return getDatedFile(getPageFileName(info.getId(), info.getPageNumber()), info.getDate(), finished);
		}
	}

	// layout: <root>/<yyyy-MM-dd>/<HH>/<filename>
	private File getDatedFile(String filename, Date date, boolean finished) {
		File file = null;
		if (date != null) {
			// HH is the 24-hour clock. Example: id "abc", page 3, unfinished gives
			// <root>/<day>/<hour>/abc_3.prt.unfinished. A null date gives null, which save passes
			// on as a null stream.
			file = new File(rootFolder.getAbsolutePath() + File.separator + dateFormat.format(date) + File.separator + new SimpleDateFormat("HH").format(date) + File.separator + filename + (finished ? "" : ".unfinished"));
		}
		return file;
	}

	private String getPageFileName(String id, int pageNumber) {
		// e.g. id "abc" and page 3 give "abc_3.prt".
		return id + "_" + pageNumber + ".prt";
	}

	private String getMetadataFileName(String id) {
		// e.g. id "abc" gives "abc_metadata.prt".
		return id + "_" + metadataSuffix + ".prt";
	}

	private void writeMetadata(File file, DocumentInfo info) {
		FileOutputStream stream = null;
		try {
			file.getParentFile().mkdirs();
			// Any failure while writing metadata is swallowed; the stream, if it was opened, is
			// closed in finally.
			file.createNewFile();
			stream = new FileOutputStream(file);
			WebserviceToolkit.marshalConversionMetadata(stream, info.getConversionMetadata());
		} catch (Exception e) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private File findFile(String id, String filename) {
		// Walks the root, then each day folder, then each hour folder, and returns the first exact
		// name match. Files lying directly in the root or in a day folder are not considered.
		File[] days = new File(rootFolder.getAbsolutePath()).listFiles();
		for (File day : days) {
			if (day.exists() && day.isDirectory()) {
				File[] hours = new File(day.getAbsolutePath()).listFiles();
				for (File hour : hours) {
					if (hour.exists() && hour.isDirectory()) {
						File[] metadata = hour.listFiles();
						for (File file : metadata) {
							if (file.exists() && file.isFile()) {
								if (file.getName().equals(filename)) {
									return file;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
}
