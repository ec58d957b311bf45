package com.dallator.util.text;

import com.dallator.util.beans.BeanObject;

/**
 * This class represents a text source and the text source properties.
 *
 */
public class TextSource extends BeanObject {
	/**
	 * Holds the value of the <em>document</em> property.
	 */
    private String  document       = null;
	/**
	 * Holds the value of the <em>systemId</em> property.
	 */
    private String  systemId       = null;
	/**
	 * Holds the value of the <em>byteOrderMark</em> property.
	 */
    private boolean byteOrderMark  = false;
	/**
	 * Holds the value of the <em>encoding</em> property.
	 */
    private String  encoding       = null;

	public TextSource() { }

	public TextSource(TextSource source) {
		if (source != null) {
			systemId = source.systemId;
			byteOrderMark  = source.byteOrderMark;
			encoding = source.encoding;
			document = source.document;
		}
	}

	/**
	 * Sets a new document string.
	 * 
	 * @param document the new document string
	 */
	public void    setDocument(String document)      { this.document = document;  }
	/**
	 * Returns the document string.
	 * 
	 * @return the document string
	 */
	public String  getDocument()                     { return this.document;      }

	/**
	 * Sets a new system id.
	 * 
	 * @param systemId the new system id
	 */
	public void    setSystemId(String systemId)      { this.systemId = systemId; }
	/**
	 * Returns the system id.
	 * 
	 * @return the system id
	 */
	public String  getSystemId()                     { return systemId;          }
	/**
	 * Sets a new byte order mark flag.
	 * 
	 * @param byteOrderMark the new byte order mark flag
	 */
	public void    setByteOrderMark(boolean byteOrderMark)      { this.byteOrderMark = byteOrderMark; }
	/**
	 * Returns true if the document started with a byte order mark. Default value is
	 * false.
	 * 
	 * @return <code>true</code> if the document started with a byte order mark, 
	 * <code>false</code> otherwise
	 */
	public boolean getByteOrderMark()                {return byteOrderMark;        }
	/**
	 * Sets a new encoding string.
	 * 
	 * @param encoding the new encoding string
	 */
	public void    setEncoding(String encoding)      { this.encoding = encoding; }
	/**
	 * Returns the encoding name of the document, eg "UTF-8" or "ISO-8859-3".
	 * 
	 * @return the encoding name of the document
	 */
	public String  getEncoding()                     { return encoding;          }

    public void clear() {
	    document = null;
	    byteOrderMark = false;
	    encoding = null;
	    systemId = null;
    }

    @Override
    public String toString() {
	    StringBuffer    buffer = new StringBuffer();

	    buffer.append(TextSource.class.getName());
	    buffer.append("[document=");
	    if (document != null) {
		    buffer.append(document.length());
		    buffer.append(" bytes");
	    } else {
		    buffer.append("null");
	    }
	    buffer.append(",systemId=");
	    buffer.append(systemId);
	    buffer.append(",encoding=");
	    buffer.append(encoding);
	    buffer.append(",byteOrderMark=");
	    buffer.append(byteOrderMark);
	    buffer.append("]");
	    return buffer.toString();
    }
}
