package com.dallator.xml.sourceloader;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.HashMap;
import java.util.Vector;

/**
 * Container for additional XML load data.
 */

public class XMLContainer
{
	/**
	 * Valid types form the contiguous range 0 to 1 checked by isValidDocumentType; a new type must
	 * extend that range.
	 */
	public final static int DOCUMENT_TYPE_XML = 0;
	public final static int DOCUMENT_TYPE_XHTML = 1;


    /**
     * Null means the features or properties were not recorded; code reading them must handle null.
     */
    private HashMap usedFeatures = null;
	private HashMap usedProperties = null;
    private Vector sourceStages = new Vector();
    private boolean transformationWasUsed = false;
        private boolean cleanupWasUsed = false;
	private int documentType = DOCUMENT_TYPE_XML;
	private PSVIDocumentImplExt document = null;
    private Vector properties = new Vector();
    private Vector messages = new Vector();
    private long loadTime = 0;
	
	
	/**
	 * Sets the features used for loading.
	 * The keys are feature ids, the values java.lang.Boolean instances.
	 */
	public void setUsedFeatures(HashMap usedFeatures)
	{
		// The map is stored by reference, so later changes by the caller show up here.
		this.usedFeatures = usedFeatures;
	}
	
	
	/**
	 * Returns the features used for loading.
	 * @see setUsedFeatures.
	 */
	public HashMap getUsedFeatures()
	{
		return this.usedFeatures;
	}


	/**
	 * Sets the properties used for loading.
	 * The keys are property ids.
	 */
	public void setUsedProperties(HashMap usedProperties)
	{
		this.usedProperties = usedProperties;
	}
	
	
	/**
	 * Returns the properties used for loading.
	 * @see setUsedProperties.
	 */
	public HashMap getUsedProperties()
	{
		return this.usedProperties;
	}


	/**
	 * Appends an additional stage to the SourceStage list.
	 */
	public void addSourceStage(String name, String content)
	{
		com.dallator.xml.sourceloader.SourceStage sourceStage = new com.dallator.xml.sourceloader.SourceStage();

		sourceStage.setName(name);
		sourceStage.setContent(content);

		this.sourceStages.add(sourceStage);
	}


	/**
	 * Removes a SourceStage by index.
	 */
	public void removeSourceStage(int index)
	{
		this.sourceStages.remove(index);
	}


	/**
	 * Removes all SourceStages.
	 */
	public void removeAllSourceStages()
	{
		this.sourceStages.removeAllElements();
	}


	/**
	 * Returns the number of SourceStages available.
	 */
	public int getSourceStageCount()
	{
		return this.sourceStages.size();
	}


	/**
	 * Returns the n-th SourceStage identified by a zero-based index.
	 */
	public SourceStage getSourceStage(int index)
	{
		return (SourceStage)this.sourceStages.get(index);
	}


	/**
	 * Returns the first SourceStage or null if no SourceStages are available.
	 */
	public SourceStage getFirstSourceStage()
	{
		if (this.sourceStages.size() > 0)
			return (SourceStage)this.sourceStages.get(0);
		else
			return null;
	}


	/**
	 * Returns the last SourceStage or null if no SourceStages are available.
	 */
	public SourceStage getLastSourceStage()
	{
		int count = this.sourceStages.size();

		if (count > 0)
			return (SourceStage)this.sourceStages.get(count - 1);
		else
			return null;
	}


	/**
	 * Sets the transformation flag.
	 * Indicates if a transformation was used during loading.
	 */
	public void setTransformationWasUsed(boolean transformationWasUsed)
	{
		this.transformationWasUsed = transformationWasUsed;
	}


	/**
	 * Returns the transformation flag.
	 * Indicates if a transformation was used during loading.
	 */	
	public boolean getTransformationWasUsed()
	{
		return this.transformationWasUsed;
	}


        /**
         * Sets the cleanup flag.
         * Indicates if a cleanup was used during loading.
         */
        public void setCleanupWasUsed(boolean cleanupWasUsed)
        {
                this.cleanupWasUsed = cleanupWasUsed;
        }


        /**
         * Returns the cleanup flag.
         * Indicates if a cleanup was used during loading.
         */
        public boolean getCleanupWasUsed()
        {
                return this.cleanupWasUsed;
        }


	/**
	 * Sets the type of the document loaded.
	 * Invalid values are ignored.
	 * @see getDocumentType.
	 */
	public void setDocumentType(int documentType)
	{
		// Values outside the range are ignored and the previous type stays.
		if (com.dallator.xml.sourceloader.XMLContainer.isValidDocumentType(documentType))
			this.documentType = documentType;
	}
	
	
	/**
	 * Returns the type of the document loaded.
	 * This is DOCUMENT_TYPE_XML or DOCUMENT_TYPE_XHTML.
	 */
	public int getDocumentType()
	{
		return this.documentType;
	}
		
	
	/**
	 * Sets the document
	 */
	public void setDocument(PSVIDocumentImplExt document)
	{
		this.document = document;
	}
	
	
	/**
	 * Returns the document.
	 */
	public PSVIDocumentImplExt getDocument()
	{
		return this.document;
	}


        /**
         * Appends an additional property to the property list.
         */
        public void addProperty(String name, String value)
        {
                com.dallator.xml.sourceloader.Property property = new com.dallator.xml.sourceloader.Property();

                property.setName(name);
                property.setValue(value);

                this.properties.add(property);
        }


        /**
         * Removes a property by index.
         */
        public void removeProperty(int index)
        {
                this.properties.remove(index);
        }


        /**
         * Removes all properties.
         */
        public void removeAllProperties()
        {
                this.properties.removeAllElements();
        }


        /**
         * Returns the number of properties available.
         */
        public int getPropertyCount()
        {
                return this.properties.size();
        }


        /**
         * Returns the n-th property identified by a zero-based index.
         */
        public Property getProperty(int index)
        {
                return (Property)this.properties.get(index);
        }


        /**
         * Appends an additional message to the message list.
         */
        public void addMessage(int type, int line, int column, String reference, String origin, String description)
        {
                com.dallator.xml.sourceloader.Message message = new com.dallator.xml.sourceloader.Message();

                message.setType(type);
                message.setLine(line);
                message.setColumn(column);
                message.setReference(reference);
                message.setOrigin(origin);
                message.setDescription(description);

                this.messages.add(message);
        }


        /**
         * Removes a message by index.
         */
        public void removeMessage(int index)
        {
                this.messages.remove(index);
        }


        /**
         * Removes all messages.
         */
        public void removeAllMessages()
        {
                this.messages.removeAllElements();
        }


        /**
         * Returns the number of messages available.
         */
        public int getMessageCount()
        {
                return this.messages.size();
        }


        /**
         * Returns the n-th message identified by a zero-based index.
         */
        public Message getMessage(int index)
        {
                return (Message)this.messages.get(index);
        }
		

	/**
	 * Sets the time in milliseconds the load-operation needed.
	 * This is the time elapsed between ending and starting the load operation.
	 */
	public void setLoadTime(long loadTime)
	{
		this.loadTime = loadTime;
	}


	/**
	 * Returns the time in milliseconds the load-operation needed.
	 * This is the time elapsed between ending and starting the load operation.
	 */
	public long getLoadTime()
	{
		return this.loadTime;
	}


	/**
	 * Checks whether a value is a valid document type.
	 */
	public static boolean isValidDocumentType(int value)
	{
		// The check is a range test, so it holds only while the type constants are consecutive.
		return (value >= com.dallator.xml.sourceloader.XMLContainer.DOCUMENT_TYPE_XML &&
			value <= com.dallator.xml.sourceloader.XMLContainer.DOCUMENT_TYPE_XHTML);
	}


	/**
	 * Creates a clone of this XMLContainer.
	 */
	public Object clone()
	{
		com.dallator.xml.sourceloader.XMLContainer clone = new com.dallator.xml.sourceloader.XMLContainer();

		// The maps and vectors are copied, but their entries are shared: a SourceStage, Property
		// or Message changed through the clone also changes in the original.
		clone.usedFeatures = this.usedFeatures != null ? new HashMap(this.usedFeatures) : null;
		clone.usedProperties = this.usedProperties != null ? new HashMap(this.usedProperties) : null;
		clone.sourceStages = new Vector(this.sourceStages);
		clone.transformationWasUsed = this.transformationWasUsed;
		clone.cleanupWasUsed = this.cleanupWasUsed;
		clone.documentType = this.documentType;
		clone.properties = new Vector(this.properties);
		clone.messages = new Vector(this.messages);
		clone.loadTime = this.loadTime;
		// The document is deep-copied through cloneNode(true), so DOM edits on the clone do not
		// reach the original.
		clone.document = this.document != null ? (PSVIDocumentImplExt)this.document.cloneNode(true) : null;
		

		return clone;
	}
}
