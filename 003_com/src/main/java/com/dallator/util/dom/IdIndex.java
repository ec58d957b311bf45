/*
 * Keeps a live map from ID attribute values to their Attr nodes for one document and creates ID
 * strings that are not yet in use. The document's CSS configuration decides which attributes count
 * as IDs; with no configuration nothing is indexed and getIdAttribute finds nothing. Setting a
 * configuration indexes the whole tree, then capture listeners on the document keep the map
 * current as subtrees are inserted and attributes are added, edited or removed. Each registered
 * Attr also gets its own listener that unregisters it when it leaves the document. The generators
 * probe idMap, and an optional exclude set, until they find a free value.
 */
package com.dallator.util.dom;

import com.dallator.css.DomStyleHelper;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.TextUtils.CharPredicate;
import com.dallator.util.text.TextSpan;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

public final class IdIndex
{

	public static final String NIL_UUID = "00000000-0000-0000-0000-000000000000";

	/**
	 * One stateless instance, shared by every isValidId call.
	 */
	private static final CharPredicate NON_WHITESPACE = new NonWhitespace();

	private Document document;

	DomStyleHelper cssConfig;


	/**
	 * Every Attr currently registered; registerAttr and unregisterAttr consult it so each
	 * attribute is added, and given its removal listener, only once.
	 */
	final HashSet<Attr> idAttrs = new HashSet<Attr>();

	/**
	 * ID value to Attr; when two attributes hold the same value, the one registered last wins,
	 * because put overwrites.
	 */
	final HashMap<String, Attr> idMap = new HashMap<String, Attr>();


	private NodeInsertListener insertListener;
	private AttrChangeListener attrChangeListener;
	private AttrRemovedListener attrRemovedListener = new AttrRemovedListener();


	/**
	 * Next number for id1, id2, ...; it only moves forward, so a value skipped because it was
	 * taken is not probed again until a configuration change resets it to 1.
	 */
	private int idCounter = 1;
	/**
	 * Scratch buffer for buildId, created lazily and dropped when the configuration changes.
	 */
	private StringBuffer buffer;




	public IdIndex(PSVIDocumentImplExt document)
	{
		setDocument(document);
	}


	private void setDocument(PSVIDocumentImplExt document)
	{
		// The CSS configuration is only re-read, and the index rebuilt, when the document differs.
		if (!ClassNames.areEqual(document, this.document))
		{
			this.document = document;
			setCssConfig(document != null ? document.getCSSConfiguration() : null);
		}
	}


	public Document getDocument()
	{
		return document;
	}


	private void setCssConfig(DomStyleHelper cssConfig)
	{
		if (!ClassNames.areEqual(cssConfig, this.cssConfig))
		{
			DomStyleHelper oldCons = this.cssConfig;

			this.cssConfig = cssConfig;

			// The old setup is torn down first: listeners removed, counter restarted and both maps
			// emptied, so nothing indexed under the old ID rules survives.
			if (oldCons != null)
			{
				((EventTarget) document).removeEventListener("DOMNodeInserted", insertListener, true);
				insertListener = null;

				((EventTarget) document).removeEventListener("DOMAttrModified", attrChangeListener, true);
				attrChangeListener = null;

				idCounter = 1;
				buffer = null;

				idAttrs.clear();
				idMap.clear();
			}

			if (cssConfig != null)
			{
				// The existing tree is indexed in one pass; after that, mutation events carry
				// every change.
				indexSubtree(document.getDocumentElement());

				// The third argument true registers for the capture phase, so the document sees
				// these events for every descendant.
				insertListener = new NodeInsertListener();
				((EventTarget) document).addEventListener("DOMNodeInserted", insertListener, true);

				attrChangeListener = new AttrChangeListener();
				((EventTarget) document).addEventListener("DOMAttrModified", attrChangeListener, true);
			}
		}
	}


	public Attr getAttr(String value)
	{
		return idMap.get(value);
	}


	public Node getElementById(String value)
	{
		Attr attr = idMap.get(value);
		return attr != null ? attr.getOwnerElement() : null;
	}


	public String getIdValue(Node node)
	{
		Attr attr = getIdAttribute(node);
		return attr != null ? attr.getValue() : null;
	}


	/**
	 * Returns the first attribute, in NamedNodeMap order, that the configuration accepts as an ID;
	 * null for a null node, a node without attributes, or no configuration.
	 */
	public Attr getIdAttribute(Node node)
	{
		if (node != null && node.hasAttributes())
		{
			if (cssConfig != null)
			{
				NamedNodeMap attributes = node.getAttributes();
				int count = attributes.getLength();
				for (int i = 0; i < count; i++)
				{
					Attr attr = (Attr) attributes.item(i);
					if (cssConfig.isIdAttribute(attr))
					{
						return attr;
					}
				}
			}
		}
		return null;
	}


	public String generateId()
	{
		return nextSequentialId(null);
	}


	/**
	 * Examples: item007 gives item008, or item009 if item008 is indexed or excluded; sec, with no
	 * trailing digits, gives sec2; a UUID base gives a new random UUID; a base failing isValidId
	 * falls back to the id1, id2 sequence. exclude may be null.
	 */
	public String generateIdFrom(String base, Set<String> exclude)
	{
		if (isValidId(base))
		{
			if (ClassNames.isUuid(base))
			{
				return randomUniqueId(exclude);
			}
			// Counts up a trailing number of the base, keeping its width
			TextSpan span = TextUtils.matchSpanBackward(base, base.length() - 1, TextUtils.IS_DIGIT, null);
			if (span != null)
			{
				String unfixed = base.substring(0, span.index);
				String fixed = base.substring(span.index, span.getEnd());
				// Whatever follows the digit span is kept as postFix; a digit run too long for an
				// int makes Integer.parseInt throw NumberFormatException.
				return uniqueIdFrom(unfixed, Integer.parseInt(fixed) + 1, fixed.length(), base.substring(span.getEnd()), exclude);
			}
			else
			{
				return uniqueIdFrom(base, 2, 1, null, exclude);
			}
		}
		return nextSequentialId(exclude);
	}


	/**
	 * The shared counter keeps its advance across probes and across calls.
	 */
	private String nextSequentialId(Set<String> exclude)
	{
		String id = buildId(null, idCounter++, 1, null);
		while (idMap.containsKey(id) || (exclude != null && exclude.contains(id)))
		{
			id = buildId(null, idCounter++, 1, null);
		}
		return id;
	}


	/**
	 * Draws again until the UUID is in neither idMap nor exclude.
	 */
	private String randomUniqueId(Set<String> exclude)
	{
		String id = ClassNames.randomUuid();
		while (idMap.containsKey(id) || (exclude != null && exclude.contains(id)))
		{
			id = ClassNames.randomUuid();
		}
		return id;
	}


	/**
	 * The counter here is local, so two calls with the same base start probing from the same
	 * number.
	 */
	private String uniqueIdFrom(String base, int counter, int width, String postFix, Set<String> exclude)
	{
		String id = buildId(base, counter++, width, postFix);
		while (idMap.containsKey(id) || (exclude != null && exclude.contains(id)))
		{
			id = buildId(base, counter++, width, postFix);
		}
		return id;
	}


	public boolean isValidId(String id)
	{
		return TextUtils.allMatch(id, NON_WHITESPACE);
	}


	/**
	 * Null counts as used.
	 */
	public boolean isUnused(String id)
	{
		return id != null && !idMap.containsKey(id);
	}


	public boolean isAvailableId(String id)
	{
		return isValidId(id) && isUnused(id);
	}


	/**
	 * Pre-order recursion: the node's own ID attribute first, then each child's subtree; recursion
	 * depth equals tree depth.
	 */
	void indexSubtree(Node node)
	{
		if (node != null)
		{
			Attr attr = getIdAttribute(node);
			if (attr != null)
			{
				registerAttr(attr);
			}

			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			{
				indexSubtree(child);
			}
		}
	}


	void registerAttr(Attr attr)
	{
		// add returns false for an Attr already registered, so a second call changes nothing.
		if (idAttrs.add(attr))
		{
			// The removal listener is attached to the Attr itself, without capture, and reacts to
			// DOMNodeRemovedFromDocument dispatched to it.
			idMap.put(attr.getValue(), attr);
			((EventTarget) attr).addEventListener("DOMNodeRemovedFromDocument", attrRemovedListener, false);
		}
	}


	/**
	 * key is passed in rather than read from attr because after a value edit the map still holds
	 * the entry under the previous value.
	 */
	void unregisterAttr(Attr attr, String key)
	{
		if (idAttrs.remove(attr))
		{
			// The entry is only dropped while it still points at this Attr, so another Attr with
			// the same value stays indexed.
			if (idMap.get(key) == attr)
			{
				idMap.remove(key);
			}
			((EventTarget) attr).removeEventListener("DOMNodeRemovedFromDocument", attrRemovedListener, false);
		}
	}


	/**
	 * Joins base (or id when base is null or empty), the counter zero-padded to width, and
	 * postFix: base item, counter 8, width 3 gives item008; null base, 7, width 1 gives id7. The
	 * one buffer is reused on every call.
	 */
	private String buildId(String base, int counter, int width, String postFix)
	{
		if (buffer == null)
		{
			buffer = new StringBuffer();
		}
		else
		{
			buffer.setLength(0);
		}
		if (TextUtils.isNotEmpty(base))
		{
			buffer.append(base);
		}
		else
		{
			buffer.append("id");
		}
		String digits = Integer.toString(counter);
		TextUtils.appendRepeated(buffer, '0', width - digits.length());
		buffer.append(digits);
		if (TextUtils.isNotEmpty(postFix))
		{
			buffer.append(postFix);
		}
		return buffer.toString();
	}




	// IdIndex.NonWhitespace


	static final class NonWhitespace implements CharPredicate
	{

		@Override
		public boolean matches(char c)
		{
			// Rejects tab, line feed, form feed, carriage return and space; every other char,
			// other Unicode spaces included, passes.
			switch (c)
			{
				case 0x09: // TAB
				case 0x0A: // NL
				case 0x0C: // FF
				case 0x0D: // CR
				case 0x20: // SPACE
					return false;
				default:
					return true;
			}
		}

	} // IdIndex.NonWhitespace




	// IdIndex.NodeInsertListener


	final class NodeInsertListener implements EventListener
	{
		@Override
		public void handleEvent(Event evt)
		{
			try
			{
				// The target is the inserted node, and its descendants arrive with it in the same
				// event, hence the whole subtree. Exceptions are printed and swallowed, so the
				// handler never throws.
				indexSubtree((Node) ((MutationEvent) evt).getTarget());
			}
			catch (Exception mayhem)
			{
				mayhem.printStackTrace();
			}
		}

	} // IdIndex.NodeInsertListener




	// IdIndex.AttrChangeListener


	final class AttrChangeListener implements EventListener
	{
		@Override
		public void handleEvent(Event evt)
		{
			try
			{
				MutationEvent mutEvent = (MutationEvent) evt;
				// MODIFICATION unregisters under the previous value, then re-registers under the
				// new one if the attribute is still an ID; ADDITION registers only ID attributes;
				// REMOVAL unregisters under the current value; other codes are ignored.
				switch (mutEvent.getAttrChange())
				{
					case MutationEvent.MODIFICATION:
					{
						Attr attr = (Attr) mutEvent.getRelatedNode();
						unregisterAttr(attr, mutEvent.getPrevValue());
						if (cssConfig.isIdAttribute(attr))
						{
							registerAttr(attr);
						}
						break;
					}
					case MutationEvent.ADDITION:
					{
						Attr attr = (Attr) mutEvent.getRelatedNode();
						if (cssConfig.isIdAttribute(attr))
						{
							registerAttr(attr);
						}
						break;
					}
					case MutationEvent.REMOVAL:
					{
						Attr attr = (Attr) mutEvent.getRelatedNode();
						unregisterAttr(attr, attr.getValue());
						break;
					}
				}
			}
			catch (Exception mayhem)
			{
				mayhem.printStackTrace();
			}
		}

	} // IdIndex.AttrChangeListener




	// IdIndex.AttrRemovedListener


	final class AttrRemovedListener implements EventListener
	{
		@Override
		public void handleEvent(Event evt)
		{
			try
			{
				// Only Attrs passed to registerAttr carry this listener, and unregistering
				// detaches it again.
				Attr attr = (Attr) evt.getTarget();
				unregisterAttr(attr, attr.getValue());
			}
			catch (Exception mayhem)
			{
				mayhem.printStackTrace();
			}
		}

	} // IdIndex.AttrRemovedListener




} // IdIndex
