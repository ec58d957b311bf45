package com.dallator.w3c.dom.validation;

import org.w3c.dom.DOMException;

/**
 * Edit checks for CharacterData nodes; each method returns a short result code and never changes
 * the node. Offsets and counts are in 16-bit units, so a surrogate pair counts as two.
 */
public interface CharacterDataEditVAL extends NodeEditVAL {

  /**
   * Tests whether the CharacterData node contains only XML white space characters.
   * 
   * @return VAL_TRUE if the data only contains white spaces, VAL_FALSE if it contains any other
   *         character, and UNKNOWN_RESULT if the data has not been loaded yet.
   */
  public short isWhitespaceOnly();

  /**
   * Tests whether the given value is valid for CharacterData node in the context of the node.
   * 
   * @param data
   * @return VAL_TRUE if the data is valid for the node, and VAL_FALSE if it is not.
   */
  public short canSetData(String data);

  /**
   * Tests whether the input arg is valid for an appendData call on the current node.
   * 
   * @param arg
   * @return VAL_TRUE if the data could be appended, and VAL_FALSE if it cannot.
   */
  public short canAppendData(String arg);

  /**
   * Tests whether the input arg is valid for a replaceData call on the current node. This method
   * checks the node type to get the appropriate information about what data value must be replaced.
   * 
   * @param offset
   * @param count
   * @param arg
   * @return VAL_TRUE if the data could be replaced, and VAL_FALSE if it cannot.
   * @throws DOMException INDEX_SIZE_ERR: Raised if the specified offset is negative or greater than
   *           the number of 16-bit units in data, or if the specified count is negative.
   *           <p>
   *           DOMSTRING_SIZE_ERR: Raised if the specified range of text does not fit into a
   *           DOMString.
   */
  public short canReplaceData(int offset, int count, String arg) throws DOMException;

  /**
   * Tests whether the input arg is valid for a insertData call on the current node.
   * 
   * @param offset
   * @param arg
   * @return VAL_TRUE if data could be inserted, and VAL_FALSE if it cannot.
   * @throws DOMException INDEX_SIZE_ERR: Raised if the specified offset is negative or greater than
   *           the number of 16-bit units in data.
   */
  public short canInsertData(int offset, String arg) throws DOMException;

  /**
   * Tests whether the input arg is valid for a deleteData call on the current node.
   * 
   * @param offset
   * @param count
   * @return VAL_TRUE if data could be deleted, and VAL_FALSE if it cannot.
   * @throws DOMException INDEX_SIZE_ERR: Raised if the specified offset is negative or greater than
   *           the number of 16-bit units in data, or if the specified count is negative.
   *           <p>
   *           DOMSTRING_SIZE_ERR: Raised if the specified range of text does not fit into a
   *           DOMString.
   */
  public short canDeleteData(int offset, int count) throws DOMException;

}
