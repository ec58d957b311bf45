package com.dallator.util.text;

/**
 * This class represents the JavaScript source and the script properties.
 *
 */
public class JSSource extends TextSource {
	/**
	 * Holds the value of the <em>type</em> property.
	 */
    private String          type      = null;
	/**
	 * Holds the value of the <em>language</em> property.
	 */
    private String          language  = null;

	/**
	 * Default constructor.
	 */
	public JSSource() { }

	/**
	 * Copy constructor.
	 *
	 * @param source to copy from
	 */
	public JSSource(JSSource source) {
		super(source);

		if (source != null) {
			type = source.type;
			language = source.language;
		}
	}

   /**
	 * Sets a new type.
	 * 
	 * @param type the new type
	 */
	public void              setType(String type)      { this.type = type; }
	/**
	 * Returns the type.
	 * 
	 * @return the type
	 */
	public String            getType()                  { return type;      }
	/**
	 * Sets a new language for scripts.
	 * 
	 * @param language for scripts
	 */
	public void              setLanguage(String language)      { this.language = language;  }
	/**
	 * Returns the language.
	 * 
	 * @return the language string
	 */
	public String            getLanguage()                     { return  language;      }

    @Override
    public void clear() {
	    super.clear();

	    type = null;
	    language = null;
    }

	@Override
	public String toString() {
		return super.toString();
	}
}
