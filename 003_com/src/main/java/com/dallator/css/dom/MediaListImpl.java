/*
 * Ordered list of media names with text parsing and printing. appendMedium first removes an entry
 * equal to the new name, ignoring case, then adds the name at the end, so a repeated name moves to
 * the end instead of appearing twice. Text is split on commas and each part trimmed; getMediaText
 * joins the entries with ", ". isCoveredMediaType decides whether a given media type or acceptor
 * is covered by the list.
 */
package com.dallator.css.dom;

import com.dallator.css.MediaAcceptor;
import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.xml.core.bom.script.proto.ProtoMediaList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.DOMException;

public class MediaListImpl  implements MediaList, Serializable, ProtoMediaList {

	private static final long serialVersionUID = 8563414493259478259L;

	/**
	 * Names added through appendMedium are unique ignoring case; the SACMediaList constructor adds
	 * the items as given, without that check.
	 */
	private ArrayList<String> mediaList = new ArrayList<String>();

    public MediaListImpl(final SACMediaList pList) {
        for (int i = 0; i < pList.getLength(); i++) {
            mediaList.add(pList.item(i));
        }
    }

	/**
     * Creates an empty <code>MediaList</code> instance.
     */
    public MediaListImpl() {}

    public MediaListImpl(final String mText) {
        setMediaText(mText);
    }

    @Override
    public String getMediaText() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < mediaList.size(); i++) {
            // Insert a space after each ':'.
            result.append(mediaList.get(i).replaceAll(":", ": "));
            if (i < mediaList.size() - 1) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    @Override
    public void setMediaText(final String mText) throws DOMException {
        mediaList.clear();
        // StringTokenizer merges consecutive commas, but a token of spaces alone trims to an empty
        // entry. Example: "screen, Print ,screen" gives screen, then Print, then screen removes
        // the first entry and re-adds it, leaving [Print, screen].
        StringTokenizer media = new StringTokenizer(mText, ",");
        while (media.hasMoreTokens()) {
            String medium = media.nextToken().trim();
            appendMedium(medium);
        }
    }

    /**
     * Unlike the single-string version, entries are not split or trimmed, and null or empty
     * entries are skipped; a null array leaves the list empty.
     */
    public void setMediaText(final String... pMediaText) {
    	mediaList.clear();
    	if(pMediaText != null) {
	    	for (int i = 0; i < pMediaText.length; i++) {
				String medium = pMediaText[i];
	            if (medium != null && medium.length() > 0) appendMedium(medium);
			}
    	}
    }
    
    @Override
    public int getLength() {
        return mediaList.size();
    }

    @Override
    public String item(final int pIndex) {
        // An index out of range returns null instead of throwing.
        return (pIndex >= 0 && pIndex < mediaList.size()) ? mediaList.get(pIndex) : null;
    }

    @Override
    public void deleteMedium(final String pOldMedium) throws DOMException {
        // Throws NOT_FOUND_ERR when no entry matches the name, ignoring case.
        if (!removeMedium(pOldMedium)) throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, 20);
    }

    /**
     * Only the first match is removed, and the loop returns at once, so removing inside the loop
     * cannot step past the captured size.
     */
    private boolean removeMedium(final String pOldMedium){
        final int size = mediaList.size();
        for (int i = 0; i < size; i++) {
            if (mediaList.get(i).equalsIgnoreCase(pOldMedium)) {
                mediaList.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void appendMedium(final String pNewMedium) throws DOMException {
        removeMedium(pNewMedium);
        mediaList.add(pNewMedium);
    }


    /**
     * Whether this list covers the media type or the media an acceptor accepts, by the rules
     * MediaQuery matches a list with: an empty list, neither type nor acceptor, or the types "all"
     * and "-ro-martha" are always covered; else an entry "all", an entry equal to the type (case
     * ignored) or an entry the acceptor accepts covers it.
     */
    public boolean isCoveredMediaType(final String mediaType, final MediaAcceptor acceptor) {
        if (mediaList.isEmpty() || (mediaType == null && acceptor == null)
                || MediaAcceptor.ALL_MEDIATYPES.equalsIgnoreCase(mediaType) || "-ro-martha".equalsIgnoreCase(mediaType)) {
            return true;
        }
        for (String medium : mediaList) {
            if (medium.equalsIgnoreCase(MediaAcceptor.ALL_MEDIATYPES) || medium.equalsIgnoreCase(mediaType)
                    || (acceptor != null && acceptor.acceptMediaType(medium))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.getMediaText();
    }


    @Override
    public boolean equals(Object pOther) {
        // Compares as sets, ignoring order but not case: ["screen","print"] equals
        // ["print","screen"], but ["Screen"] does not equal ["screen"], unlike the case-free
        // matching in removeMedium.
        if (!(pOther instanceof MediaList)) return false;
        MediaList that = (MediaList) pOther;
        if (that.getLength() != this.getLength()) return false;
        for (int i = 0; i < this.getLength(); i++) {
            boolean found = false;
            for (int j = 0; j < this.getLength() && !found; j++) {
                if (this.item(i).equals(that.item(j))) found = true;
            }
            if (!found) return false;
        }
        return true;
    }
}
