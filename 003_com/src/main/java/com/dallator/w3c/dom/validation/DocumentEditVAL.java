package com.dallator.w3c.dom.validation;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.NameList;

/**
 * <b>Experimental:</b> EXPERIMENTAL INTERFACE!! The
 * {@link com.dallator.w3c.dom.validation.DocumentEditVAL DocumentEditVAL} interface provides
 * document operations for manipulating a document.
 * <p>
 * The interface supports a
 * {@link com.dallator.w3c.dom.validation.DocumentEditVAL#getContinuousValidityChecking()}
 * flag that can be enabled or disabled setting
 * {@link com.dallator.w3c.dom.validation.DocumentEditVAL#setContinuousValidityChecking(boolean)}
 * to <code>true</code> or <code>false</code>. The flag indicates whether this
 * {@link com.dallator.w3c.dom.validation.DocumentEditVAL DocumentEditVAL} interface performs
 * continuous validity checking on any manipulation of the underlying document or not. Once this
 * flag is enabled, it must be kept that way until the document manipulations have finished using
 * this interface. The flag can be <code>true</code> or <code>false</code> only before performing any
 * manipulation of the underlying document and NOT in between.
 * <p>
 * The default value is <code>false</code>.
 */
public interface DocumentEditVAL extends NodeEditVAL {

  /**
   * Gets and sets the continuous validity checking at runtime ON or OFF. When validity checking is
   * set to <code>true</code> this
   * {@link com.dallator.w3c.dom.validation.DocumentEditVAL DocumentEditVAL} interface guarantees
   * that any document operation checks with an underlying
   * {@link org.w3c.dom.DOMConfiguration DOMConfiguration} of this document interface
   * that the validity of the resulting document will still be ensured. Whenever any document
   * operation results in a non-valid document, regarding the said schema, a
   * {@link com.dallator.w3c.dom.validation.ExceptionVAL ExceptionVAL} exception
   * is thrown immediately.
   * <p>
   * If set to <code>false</code> any document operation does not result in any
   * {@link com.dallator.w3c.dom.validation.ExceptionVAL ExceptionVAL} exception.
   * <p>
   * The default value is <code>false</code>. Once this value is enabled, it must be kept that way
   * until the document manipulations have finished using this interface.
   * 
   * @return True if the Document is in continuous validity checking mode.
   */
  public boolean getContinuousValidityChecking();

  /**
   * Sets the current Document into and out of continuous validity checking mode. In continuous
   * validity checking mode, the validity of the output document is checked at all times. Every
   * single operation must result in a valid document (according to the current schema associated
   * with the document).
   * <p>
   * Modes can only be switched on prior to editing the document.
   * 
   * @throws DOMException If called while in validity checking mode.
   * @throws ExceptionVAL If setting to true, and the document is not valid with respect to
   *           continuous validation.
   */
  public void setContinuousValidityChecking(boolean arg) throws DOMException, ExceptionVAL,
      DOMException;

  /**
   * The DOM Configuration to take during validation.
   */
  DOMConfiguration getDomConfig();

  /**
   * Returns a list of the valid elements available for the current insertion point within this
   * document.
   * 
   * @param namespaceURI The namespace URI for the collection of the element definitions, or the
   *          empty String for all.
   * @return A list of element names.
   */
  public NameList getDefinedElements(String namespaceURI);

  /**
   * Called to verify the document. This method is provided so that there is a way to check the
   * validity of the document in 'non' continuous mode.
   * <p>
   * <dl>
   * <dt><strong>Compatibility:</strong></dt>
   * <dd>If some part of this <code>Document</code> does not implement the
   * <code>validateDocument()</code> method (for instance if the DOM implementation does not
   * support the "Edit" feature), then it shall not perform any validation and shall always succeed
   * (in the DOM Load and Save sense, report that no errors occur).</dd>
   * </dl>
   */
  public short validateDocument();
}
