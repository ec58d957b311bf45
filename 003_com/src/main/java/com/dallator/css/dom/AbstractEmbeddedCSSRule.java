/*
 * Base for rules that carry a media list next to their own content. The media list passed to the
 * constructor is kept and handed out by getMedia. Re-parsing through parseRule also takes the
 * media list from the newly parsed rule.
 */
package com.dallator.css.dom;

import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.stylesheets.MediaList;

import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * Base class for embedded rules.
 *
 */
public abstract class AbstractEmbeddedCSSRule extends AbstractCSSRule implements CSSObject, Serializable {

    /**
     * getMedia returns this same object and not a copy, so changing the returned list changes this
     * rule's media.
     */
    MediaListImpl media;

    public AbstractEmbeddedCSSRule(CSSStyleSheetImpl st, CSSRule pr, MediaListImpl media) {
        super(st, pr);
        this.media = media;
    }

    /**
     * @return object containing all relevant information about media and rule
     */
    public abstract CSSObject getCSSObject();

    public MediaList getMedia() {
        return media;
    }

    CSSRule parseRule(String source, int index) throws DOMException {
        // The base parseRule has already rejected read-only sheets, syntax errors and parsed rules
        // of another type before this cast.
        AbstractEmbeddedCSSRule rule = (AbstractEmbeddedCSSRule) super.parseRule(source, index);
        // The parsed rule's media replaces this rule's media before returning, so callers such as
        // setCssText get new media even if they copy nothing else.
        media = rule.media;
        return rule;
    }
}
