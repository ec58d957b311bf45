/*
 * Keeps an ordered list of (namespace URI, name) pairs with no repeats, exposed through the DOM
 * NameList interface. Entries enter only through addName, which addNames and addXSObject both
 * call; addName drops a null name and any pair already present. Lookups go through
 * NameItem.matches, which scans the list from the start.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.xs.StringList;
import com.dallator.apache.xerces.xs.XSObject;
import com.dallator.apache.xerces.xs.XSWildcard;

import java.util.ArrayList;

import org.w3c.dom.NameList;

public class NameListImpl implements NameList {
	private ArrayList items = new ArrayList();
	
	static class NameItem {
		private String name;
		private String namespaceUri;
		
		NameItem(String namespaceUri, String name) {
			this.namespaceUri = namespaceUri;
			this.name = name;
		}
		
		String getName() {
			return this.name;
		}
		
		String getNamespaceUri() {
			return this.namespaceUri;
		}
		
		/**
		 * The stored name is never null because addName rejects null, so equals is safe here;
		 * namespaces match when both are null or the strings are equal, so (null,"a") does not
		 * match ("urn:x","a").
		 */
		boolean matches(String namespaceUri, String name) {
			return (this.name.equals(name) &&
					(namespaceUri == this.namespaceUri ||
					 this.namespaceUri != null && namespaceUri != null && this.namespaceUri.equals(namespaceUri)));
		}
		
		public String toString() {
			StringBuffer strb = new StringBuffer("(");
			if (this.namespaceUri != null)
				strb.append(this.namespaceUri).append(",");
			return strb.append(this.name).append(")").toString();
		}
	}

	/**
	 * Gives null for any index outside 0 to size-1; getName and getNamespaceURI use the result
	 * without checking it.
	 */
	NameItem getNameItem(int index) {
		if (index >= 0 && index < this.items.size())
			return (NameItem) this.items.get(index);
		return null;
	}
		
	public String getName(int index) {
		return getNameItem(index).getName();
	}

	public String getNamespaceURI(int index) {
		return getNameItem(index).getNamespaceUri();
	}

	public int getLength() {
		return this.items.size();
	}

	/**
	 * Only matches entries whose namespace is null.
	 */
	public boolean contains(String str) {
		return containsNS(null, str);
	}

	public boolean containsNS(String namespaceURI, String name) {
		for (int i=0; i<getLength(); ++i) {
			if (getNameItem(i).matches(namespaceURI, name))
				return true;
		}
		return false;
	}
	
	void addNames(NameList nameList) {
		if (nameList != null) {
			for (int i=0; i<nameList.getLength(); ++i)
				addName(nameList.getNamespaceURI(i), nameList.getName(i));
		}
	}

	/**
	 * Each add rescans the whole list, so adding n names costs quadratic time.
	 */
	void addName(String namespaceUri, String name) {
		if (name != null && !containsNS(namespaceUri, name))
			this.items.add(new NameItem(namespaceUri, name));
	}

	void addXSObject(XSObject obj) {
		String namespaceUri = obj.getNamespace();
		String name = obj.getName();
		StringList nsConstraintList = null;
		// 9: wildcard object type
		if (obj.getType() == 9) {
			XSWildcard wildcard = (XSWildcard) obj;
			// Constraint type 1 gives the entry (null,"##any"); type 2 keeps the object's
			// namespace with "##other"; type 3 gives one "##any" entry per namespace in the
			// constraint list; any other type keeps the object's own namespace and name.
			switch (wildcard.getConstraintType()) {
				case 1:
					namespaceUri = null; name = "##any";  break;
				case 2:
					name = "##other"; break;
				case 3:
					nsConstraintList = wildcard.getNsConstraintList(); break;
			}
		}
		// An empty constraint list adds nothing.
		if (nsConstraintList == null)
			addName(namespaceUri, name);
		else for (int i=0; i<nsConstraintList.getLength(); ++i)
			addName(nsConstraintList.item(i), "##any");
	}	
	
	/**
	 * Items (urn:x,a) and (null,b) give "[(urn:x,a),(b)]" followed by CRLF.
	 */
	public String toString() {
		StringBuffer strb = new StringBuffer("[");
		for (int i=0; i<getLength(); ++i) {
			if (i >= 1)
				strb.append(",");
			strb.append(getNameItem(i).toString());
		}
		return strb.append("]\r\n").toString();
	}
}
