package com.dallator.edf.diffmodule.compare;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Compares two (X)HTML documents and builds a comparison document from them: the destination
 * document, where the text that the destination adds is wrapped in <code>ins</code> elements and
 * the text that it drops is put back wrapped in <code>del</code> elements. Once that document is
 * loaded into the editor, the manager lists its differences and accepts or rejects them.
 * <p>
 * The comparison runs over the body of both documents, split into tags, words and white space; a
 * longest common subsequence of these tokens gives the unchanged part. The tags of the
 * destination are all kept, so the comparison document is as well-formed as the destination.
 */
public class DiffManager {

	/** Class of the elements that mark an insertion. */
	public static final String INSERTION_CLASS = "diff-insertion";

	/** Class of the elements that mark a deletion. */
	public static final String DELETION_CLASS = "diff-deletion";

	/** Prefix of the ids of the difference elements, followed by their number. */
	public static final String ID_PREFIX = "diff-";

	/** Beyond this many token pairs the changed middle part is not aligned word by word. */
	private static final long MAX_TABLE_SIZE = 16L * 1024 * 1024;

	private final XMLEditorKit editorKit;

	private int baseDiffIndex;

	private int diffIndex;

	public DiffManager(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}

	/**
	 * Sets the number of the first difference element of the next comparison.
	 */
	public void setBaseDiffIndex(int baseDiffIndex) {
		this.baseDiffIndex = baseDiffIndex;
	}

	/**
	 * Returns the comparison document of <code>source</code> (the original) and
	 * <code>destination</code> (the edited document).
	 */
	public String diff(String source, String destination) {
		diffIndex = baseDiffIndex;
		int[] srcBody = bodyContent(source);
		int[] destBody = bodyContent(destination);
		List<String> a = tokenize(source.substring(srcBody[0], srcBody[1]));
		List<String> b = tokenize(destination.substring(destBody[0], destBody[1]));

		// common start and end are not part of the table
		int start = 0;
		while (start < a.size() && start < b.size() && a.get(start).equals(b.get(start))) {
			start++;
		}
		int endA = a.size();
		int endB = b.size();
		while (endA > start && endB > start && a.get(endA - 1).equals(b.get(endB - 1))) {
			endA--;
			endB--;
		}

		StringBuilder result = new StringBuilder(destination.length() + 256);
		result.append(destination, 0, destBody[0]);
		for (int i = 0; i < start; i++) {
			result.append(b.get(i));
		}
		appendChanges(result, a.subList(start, endA), b.subList(start, endB));
		for (int i = endB; i < b.size(); i++) {
			result.append(b.get(i));
		}
		result.append(destination.substring(destBody[1]));
		return result.toString();
	}

	/**
	 * Appends the aligned middle part: tokens of both, those of <code>a</code> only (deleted) and
	 * those of <code>b</code> only (inserted).
	 */
	private void appendChanges(StringBuilder out, List<String> a, List<String> b) {
		int n = a.size();
		int m = b.size();
		// 'e' equal, 'd' deleted (from a), 'i' inserted (from b)
		StringBuilder ops = new StringBuilder(n + m);
		if ((long) (n + 1) * (m + 1) > MAX_TABLE_SIZE) {
			for (int i = 0; i < n; i++) ops.append('d');
			for (int j = 0; j < m; j++) ops.append('i');
		} else {
			int[][] lcs = new int[n + 1][m + 1];
			for (int i = n - 1; i >= 0; i--) {
				for (int j = m - 1; j >= 0; j--) {
					lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
				}
			}
			int i = 0;
			int j = 0;
			while (i < n || j < m) {
				if (i < n && j < m && a.get(i).equals(b.get(j))) {
					ops.append('e');
					i++;
					j++;
				} else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
					ops.append('i');
					j++;
				} else {
					ops.append('d');
					i++;
				}
			}
		}

		int i = 0;
		int j = 0;
		String open = null; // the kind of difference element that is open, "del" or "ins"
		for (int k = 0; k < ops.length(); k++) {
			char op = ops.charAt(k);
			String token = op == 'd' ? a.get(i++) : b.get(j++);
			if (op == 'e') {
				open = close(out, open);
				out.append(token);
			} else if (isTag(token)) {
				// the destination's tags all stay, the source's tags are dropped
				open = close(out, open);
				if (op == 'i') {
					out.append(token);
				}
			} else {
				String kind = op == 'd' ? "del" : "ins";
				if (!kind.equals(open)) {
					open = close(out, open);
					if (token.trim().length() == 0 && nextIsClosing(ops, k, op)) {
						// white space alone at the end of a run is not marked
						if (op == 'i') {
							out.append(token);
						}
						continue;
					}
					out.append('<').append(kind).append(" class=\"").append(op == 'd' ? DELETION_CLASS : INSERTION_CLASS)
							.append("\" id=\"").append(ID_PREFIX).append(diffIndex++).append("\">");
					open = kind;
				}
				out.append(token);
			}
		}
		close(out, open);
	}

	/** Returns true if no further text token of the same kind follows the one at k. */
	private static boolean nextIsClosing(CharSequence ops, int k, char op) {
		return k + 1 >= ops.length() || ops.charAt(k + 1) != op;
	}

	private static String close(StringBuilder out, String open) {
		if (open != null) {
			out.append("</").append(open).append('>');
		}
		return null;
	}

	private static boolean isTag(String token) {
		return token.startsWith("<");
	}

	/**
	 * Returns the start and end offset of the body's content, or of the whole text when it has no
	 * body element.
	 */
	private static int[] bodyContent(String text) {
		String lower = text.toLowerCase();
		int start = 0;
		int end = text.length();
		int body = indexOfTag(lower, "<body", 0);
		if (body >= 0) {
			int close = lower.indexOf('>', body);
			if (close >= 0) {
				start = close + 1;
				int bodyEnd = lower.lastIndexOf("</body");
				end = bodyEnd >= start ? bodyEnd : end;
			}
		}
		return new int[] { start, end };
	}

	private static int indexOfTag(String lower, String tag, int from) {
		int index = lower.indexOf(tag, from);
		while (index >= 0 && index + tag.length() < lower.length()) {
			char c = lower.charAt(index + tag.length());
			if (c == '>' || c == '/' || Character.isWhitespace(c)) {
				return index;
			}
			index = lower.indexOf(tag, index + 1);
		}
		return -1;
	}

	/**
	 * Splits markup into tags (a script or style element, a comment or a CDATA section being one
	 * token), words and runs of white space.
	 */
	static List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<String>();
		String lower = text.toLowerCase();
		int pos = 0;
		int length = text.length();
		while (pos < length) {
			char c = text.charAt(pos);
			int end;
			if (c == '<') {
				if (text.startsWith("<!--", pos)) {
					end = endAfter(text, "-->", pos + 4);
				} else if (text.startsWith("<![CDATA[", pos)) {
					end = endAfter(text, "]]>", pos + 9);
				} else if (indexOfTag(lower, "<script", pos) == pos || indexOfTag(lower, "<style", pos) == pos) {
					String name = lower.startsWith("<script", pos) ? "</script" : "</style";
					int closing = lower.indexOf(name, pos);
					end = closing < 0 ? length : endAfter(text, ">", closing);
				} else {
					end = endAfter(text, ">", pos + 1);
				}
			} else if (Character.isWhitespace(c)) {
				end = pos + 1;
				while (end < length && Character.isWhitespace(text.charAt(end))) {
					end++;
				}
			} else {
				end = pos + 1;
				while (end < length && text.charAt(end) != '<' && !Character.isWhitespace(text.charAt(end))) {
					end++;
				}
			}
			tokens.add(text.substring(pos, end));
			pos = end;
		}
		return tokens;
	}

	private static int endAfter(String text, String delimiter, int from) {
		int index = text.indexOf(delimiter, from);
		return index < 0 ? text.length() : index + delimiter.length();
	}

	/**
	 * Returns the difference elements of the document in the editor, in document order.
	 */
	public List getListDiff() {
		List<Element> result = new ArrayList<Element>();
		Document document = getDocument();
		if (document != null) {
			collect(document.getDocumentElement(), result);
		}
		return result;
	}

	private void collect(Node node, List<Element> result) {
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (getDiffType(child) != null) {
				result.add((Element) child);
			}
			collect(child, result);
		}
	}

	/**
	 * Returns the kind of difference that <code>node</code> marks, or null if it marks none.
	 */
	public DiffType getDiffType(Node node) {
		if (node instanceof Element) {
			Element element = (Element) node;
			String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
			String cls = element.getAttribute("class");
			if ("ins".equalsIgnoreCase(name) && INSERTION_CLASS.equals(cls)) {
				return new DiffType(DiffType.INSERTION);
			}
			if ("del".equalsIgnoreCase(name) && DELETION_CLASS.equals(cls)) {
				return new DiffType(DiffType.DELETION);
			}
		}
		return null;
	}

	/**
	 * Accepts or rejects one difference: an accepted insertion or a rejected deletion keeps its
	 * content, the others are removed with it. When <code>selectNext</code> is set, the next
	 * difference is selected afterwards.
	 */
	public void resolveDiff(Element element, boolean accept, boolean selectNext, String undoName) {
		DiffType type = getDiffType(element);
		if (type == null || element.getParentNode() == null) {
			return;
		}
		Node following = nextNodeAfter(element);
		if ((type.getType() == DiffType.INSERTION) == accept) {
			DOMToolkit.removeNodeWithoutChildren(element);
		} else {
			element.getParentNode().removeChild(element);
		}
		if (selectNext) {
			Element next = findDiff(following, false);
			if (next != null) {
				selectDiffNode(next);
			}
		}
	}

	/**
	 * Accepts or rejects every difference of the document in the editor.
	 */
	public void resolveAllDiff(boolean accept, String undoName) {
		List list = getListDiff();
		for (int i = 0; i < list.size(); i++) {
			resolveDiff((Element) list.get(i), accept, false, undoName);
		}
	}

	/**
	 * Selects the content of a difference element in the editor.
	 */
	public void selectDiffNode(Element element) {
		EditorComponent component = getComponent();
		if (component != null && component.getCaret() != null) {
			component.getCaret().selectNodeContents(element);
		}
	}

	/**
	 * Returns the difference element that holds <code>node</code>, or null.
	 */
	Element getEnclosingDiff(Node node) {
		for (Node n = node; n != null; n = n.getParentNode()) {
			if (getDiffType(n) != null) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Returns the first difference element at or after <code>node</code> in document order (or
	 * the last one before it when <code>backward</code> is set).
	 */
	Element findDiff(Node node, boolean backward) {
		List list = getListDiff();
		if (node == null) {
			return null;
		}
		Element found = null;
		for (int i = 0; i < list.size(); i++) {
			Element element = (Element) list.get(i);
			short position = element == node ? 0 : node.compareDocumentPosition(element);
			boolean after = element == node || (position & Node.DOCUMENT_POSITION_FOLLOWING) != 0;
			boolean before = (position & Node.DOCUMENT_POSITION_PRECEDING) != 0
					&& (position & Node.DOCUMENT_POSITION_CONTAINS) == 0;
			if (backward && before) {
				found = element;
			} else if (!backward && after) {
				return element;
			}
		}
		return found;
	}

	static Node nextNodeAfter(Node node) {
		for (Node n = node; n != null; n = n.getParentNode()) {
			if (n.getNextSibling() != null) {
				return n.getNextSibling();
			}
		}
		return null;
	}

	EditorComponent getComponent() {
		return editorKit == null ? null : editorKit.getComponent();
	}

	private Document getDocument() {
		EditorComponent component = getComponent();
		return component == null ? null : component.getDocument();
	}
}
