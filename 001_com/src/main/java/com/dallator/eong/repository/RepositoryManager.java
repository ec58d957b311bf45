package com.dallator.eong.repository;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.EditorConfiguration;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLManager;
import com.dallator.util.url.URLStreamHandlerProvider;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreeNode;

import org.b.b.b.c_2;
import org.b.d.c.pb;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Class to handle interaction with a WebDAV repository.
 */
public class RepositoryManager extends WebdavConnections {
	private Editor editor;
	private LinkedHashMap<String, Hashtable<String, Object>> configurations = new LinkedHashMap<String, Hashtable<String, Object>>();
	/**
	 * Stays null until the first WebDAV configuration with credentials is loaded.
	 */
	private TreeMap<String, Map<Hashtable<String, Object>, String>> credentialsByUrl; 
	private boolean handlerRegistered;
	private String lastAuthenticatedUrl;
	private Properties settings;
	/** The key of the repository settings in the user preferences. */
	private static final String settingsKey = "repositorysettings";
	public static final String fileManagementKey = "filemanagement";
	/**
	 * These suffixes are appended to the editor's JavaScript object name to form the callback
	 * names.
	 */
	static final String updateWebdavChooserSuffix = ".updateWebdavChooserInput", callEventHandlerSuffix = ".callEventHandler";
	static final String uploadImageId = "upload-image", uploadObjectId = "upload-object", uploadObjectAndImageId = "upload-object-and-image", uploadDocumentId = "upload-document",
		uploadDocumentAllId = "upload-document-all", getWebdavDocumentId = "get-webdav-document", getWebdavObjectId = "get-webdav-object";
	public static final String getWebdavHyperlinkId = "get-webdav-hyperlink", getWebdavImageId = "get-webdav-image";
	public RepositoryManager(Editor editor) {
		this.editor = editor;
	}
	
	/**
	 * Register the actions for file repository access.
	 * 
	 * @param editorKit		The editor kit for the action handler.
	 * @param editor			The editor to retrieve locale text.
	 */
	public void registerActions(XHTMLEditorKitExt editorKit, Editor editor) {
		UploadImageAction uploadImage = new UploadImageAction(uploadImageId, editorKit, "L_UPLOAD_IMAGE");
		UploadDocumentAction uploadDoc = new UploadDocumentAction(uploadDocumentId, editorKit, "L_UPLOAD_DOCUMENT");
		UploadImageAction uploadAll = new UploadImageAction(uploadDocumentAllId, editorKit, "L_UPLOAD_DOCUMENT_ALL");
		UploadImageAction uploadObject = new UploadImageAction(uploadObjectId, editorKit, "L_UPLOAD_OBJECT");
		OpenWebdavRepository getDocAction = new OpenWebdavRepository(getWebdavDocumentId, editorKit, "L_GET_WEBDAV_DOCUMENT");
		OpenWebdavRepository getLinkable = new OpenWebdavRepository(getWebdavHyperlinkId, editorKit, "L_GET_WEBDAV_HYPERLINK");
		OpenWebdavRepository getImageAction = new OpenWebdavRepository(getWebdavImageId, editorKit, "L_GET_WEBDAV_IMAGE");
		OpenWebdavRepository getObjectAction = new OpenWebdavRepository(getWebdavObjectId, editorKit, "L_GET_WEBDAV_OBJECT");

		editorKit.putAction(uploadImage);
		editorKit.putAction(uploadDoc);
		editorKit.putAction(uploadAll);
		editorKit.putAction(uploadObject);
		editorKit.putAction(getDocAction);
		editorKit.putAction(getLinkable);
		editorKit.putAction(getImageAction);
		editorKit.putAction(getObjectAction);
	}

	/**
	 * Store the configuration details for file repositories.
	 * These are stored according to repository type in separate {@link Hashtable}.
	 * 
	 * @param json		The top level configuration.
	 * @throws JSONException		If the data are wrong.
	 */
	public void loadConfiguration(JSONObject json) throws JSONException {
		JSONArray list = json.getJSONArray(fileManagementKey);
		ResourceCipher cipher = null;
		for (int count = 0; count < list.length(); ++count) {
			JSONObject node = list.getJSONObject(count);
			JSONArray mimeFilter = null;
			String key = "type", type, value, sub;
			
			if (node.isNull(key) || StringToolkit.isEmpty(value = node.getString(key).trim())) {
				continue;
			}
			type = value;
			
			Hashtable<String, Object> configuration = new Hashtable<String, Object>();
			configuration.put(key, type);
			
			// optional base url
			key = "baseurl";
			if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
				configuration.put(key, sub);
			}

			// max allowed size
			key = "maxsize";
			if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
				try {
					// A non-numeric maxsize is ignored, which leaves the size unlimited.
					configuration.put(key, new Integer(sub));
				} catch (NumberFormatException exception) {
				}
			}
			
			// optional javascript handler to call
			key = "onuploadfinished";
			if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
				configuration.put(key, sub);
			}
			
			// webdav or http
			String webdavUrl = null;
			key = "webdav";
			if (!node.isNull(key)) {
				// From here on, keys are read from the nested "webdav" object, not from the entry
				// itself. That includes "mimetype", which is honoured only here.
				node = node.getJSONObject(key);

				// webdav details				
				key = "mimetype";
				if (!node.isNull(key)) {
					mimeFilter = node.optJSONArray(key);
				}
				key = "url";
				// An entry without a WebDAV URL is dropped completely, even though type, baseurl
				// and the other fields were already read.
				if (node.isNull(key) || StringToolkit.isEmpty(value = node.getString(key).trim())) {
					continue;
				}
				webdavUrl = value;
	
				configuration.put(key, value);
				key = "fullaccess";
				if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
					configuration.put(key, Boolean.valueOf(sub));
				}
				key = "putmethodexpectation";
				if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
					configuration.put(key, Boolean.valueOf(sub));
				}
				key = "debug";
				if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
					configuration.put(key, Boolean.valueOf(sub));
				}

				// The username is always stored, possibly as "". hasUsername and the authenticator
				// therefore never see a missing key.
				value = "";
				key = "username";
				if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
					value = sub;
				}
				configuration.put(key, value);
				
				value = "";
				String decrypted;
				key = "encryptedpassword";
				// An encrypted password takes precedence. The plain "userpassword" is used only
				// when the encrypted value is absent or empty, or when decrypt returns null. The
				// cipher is created on first need and reused for later entries.
				if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key)) && null != (decrypted = (cipher = ensureCipher(cipher)).decrypt(sub))) {
					value = decrypted;
				} else {
					key = "userpassword";
					if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
						value = sub;
					}
				}
				configuration.put("userpassword", value);
			} else {
				key = "http";
				if (!node.isNull(key)) {
					node = node.getJSONObject(key);
					
					// http details				
					key = "url";
					if (node.isNull(key) || StringToolkit.isEmpty(value = node.getString(key).trim())) {
						continue;
					}
					configuration.put(key, value);
					key = "showdialog";
					if (!node.isNull(key) && !StringToolkit.isEmpty(sub = node.getString(key).trim())) {
						configuration.put(key, Boolean.valueOf(sub));
					}
				}
			}
			
			if (null != mimeFilter) {
				int limit = mimeFilter.length();
				List<String> mimeTypes = new ArrayList<String>(limit);
				// This counts down, so the list holds the types in reverse JSON order: ["a","b"]
				// becomes [b, a].
				while (limit-- > 0) {
					mimeTypes.add(mimeFilter.getString(limit));
				}
				configuration.put("mimetype", mimeTypes);
			}
			
			// The table always holds "type" at this point. An unknown type therefore passes this
			// check and is then discarded, because no id is mapped.
			if (!configuration.isEmpty()) {
				String connectId = null;
				// Several action ids share one Hashtable instance. A later entry of the same type
				// replaces the mapping for all of them.
				if ("image".equals(type)) {
					configurations.put(uploadImageId, configuration);
					configurations.put(uploadObjectAndImageId, configuration);
					configurations.put(getWebdavImageId, configuration);
					connectId = getWebdavImageId;
				} else if ("object".equals(type)) {
					configurations.put(uploadObjectId, configuration);
					configurations.put(getWebdavObjectId, configuration);
					connectId = getWebdavObjectId;
				} else if ("document".equals(type)) {
					configurations.put(uploadDocumentAllId, configuration);
					configurations.put(uploadDocumentId, configuration);
					configurations.put(getWebdavHyperlinkId, configuration);
					configurations.put(getWebdavDocumentId, configuration);
					connectId = getWebdavDocumentId;
				}
				// Only WebDAV entries get credentials. HTTP-only entries never enable URL
				// authentication.
				if (null != webdavUrl && null != connectId) {
					addCredentials(webdavUrl, connectId, configuration);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dallator.eong.repository.WebdavConnections#getRepositoryParams(java.lang.String)
	 */
	@Override
	Hashtable<String, Object> getRepositoryParams(String id) {
		return configurations.get(id);
	}

	/* (non-Javadoc)
	 * @see com.dallator.eong.repository.WebdavConnections#getEditor()
	 */
	@Override
	Editor getEditor() {
		return editor;
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.eong.repository.WebdavConnections#getBaseUrl()
	 */
	@Override
	URL getBaseUrl() {
		return editor.getCodeBase();
	}

	/**
	 * Get the base URL value from the configuration or the code base URL as a fallback.
	 * 
	 * @see #getBaseUrl()
	 * @return		The absolute URL value.
	 */
	URL getConfiguredUrl() {
		URL baseUrl = getBaseUrl();
		try {
			// If the resolved base URL is malformed, the code base is kept.
			baseUrl = URLToolkit.newURL(editor.getEditorConfiguration().getResolvedBaseUrl());
		} catch (MalformedURLException exception) {
			exception.printStackTrace();
		}
		return baseUrl;		
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.eong.repository.WebdavConnections#getLocalizedText(java.lang.String)
	 */
	@Override
	String getLocalizedText(String localeKey) {
		return editor.getLocaleCodeFromString(localeKey);
	}
	
	/**
	 * Log the stack trace of an exception at the finer level.
	 * 
	 * @param exception		The exception to log.
	 */
	void logError(Throwable exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		editor.getLogger().finer(writer.toString());
	}
	
	/**
	 * Ensure that a custom URL handler is registered for authentication handling.
	 */
	public void registerUrlHandler() {
		// The handler is added at most once, and only if some WebDAV credentials were loaded.
		if (!handlerRegistered && null != credentialsByUrl) {
			EditorConfiguration config = getEditor().getEditorConfiguration();
			URLManager registry = config.getUrlManager();
			if (null == registry) {
				registry = new URLManager();
				config.setUrlManager(registry);
			}
			URLStreamHandlerProvider factory = (URLStreamHandlerProvider)registry.getUrlStreamHandlerFactory();
			factory.addURLProtocolHandler(new RepositoryUrlHandler(this));
			handlerRegistered = true;
		}
	}
	
	/**
	 * Add username and password credentials for a URL.
	 * These are organized by the URL, so that different credentials can be selected specifically
	 * based on the URL.
	 * 
	 * @param url		URL to which the credentials are applied.
	 * @param action	Action identifier for the credentials.
	 * @param credentials	The collected data.
	 */
	private void addCredentials(String url, String action, Hashtable<String, Object> credentials) {
		Map<Hashtable<String, Object>, String> list = null;
		if (null == credentialsByUrl) {
			// longest URLs first, so that the most specific base matches first
			credentialsByUrl = new TreeMap<String, Map<Hashtable<String, Object>, String>>(new Comparator<String>() {
				public int compare(String string1, String string2) {
					int result = string2.length() - string1.length();
					return 0 != result ? result : string1.compareTo(string2);
				}
			});
		} else {
			list = credentialsByUrl.get(url);
		}
		if (null == list) {
			// Keys are compared by identity, so two configurations with equal contents stay
			// separate entries. A change to a Hashtable after insertion also cannot move its
			// entry, as a content-based hash could.
			list = new IdentityHashMap<Hashtable<String,Object>, String>();
			credentialsByUrl.put(url.toString(), list);
		}
		// One base URL can carry several configurations. Each one maps to the action id that
		// findCredentials later tests it with.
		list.put(credentials, action.toString());
	}
	
	/* (non-Javadoc)
	 * @see java.net.Authenticator#getPasswordAuthentication()
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		PasswordAuthentication authentication = null;
		// Credentials are handed out only after the URL handler is in place.
		if (handlerRegistered && null != credentialsByUrl) {
			String url = getRequestingURL().toString();
			// The same URL asked twice in a row gets null. Credentials the server already rejected
			// are then not offered again in a loop. A request for any other URL searches again.
			if (!url.equals(lastAuthenticatedUrl)) {
				Entry<Hashtable<String, Object>, String> entry = findCredentials(url);
				if (null != entry) {
					lastAuthenticatedUrl = url;
					Hashtable<String, Object> credentials = entry.getKey();
					// Both values are always present for WebDAV entries, because loadConfiguration
					// stores them with an empty-string default.
					char[] password = credentials.get("userpassword").toString().toCharArray();
					authentication = new PasswordAuthentication(credentials.get("username").toString(), password);
				}
			}
		}
		return authentication;
	}

	/**
	 * Whether a repository action can be used: its id is configured as a WebDAV repository.
	 */
	public boolean isActionAvailable(String id) {
		return null != getRepositoryParams(id) && hasCredentials(id);
	}

	/**
	 * The tree of a repository for the upload browser: its root collection, whose members are
	 * listed when the tree asks for them.
	 *
	 * @return the root or <pre>null</pre> if the repository can't be read.
	 */
	TreeNode createTree(String id) {
		return createRootNode(id, null);
	}

	/**
	 * The root of the tree of a repository.
	 *
	 * @param browser	The browser that shows image previews, or <pre>null</pre>.
	 * @return the root or <pre>null</pre> if the repository can't be read.
	 */
	TreeNode createRootNode(String id, RepositoryBrowser browser) {
		c_2 resource = openConnection2(id);
		try {
			if (null != resource && resource.properties()) {
				return new RepositoryNode(resource, browser);
			}
		} catch (IOException exception) {
			logError(exception);
		}
		return null;
	}

	/**
	 * @return the changes the browser can make in a repository, or <pre>null</pre> if it is not a
	 * WebDAV repository.
	 */
	ContentSource getContentSource(String id) {
		c_2 resource = openConnection2(id);
		return null == resource ? null : new ContentSource(resource);
	}

	/**
	 * Asks before a resource that exists is overwritten.
	 *
	 * @param parent	The dialog to ask from.
	 * @param url		The URL to write.
	 * @param id		The repository action id.
	 * @return <pre>true</pre> if nothing is at the URL or the user agrees.
	 */
	boolean confirmUpload(Component parent, String url, String id) {
		c_2 resource = openConnection2(id);
		if (null == resource) {
			return false;
		}
		try {
			// the URL is in the repository: its path (decoded) on the repository's server
			pb server = resource.hb();
			resource.c(new pb(server.bb(), server.tb(), server.j(), urlDecode(url.replaceFirst("^[A-Za-z]+://[^/]*", ""))));
			if (!resource.properties()) {
				return true;
			}
		} catch (IOException exception) {
			logError(exception);
			return true;
		}
		return JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(parent, getLocalizedText("L_WEBDAV_UPLOAD_OVERWRITE") + "\n" + url,
				getLocalizedText("L_WEBDAV_UPLOAD_OVERWRITE_TTL"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * The settings of the repository dialogs (such as the last selection), kept in the editor's
	 * user preferences.
	 */
	Properties getSettings() {
		if (null == settings) {
			settings = new Properties();
			JSONObject preferences = editor.getUserPreferences();
			JSONObject stored = null == preferences ? null : preferences.optJSONObject(settingsKey);
			if (null != stored) {
				for (Iterator<?> keys = stored.keys(); keys.hasNext(); ) {
					String key = (String) keys.next();
					settings.setProperty(key, stored.optString(key));
				}
			}
		}
		return settings;
	}

	/**
	 * Writes the settings into the editor's user preferences.
	 */
	void saveSettings() {
		JSONObject stored = new JSONObject();
		try {
			for (String key : getSettings().stringPropertyNames()) {
				stored.put(key, settings.getProperty(key));
			}
			editor.setUserPreferences(new JSONObject().put(settingsKey, stored).toString());
		} catch (JSONException exception) {
			logError(exception);
		}
	}

	/**
	 * Find the credentials for the current URL.
	 * 
	 * @param url		The requested URL.
	 * @return		The corresponding entry or <pre>null</pre> if none is found.
	 */
	Entry<Hashtable<String, Object>, String> findCredentials(String url) {
		if (null != credentialsByUrl) {
			// The iteration order is longest base first, so the most specific matching base is
			// tried before its parents. The first entry whose connection test passes wins.
			for (Entry<String, Map<Hashtable<String,Object>, String>> base : credentialsByUrl.entrySet()) {
				String credBase = base.getKey();
				if (url.startsWith(credBase)) {
					for (Entry<Hashtable<String,Object>, String> entry : base.getValue().entrySet()) {
						if (testConnection(entry.getValue(), credBase)) {
							return entry;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Base action for repository access. After the action has been performed, the collected
	 * upload results are passed to the onUploadFinished handler.
	 */
	private abstract class RepositoryAction extends DefaultXMLAction {
		List<String[]> uploadResults;

		/**
		 * Create action.
		 * 
		 * @param id						The XMLAction id
		 * @param enabled				The initial state passed to the base action.
		 * @param editorKit			The hosting editor kit.
		 * @param localeKey			The identifier in the locale for the menu text.
		 */
		RepositoryAction(String id, boolean enabled, XMLEditorKit editorKit, String localeKey) {
			super(id, enabled, editorKit, localeKey, 7);
		}

		@Override
		public boolean getEnabledState() {
			// The action stays disabled while no configuration exists for its id.
			return null != getRepositoryParams(super.getId()) && super.getEnabledState();
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			// Cleared first, so results from a previous run are never reported if this run sets
			// none.
			uploadResults = null;
			super.actionPerformed(actionEvent);
			String actionLink = performUploadCallback(uploadResults, getId());
			if (!StringToolkit.isEmpty(actionLink)) {
				editor.getDocumentManager().openLocation(actionLink);
			}
		}
	}

	/**
	 * Custom action to upload a document.
	 */
	private class UploadDocumentAction extends RepositoryAction {
		/**
		 * Create action.
		 * 
		 * @param id						The XMLAction id
		 * @param editorKit			The hosting editor kit.
		 * @param localeKey			The identifier in the locale for the menu text.
		 */
		public UploadDocumentAction(String id, XMLEditorKit editorKit, String localeKey) {
		 	super(id, true, editorKit, localeKey);
		}
		
		@Override
		public void actionPerformedImpl(ActionEvent actionEvent) {
			uploadResults = uploadDocument(null);
			// Closes the undoable edit, so the link rewriting done during the upload is undone as
			// one step.
			getEditorKit().getUndoableEditManager().commitGroup();
		}
	}

	/**
	 * Custom action to upload objects and images.
	 */
	private class UploadImageAction extends RepositoryAction {
		/**
		 * Create action.
		 * 
		 * @param id						The XMLAction id
		 * @param editorKit			The hosting editor kit.
		 * @param localeKey			The identifier in the locale for the menu text.
		 */
		public UploadImageAction(String id, XMLEditorKit editorKit, String localeKey) {
		 	super(id, true, editorKit, localeKey);
		}
		
		@Override
		public void actionPerformedImpl(ActionEvent actionEvent) {
			uploadResults = uploadImages(getId());
			getEditorKit().getUndoableEditManager().commitGroup();
		}
	}
	
	/**
	 * Custom action to get a document, hyperlink, image or object from a WebDAV server.
	 */
	private class OpenWebdavRepository extends RepositoryAction {
		final boolean notDocument;
		final boolean needsUrl;
		final boolean imageOnly;

		/**
		 * Create action.
		 * 
		 * @param id						The XMLAction id
		 * @param editorKit			The hosting editor kit.
		 * @param localeKey			The identifier in the locale for the menu text.
		 */
		OpenWebdavRepository(String id, XMLEditorKit editorKit, String localeKey) {
			super(id, true, editorKit, localeKey);
			// Only the document action may run without a chooser index. All the others need a base
			// URL to make the chosen path relative.
			needsUrl = notDocument = !getWebdavDocumentId.equals(id);
			imageOnly = getWebdavImageId.equals(id);
		}

		@Override
		public boolean getEnabledState() {
			return hasCredentials(super.getId()) && super.getEnabledState();
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			String uploadIndex = null, actionCommand = actionEvent.getActionCommand();
			if (!StringToolkit.isEmpty(actionCommand)) {
				try {
					JSONArray args = new JSONArray(actionCommand);
					uploadIndex = args.getString(0);
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
			}
			
			URL baseUrl = null;
			String id = getId();
			// JavaScript may pass the literal text "null" as the index.
			if (null == uploadIndex || uploadIndex.equals("null")) {
				if (notDocument) {
					return;
				}
				uploadIndex = null;
			} else if (needsUrl) {
				baseUrl = getConfiguredUrl();
			}
			
			String url = chooseFromRepositoryAt(id, null == baseUrl ? null : baseUrl.toString(), imageOnly);
			if (!StringToolkit.isEmpty(url)) {
				
				// uri was chosen
				if (null != uploadIndex && !uploadIndex.equals("null")) {
					JSONArray calbackArgs = new JSONArray();
					calbackArgs.put(uploadIndex);
					calbackArgs.put(url);
					editor.getJavaScriptManager().performJavaScriptCall(editor.getJSObjectName() + updateWebdavChooserSuffix, calbackArgs);
					return;
				}
				
				// open the chosen document
				try {
					if (null != baseUrl) {
						// A relative choice is resolved against the configured base before
						// loading.
						url = URLToolkit.newURL(baseUrl, url).toString();
					}
					editor.getDocumentManager().openLocation(url);
				} catch (IOException exception) {
					logError(exception);
				}
			}
		}
	}
	
	/**
	 * Call the onUploadFinished handler and return the command to be executed on the client.
	 * This may be <pre>null</pre> to do nothing.
	 * 
	 * @param uploadResults		The results to pass to the JavaScript handler. Each entry
	 * represents one item to be processed and is a String array with five values. If the value of
	 * index 4 is "document" then an entry at index 2 with the same rule is treated as the URL.
	 * @param type				Type of action call.
	 * @return		String to be executed as a command on the document or <pre>null</pre> if not present.
	 */
	String performUploadCallback(List<String[]> uploadResults, String type) {
		String actionLink = null;
		JSONArray javaScriptArgs = new JSONArray();
		// No results means no callback call at all. Otherwise a configuration must exist for type,
		// and its "onuploadfinished" value goes first, possibly null.
		if (null != uploadResults && !uploadResults.isEmpty()) {
			Hashtable<String, Object> repositoryParams = getRepositoryParams(type);
			javaScriptArgs.put((String)repositoryParams.get("onuploadfinished"));
			for (String[] uploaded : uploadResults) {
				
				try {
					javaScriptArgs.put(new JSONArray(uploaded));
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
				
				// Only the first document entry with empty id and description decides the link. An
				// "OK" status or a numeric 2xx keeps it. "Failed", null, a non-numeric or any
				// other code turns it into "", which the caller treats as nothing to load.
				// Example: "201" keeps the link, "404" gives "".
				if (null == actionLink && StringToolkit.isEmpty(uploaded[0]) && StringToolkit.isEmpty(uploaded[1])
						&& "document".equals(uploaded[4])) {
					actionLink = uploaded[2];
					if (StringToolkit.isEmpty(actionLink)) {
						actionLink = null;
					} else {
						String status = uploaded[3];
						if (!"OK".equals(status)) {
							int result = 0;
							if (null != status && !"Failed".equals(status)) {
								try {
									result = Integer.parseInt(status);
								} catch (NumberFormatException exception) {
								}
							}
							if (result < 200 || result >= 300) {
								actionLink = "";
							}
						}
					}
				}
			}
			
			editor.getJavaScriptManager().performJavaScriptCall(editor.getJSObjectName() + callEventHandlerSuffix, javaScriptArgs);
		}
		
		return actionLink;
	}

	/**
	 * Handle the selection of a document for upload or opening it directly.
	 * 
	 * @return	The selected document or <pre>null</pre> if none was found.
	 */
	private String selectDocumentFile() {
		final String id = uploadDocumentId;
		
		Frame parent = getParentFrame();
		UploadDocumentRepositoryBrowser browser = new UploadDocumentRepositoryBrowser(id, this, false, parent, true);
		browser.setLocationRelativeTo(parent);
		browser.setVisible(true);
		
		String path = browser.getFilePath();
		return path;
	}

	/**
	 * Handle upload request triggered from the view
	 * 
	 * @param url			The requested URL 
	 * @param action		The action to be performed, used as indication if this is real or test.
	 * @return	<pre>true</pre> if the URL was an upload call and <pre>false</pre> otherwise. 
	 */
	public boolean handleUploadUrl(URL url, XMLAction action) {
		final String id = uploadDocumentId;
		Hashtable<String, Object> repositoryParams;

		String data = null;
		// An upload is recognised only when a username is configured and the URL starts with the
		// configured repository URL. With a null action this only reports the match and uploads
		// nothing.
		boolean uploadOp = null != url && !StringToolkit.isEmpty(data = url.toString()) && null != (repositoryParams = getRepositoryParams(id))
				&& hasUsername(repositoryParams) && data.startsWith((String)repositoryParams.get("url"));
		if (null != action && uploadOp) {
			List<String[]> uploaded = uploadDocument(urlDecode(data));
			action.getEditorKit().getUndoableEditManager().commitGroup();
			String actionLink = performUploadCallback(uploaded, id);
			if (!StringToolkit.isEmpty(actionLink)) {
				editor.getDocumentManager().openLocation(actionLink);
			}
		}
		
		return uploadOp;
	}

	/**
	 * Upload the current document into the repository.
	 * 
	 * @param data		Optional target location in the repository; if empty, the user selects one.
	 * @return			A list with String arrays of the form
	 * {@code [String partId, String partDesc, String partLink, String statusString?, String type]}
	 */
	List<String[]> uploadDocument(String data) {
		final String id = uploadDocumentId;
		String[] partValues = null;
		
		boolean success = false;
		URL documentBase = null;
		Hashtable<String, Object> repositoryParams = getRepositoryParams(id);
		String document = editor.getDocumentManager().getSerializedText();
		
		Object maxSize = repositoryParams.get("maxsize");
		// The limit is compared with the character count of the source, not its encoded byte size.
		// Over the limit, null is returned, so no callback runs.
		if (null != maxSize && document.length() > ((Integer)maxSize).intValue()) {
			return null;
		}
		
		if (hasCredentials(id)) {
			c_2 cl = openConnection2(id);
			
			if (null != cl && testConnection(id, (String)null) && (!StringToolkit.isEmpty(data) || !StringToolkit.isEmpty(data = selectDocumentFile()))) {
				
				try {
					// A literal '%' is escaped first, so it survives makeURL as part of the path.
					final URL sourceUrl = URLToolkit.makeURL(data.replaceAll("%", "%25"));
					// When links were rewritten, the source is read again so the upload contains
					// them. The base is kept so the links can be restored if the upload fails.
					if (new LinkCollector().rewriteLinks(this, sourceUrl)) {
						documentBase = getConfiguredUrl();
						document = editor.getDocumentManager().getSerializedText();
					}
					
					partValues = new String[] {"", "", sourceUrl.toString(), "", "document"};
					cl.e(Boolean.TRUE.equals(repositoryParams.get("putmethodexpectation")));
					success = cl.j(data, document);
					partValues[3] = String.valueOf(cl.fc());
					editor.getLogger().info("Upload status result: " + cl.h());
				} catch (IOException exception) {
					exception.printStackTrace();
					editor.getLogger().warning("Upload status result: " + cl.h());
				}
				
				if (!success) {
					JOptionPane.showMessageDialog(getParentFrame(), getLocalizedText("L_DOCUMENT_UPLOAD_STATUS_FAILED"), getLocalizedText("L_DOCUMENT_UPLOAD_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				// With no connection or no chosen target, nothing is reported as failed. No dialog
				// is shown, no links are restored, and partValues stays null, so null is returned.
				success = true;
			}
			
		} else {
			
			// post the document to the configured URL
			if (new LinkCollector().rewriteLinks(this, null)) {
				documentBase = getConfiguredUrl();
				document = editor.getDocumentManager().getSerializedText();
			}
			
			// The status stays "Failed" unless the response matches below.
			String status = "Failed";
			partValues = new String[] {"", "", "", status, "document"};
			String uri = (String)repositoryParams.get("url");
			URLConnection uc;
			OutputStreamWriter osw;
			StringBuffer postStr;
			BufferedInputStream bis = null;
			try {
				URL url = new URL(getBaseUrl(), uri);
				uc = url.openConnection();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
				
				String encoding = editor.getDocumentManager().getEncoding();
				if (encoding != null) {
					postStr = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(document, encoding));
				} else {
					postStr = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(document));
				}
				// The body is URL-encoded and so plain ASCII, which makes the default writer
				// charset irrelevant. The byte count of the buffer gives Content-Length.
				osw = new OutputStreamWriter(bos);
				osw.write(postStr.toString());
				osw.flush();
				String size = String.valueOf(bos.size());
				
				// write header info
				StringBuffer temp = new StringBuffer("application/x-www-form-urlencoded");
				if (encoding != null) {
					temp.append("; charset=").append(encoding);
				}
				
				uc.setRequestProperty("Content-Type", temp.toString());
				uc.setRequestProperty("Content-Length", size);
				uc.setDoOutput(true);
				uc.setDoInput(true);
				uc.setUseCaches(false);
				bos.writeTo(uc.getOutputStream());

				bis = new BufferedInputStream(uc.getInputStream());
				
				// the response is expected as "ok|<url>|"
				for (String buffer = null; ;) {
					byte[] b = new byte[4096];
					if (bis.read(b) == -1) {
						break;
					} 
					buffer = new String(b);
					int pos = buffer.indexOf("|") + 1;
					if (0 < pos && 0 <= buffer.substring(0, pos).toLowerCase().indexOf("ok")) {
						partValues[2] = URLToolkit.makeURL(buffer.substring(pos, buffer.indexOf("|", pos))).toString();
						partValues[3] = status = "OK";
						success = true;
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				if (null != bis) {
					try {
						bis.close();
					} catch (IOException exception) {
						exception.printStackTrace();
					}
				}
			}
		}

		// Restores the links rewritten above when the upload did not succeed.
		if (!success && null != documentBase) {
			new LinkCollector().rewriteLinks(this, documentBase);
		}
		
		List<String[]> uploadResuls = null;
		if (null != partValues) {
			uploadResuls = new ArrayList<String[]>();
			uploadResuls.add(partValues);
		}
		return uploadResuls;
	}

	/**
	 * Open the repository browser for selecting a file.
	 * 
	 * @param repositoryKey	The repository key.
	 * @param imagesOnly	Indicate if onlyimages should be displayed.
	 * @return				The selected URL or <pre>null</pre> if nothing is selected.
	 */
	public String chooseFromRepository(String repositoryKey, boolean imagesOnly) {
		String baseUrl = getConfiguredUrl().toString();
		
		return chooseFromRepositoryAt(repositoryKey, baseUrl, imagesOnly);
	}

	/**
	 * Open the repository browser for selecting a file.
	 * 
	 * @param repositoryKey	The repository key.
	 * @param baseUrl		The absolute base URL the path should be relative to or 
	 * 						<pre>null</pre> to keep the URL as is.
	 * @param imagesOnly	Indicate if onlyimages should be displayed.
	 * @return				The selected URL or <pre>null</pre> if nothing is selected.
	 */
	String chooseFromRepositoryAt(String repositoryKey, String baseUrl, boolean imagesOnly) {
		if (testConnection(repositoryKey, (String)null)) {
			Frame parent = getParentFrame();
			RepositoryBrowser browser = new RepositoryBrowser(repositoryKey, this, parent, true, imagesOnly);
			// The browser is centred on the editor frame only when changes are persisted, and on
			// the screen otherwise.
			boolean visible = getEditor().getEditorConfiguration().isPersistChanges();
			browser.setLocationRelativeTo(visible ? parent : null);
			browser.setVisible(true);
			
			return browser.getFilePath(baseUrl);
		}
		return null;
	}

	/**
	 * Prepare and start the upload process for external references in the document, referenced 
	 * files must be images or documents, based on the expectation of the selected connection.
	 * 
	 * @param source String constant for the confirmation and the credentials.
	 * @return	A list with String arrays of the form
	 * {@code [String partId, String partDesc, String partLink, String statusString?, String type]}
	 */
	List<String[]> uploadImages(String source) {
		boolean addCurrentDocument = false, uploadCurrentDocument = false;
		if (uploadDocumentAllId.equals(source)) {
			addCurrentDocument = hasCredentials(uploadDocumentId); 
			// The document is uploaded unless credentials exist and their connection test fails.
			// Without credentials the HTTP route is used.
			uploadCurrentDocument = addCurrentDocument && !testConnection(uploadDocumentId, (String)null) ? false : true;
			// From here on, the combined image configuration supplies parameters and credentials.
			source = uploadObjectAndImageId;
		}
		String documentUri = null;

		List<RepositoryItem> items = null == getRepositoryParams(source) ? null : getUploadCandidates(source);
		if (null != items) {
			// The dialog is skipped only when "showdialog" is explicitly false. A missing value
			// shows it.
			if (!Boolean.FALSE.equals(getRepositoryParams(source).get("showdialog"))) {
				UploadSelectorDialog dialog = new UploadSelectorDialog(items, source, this, getParentFrame());
				if (!dialog.isConfirmed()) {
					items = null;
				} else {
					items = dialog.collectItems(getConfiguredUrl());
					if (items.isEmpty()) {
						items = null;
					}
				}
			} else {
				items = UploadSelectorDialog.resetItemUrls(items, source, this);
				if (items.isEmpty()) {
					items = null;
				}
			}
		}
		if (addCurrentDocument && uploadCurrentDocument) {
			documentUri = selectDocumentFile();
			uploadCurrentDocument = !StringToolkit.isEmpty(documentUri);
		}

		if (null != items) {
			StringBuffer errorBuffer = null;
			for (Iterator<RepositoryItem> iterator = items.iterator(); iterator.hasNext(); ) {
				RepositoryItem item = iterator.next();
				if (UploadSelectorDialog.uploadItem(item, editor, source, this)) {
					String mimeType = item.getMimeType();
					for (Element element : item.getElements()) {
						Attr attr = element.getAttributeNode(item.readProperty(element));
						// The attribute is written only when it differs, so unchanged elements
						// produce no edit.
						if (!mimeType.equals(attr.getValue())) {
							attr.setValue(mimeType);
						}
					}
				} else {
					if (null == errorBuffer) {
						String ttl = getLocalizedText("L_OBJECT_UPLOAD_STATUS");
						errorBuffer = new StringBuffer(ttl).append("\n");
					}
				}
				// Items without an owner are removed. The owners of the remaining items form the
				// error text and are later passed on as results.
				if (null == item.getOwner()) {
					iterator.remove();
				}
			}
			if (null != errorBuffer) {
				for (RepositoryItem item : items) {
					errorBuffer.append(item.getOwner());
				}
				JTextArea errors = new JTextArea(errorBuffer.toString());
				errors.setEditable(false);
				JScrollPane scroller = new JScrollPane(errors);
				scroller.setPreferredSize(new Dimension(450, 150));
				
				JOptionPane.showMessageDialog(getParentFrame(), scroller,
						getLocalizedText("L_OBJECT_UPLOAD_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		
		List<String[]> uploadResults = null;
		// The document result, if any, comes first in the list, followed by one five-value entry
		// per item.
		if (uploadCurrentDocument) {
			uploadResults = uploadDocument(documentUri);
		}
		if (null != items && !items.isEmpty()) {
			if (null == uploadResults) {
				uploadResults = new ArrayList<String[]>();
			}
			for (RepositoryItem item : items) {
				String[] part = new String[5];
				item.setValues(part);
				uploadResults.add(part);
			}
		}
		return uploadResults;
	}

	/**
	 * Collect and prepare items to be uploaded.
	 * 
	 * @param source		The name of the operation, used also to select the right credentials.
	 * @return list of items to be offered to the user for selection.
	 */
	private List<RepositoryItem> getUploadCandidates(String source) {
		// Configured credentials that fail their test stop the collection. Without credentials,
		// collection goes ahead.
		if (hasCredentials(source) && !testConnection(source, (String)null)) {
			return null;
		}
		
		boolean isAll = false;
		String contentTypeFilter;
		// Only image and object uploads collect references. Any other source yields null.
		if (uploadObjectAndImageId.equals(source) || uploadImageId.equals(source)) {
			contentTypeFilter = "image";
			isAll = uploadObjectAndImageId.equals(source);
		} else if (uploadObjectId.equals(source)) {
			contentTypeFilter = "object";
		} else {
			return null;
		}
		
		String baseUri = null;
		List<RepositoryItem> items;
		Hashtable<String, Object> repositoryParams = getRepositoryParams(source);
		if (null != repositoryParams) {
			baseUri = (String)repositoryParams.get("baseurl");
			if (StringToolkit.isEmpty(baseUri)) {
				baseUri = null;
			}
		}
		
		LinkCollector collector = new LinkCollector();
		PSVIDocumentImplExt doc = getEditor().getXHTMLEditorKitExt().getDocument();
		items = collector.collectReferences(doc, baseUri, repositoryParams, contentTypeFilter);
		if (isAll) {
			collector.collectReferences(doc, baseUri, getRepositoryParams(uploadObjectId), "object");
		}
		
		return items;
	}
}
