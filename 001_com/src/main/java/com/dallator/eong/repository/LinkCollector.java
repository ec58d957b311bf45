package com.dallator.eong.repository;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the references of the editor's document: the images and objects to upload into a
 * repository, and the links to rewrite when the document itself moves into one.
 */
class LinkCollector {

	/** Document user data: the URL its relative links were last made relative to. */
	private static final String linkBaseKey = "repository-link-base";

	/** The attributes that hold links, by element name. */
	private static final String[][] linkAttributes = {{"a", "href"}, {"link", "href"}, {"area", "href"}, {"img", "src"},
		{"script", "src"}, {"embed", "src"}, {"object", "data"}, {"iframe", "src"}};

	private final List<RepositoryItem> items = new ArrayList<RepositoryItem>();

	private final Map<URL, Reference> byUrl = new LinkedHashMap<URL, Reference>();

	/**
	 * Adds the references of one kind to the collected items and returns all of them: the images
	 * ("image": img) or objects ("object": object, embed) that are not yet in the repository and
	 * whose type the repository accepts (its "mimetype" list). The elements that refer to one URL
	 * make one item.
	 *
	 * @param doc				The document.
	 * @param baseUri			The URL relative references are resolved against, or <pre>null</pre>
	 * 							for the document's own.
	 * @param repositoryParams	The repository's configuration; nothing is added without one.
	 * @param contentTypeFilter	"image" or "object".
	 */
	List<RepositoryItem> collectReferences(Document doc, String baseUri, Hashtable<String, Object> repositoryParams, String contentTypeFilter) {
		if (null == repositoryParams || null == doc) {
			return items;
		}
		String[][] kinds = "image".equals(contentTypeFilter) ? new String[][] {{"img", "src"}} : new String[][] {{"object", "data"}, {"embed", "src"}};
		String repository = (String) repositoryParams.get("url");
		Object accepted = repositoryParams.get("mimetype");
		URL base = null;
		try {
			String location = null != baseUri ? baseUri : doc.getDocumentURI();
			base = null == location ? null : new URL(location);
		} catch (MalformedURLException exception) {
			base = null;
		}
		for (String[] kind : kinds) {
			NodeList elements = doc.getElementsByTagName(kind[0]);
			for (int index = 0; index < elements.getLength(); index++) {
				Element element = (Element) elements.item(index);
				String value = element.getAttribute(kind[1]).trim();
				if (value.length() == 0 || value.startsWith("data:")) {
					continue;
				}
				URL url;
				try {
					url = null == base ? new URL(value) : new URL(base, value);
				} catch (MalformedURLException exception) {
					continue;
				}
				String type = URLConnection.guessContentTypeFromName(url.getPath());
				if ((null != repository && url.toString().startsWith(repository)) || !url.getProtocol().matches("file|https?")
						|| (accepted instanceof List && !((List<?>) accepted).contains(type))) {
					continue;
				}
				Reference reference = byUrl.get(url);
				if (null == reference) {
					reference = new Reference(url, contentTypeFilter, type, null != repositoryParams.get("username"));
					String title = element.getAttribute("title");
					reference.title = title.length() > 0 ? title : element.getAttribute("alt");
					reference.setDescription(reference.title);
					reference.setOrder(items.size());
					byUrl.put(url, reference);
					items.add(reference);
				}
				reference.setProperty(element, kind[1]);
				reference.setPriority(reference.getElements().size());
			}
		}
		return items;
	}

	/**
	 * Rewrites the relative links of the editor's document for a new location of it: relative to
	 * <code>target</code>, or absolute when it is <pre>null</pre>. Links are resolved against the
	 * location of the last rewrite, else the configured base URL.
	 *
	 * @return <pre>true</pre> if a link changed.
	 */
	boolean rewriteLinks(RepositoryManager manager, URL target) {
		Document doc = manager.getEditor().getXHTMLEditorKitExt().getDocument();
		Object lastBase = doc.getUserData(linkBaseKey);
		URL base = lastBase instanceof URL ? (URL) lastBase : manager.getConfiguredUrl();
		boolean changed = false;
		for (String[] kind : linkAttributes) {
			NodeList elements = doc.getElementsByTagName(kind[0]);
			for (int index = 0; index < elements.getLength(); index++) {
				Attr attr = ((Element) elements.item(index)).getAttributeNode(kind[1]);
				String value = null == attr ? "" : attr.getValue().trim();
				// only relative links move with the document
				if (value.length() == 0 || value.startsWith("#") || value.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
					continue;
				}
				try {
					URL absolute = new URL(base, value);
					String link = null == target ? absolute.toString() : RepositoryManager.getRelativePath(target, absolute);
					if (!link.equals(value)) {
						attr.setValue(link);
						changed = true;
					}
				} catch (MalformedURLException exception) {
					manager.logError(exception);
				}
			}
		}
		doc.setUserData(linkBaseKey, target, null);
		return changed;
	}

	/**
	 * A resource that the document refers to, to be uploaded into a repository.
	 */
	static class Reference implements RepositoryItem {

		private final URL source;

		private final String type;

		private final String contentType;

		private final boolean editable;

		private final Map<Element, String> elements = new LinkedHashMap<Element, String>();

		private String name;

		String title = "";

		private String description;

		private URL url;

		private URL baseUrl;

		/** What links to the uploaded resource are made relative to. */
		URL linkBase;

		private String link;

		private String status;

		private String report;

		private int priority;

		private int order;

		private Image icon;

		private boolean iconRead;

		Reference(URL source, String type, String contentType, boolean editable) {
			this.source = source;
			this.url = source;
			this.type = type;
			this.contentType = contentType;
			this.editable = editable;
			String path = source.getPath();
			this.name = WebdavConnections.urlDecode(path.substring(path.lastIndexOf('/') + 1));
		}

		/** The file name that the resource gets in the repository. */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getTitle() {
			return title;
		}

		/** Where the resource is: its source until it is uploaded, then its URL in the repository. */
		public URL getUrl() {
			return url;
		}

		public void setUrl(URL link) {
			this.url = link;
			this.link = null == linkBase ? link.toString() : WebdavConnections.getRelativePath(linkBase, link);
		}

		/** The value the referring attributes take: the link to the uploaded resource. */
		public String getMimeType() {
			return link;
		}

		/** The content type of the resource as its name tells, or null. */
		String getContentType() {
			return contentType;
		}

		URL getSource() {
			return source;
		}

		/** Records an element that refers to the resource, with the attribute that holds the link. */
		public void setProperty(Element property, String rawValue) {
			elements.put(property, rawValue);
		}

		public Collection<Element> getElements() {
			return elements.keySet();
		}

		/** The attribute of an element that holds the link. */
		public String readProperty(Element property) {
			return elements.get(property);
		}

		/** The image of an image reference, read on the first call; null for other references. */
		public Image getIcon() {
			if (!iconRead) {
				iconRead = true;
				if ("image".equals(type)) {
					try {
						icon = ImageIO.read(source);
					} catch (Exception exception) {
						icon = null;
					}
				}
			}
			return icon;
		}

		/** The repository folder the resource goes into. */
		public URL getBaseUrl() {
			return baseUrl;
		}

		public void setBaseUrl(String link) {
			try {
				baseUrl = new URL(link.endsWith("/") ? link : link + "/");
			} catch (MalformedURLException exception) {
				baseUrl = null;
			}
		}

		public String getDisplayName() {
			return source.toString();
		}

		/** Fills the result of the upload for the callback: name, description, link, status, type. */
		public void setValues(String[] data) {
			data[0] = name;
			data[1] = null == description ? "" : description;
			data[2] = url.toString();
			data[3] = null == status ? "" : status;
			data[4] = type;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/** The line that reports the upload of the resource, null before it is tried. */
		public String getOwner() {
			return report;
		}

		void setStatus(String status) {
			this.status = status;
			this.report = source + " -> " + (null == baseUrl ? "" : baseUrl) + name + ": " + status + "\n";
		}

		public int getPriority() {
			return priority;
		}

		public void setPriority(int value) {
			priority = value;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int value) {
			order = value;
		}

		/** Whether the user may choose the name (in a WebDAV repository; an HTTP upload names it itself). */
		public boolean isEditable() {
			return editable;
		}
	}
}
