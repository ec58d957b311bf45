package com.dallator.edf.changes;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the factory of change marker node pairs.
 */
final class ChangeNodeFactory {
  //~ Instance fields --------------------------------------------------------------------------------------------------


  // resources

  /**
   * The change list that has requested this factory.
   */
  private final ChangeList changeList;

  // statuses

  /**
   * The current suffix for creating unique IDs.
   */
  private int uidCounter;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new change node factory for the specified change list.
   */
  public ChangeNodeFactory(ChangeList changeList) {
    // The counter starts at 1, so the first candidate ID is the shaped base followed by "1". It is
    // never reset, so one factory never gives out the same suffix twice, even for different bases.
    this.uidCounter = 1;
    this.changeList = changeList;
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  // services

  /**
   *  Creates the corresponding change marker node  pair for the specified author,
   *  id, date, and type information. If creation fails the result is <code>null</code>.
   * The first returned node is the beginning element and the second one is the ending element.
   * All required attributes are set accordingly.
   *
   * <p>Note, in the returned node pair the ID content is the same. The ID is derived from the specified base so that
   * it is not yet in use in the change list.
   *
   * @param  author  The author name.
   * @param  idBase  This base is the preferred ID but it is not guaranteed that the create IDs have this base.
   * @param  date    The date string.
   * @param  type    The type name.
   *
   * @return  The change pair node or <code>null</code>.
   *
   */
  public final Section createChangePair(String author, String idBase, String date, String type) {
    // Stays null when the change list, its document or its configuration is missing, or when
    // either node cannot be created.
    Section result = null;

    // no result if there is no change list
    if (changeList != null) {
      Document doc = changeList.getDocument();
      ChangeConfig changeConfig = changeList.getChangeConfig();

      // no result if there is no document or configuration
      if ((doc != null) && (changeConfig != null)) {
        // shape idBase in order to ensure a unique ID value
        idBase = generateUniqueId(idBase);
        // create the first node
        Node startNode = createPrimaryNode(doc, changeConfig, idBase, author, date, type);

        // create the second node if the first one has been created
        if (startNode != null) {
          Node endNode = createSecondaryNode(doc, changeConfig, idBase, author, date, type);

          // build the pair if the second has been created
          if (endNode != null) {
            // A pair is only built when both nodes exist; a half pair is never returned.
            result = new Section(startNode, endNode);
          }
        }
      }
    }

    return result;
  }

  /**
   * Creates the primary element/node that marks the beginning of changed content.
   *
   * @param  doc           The source document of the created node.
   * @param  changeConfig  Document key information.
   * @param  idBase        The base of the ID value.
   * @param  author        The author name.
   * @param  date          The date.
   * @param  type          The change type.
   *
   * @return  The created element/node.
   *
   */
  private Node createPrimaryNode(Document doc, ChangeConfig changeConfig, String idBase, String author, String date,
                                 String type) {
    Node result;
    Element e = DomUtil.createElement(doc, changeConfig.getStartElementName(), changeConfig.getNamespaceURI(),
                                            changeConfig.getNamespacePrefix());

    result = e;

    DomUtil.setAttribute(e, changeConfig.getIdAttrName(), idBase, true);

    // A property location of 1 puts author, date and type on the start element only. The ID
    // attribute is set on both elements in every case.
    if (changeConfig.getPropertyLocation() == 1) {
      setChangeAttributes(e, changeConfig, author, date, type);
    }

    return result;
  }

  /**
   * Creates the secondary element/node that marks the ending of changed content.
   *
   * @param  doc           The source document of the created node.
   * @param  changeConfig  Document key information.
   * @param  idBase        The base of the ID value.
   * @param  author        The author name.
   * @param  date          The date.
   * @param  type          The change type.
   *
   * @return  The created element/node.
   *
   */
  private Node createSecondaryNode(Document doc, ChangeConfig changeConfig, String idBase, String author,
                                   String date, String type) {
    Node result;
    Element e = DomUtil.createElement(doc, changeConfig.getEndElementName(), changeConfig.getNamespaceURI(),
                                            changeConfig.getNamespacePrefix());

    result = e;

    DomUtil.setAttribute(e, changeConfig.getIdAttrName(), idBase, true);

    // A property location of 2 puts the properties on the end element only. Any value other than 1
    // or 2 leaves them on neither element.
    if (changeConfig.getPropertyLocation() == 2) {
      setChangeAttributes(e, changeConfig, author, date, type);
    }

    return result;
  }

  /**
   * Sets all properties of the specified change node.
   *
   * @param  node          The change node.
   * @param  changeConfig  Document key information.
   * @param  author        The author name.
   * @param  date          The date.
   * @param  type          The change type.
   */
  private void setChangeAttributes(Node node, ChangeConfig changeConfig, String author, String date, String type) {
    DomUtil.setAttribute(node, changeConfig.getAuthorAttrName(), author, true);
    DomUtil.setAttribute(node, changeConfig.getDateAttrName(), date, true);
    DomUtil.setAttribute(node, changeConfig.getTypeAttrName(), type, true);
  }

  /**
   * Searches the specified string for digits. Only the characters <code>0-9</code> count as special digits. Returns
   * <code>true</code> if and only if the string contains any digit character.
   *
   * @param  s  The string for scanning.
   *
   * @return  <code>true</code> if and only if the string contains any digit character.
   *
   */
  public final boolean containsDigit(String s) {
    boolean result = false;

    if (s != null) {
      int length = s.length();

      for (int i = 0; i < length; i++) {
        char c = s.charAt(i);

        if ((c >= '0') && (c <= '9')) {
          result = true;

          break;
        }
      }
    }

    return result;
  }

  /**
   * Returns a string that is created from the specified string by shifting every digit character by the code of
   * <code>'1'</code>, so that the digits <code>0-9</code> become the letters <code>a-j</code>.
   *
   * @param  s  The string argument.
   *
   * @return  The offset string.
   *
   */
  public final String offsetDigits(String s) {
    // A null input returns an empty string, never null.
    String result = "";

    if (s != null) {
      StringBuffer offsetBuffer = null;
      int length = s.length();

      for (int i = 0; i < length; i++) {
        char c = s.charAt(i);

        if ((c >= '0') && (c <= '9')) {
          // The buffer is made only when the first digit is found, and the digit-free prefix is
          // copied into it then. When no digit occurs, the input string itself is returned.
          if (offsetBuffer == null) {
            offsetBuffer = new StringBuffer();
            offsetBuffer.append(s, 0, i);
          }

          // Adds the char code of '1' (49) to the digit. For example '0' (48) becomes 97 'a' and
          // '9' (57) becomes 106 'j', so "x12" becomes "xbc".
          offsetBuffer.append((char)((byte)'1' + c));
        } else {
          if (offsetBuffer != null) {
            offsetBuffer.append(c);
          }
        }
      }

      if (offsetBuffer != null) {
        result = offsetBuffer.toString();
      } else {
        result = s;
      }
    }

    return result;
  }

  /**
   * Returns a string that matches the specified string without trailing digits. Special digit characters are the
   * characters <code>0-9</code>.
   *
   * @param  s  The string containing trailing digits as source.
   *
   * @return  The string without its trailing digits.
   *
   */
  public final String trimTrailingDigits(String s) {
    String result = "";

    if (s != null) {
      int endIndex;

      for (endIndex = s.length() - 1; endIndex >= 0; endIndex--) {
        char c = s.charAt(endIndex);

        if ((c < '0') || (c > '9')) {
          break;
        }
      }

      // endIndex ends on the last non-digit, or at -1 when every char is a digit. So "ab12" gives
      // "ab" and "123" gives "".
      result = s.substring(0, endIndex + 1);
    }

    return result;
  }

  /**
   * Generates a unique ID value that is not in conflict with existing ID values.
   *
   * @param  idBase  The preferred base of the ID.
   *
   * @return  The unique ID or <code>null</code> if there is no change list.
   *
   */
  private String generateUniqueId(String idBase) {
    String result = null;

    // cannot generate valid ID if missing change list
    if (changeList != null) {
      // Turning the base's digits into letters keeps the counter apart from them. Without this,
      // base "c1" with counter 2 and base "c" with counter 12 would both give "c12"; with it they
      // give "cb2" and "c12".
      String base = offsetDigits(idBase);
      String uid = appendCounter(base);

      // Each rejected candidate still uses up a counter value, so the suffixes can skip numbers.
      while (changeList.isUIDInUse(uid)) {
        uid = appendCounter(base);
      }

      result = uid;
    }

    return result;
  }

  /**
   * Just appends a unique part to the specified uid base.
   *
   * @param  uidBase  The base of the ID.
   *
   * @return  The base followed by the current counter value.
   *
   */
  private String appendCounter(String uidBase) {
    // Post-increment: the current value is used in this ID and the next call gets the value after
    // it.
    String result = uidBase + uidCounter;

    uidCounter++;

    return result;
  }
}
