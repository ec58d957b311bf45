/*
 * Base class for HTML cleanup back ends. init stores the raw markup and a log, and each subclass's
 * cleanup turns that markup into well-formed output. The helpers give that stored content to a
 * parser as an InputSource, a byte stream or a Reader. The helpers read content, so init must run
 * before cleanup.
 */
package com.dallator.xml.html.cleanup;

import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.html.ParseResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class CleanupLibrary
{
	protected String content = null;
	protected Log log = null;
	
	public void init(String content, Log log)
	{
		this.content = content;
		this.log = log;
	}

	public abstract String cleanup(ParseResult info, XMLSource source) throws IOException, SAXException;

	/**
	 * Carries the source's system id and declared encoding along with the content, which is given
	 * as characters. Returns null when there is no parse result, matching the subclasses' null
	 * return in that case.
	 */
	protected InputSource toInputSource(ParseResult info, XMLSource source)
	{
		if (info != null)
		{
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(content));
			inputSource.setSystemId(source.getSystemId());
			inputSource.setEncoding(source.getEncoding());
			return inputSource;
		}

		return null;
	}
	
	protected InputStream toInputStream()
	{
		// Encodes with the platform default charset, so the bytes may not match the source's
		// declared encoding.
		return new ByteArrayInputStream(content.getBytes());
	}
	
	protected Reader toReader()
	{
		return new StringReader(content);
	}
}
