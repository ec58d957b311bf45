/*
 * A text node that adds validation-guarded editing, mutation-observer records and DOM convenience
 * methods to the Xerces text implementation. Each can method applies the edit to a validation copy
 * of the owner document and returns that copy's validity result. The matching edit method calls it
 * first when continuous validity checking is on, and throws VALIDATION_ERR if the result is 6.
 * replaceData and setNodeValueInternal hold observers back during the base call, then queue one
 * character-data record carrying the old text. The casts require the owner document to be a
 * PSVIDocumentImplExt.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.TextImpl;
import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.validation.CharacterDataEditVAL;
import com.dallator.w3c.dom.validation.DocumentEditVAL;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.dom.TextProto;
import com.dallator.xml.core.model.dom.mutationobserver.MutationData;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObservable;
import com.dallator.xml.core.model.dom.mutationobserver.RegisteredObserverContainer;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventListener;

public class TextImplExt extends TextImpl implements CharacterDataEditVAL, MutationObservable, TextProto, ListenerUtil.ListenerTarget
{
	/**
	 * Created on demand by getRegisteredObserverList; until then hasRegisteredObserverList reports
	 * false.
	 */
	private RegisteredObserverContainer registeredObserverList = null;

	public TextImplExt()
	{
	}

	public TextImplExt(CoreDocumentImpl document, String data)
	{
		// A null data argument is stored as the four-character text "null".
		super(document, data!=null?data:"null");
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		final TextImplExt clone = (TextImplExt)super.clone();
		// The clone starts without registered observers instead of sharing this node's container.
		clone.registeredObserverList = null;
		return clone;
	}

	/**
	 * Scans from the end and stops at the first character other than space, LF, CR, tab or form
	 * feed. Empty data counts as whitespace only and returns 5.
	 */
	public short isWhitespaceOnly()
	{
		String value = getData();
		for (int i=value.length()-1; i>=0; i--)
		{
			char ch = value.charAt(i);
			if (ch!=' ' && ch!='\n' && ch!='\r' && ch!='\t' && ch!='\f')
			{
				// not whitespace only
				return 6;
			}
		}
		// whitespace only
		return 5;
	}

	public short canSetData(String value)
	{
		final PSVIDocumentImplExt ownerDocument = ((PSVIDocumentImplExt)getOwnerDocument());
		// The edit is tried on a copy so the live document stays unchanged. findCorrespondingNode
		// locates this node in the copy, the edit is applied there, and the copy's
		// validateDocument result is returned.
		final PSVIDocumentImplExt documentCopy = ownerDocument.createValidationCopy();
		Text newText = (Text)ownerDocument.findCorrespondingNode(documentCopy, this);
		newText.setData(value);
		return documentCopy.validateDocument();
	}

	@Override
	public void setData(String value)
	{
		// Without continuous validity checking, no copy is made and the edit goes straight to the
		// base class.
		if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking())
		{
			// 6: the change would make the document invalid
			if (canSetData(value) == 6)
			{
				throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not set data "+
						"\""+value+"\" on text node "+this);
			}
		}
		super.setData(value);
	}

	public short canAppendData(String value)
	{
		final PSVIDocumentImplExt ownerDocument = ((PSVIDocumentImplExt)getOwnerDocument());
		final PSVIDocumentImplExt documentCopy = ownerDocument.createValidationCopy();
		Text newText = (Text)ownerDocument.findCorrespondingNode(documentCopy, this);
		// Same copy-and-validate scheme as canSetData, here for appended text.
		newText.appendData(value);
		return documentCopy.validateDocument();
	}

	@Override
	public void appendData(String value)
	{
		if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking())
		{
			if (canAppendData(value) == 6)
			{
				throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not append data "+
						"\""+value+"\" after text node "+this);
			}
		}
		super.appendData(value);
	}

	public short canReplaceData(int offset, int count, String value) throws DOMException
	{
		final PSVIDocumentImplExt ownerDocument = ((PSVIDocumentImplExt)getOwnerDocument());
		final PSVIDocumentImplExt documentCopy = ownerDocument.createValidationCopy();
		Text newText = (Text)ownerDocument.findCorrespondingNode(documentCopy, this);
		// An out-of-range offset or count makes the edit on the copy throw, so the DOMException
		// appears before any validation takes place.
		newText.replaceData(offset, count, value);
		return documentCopy.validateDocument();
	}

	@Override
	public void replaceData(int offset, int count, String data)
	{
		if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking())
		{
			if (canReplaceData(offset, count, data) == 6)
			{
				throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not replace data "+
						"\""+data+"\" in text node "+this);
			}
		}

		// old records whether observers were already held back, so a nested call restores the
		// outer setting. oldData is captured before the edit so the record carries the previous
		// text.
		final boolean old = isSuppressObservers();
		final String oldData = this.data;

		// Any records the base call could trigger are withheld; the finally block restores the
		// flag even if the base call throws.
		setSuppressObservers(true);
		try
		{
			super.replaceData(offset, count, data);
		}
		finally
		{
			setSuppressObservers(old);
		}

		// Only a call made while observers were not already held back queues a record. When an
		// enclosing call has them suppressed, this one queues nothing and leaves recording to it.
		if (!old)
		{
			final MutationData.MutationDataCharacterData mutationData = new MutationData.MutationDataCharacterData(this, oldData);
			((PSVIDocumentImplExt)this.getOwnerDocument()).getMutationObserverManager().queueMutationRecord(mutationData);
		}
	}

	public short canInsertData(int offset, String value) throws DOMException
	{
		final PSVIDocumentImplExt ownerDocument = ((PSVIDocumentImplExt)getOwnerDocument());
		final PSVIDocumentImplExt documentCopy = ownerDocument.createValidationCopy();
		Text newText = (Text)ownerDocument.findCorrespondingNode(documentCopy, this);
		// Same copy-and-validate scheme as canSetData, here for inserted text at an offset.
		newText.insertData(offset, value);
		return documentCopy.validateDocument();
	}

	@Override
	public void insertData(int offset, String value)
	{
		if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking())
		{
			if (canInsertData(offset, value) == 6)
			{
				throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not insert data "+
						"\""+value+"\" into text node "+this);
			}
		}
		super.insertData(offset, value);
	}

	public short canDeleteData(int offset, int count) throws DOMException
	{
		final PSVIDocumentImplExt ownerDocument = ((PSVIDocumentImplExt)getOwnerDocument());
		final PSVIDocumentImplExt documentCopy = ownerDocument.createValidationCopy();
		Text newText = (Text)ownerDocument.findCorrespondingNode(documentCopy, this);
		// Same copy-and-validate scheme as canSetData, here for deletion of a span.
		newText.deleteData(offset, count);
		return documentCopy.validateDocument();
	}

	@Override
	public void deleteData(int offset, int count)
	{
		if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking())
		{
			if (canDeleteData(offset, count) == 6)
			{
				throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not delete data "+
						"from text node "+this);
			}
		}
		super.deleteData(offset, count);
	}

	@Override
	protected void setNodeValueInternal(String value, boolean replace)
	{
		final String oldData = this.data;
		// Here the value returned by setSuppressObservers is kept as the earlier state, where
		// replaceData reads it with isSuppressObservers before setting.
		final boolean old = setSuppressObservers(true);
		try
		{
			super.setNodeValueInternal(value, replace);
		}
		finally
		{
			setSuppressObservers(old);
		}

		if(!old)
		{
			final MutationData.MutationDataCharacterData mutationData = new MutationData.MutationDataCharacterData(this, oldData);
			((PSVIDocumentImplExt)this.getOwnerDocument()).getMutationObserverManager().queueMutationRecord(mutationData);
		}
	}

	/**
	 * Text nodes report no default value and no enumerated values to the validation interface.
	 */
	public String getDefaultValue()
	{
		return null;
	}

	public DOMStringList getEnumeratedValues()
	{
		return null;
	}

	public short canInsertBefore(Node newChild, Node refChild)
	{
		// Child validity questions are answered by the owner document, with this node passed as
		// the parent.
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).validityAfterInsert(this, newChild, refChild);
	}

	public Node insertBefore(Node newChild, Node refChild)
	{
		((PSVIDocumentImplExt)this.getOwnerDocument()).checkInsertBefore(this, newChild, refChild);
		return super.insertBefore(newChild, refChild);
	}

	public short canRemoveChild(Node oldChild)
	{
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).validityAfterRemove(this, oldChild);
	}

	public Node removeChild(Node oldChild)
	{
		((PSVIDocumentImplExt)this.getOwnerDocument()).checkRemoveChild(this, oldChild);
		return super.removeChild(oldChild);
	}

	public short canReplaceChild(Node newChild, Node oldChild)
	{
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).validityAfterReplace(this, newChild, oldChild);
	}

	public Node replaceChild(Node newChild, Node oldChild)
	{
		((PSVIDocumentImplExt)this.getOwnerDocument()).checkReplaceChild(this, newChild, oldChild);
		return super.replaceChild(newChild, oldChild);
	}

	public short canAppendChild(Node newChild)
	{
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).validityAfterAppend(this, newChild);
	}

	public Node appendChild(Node newChild)
	{
		((PSVIDocumentImplExt)this.getOwnerDocument()).checkAppendChild(this, newChild);
		return super.appendChild(newChild);
	}

	public short nodeValidity(short nodeType)
	{
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).validityOf(this, nodeType);
	}

	public Node getRoNextSiblingByType(short nodeType)
	{
		return NodeUtils.getNextSiblingOfType(this,nodeType);
	}

	public Node getRoPreviousSiblingByType(short nodeType)
	{
		return NodeUtils.getPreviousSiblingOfType(this,nodeType);
	}

	/**
	 * The Node overloads of before and after insert the given node next to this one, while the
	 * String overloads go through text-specific helpers in DomUtils.
	 */
	public Node before(Node refNode)
	{
		return DomUtils.insertBefore(this,refNode);
	}

	public Node before(String refNode)
	{
		return DomUtils.insertTextBefore(this,refNode);
	}

	public Node after(Node refNode)
	{
		return DomUtils.insertAfter(this,refNode);
	}

	public Node after(String refNode)
	{
		return DomUtils.insertTextAfter(this,refNode);
	}

	public void remove()
	{
		DomUtils.removeNode(this);
	}

	public void replaceWith(Node refNode)
	{
		DomUtils.replaceNode(this,refNode);
	}

	public void replaceWith(String refNode)
	{
		DomUtils.replaceWithText(this,refNode);
	}

	@HideFromJs
	public boolean hasRegisteredObserverList()
	{
		return registeredObserverList != null;
	}

	@HideFromJs
	public RegisteredObserverContainer getRegisteredObserverList()
	{
		if(registeredObserverList == null)
		{
			registeredObserverList = new RegisteredObserverContainer();
		}
		return registeredObserverList;
	}

	@HideFromJs
	public boolean setSuppressObservers(boolean suppressObservers)
	{
		// The suppression flag lives in the document's mutation observer manager, so it is shared
		// by every node of that document rather than kept per node.
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).getMutationObserverManager().setSuppressObservers(suppressObservers);
	}

	@HideFromJs
	public boolean isSuppressObservers()
	{
		return ((PSVIDocumentImplExt)this.getOwnerDocument()).getMutationObserverManager().isSuppressObservers();
	}

	public Element getParentElement()
	{
		return DomUtils.getParentElement(this);
	}

	// check if a Node is within this node
	@Override
	public boolean contains(Node otherNode) {
		// Argument order matters: otherNode is tested as contained in this node.
		return NodeUtils.isContainedIn(otherNode, this, true);
	}

	@KeepMethodInJs
	public Node getRootNode(final Object options)
	{
		// The options argument is not used; the root comes from DomUtils.getRoot.
		return DomUtils.getRoot(this);
	}

	public boolean getIsConnected()
	{
		return DomUtils.isInDocument(this);
	}

	public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options)
	{
		// Registration with an options object goes through ListenerUtil, with this node as the
		// target.
		ListenerUtil.addListener(type, listener, options, this);
	}

	public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options)
	{
		ListenerUtil.removeListener(type, listener, options, this);
	}


}
