/*
 * Runs the state-machine probe over a whole buffer and turns its outcome into a Charset. A name
 * reported through onCharsetName wins; otherwise the remaining candidate list is read. Because the
 * result passes through a field, one instance serves one detect call at a time.
 */
package com.dallator.util.charset;

import com.dallator.util.charset.probe.CharsetNameListener;
import com.dallator.util.charset.probe.EncodingStateMachine;

import java.nio.charset.Charset;

public class CompositeCharsetDetector implements CharsetNameListener
{
	private EncodingStateMachine detector = null;
	private Charset detectedCharset = null;
	private int nameCount = 0;

	public CompositeCharsetDetector()
	{
		detector = new EncodingStateMachine(0);
		detector.setListener(this);
		// Candidate count before any input, used by detect to tell whether the data ruled anything
		// out.
		nameCount = detector.getProbableCharsets().length;
	}

	/**
	 * bytes must not be null. Checks run in this order: a reported charset; an untouched candidate
	 * list, which gives US-ASCII; a leading nomatch, which gives null; UTF-8 if it is still
	 * listed; otherwise null.
	 */
	public Charset detect (byte[] bytes)
	{
		detector.reset();
		detectedCharset = null;
		detector.handleData(bytes, bytes.length, false);
		detector.dataEnd();

		if (detectedCharset != null)
		{
			return detectedCharset;
		}

		String[] names = detector.getProbableCharsets();

		if (names.length == nameCount)
		{
			// no candidate was excluded by the input
			return CharsetLookup.forName("US-ASCII");
		}

		if (names[0].equalsIgnoreCase("nomatch"))
		{
			return null;
		}

		Charset c = findMatch(names, "UTF-8");

		if (c != null)
		{
			return c;
		}

		return null;
	}

	@Override
	public void onCharsetName (String n)
	{
		detectedCharset = CharsetLookup.forName(n);
	}

	private Charset findMatch (String[] names, String targetEncoding)
	{
		try
		{
			int sz = names.length;
			for (int i = 0; i < sz; i++)
			{
				if (names[i].equalsIgnoreCase(targetEncoding))
				{
					return CharsetLookup.forName(names[i]);
				}
			}
			return null;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
}
