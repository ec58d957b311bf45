package com.dallator.util.text;

import com.dallator.util.encoding.XMLDetector;

import java.io.IOException;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;

/**
 * Loads an XML source from a SAX input source.
 *
 */
public class XMLSourceLoader extends TextSourceLoader {
	private boolean detectCharset = false;

	/**
	 * Toggle character set detection
	 *
	 * @param detectCharset <code>true</code> to activate character set detection,
	 * <code>false</code> to use the inherited encoding determination only.
	 */
	public void setDetectCharset(boolean detectCharset) {
		this.detectCharset = detectCharset;
	}

	/**
	 * Returns <code>true</code> if character detection is activated.
	 *
	 * @return <code>true</code> if character detection is activated,
	 * <code>false</code> if not
	 */
	public boolean getDetectCharset() {
		return detectCharset;
	}

	/**
	 * Loads the XML source from a SAX input source.
	 * 
	 * @param source the input source of the XML source
	 * @return The loaded XML source
	 * @exception IOException Any input/output exception during loading.
	 */
	public XMLSource loadXml(InputSource source) throws IOException {
		getLog().finer("Start of XML source loading.");
		XMLSource xmlSource = (XMLSource)loadSource(source.getSystemId(), source.getByteStream(), source.getCharacterStream(), source.getEncoding());
		xmlSource.setPublicId(source.getPublicId());
		getLog().info("Public Id: " + xmlSource.getPublicId());	// $NON-NLS-MDL$
		getLog().finer("End of XML source loading.");
		return xmlSource;
	}

	/**
	 * Creates the XML source.
	 */
	@Override
	TextSource createSource() {
		return new XMLSource();
	}

	@Override
	Charset charsetForName(String htmlString) {
		try {
			if (detectCharset) {
				Charset charset = new XMLDetector().detect(htmlString, log);
				
				if (charset != null) {
					return charset;
				}
			}
		} catch (Throwable ex) {
			// When we end here it means that we could not detect
			// the Charset.
		}

		// Detection is off or failed, use the inherited determination
		return super.charsetForName(htmlString);
	}

	@Override
	Charset charsetForBytes(byte[] rawBytes) {
		try {
			if (detectCharset) {
				Charset charset = new XMLDetector().detect(rawBytes, log);
				
				if (charset != null) {
					return charset;
				}
			}
		} catch (Throwable ex) {
			// When something goes wrong while trying to detect the Charset 
			// we can ignore this
		}

		// Unfortunately this method was not successful, on to the next
		// step...
		return super.charsetForBytes(rawBytes);
	}
}
