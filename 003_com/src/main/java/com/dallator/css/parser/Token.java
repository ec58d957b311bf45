package com.dallator.css.parser;

import java.io.Serializable;

/**
 * Describes the input token stream.
 */

public class Token implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/** An integer that describes the kind of this token. */
	public int kind;

	/** The line number of the first character of this Token. */
	public int beginLine;
	/** The column number of the first character of this Token. */
	public int beginColumn;
	/** The line number of the last character of this Token. */
	public int endLine;
	/** The column number of the last character of this Token. */
	public int endColumn;

	/** The string image of the token. */
	public String image;

	/** A reference to the next token from the input stream, or null if there is none yet. */
	public Token next;

	/** A reference to a special token that occurs prior to this token. */
	public Token specialToken;

	/**
	 * Always null here; the token's text is only available in image.
	 */
	public Object getValue() {
		return null;
	}

	/**
	 * No-argument Token constructor.
	 */
	public Token() {
	}

	/**
	 * Constructs a new Token for the specified kind.
	 */
	public Token(int kindType) {
		this(kindType, null);
	}

	/**
	 * Constructs a new Token for the specified kind and string image.
	 */
	public Token(int kindType, String image) {
		this.kind = kindType;
		this.image = image;
	}

	/**
	 * Returns the image of the token.
	 */
	public String toString() {
		// Null for tokens created without an image.
		return image;
	}

	/**
	 * Returns a newly created Token for the specified kind and string image.
	 */
	public static Token newToken(int ofKind, String image) {
		// Every kind, known or not, currently yields a plain Token.
		switch (ofKind) {
		default:
			return new Token(ofKind, image);
		}
	}

	/**
	 * Returns a newly created Token for the specified kind and without image.
	 */
	public static Token newToken(int ofKind) {
		return newToken(ofKind, null);
	}


}
