/*
 * Holds XMP content, a URI and a priority stored as an XmpPriority constant name, with conversions
 * of the priority to and from an integer code.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration.XmpPriority;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public class XmpObject extends AbstractJavaScriptObject {

	private static final String CONTENT_KEY = "content";

	private static final String URI_KEY = "uri";

	private static final String PRIORITY_KEY = "priority";

	private String content;

	private String uri;

	private String priority;

	public XmpObject() {
		super();
	}

	public XmpObject(String content, String uri, int priority) {
		super();
		setContent(content);
		setUri(uri);
		setPriorityFromInt(priority);
	}

	public XmpObject(NativeObject xmpObject) {
		super();
		if (xmpObject.containsKey(CONTENT_KEY)) {
			setContent(xmpObject.get(CONTENT_KEY).toString());
		}
		if (xmpObject.containsKey(URI_KEY)) {
			setUri(xmpObject.get(URI_KEY).toString());
		}
		// Stored as given, without a check against XmpPriority; an unknown name reads back as -1
		// from getPriorityAsInt.
		if (xmpObject.containsKey(PRIORITY_KEY)) {
			setPriority(xmpObject.get(PRIORITY_KEY).toString());
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	@HideFromJs
	public int getPriorityAsInt() {
		// Maps HIGH to 1 and LOW to 0; any other name, NONE and null included, gives -1.
		if (XmpPriority.HIGH.name().equals(priority)) {
			return 1;
		} else if (XmpPriority.LOW.name().equals(priority)) {
			return 0;
		}
		return -1;
	}

	@HideFromJs
	public void setPriorityFromInt(int priority) {
		// Only 0 and 1 map to LOW and HIGH; every other code stores NONE, so setPriorityFromInt(5)
		// followed by getPriorityAsInt() returns -1.
		switch (priority) {
			case 0:
				setPriority(XmpPriority.LOW.name());
				break;
			case 1:
				setPriority(XmpPriority.HIGH.name());
				break;
			default:
				setPriority(XmpPriority.NONE.name());
				break;
		}

	}
}
