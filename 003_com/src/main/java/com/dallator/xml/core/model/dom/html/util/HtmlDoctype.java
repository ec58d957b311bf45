/*
 * Maps a DOM document's doctype declaration onto a fixed set of constants, each carrying the
 * public identifier it is matched by, and sorts those constants into static groups. from() reads
 * the doctype node of a root and returns NONE when there is none, and OTHER when its name is not
 * "html" ignoring case. Otherwise it returns the first constant, in declaration order, whose
 * public id equals the document's ignoring case, falling back to HTML_OTHER. The is* predicates
 * test membership in the static EnumSets, and getHtml turns a constant back into a doctype
 * declaration string.
 */
package com.dallator.xml.core.model.dom.html.util;

import com.dallator.util.dom.NodeUtils;
import com.dallator.util.TextUtils;

import java.util.EnumSet;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * Defines the different known HTML doctypes.
 */
public enum HtmlDoctype {

    /**
     * The empty public id makes this the match for an html doctype whose public id becomes an
     * empty string, and getHtml renders it as the short declaration without PUBLIC.
     */
    HTML_5 {
        @Override
        public String getPublicId() {
            return "";
        }
    },
    HTML_4_STRICT {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD HTML 4.01//EN";
        }
    },
    HTML_4_TRANSITIONAL {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD HTML 4.01 Transitional//EN";
        }
    },
    HTML_32 {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD HTML 3.2 Final//EN";
        }
    },
    XHTML_1_TRANSITIONAL {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML 1.0 Transitional//EN";
        }
    },
    XHTML_1_STRICT {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML 1.0 Strict//EN";
        }
    },
    XHTML_11 {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML 1.1//EN";
        }
    },
    XHTML_2 {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML 2.0//EN";
        }
    },
    XHTML_BASIC_1 {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML Basic 1.0//EN";
        }
    },
    XHTML_BASIC_11 {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML Basic 1.1//EN";
        }
    },
    XHTML1_FRAMESET {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD XHTML 1.0 Frameset//EN";
        }
    },
    HTML_4_FRAMESET {
        @Override
        public String getPublicId() {
            return "-//W3C//DTD HTML 4.01 Frameset//EN";
        }
    },
    /**
     * A null public id never matches in from's loop, because equalsIgnoreCase(null) is false, so
     * from returns this constant only through its final fallback.
     */
    HTML_OTHER {
        @Override
        public String getPublicId() {
            return null;
        }
    },
    /**
     * Returned by from only when a doctype exists but its name is not "html", for example a
     * doctype named "svg".
     */
    OTHER {
        @Override
        public String getPublicId() {
            return null;
        }
    },
    /**
     * Returned by from only when the root has no doctype node.
     */
    NONE {
        @Override
        public String getPublicId() {
            return null;
        }
    };

    /**
     * Public identifier matched by from; the three catch-all constants return null, which also
     * makes getHtml return null for them.
     */
    public abstract String getPublicId();


    private static final EnumSet<HtmlDoctype> html5Doctypes = EnumSet.of(HTML_5);

    /**
     * Transitional, frameset, HTML 3.2 and the catch-all constants are left out, so
     * isNonQuirksMode is false for them.
     */
    private static final EnumSet<HtmlDoctype> nonQuirksModeDoctypes = EnumSet.of(HTML_5, HTML_4_STRICT, XHTML_1_STRICT, XHTML_11, XHTML_2, XHTML_BASIC_1, XHTML_BASIC_11);
    /**
     * Same members as the non-quirks set plus XHTML_1_TRANSITIONAL.
     */
    private static final EnumSet<HtmlDoctype> caseSensitiveClassSelectorDoctypes = EnumSet.of(HTML_5, HTML_4_STRICT, XHTML_1_TRANSITIONAL, XHTML_1_STRICT, XHTML_11, XHTML_2, XHTML_BASIC_1, XHTML_BASIC_11);

    private static final EnumSet<HtmlDoctype> xhtmlDoctypes = EnumSet.of(XHTML_1_TRANSITIONAL, XHTML_1_STRICT, XHTML_11, XHTML_2, XHTML_BASIC_1, XHTML_BASIC_11, XHTML1_FRAMESET);

    /**
     * Built by complement, so a newly added constant joins this group unless it is also excluded
     * here.
     */
    private static final EnumSet<HtmlDoctype> htmlKnownDoctypes = EnumSet.complementOf(EnumSet.of(NONE, OTHER, HTML_OTHER));
    /**
     * Unlike the known set, this one includes HTML_OTHER, so any doctype named "html" counts,
     * whatever its public id.
     */
    private static final EnumSet<HtmlDoctype> htmlAnyDoctypes = EnumSet.complementOf(EnumSet.of(NONE, OTHER));

    private final static String ROOT_ELEMENT_NAME = "html";

    public static HtmlDoctype from(Node root) {
        final DocumentType doctype = NodeUtils.getDoctype(root);
        if (doctype == null) {
            return NONE;
        } else {
            // The name test ignores case, so a doctype named "HTML" is still treated as html.
            if (!TextUtils.toStringOrEmpty((Object) doctype.getName()).equalsIgnoreCase(ROOT_ELEMENT_NAME)) {
                return OTHER;
            } else {
                // match on the public id
                final String publicId = TextUtils.toStringOrEmpty((Object) doctype.getPublicId());

                // Declaration order decides only if two constants share a public id; for example
                // "-//w3c//dtd html 4.01//en" matches HTML_4_STRICT because case is ignored.
                for (HtmlDoctype knownDoctype : values()) {
                    if (publicId.equalsIgnoreCase(knownDoctype.getPublicId())) {
                        return knownDoctype;
                    }
                }
            }
        }
        // Reached when the doctype is named html but its public id matches none of the constants.
        return HTML_OTHER;
    }

    public static boolean isHtml5(HtmlDoctype doctype) {
        return html5Doctypes.contains(doctype);
    }

    public static boolean isXhtml(HtmlDoctype doctype) {
        return xhtmlDoctypes.contains(doctype);
    }


    public static boolean isNonQuirksMode(HtmlDoctype doctype) {
        return nonQuirksModeDoctypes.contains(doctype);
    }

    public static boolean isCaseSensitiveClassSelectors(HtmlDoctype doctype) {
        return caseSensitiveClassSelectorDoctypes.contains(doctype);
    }

    public static boolean isHtmlKnown(HtmlDoctype doctype) {
        return htmlKnownDoctypes.contains(doctype);
    }

    public static boolean isHtmlAny(HtmlDoctype doctype) {
        return htmlAnyDoctypes.contains(doctype);
    }

    /**
     * For HTML_4_STRICT this yields <!DOCTYPE html PUBLIC "-//W3C//DTD HTML 4.01//EN">; no system
     * identifier is ever emitted.
     */
    public String getHtml() {
        final String publicId = getPublicId();
        if (publicId == null) {
            return null;
        } else if (publicId.length() == 0) {
            return "<!DOCTYPE html>";
        } else {
            return "<!DOCTYPE html PUBLIC \"" + publicId + "\">";
        }
    }
}
