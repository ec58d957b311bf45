package com.dallator.xml.core.view.image;

/**
 * Base of the paged images read from documents (PDF pages): each page is a picture of its own,
 * chosen by the box's source page, and cut to one of the page's boxes.
 */
public abstract class AbstractPageSource extends AbstractPagedImage {

    /**
     * @return the page box name in lower case: media, crop, bleed, trim or art; media for an empty
     * or unknown name
     */
    protected String normalizeBoxName(String name) {
        if (name != null && !name.isEmpty()) {
            String lower = name.toLowerCase();
            switch (lower) {
                case "media":
                case "crop":
                case "bleed":
                case "trim":
                case "art":
                    return lower;
                default:
                    break;
            }
        }
        return "media";
    }
}
