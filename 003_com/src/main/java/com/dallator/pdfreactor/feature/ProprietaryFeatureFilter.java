/*
 * Decides, for CSS property values, selectors, page rules and preferences rules, whether a use is
 * tied to a licensed feature that the FeatureSet reports as enabled at the time of the call.
 * supportsValue first handles properties gated by one specific feature, such as barcodes,
 * comments, fast tables, print page management or image resampling, and returns mostly that
 * feature's state. For other properties it falls back to the -ro- prefix of the property name,
 * then to usesProprietaryValue, which walks the value recursively. The selector and page-rule
 * checks look for specific -ro- pseudo-classes. Feature state is read through isFeatureEnabledNow
 * on each call and is not cached.
 */
package com.dallator.pdfreactor.feature;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.RoPreferencesRuleImpl;
import com.dallator.css.dom2.CssFeatureManager;
import com.dallator.css.parser.selectors.ConditionalSelectorImpl;
import com.dallator.css.parser.selectors.MatchesConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.Selector;

import java.util.EnumSet;

/**
 * A {@link com.dallator.css.dom2.CssFeatureManager} that allows certain proprietary
 * stylesheet values/selectors/etc. if the <tt>PROPRIETARY_CSS_EXTENSIONS</tt> feature is enabled.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ProprietaryFeatureFilter implements CssFeatureManager {

    // Properties listed here make supportsValue return false at once, before the prefix test or
    // any value scan, so their values are never checked for proprietary parts.
    private final static EnumSet<CssProperty> ALWAYS_ALLOWED = EnumSet.of(
                    CssProperty.RO_SOURCE,
                    CssProperty.RO_ALT_TEXT,
                    CssProperty.RO_COLUMNSPAN,
                    CssProperty.RO_ROWSPAN,
                    CssProperty.RO_SPAN,
                    CssProperty.RO_WIDTH, CssProperty.RO_HEIGHT,
                    CssProperty.RO_FORMELEMENT_NAME, 
		            CssProperty.RO_RADIOBUTTONELEMENT_GROUP,
                    CssProperty.RO_ANCHOR,
                    CssProperty.RO_LINK,
                    CssProperty.RO_LISTITEM_VALUE,
                    CssProperty.RO_BORDER_LENGTH,
                    CssProperty.RO_ID,
                    CssProperty.RO_PRIORITY
    );

    // May be null, in which case isEnabled reports false; the support checks dereference it
    // without a null test, so they require it to be non-null.
    private final FeatureSet features;

    public ProprietaryFeatureFilter(FeatureSet features) {
        this.features = features;
    }

    @Override
    public boolean isEnabled() {
        // Depends only on whether a FeatureSet was supplied, not on any feature being enabled.
        return features != null;
    }

    @Override
    public boolean supportsValue(CssProperty property, CssValueExt value) {
        if(ALWAYS_ALLOWED.contains(property)) return false;
        boolean proprietary = false;
        if(features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS)) {
            // With the proprietary-extensions feature enabled, any property whose string form
            // starts with -ro- counts; with it disabled, proprietary stays false and only the
            // value scan at the end can give true.
            proprietary = property.toString().startsWith("-ro-");
        }
        // Cases that return inside this switch bypass the fallback below, so their values are
        // never scanned; e.g. RO_BARCODE_COLOR with a cmyk() value yields exactly the BARCODES
        // state, whatever the CMYK state.
        switch(property) {
            case RO_REPLACEDELEMENT: {
                // The none keyword is tested before the string and ident branches and always
                // yields false.
                if(value.isIdentValue(CssKeyword.NONE)) return false;
                if(value.isString()) {
                    switch(value.getStringValue()) {
                        case "barcode":
                        case "legacy-barcode":
                        case "qrcode": return features.isFeatureEnabledNow(Feature.BARCODES);
                        case "image":
                        case "embedded-svg": return false;
                        // embedded-mathml and any unlisted string leave this switch without
                        // returning and reach the prefix and value fallback after the outer
                        // switch.
                        case "embedded-mathml": // no feature granularity
                        default:
                    }
                } else if(value.isIdent()) {
                    // Keywords other than the four listed also leave the switch without returning,
                    // so they reach the fallback.
                    switch (value.getIdentValue(CssKeyword.NONE)) {
                        case BARCODE:
                        case QRCODE: return features.isFeatureEnabledNow(Feature.BARCODES);
                        case IMAGE:
                        case EMBEDDED_SVG: return false;
                    }
                }
                break;
            }
            case RO_BARCODE:
            case RO_BARCODE_CHECKDIGIT_MODE:
            case RO_BARCODE_COLOR:
            case RO_BARCODE_COMPOSITE_CONTENT:
            case RO_BARCODE_COMPOSITE_TYPE:
            case RO_BARCODE_CONTENT:
            case RO_BARCODE_ECC_LEVEL:
            case RO_BARCODE_ENCODING:
            case RO_BARCODE_FONT_FAMILY:
            case RO_BARCODE_FONT_SIZE:
            case RO_BARCODE_HUMAN_READABLE_AFFIX:
            case RO_BARCODE_HUMAN_READABLE_POSITION:
            case RO_BARCODE_READER_INITIALIZATION:
            case RO_BARCODE_SIZE:
            case RO_BARCODE_STRUCTURED_APPEND:
            case RO_BARCODE_STRUCTURED_APPEND_POSITION:
            case RO_BARCODE_SYMBOL_WIDTH:
            case RO_BARCODE_TYPE:
            case RO_QRCODE_ERRORCORRECTIONLEVEL:
            case RO_QRCODE_FORCEDCOLORS:
            case RO_QRCODE_QUALITY:
            case RO_QRCODE_QUIETZONESIZE:
            case RO_BARCODE_LETTER_SPACING:
                return features.isFeatureEnabledNow(Feature.BARCODES);
            case RO_COMMENT_COLOR:
            case RO_COMMENT_CONTENT:
            case RO_COMMENT_DATE:
            case RO_COMMENT_DATEFORMAT:
            case RO_COMMENT_END:
            case RO_COMMENT_POSITION:
            case RO_COMMENT_START:
            case RO_COMMENT_STATE:
            case RO_COMMENT_STYLE:
            case RO_COMMENT_TITLE:
                return features.isFeatureEnabledNow(Feature.COMMENTS);
            case DISPLAY:
                // Only the fast-table keyword can give true; any other display value returns false
                // without a value scan, even when fast tables are enabled.
                return value.isIdentValue(CssKeyword.RO_FAST_TABLE) && features.isFeatureEnabledNow(Feature.FAST_TABLES);
            case FLOAT: {
                // Needs both the proprietary-extensions feature and either the RO_TOP or RO_BOTTOM
                // keyword or the RO_SIDENOTE function; any other float value gives false.
                return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS) &&
                        (value.isIdentValue(CssKeyword.RO_TOP, CssKeyword.RO_BOTTOM) || value.isFunction(CssFunction.RO_SIDENOTE));
            }
            // All page-box and print-mark properties, including the standard MARKS property, share
            // the print page management feature.
            case BLEED:
            case RO_MEDIA_SIZE:
            case RO_CROP_SIZE:
            case RO_BLEED_WIDTH:
            case RO_ART_SIZE:
            // Page Management
            case MARKS: // standard CSS3P
            case RO_MARKS:
            case RO_MARKS_OFFSET:
            case RO_MARKS_WIDTH:
            case RO_MARKS_COLOR:
            case RO_CROP_MARK_OFFSET:
            case RO_CROP_MARK_LENGTH:
            case RO_BLEED_MARK_OFFSET:
            case RO_BLEED_MARK_LENGTH:
            case RO_REGISTRATION_MARK_OFFSET:
            case RO_REGISTRATION_MARK_SIZE:
            case RO_COLORBAR_TOP_LEFT:
            case RO_COLORBAR_TOP_RIGHT:
            case RO_COLORBAR_BOTTOM_LEFT:
            case RO_COLORBAR_BOTTOM_RIGHT:
            case RO_COLORBAR_LEFT_TOP:
            case RO_COLORBAR_LEFT_BOTTOM:
            case RO_COLORBAR_RIGHT_TOP:
            case RO_COLORBAR_RIGHT_BOTTOM:
            case RO_COLORBAR_OFFSET:
                return features.isFeatureEnabledNow(Feature.PRINT_PAGE_MANAGEMENT);
            case RO_IMAGE_RECOMPRESSION:
            case RO_IMAGE_RESAMPLING:
            case RO_IMAGE_RESOLUTION: {
                return features.isFeatureEnabledNow(Feature.IMAGE_RESAMPLING);
            }
        }
        // Equivalent to returning proprietary || usesProprietaryValue(value); the scan runs only
        // when the prefix test did not already give true. Example: a property outside the switch
        // without the -ro- prefix, with a cmyk() value and CMYK enabled, gives proprietary false,
        // then the scan returns true.
        if(!proprietary && usesProprietaryValue(value)) return true;
        return proprietary;
    }

    // Returns true when some part of the value uses a feature-gated construct whose feature is
    // enabled now; value lists are searched item by item, stopping at the first true item.
    private boolean usesProprietaryValue(CssValueExt value) {
        if(value.isValueList()) {
            for (int i = 0; i < value.getItemCount(); i++) {
                if(usesProprietaryValue(value.getItemAt(i))) {
                    return true;
                }
            }
        } else if(value.isFunction() && value.getFunctionType() != null) {
            // Only functions with a known type reach this switch, so an untyped function is never
            // checked by name, even with the -ro- prefix.
            switch (value.getFunctionType()) {
                case CMYK:
                    return features.isFeatureEnabledNow(Feature.CMYK);
                case RO_SPOT:
                case RO_SEPARATION:
                    // Spot and separation colors count when spot colors are enabled; otherwise
                    // their parameters are scanned, so e.g. a cmyk() argument inside them still
                    // gives true when CMYK is enabled.
                    return features.isFeatureEnabledNow(Feature.SPOT_COLORS) ||
                                usesProprietaryValue(value.getFunctionParams());
                case XHTML:
                case XHTMLURL:
                    return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
                default:
                    // Arguments are not scanned on this path, unlike the spot and separation case;
                    // a function matching neither test leaves the switch and returns false.
                    if (value.getFunctionName().startsWith("-ro-")) {
                        return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
                    }
            }
        } else if(value.isLength()) {
            // Only units that CssUnits marks as extensions count; ordinary lengths give false.
            if(CssUnits.isRoExtension(value.getUnit())) {
                return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
            }
        } else if(value.isIdent()) {
            CssKeyword identValue = value.getIdentValue();
            // Keywords are judged by the -ro- prefix of their string form, the same rule as for
            // property names.
            if (identValue != null && identValue.toString().startsWith("-ro-")) {
                return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
            }
        }
        return false;
    }

    @Override
    public boolean supportsSelector(Selector selector) {
        // Only conditional selectors are inspected; any other selector kind yields false.
        if(selector instanceof ConditionalSelectorImpl) {
            Condition condition = ((ConditionalSelectorImpl) selector).getCondition();
            if(condition instanceof PseudoClassConditionImpl) {
                String value = ((PseudoClassConditionImpl) condition).getValue();
                if (value != null) {
                    // All listed -ro- pseudo-classes depend on the same feature; any other
                    // pseudo-class falls through to false.
                    switch (value) {
                        case "-ro-after":
                        case "-ro-before":
                        case "-ro-before-break":
                        case "-ro-after-break":
                        case "-ro-auto-height":
                        case "-ro-auto-width":
                        case "-ro-footnote-area":
                        case "-ro-no-content":
                        case "-ro-outside":
                        case "-ro-static-form": return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
                        case "-ro-state":
                        case "-ro-sidenote-call":
                        case "-ro-sidenote-marker": return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
                        case "-ro-nth": return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
                    }
                }
            } else if(condition instanceof MatchesConditionImpl) {
                // 14: condition type of a matches condition
                if(condition.getConditionType() == 14) {
                    // The matches condition is not inspected beyond its type.
                    return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
                }
            }
        }
        return false;
    }

    @Override
    public boolean supportsPageRule(CSSPageRuleImpl rule) {
        // Either -ro-last or -ro-nth on the page rule is enough; the feature is queried only when
        // one is present, so a rule without them gives false whatever the feature state.
        boolean useProprietaryPseudoClasses = rule.hasPseudoClass("-ro-last") || rule.hasPseudoClass("-ro-nth");
        return useProprietaryPseudoClasses &&
                features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
    }

    @Override
    public boolean supportsPreferencesRule(RoPreferencesRuleImpl rule) {
        // Depends on the feature alone; the rule's content is not examined.
        return features.isFeatureEnabledNow(Feature.PROPRIETARY_CSS_EXTENSIONS);
    }
}
