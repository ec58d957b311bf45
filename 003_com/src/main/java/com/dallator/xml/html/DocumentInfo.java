package com.dallator.xml.html;

/**
 * Plain holder for values describing a document declaration and output mode. No setter validates
 * its input, so any int or null can be stored and is returned unchanged.
 */
public class DocumentInfo
{

    // PUBLIC CONSTANTS
    public static final int MODE_AUTO = 0;
    /**
     * These mode values are the same as the DocumentSerializer constants; keep both sets in step
     * if one changes.
     */
    public static final int MODE_XML = 1;
    public static final int MODE_XHTML = 2;
    public static final int MODE_HTML = 3;

    // MEMBERS
    private int mode = MODE_AUTO;
    private int depth = 0;
    private int offset = 0;
    /**
     * Identifiers default to empty strings rather than null, but a setter can still store null.
     */
    private String name = "";
    private String publicId = "";
    private String systemId = "";

    // METHODS

    /**
    * Sets the identified output mode.
    *
    * @param mode Identifies an output mode. Possible values are <code>MODE_AUTO</code>, <code>MODE_XML</code>, <code>MODE_XHTML</code>, and
    * <code>MODE_HTML</code>.
    */
    public void setMode(int mode)
    {
        // No range check here, unlike DocumentSerializer.setOutputMode, which ignores values
        // outside 0..3.
        this.mode = mode;
    }

    /**
    * Returns the identified output mode.
    *
    * @return Returns the identified output mode. Possible values are <code>MODE_AUTO</code>, <code>MODE_XML</code>, <code>MODE_XHTML</code>, and
    * <code>MODE_HTML</code>.
    */
    public int getMode()
    {
        return mode;
    }

    /**
    * Sets the depth of the identified definition.
    *
    * @param depth Identifies the level of definition occurrence.
    */
    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    /**
    * Returns the depth of the identified definition.
    */
    public int getDepth()
    {
        return depth;
    }

    /**
    * Sets the identified offset.
    *
    * @param offset Identifies an offset value.
    */
    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
    * Returns the identified offset.
    *
    * @return Returns the identified offset value.
    */
    public int getOffset()
    {
        return offset;
    }

    /**
    * Sets the document name in the document declaration.
    *
    * @param name Represents the document name in the document declaration.
    */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
    * Returns the document name in the document declaration.
    *
    * @return Returns the document name in the document declaration.
    */
    public String getName()
    {
        return name;
    }

    /**
    * Sets the document's public identifier in the document declaration.
    *
    * @param publicId Represents the document's public identifier in the document declaration.
    */
    public void setPublicId(String publicId)
    {
        this.publicId = publicId;
    }

    /**
    * Returns the document's public identifier in the document declaration.
    *
    * @return Returns the document's public identifier in the document declaration.
    */
    public String getPublicId()
    {
        return publicId;
    }

    /**
    * Sets the document's system identifier in the document declaration.
    *
    * @param systemId Represents the document's system identifier in the document declaration.
    */
    public void setSystemId(String systemId)
    {
        this.systemId = systemId;
    }

    /**
    * Returns the document's system identifier in the document declaration.
    *
    * @return Returns the document's system identifier in the document declaration.
    */
    public String getSystemId()
    {
        return systemId;
    }

}
