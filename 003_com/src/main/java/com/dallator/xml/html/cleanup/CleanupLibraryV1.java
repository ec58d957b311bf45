/*
 * Cleans HTML with JTidy into indented XHTML in the source's encoding. First it drops any text
 * before an XML declaration, then it runs Tidy on the stored content. Tidy's diagnostics go to the
 * parse result through a listener, and its own error stream is thrown away.
 */
package com.dallator.xml.html.cleanup;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.html.NamePair;
import com.dallator.xml.html.ParseResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;
import org.xml.sax.SAXException;

public class CleanupLibraryV1 extends CleanupLibrary
{
	@Override
	public String cleanup(ParseResult info, XMLSource source) throws IOException, SAXException
	{
		if (info != null)
		{		
			log.finer("Cleanup with JTidy.");
	
			// This must run before toReader below, because it can replace content; Tidy then
			// parses the shortened text.
			stripBeforeXmlDecl(info);
			
			String encoding = source.getEncoding();			
			
			Tidy tidy = new Tidy(); 
			tidy.setDocType("loose");
			tidy.setXHTML(true);
			tidy.setForceOutput(true);
			tidy.setInputEncoding(encoding);
			tidy.setOutputEncoding(encoding);
			tidy.setMessageListener(new MessageForwarder(info));
			tidy.setIndentContent(true);
			tidy.setTabsize(1);
			tidy.setWord2000(true);
			// Tidy's printed report is discarded; the same diagnostics still reach the parse
			// result through the message listener.
			tidy.setErrout(new PrintWriter(new NullWriter()));
	
			StringWriter writer = new StringWriter();
			tidy.parse(toReader(), writer);
	
			return writer.toString();
		}

		return null;
	}

	private void stripBeforeXmlDecl(ParseResult info)
	{
		if (content != null)
		{
			if(info != null)
			{
				int pos = content.indexOf("<?xml");
				// Returns when the declaration is already at position 0 or does not appear at all
				// (-1).
				if (pos <= 0)
					return;

				if (content.substring(0,pos).indexOf("<![CDATA[") == -1) {
					log.finer("Cleanup XML declaration. Content before \"<?xml\" was removed.");
					info.addRecord(3,
												 0,
												 0,
												 sourceName(info),
												 "SourceLoader",
												 "Content before \"<?xml\" was removed.");
					content = content.substring(pos);
				}
			}
		}
	}

	private String sourceName(ParseResult info)
	{
		if (info != null)
		{
			NamePair lastPair = info.lastPair();
			if (lastPair != null)
			{
				return lastPair.getName();
			}
		}
								
		// Used when the parse result has no name pair.
		return "Global";
	}


	private static class NullWriter extends Writer {

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() throws IOException {
		}
	}

	private class MessageForwarder implements TidyMessageListener {
		
		private ParseResult source = null;
		
		public MessageForwarder(ParseResult source)
		{

			this.source = source;
		}
		
		@Override
		public void messageReceived(TidyMessage message) {
			source.addRecord(toSeverity(message.getLevel()), message.getLine(), message.getColumn(), sourceName(source), "JTidy", message.getMessage());			
		}
		
		/**
		 * Maps Tidy levels to record severities: ERROR is 3, WARNING 2, INFO 1, and any other
		 * level 0.
		 */
		private int toSeverity(TidyMessage.Level level)
		{
			if (level == TidyMessage.Level.ERROR) return 3;
			else if (level == TidyMessage.Level.WARNING) return 2;
			else if (level == TidyMessage.Level.INFO) return 1;
			else return 0;
		}
	}
}
