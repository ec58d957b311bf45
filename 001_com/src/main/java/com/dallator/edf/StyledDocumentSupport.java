package com.dallator.edf;

import com.dallator.css.MediaAcceptor;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

/**
 * The editor's settings of a {@link StyleResolver} that the document holds under other forms: the media
 * filter (the editor chooses media with a {@link MediaAcceptor}, the document keeps a media type list) and the
 * sharing of one document's settings and sheets with another (the printed copy of a component).
 */
public final class StyledDocumentSupport {

    /**
     * The media types and media groups a {@link MediaAcceptor} is asked about.
     */
    private static final String[] MEDIA_TYPES = {
        MediaAcceptor.BRAILLE_MEDIATYPE, MediaAcceptor.EMBOSSED_MEDIATYPE, MediaAcceptor.HANDHELD_MEDIATYPE,
        MediaAcceptor.PRINT_MEDIATYPE, MediaAcceptor.PROJECTION_MEDIATYPE, MediaAcceptor.SCREEN_MEDIATYPE,
        MediaAcceptor.SPEECH_MEDIATYPE, MediaAcceptor.TTY_MEDIATYPE, MediaAcceptor.TV_MEDIATYPE,
        MediaAcceptor.CONTINUOUS_MEDIATYPE, MediaAcceptor.PAGED_MEDIATYPE, MediaAcceptor.VISUAL_MEDIATYPE,
        MediaAcceptor.AUDIO_MEDIATYPE, MediaAcceptor.TACTILE_MEDIATYPE, MediaAcceptor.GRID_MEDIATYPE,
        MediaAcceptor.BITMAP_MEDIATYPE, MediaAcceptor.INTERACTIVE_MEDIATYPE, MediaAcceptor.STATIC_MEDIATYPE
    };

    private StyledDocumentSupport() {
    }

    /**
     * Sets the document's media types to those the acceptor accepts.
     */
    public static void setMediaAcceptor(StyleResolver document, MediaAcceptor acceptor) {
        StringBuilder types = new StringBuilder();
        for (String type : MEDIA_TYPES) {
            if (acceptor.acceptMediaType(type)) {
                if (types.length() > 0) {
                    types.append(", ");
                }
                types.append(type);
            }
        }
        document.setMediaTypes(types.toString());
    }

    /**
     * Gives the target the source's properties, media types and default language, the XHTML styles of the
     * target container and, if asked, the source's sheets ahead of its own in each list.
     */
    public static void shareStyledDocumentProperties(StyleResolver target, StyleResolver source,
            XMLContainer targetContainer, boolean shareStylesheets) {
        target.setProperties(source.copyProperties());
        target.setMediaTypesObject(source.getMediaTypes());
        target.setDocumentMediaType(source.getDocumentMediaType());
        XHTMLToolkit.addXHTMLStylesToStyledDocument(target, targetContainer, null);
        if (shareStylesheets) {
            target.getUserAgentSheets().insert(source.getUserAgentSheets(), 0);
            target.getUserSheets().insert(source.getUserSheets(), 0);
            target.getImportantSheets().insert(source.getImportantSheets(), 0);
            target.getAuthorSheets().insert(source.getAuthorSheets(), 0);
        }
    }
}
