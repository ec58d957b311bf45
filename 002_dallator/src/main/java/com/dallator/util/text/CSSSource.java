package com.dallator.util.text;

/**
 * This class represents the CSS source and the CSS source properties.
 *
 */
public class CSSSource extends TextSource {
	/**
	 * Holds the value of the <em>title</em> property.
	 */
    private String          title     = null;
	/**
	 * Holds the value of the <em>media</em> property.
	 */
    private String          media     = null;

	/**
	 * Default constructor.
	 */
	public CSSSource() { }

	/**
	 * Copy constructor.
	 *
	 * @param source CSS source to copy from
	 */
    public CSSSource(CSSSource source) {
		super(source);

		if (source != null) {
			title = source.title;
			media = source.media;
		}
    }

   /**
	 * Sets a new title.
	 * 
	 * @param title the new title
	 */
	public void              setTitle(String title)      { this.title  = title;  }
	/**
	 * Returns the title.
	 * 
	 * @return the title
	 */
	public String            getTitle()                  { return  title;        }
	
	/**
	 * Sets a new media string.
	 * 
	 * @param media the new media string
	 */
	public void              setMedia(String media)      { this.media  = media;  }
	/**
	 * Returns the media string.
	 * 
	 * @return the media string
	 */
	public String            getMedia()                  { return  media;        }

    @Override
    public void clear() {
	    super.clear();

	    title   = null;
	    media   = null;
    }

    @Override
	public String toString() {
		return super.toString();
	}
}
