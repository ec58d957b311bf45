package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * Matches the name of an element or node against a list of names, ignoring case.
 * <p>
 * If a <code>Node</code> to be tested matches the name of any element in the list,
 * then it is said to be <em>matched</em> by this instance, and a <code>ListFormat</code>
 * holding the node's name is produced for it. If no list is given, any element name is matched.
 * Nodes not matched produce the default format.
 *
 * @see ListFormat
 */
public class NodeNameMatcher
        extends FormatBase {

   /**
    * Array of list items' names used by the instance to check corresponding <code>Node</code>s and nodes.
    */
   final String[] nodeNames;

   /**
    * If set, name matching has to be case-insensitive. Always <code>true</code> for this class.
    */
   final boolean ignoreCase = true;

   private int cachedHashCode;

   /**
    * Constructs a new <code>NodeNameMatcher</code> to check names in the given list. Element names are case <em>insensitive</em>.
    *
    * @param names the names to check, order is used when formats are requested by index
    */
   public NodeNameMatcher(String[] names) {
      super();
      if (names != null) {
         // The array is cloned so later changes by the caller cannot change matching or the cached
         // hash.
         this.nodeNames = (String[])names.clone();
      } else {
         nodeNames = null;
      }
   }

   /**
    * Constructs a new <code>NodeNameMatcher</code> from a space separated list of names. Element names are case <em>insensitive</em>.
    *
    * @param name the names to check
    */
   public NodeNameMatcher(String name) {
      // Splits on spaces, so "b i u" matches three element names.
      this(StringUtils.split(name, StringUtils.SPACE));
   }

   /**
    * Returns the names added to the format as a string array.
    *
    * @return the set of names <em>matched</em>
    */
   public String[] getNodeNames() {
      // The internal array itself is returned, not a copy; changing it affects matching.
      return nodeNames;
   }

   /**
    * Returns the number of names from which node to match is taken.
    *
    * @return the number of possible node names in this instance - zero means "any"
    */
   public int getNameCount() {
      return nodeNames != null ? nodeNames.length : 0;
   }

   /**
    * Returns the node name at the specified index.
    *
    * @param i the index to read, must fall between zero and the number of items in the name list
    * @return the name added with the given index at creation time
    */
   public String getNodeName(int i) {
      return nodeNames != null ? nodeNames[i] : null;
   }

   /**
    * Returns the first item in the list of nodes used.
    *
    * @return the <em>first</em> name in the list, or <code>null</code>
    */
   public String getFirstNodeName() {
      // Throws on an empty name array, since only a null array is guarded.
      return nodeNames != null ? nodeNames[0] : null;
   }

   /**
    * Returns the last item in the list of nodes used.
    *
    * @return the <em>last</em> name in the list, or <code>null</code>
    */
   public String getLastNodeName() {
      return nodeNames != null ? nodeNames[nodeNames.length - 1] : null;
   }

   /**
    * Returns the index of the element with the given name, if contained in the list of nodes used.
    *
    * @param name the name to look for
    * @return the index of the first matching name in the list, or <code>-1</code> if there was no match
    */
   public int indexOfNodeName(String name) {
      if (nodeNames != null && name != null) {
         for(int i = 0, length = nodeNames.length; i < length; i++) {
            if (name.equalsIgnoreCase(nodeNames[i])) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Creates a new <code>ListFormat</code> for the given name.
    *
    * @param name the text to be used for the selector
    * @return either a <code>ListFormat</code> <em>matched</em> by this format, or the default format if the given name does not appear in the list
    */
   public ListFormat selectName(String name) {
      if (name == null) {
         // A null name gives the null format, which differs from the default format given for
         // unknown names.
         return (ListFormat)createNullFormat();
      }
      if (nodeNames != null) {  // supported names defined?
         for(int i = 0, length = nodeNames.length; i < length; i++) {
            if (StringUtils.stringsEqual(name, nodeNames[i], true)) {
               return new ListFormat(this, name);
            }
         }
         return (ListFormat)createDefaultFormat();
      } else { // no names defined, any item is valid
         return new ListFormat(this, name);
      }
   }

   /**
    * Creates a new <code>ListFormat</code> for the node name at the given index.
    *
    * @param i the index, within the range <code>zero</code> to <code>getNameCount() - 1</code>
    * @return either a <code>ListFormat</code> matched by this format, referencing the item's name
    */
   public ListFormat selectByIndex(int i) {
      // No bounds or null check; an index outside the range, or a null name list, throws.
      return new ListFormat(this, nodeNames[i]);
   }

   /**
    * Creates a new <code>ListFormat</code> for the first node name in the list.
    *
    * @return either a <code>ListFormat</code> matched by this format, referencing the node name in the first item
    */
   public ListFormat selectFirst() {
      return new ListFormat(this, getFirstNodeName());
   }

   /**
    * Creates a new <code>ListFormat</code> for the last node name in the list.
    *
    * @return either a <code>ListFormat</code> matched by this format, referencing the node name in the last item
    */
   public ListFormat selectLast() {
      return new ListFormat(this, getLastNodeName());
   }

   @Override
   public int getFlags() {
      return 1;
   }

   /**
    * Produces the <code>ListFormat</code> used for names not in the list.
    */
   @Override
   public FormatValue createDefaultFormat() {
      return new ListFormat(this);
   }

   /**
    * Produces a <code>ListFormat</code> with a <code>null</code> name.
    */
   @Override
   public FormatValue createNullFormat() {
      return new ListFormat(this, null);
   }

   /**
    * Creates a new format for the given node. If the node's name can be <em>matched</em> a corresponding format is returned, otherwise the default name format.
    *
    * @param source any <code>Node</code> contained in a document
    * @return a <code>ListFormat</code> for the given node, never <code>null</code>
    */
   @Override
   public FormatValue fromNode(Node source) {
      String nodeName = DomUtil.getNodeName(source);
      if (nodeName != null) {
         if (nodeNames == null) {
            return new ListFormat(this, nodeName);
         } else {
            for(int i = 0, length = nodeNames.length; i < length; i++) {
               if (StringUtils.stringsEqual(nodeName, nodeNames[i], true)) {
                  return new ListFormat(this, nodeName);
               }
            }
         }
      }
      return createDefaultFormat();
   }

   /**
    * Creates a new <code>ListFormat</code> for the given name.
    *
    * @param sourceText the text to be used for the selector
    * @return either a <code>ListFormat</code> <em>matched</em> by this format, or the default format if the given name does not appear in the list
    *
    * @see #selectName(String)
    */
   @Override
   public FormatValue fromValue(String sourceText) {
      return selectName(sourceText);
   }

   /**
    * Tests whether the node is an element whose name is in the list, or any element if there is no list.
    *
    * @param node any node
    * @return <code>true</code> if the given node matches
    */
   @Override
   public boolean matches(Node node) {
      // Non-elements never match, even when no name list restricts the names.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
         return false;
      } else if (nodeNames == null) {
         return true;
      } else {
         String nodeName = DomUtil.getNodeName(node);
         if (nodeName != null) {
            for(int i = 0, length = nodeNames.length; i < length; i++) {
               if (StringUtils.stringsEqual(nodeName, nodeNames[i], true)) {
                  return true;
               }
            }
         }
         return false;
      }
   }

   @Override
   public void removeFrom(Node node) {
      // nothing to do
   }

   /**
    * Two instances of this class are equal if they point to arrays of identical names, ignoring case.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (obj instanceof NodeNameMatcher) {
         NodeNameMatcher other = (NodeNameMatcher)obj;
         // ignoreCase is always true, so equality depends only on a case-insensitive comparison of
         // the names.
         return ignoreCase == other.ignoreCase
                && StringUtils.arraysEqual(nodeNames, other.nodeNames, true);
      } else {
         return false;
      }
   }

   /**
    * Implements same rules as {@link #equals(Object)}.
    */
   @Override
   public int hashCode() {
      if (cachedHashCode == 0) {
         int result = 0;
         String name;
         if (nodeNames != null) {
            for(int i = 0; i < nodeNames.length; i++) {
               if (ignoreCase) {
                  name = nodeNames[i].toLowerCase();
               } else {
                  name = nodeNames[i];
               }
               result = result * 31 + name.hashCode();
            }
         }
         // Inverting sets this hash apart from a plain array hash; a null list hashes to ~0.
         result = ~result;  // always ignore case
         // Zero marks "not cached", so a real zero becomes 1 to keep the value cached.
         if (result == 0) {
            result = 1;
         }
         cachedHashCode = result;
      }
      return cachedHashCode;
   }

   /**
    * Produces a short debug String with this instance's class name and the name array's items.
    *
    * @return a short description of this instance
    */
   @Override
   public String toString() {
      StringBuffer result = new StringBuffer();
      result.append(GeneralUtils.getClassSimpleName(getClass()));
      result.append("[");
      result.append("nodeNameList=");
      if (nodeNames != null) {
         int size;
         if ((size = nodeNames.length) > 0) {
            result.append(nodeNames[0]);
            for(int i = 1; i < size; i++) {
               result.append(",");
               result.append(nodeNames[i]);
            }
         }
      } else {
         result.append("null");
      }
      // ignoreCase part not shown, is currently implicit
      result.append("]]");
      return result.toString();
   }

}
