package com.dallator.util.text;

/**
 * This class represents the XML source and the XML source properties.
 *
 */
public class XMLSource extends TextSource {
	/**
	 * Holds the value of the <em>publicId</em> property.
	 */
    private String publicId = null;

	/**
	 * Default constructor.
	 */
	public XMLSource() { }

	/**
	 * Copy constructor.
	 *
	 * @param source is the XML source to copy from
	 */
    public XMLSource(XMLSource source) {
		super(source);

		if (source != null) {
			publicId = source.publicId;
		}
    }

   /**
	 * Sets a new public id.
	 * 
	 * @param publicId the publicId string
	 */
	public void              setPublicId(String publicId)      { this.publicId = publicId;  }
	/**
	 * Returns the public id.
	 * 
	 * @return the publicId string
	 */
	public String            getPublicId()                     { return publicId;           }

    @Override
    public void clear() {
	    super.clear();

	    publicId = null;
    }

	@Override
	public String toString() {
		return super.toString();
	}
}
