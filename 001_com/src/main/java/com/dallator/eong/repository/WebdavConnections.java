package com.dallator.eong.repository;

import com.dallator.eong.Editor;
import com.dallator.util.StringToolkit;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import org.b.b.b.c_2;
import org.b.d.c.pb;

/**
 * Connections to the WebDAV repositories of the editor's configuration: the credentials of each
 * repository (asked from the user when the configuration names a user but gives no password), the
 * connection test, and the URL helpers that the repository dialogs share. As an
 * {@link Authenticator} it hands the configured credentials to the editor's own requests.
 */
abstract class WebdavConnections extends Authenticator {

	/** Key under which a configuration records that its connection test passed. */
	private static final String testedKey = "connectiontested";

	/** The configuration of a repository action id, or null when the id is not configured. */
	abstract Hashtable<String, Object> getRepositoryParams(String id);

	abstract Editor getEditor();

	/** The URL that relative repository URLs are resolved against. */
	abstract URL getBaseUrl();

	abstract String getLocalizedText(String localeKey);

	/**
	 * Whether the id is configured as a WebDAV repository: only those carry credentials (the user
	 * name is stored for them, possibly empty).
	 */
	boolean hasCredentials(String id) {
		Hashtable<String, Object> params = getRepositoryParams(id);
		return null != params && null != params.get("username");
	}

	/** Whether the configuration names a user. */
	boolean hasUsername(Hashtable<String, Object> params) {
		return null != params && !StringToolkit.isEmpty((String) params.get("username"));
	}

	/** The frame that the repository dialogs belong to. */
	Frame getParentFrame() {
		return JOptionPane.getFrameForComponent(getEditor().getApplet());
	}

	/**
	 * The decrypter of encrypted passwords in the configuration, created on first need.
	 */
	ResourceCipher ensureCipher(ResourceCipher cipher) {
		return null != cipher ? cipher : new ResourceCipher(System.getProperty(ResourceCipher.keyProperty));
	}

	/**
	 * Opens the WebDAV resource of a repository, with its credentials.
	 *
	 * @return the resource or <pre>null</pre> if the id is not a WebDAV repository.
	 */
	c_2 openConnection2(String id) {
		Hashtable<String, Object> params = getRepositoryParams(id);
		return null == params ? null : openResource(params, (String) params.get("url"));
	}

	private c_2 openResource(Hashtable<String, Object> params, String location) {
		if (StringToolkit.isEmpty(location)) {
			return null;
		}
		try {
			URL url = new URL(getBaseUrl(), location);
			String user = (String) params.get("username");
			return new c_2(new pb(url.getProtocol(), url.getHost(), url.getPort(), urlDecode(url.getPath())),
					StringToolkit.isEmpty(user) ? null : user, (String) params.get("userpassword"));
		} catch (MalformedURLException exception) {
			return null;
		}
	}

	/**
	 * Tests that a repository answers at its URL (or at the given base URL), asking the user for
	 * credentials when none are configured or the server refuses them. A passed test is kept with
	 * the configuration, so it runs once.
	 *
	 * @param id		The repository action id.
	 * @param base	The URL to test, or <pre>null</pre> for the configured one.
	 * @return <pre>true</pre> if the repository can be reached.
	 */
	boolean testConnection(String id, String base) {
		Hashtable<String, Object> params = getRepositoryParams(id);
		if (null == params) {
			return false;
		}
		if (Boolean.TRUE.equals(params.get(testedKey))) {
			return true;
		}
		if (hasUsername(params) && StringToolkit.isEmpty((String) params.get("userpassword")) && !askCredentials(params)) {
			return false;
		}
		for (;;) {
			c_2 resource = openResource(params, null != base ? base : (String) params.get("url"));
			if (null == resource) {
				return false;
			}
			try {
				if (resource.properties()) {
					params.put(testedKey, Boolean.TRUE);
					return true;
				}
			} catch (IOException exception) {
				getEditor().getLogger().warning("WebDAV connection failed: " + exception.getMessage());
				return false;
			}
			if ((401 != resource.fc() && 403 != resource.fc()) || !askCredentials(params)) {
				getEditor().getLogger().warning("WebDAV connection failed: " + resource.h());
				return false;
			}
		}
	}

	/**
	 * Asks the user for the credentials of a repository and keeps them in its configuration.
	 *
	 * @return <pre>false</pre> if the user cancelled.
	 */
	private boolean askCredentials(Hashtable<String, Object> params) {
		WebdavCredentialsDialog dialog = new WebdavCredentialsDialog(getParentFrame(), this);
		dialog.setVisible(true);
		if (!dialog.confirmed) {
			return false;
		}
		String[] credentials = dialog.getCredentials();
		params.put("username", credentials[0]);
		params.put("userpassword", credentials[1]);
		return true;
	}

	/**
	 * Decodes the %-escapes of a URL (as UTF-8); a '+' stays. A string with a broken escape is
	 * returned as it is.
	 */
	static String urlDecode(String url) {
		try {
			return URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
		} catch (Exception exception) {
			return url;
		}
	}

	/**
	 * The ASCII form of a URL: characters outside printable ASCII and those a URL can't hold (such
	 * as spaces) are %-escaped as UTF-8; existing escapes stay.
	 */
	static String toAsciiUrl(String url) {
		StringBuilder result = new StringBuilder(url.length());
		for (int index = 0; index < url.length(); ) {
			int c = url.codePointAt(index);
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				result.append((char) c);
			} else {
				for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
					result.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
				}
			}
			index += Character.charCount(c);
		}
		return result.toString();
	}

	/**
	 * The path of a URL relative to the document at a base URL, such as "../img/a.png"; the whole
	 * URL when the two are on different servers.
	 */
	static String getRelativePath(URL base, URL target) {
		if (!base.getProtocol().equalsIgnoreCase(target.getProtocol()) || !base.getHost().equalsIgnoreCase(target.getHost())
				|| base.getPort() != target.getPort()) {
			return target.toString();
		}
		String[] from = base.getPath().split("/", -1);
		String[] to = target.getPath().split("/", -1);
		int common = 0;
		// the last segment of the base is the document itself, the last of the target its file name
		while (common < from.length - 1 && common < to.length - 1 && from[common].equals(to[common])) {
			common++;
		}
		StringBuilder path = new StringBuilder();
		for (int index = common; index < from.length - 1; index++) {
			path.append("../");
		}
		for (int index = common; index < to.length; index++) {
			path.append(to[index]);
			if (index < to.length - 1) {
				path.append('/');
			}
		}
		if (null != target.getQuery()) {
			path.append('?').append(target.getQuery());
		}
		if (null != target.getRef()) {
			path.append('#').append(target.getRef());
		}
		return path.toString();
	}

	/** Reads the whole content of a URL. */
	static byte[] read(URL url) throws IOException {
		try (java.io.InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
