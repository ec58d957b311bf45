/*
 * Collects the declarations that apply to one element and turns them into computed values. Rules
 * enter through addStyleFromSpecificity, addProperty and related methods. These expand shorthands,
 * canonicalize names and keep the winning declaration by importance and specificity, wrapping
 * winners in PropertyContainer. makeComputed then has to run once: it links the parent style,
 * performs pending substitutions and maps logical properties to physical ones. It resolves font,
 * line height, border, position, display and other relative values against the parent and a shared
 * RelativeUnitsContainer, drops shorthands and makes the instance read-only. Lookups climb the
 * parentComputedStyle chain and fall back to the defaults in ComputedCSSStyleDeclarationStatics.
 */
package com.dallator.css.dom;

import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.data.CssData;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.shorthands.AllShortHandProcessor;
import com.dallator.css.dom.shorthands.DefaultShortHandProcessor;
import com.dallator.css.dom.stylestruct.ComputedStyleData;
import com.dallator.css.dom.util.CSSParserToolkit;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.exposer.CSSStyledDocumentExposer;
import com.dallator.css.exposer.PSVIDocumentImplExtExposer;
import com.dallator.css.exposer.PageDimensions;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Computed style information
 */
public class ComputedCSSStyleDeclaration extends CSSStyleDeclarationImpl {

	protected static final boolean DEBUG_FLAG = false;

    /**
     * Flag for switching root behavior for floats.
     */
    public static final boolean TREAT_ROOT_FLOAT_AS_BLOCK = false;

    /**
     * Properties that describe the outer box rather than its content. For captioned boxes that are
     * not list items, getAnonymousCaptionContainerStyle copies these from the captioned style onto
     * the anonymous container, and getCaptionedContentStyle removes the same set from the content.
     * A declaration listed here therefore moves to the container instead of staying on the
     * content. The array holds 34 entries and is also the start of the two longer lists below.
     */
    private static final CssProperty[] BLOCK_RESET_PROPERTIES = new CssProperty[]{CssProperty.POSITION, CssProperty.FLOAT, CssProperty.DISPLAY,
        CssProperty.RO_DISPLAY, CssProperty.MARGIN_TOP, CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_BOTTOM, CssProperty.MARGIN_LEFT, CssProperty.TOP,
        CssProperty.RIGHT, CssProperty.BOTTOM, CssProperty.LEFT, CssProperty.RO_TRANSFORM, CssProperty.TRANSFORM, CssProperty.COLUMN_SPAN,
        CssProperty.RO_PAINT_REORDERING, CssProperty.OVERFLOW_X,
        CssProperty.OVERFLOW_Y, CssProperty.OPACITY, CssProperty.FILTER, CssProperty.CLIP, CssProperty.CLIP_PATH, CssProperty.ISOLATION,
        CssProperty.MIX_BLEND_MODE, CssProperty.TRANSFORM_ORIGIN, CssProperty.Z_INDEX,
        CssProperty.BREAK_AFTER, CssProperty.BREAK_BEFORE, CssProperty.BREAK_INSIDE, CssProperty.FLEX_GROW, CssProperty.FLEX_SHRINK,
        CssProperty.FLEX_BASIS, CssProperty.JUSTIFY_SELF, CssProperty.RO_FLOW_INTO};

    /**
     * BLOCK_RESET_PROPERTIES followed by 36 box-decoration entries (box sizing, text alignment,
     * borders, radii, padding, background, outline), 70 entries in all. For list items
     * getCaptionedContentStyle removes this whole set from the content, so borders, padding and
     * backgrounds also leave the content.
     */
    private static final CssProperty[] CAPTIONED_CONTENT_PROPERTIES = concatArrays(BLOCK_RESET_PROPERTIES, new CssProperty[]{CssProperty.BOX_SIZING,
        CssProperty.TEXT_ALIGN_ALL, CssProperty.TEXT_ALIGN_LAST, CssProperty.RO_BUBBLE, CssProperty.RO_BUBBLE_LINE_END, CssProperty.BORDER_TOP_WIDTH,
        CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_RIGHT_WIDTH,
        CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_RIGHT_COLOR, CssProperty.BORDER_BOTTOM_WIDTH, CssProperty.BORDER_BOTTOM_STYLE,
        CssProperty.BORDER_BOTTOM_COLOR, CssProperty.BORDER_LEFT_WIDTH,
        CssProperty.BORDER_LEFT_STYLE, CssProperty.BORDER_LEFT_COLOR, CssProperty.BORDER_TOP_LEFT_RADIUS, CssProperty.BORDER_TOP_RIGHT_RADIUS,
        CssProperty.BORDER_BOTTOM_RIGHT_RADIUS, CssProperty.BORDER_BOTTOM_LEFT_RADIUS,
        CssProperty.PADDING_TOP, CssProperty.PADDING_RIGHT, CssProperty.PADDING_BOTTOM, CssProperty.PADDING_LEFT, CssProperty.BACKGROUND_ATTACHMENT,
        CssProperty.BACKGROUND_CLIP, CssProperty.BACKGROUND_COLOR, CssProperty.BACKGROUND_IMAGE,
        CssProperty.BACKGROUND_ORIGIN, CssProperty.BACKGROUND_POSITION, CssProperty.BACKGROUND_REPEAT, CssProperty.BACKGROUND_SIZE,
        CssProperty.OUTLINE_COLOR, CssProperty.OUTLINE_STYLE, CssProperty.OUTLINE_WIDTH});

    /**
     * CAPTIONED_CONTENT_PROPERTIES plus the six width and height limits, 76 entries in all. Only
     * the container side uses this list. For list items the container receives the sizes, while
     * the content keeps its own width and height because those names are not in the list it
     * removes.
     */
    private static final CssProperty[] CAPTION_CONTAINER_PROPERTIES = concatArrays(CAPTIONED_CONTENT_PROPERTIES,
        new CssProperty[]{CssProperty.WIDTH, CssProperty.HEIGHT, CssProperty.MIN_WIDTH, CssProperty.MIN_HEIGHT, CssProperty.MAX_WIDTH, CssProperty.MAX_HEIGHT});

    /**
     * Function name of the placeholder value that a shorthand's longhands carry while its
     * substitution is pending. isPendingPlaceholderOf matches on this constant, while
     * addPendingSubstitution spells the same name literally in the text it parses, so the two must
     * stay identical.
     */
    private static final String PENDING_SUBSTITUTION_FUNCTION = "-ro-pending-substitution";
    /**
     * A number 1 with primitive type 5, passed as the font size when resolveFontSizeAdjust asks
     * for the ex measure. The result is therefore the ex height per unit of font size rather than
     * for the element's real size.
     */
    private static final CSSValueImpl UNIT_ONE_VALUE = new CSSValueImpl(1.0F, (short) 5);

    // Results of getValueState().
    private static final short STATE_CASCADED = 0;
    /**
     * No declaration at this level, or an inherit value: lookups move on to the parent or, once
     * the chain ends, to the default declaration.
     */
    private static final short STATE_DEFAULT = 1;
    /**
     * A value whose numerical string code equals the local constant tested in getValueState.
     * Lookups stop climbing at such a value and use the default declaration.
     */
    private static final short STATE_INITIAL = 2;

    /**
     * Shorthands whose longhands were set to a pending-substitution placeholder, one entry per
     * shorthand. The map is created lazily and merged from other styles by
     * copyPendingSubstitutions. handlePendingSubstitutions consumes it during makeComputed and
     * sets it back to null.
     */
    private HashMap<CssProperty, PendingSubstitution> pendingSubstitutions;
    /**
     * Set only by markReadOnly at the end of makeComputed. Once true, addProperty,
     * addPropertyWithSpecificity, addStyle, addMissingProperties, removeProperty and makeComputed
     * return without changes. setPropertyValue and addPropertyInternal carry no such check.
     */
    boolean readOnly;
    /**
     * Style of the parent element, set by makeComputed. The cascade, inheritance and
     * computed-value lookups climb this chain. The copy constructor, and therefore clone, does not
     * carry it over.
     */
    private ComputedCSSStyleDeclaration parentComputedStyle;
    /**
     * Holds the root-relative and page-relative references for relative units. makeComputed copies
     * the parent's container unless the parent is DEFAULT_INITIALSTYLE. In that root case it
     * builds a new container from this style's resolved font size.
     */
    private RelativeUnitsContainer relativeUnitsContainer;

    /**
     * Validation mode handed to CssData.isValid when substituted text is checked. It stays null
     * until makeComputed copies it from a non-initial parent or reads it from the document for the
     * root element.
     */
    private CssPropertyValidator.ValidationMode validationMode = null;

    /**
     * Built during field initialization, so isComputedRoot() is called while the object is still
     * being constructed. At that moment an overriding subclass's own fields are not yet assigned.
     */
    private final ComputedStyleData computedStyleData = new ComputedStyleData(this, isComputedRoot());

    /**
     * Cache for getInheritedStyle. The cached object's own inheritedStyle points back to itself,
     * so asking an inherited style for its inherited style returns that same object.
     */
    private ComputedCSSStyleDeclaration inheritedStyle;

    /**
     * Declarations cached by makeComputed and served first by getPropertyDeclarationSimple through
     * getSpecialPropertyDeclaration. They are null until makeComputed runs, so before that the
     * simple lookups read the property map. makeComputed also replaces some of them when it
     * rewrites display, float or content.
     */
    private PropertyInterface displayProperty;
    private PropertyInterface roDisplayProperty;
    private PropertyInterface floatProperty;
    private PropertyInterface positionProperty;
    private PropertyInterface contentProperty;
    private PropertyInterface whiteSpaceProperty;
    private PropertyInterface replacedElementProperty;
    /**
     * Only stored and returned here; none of the computation in this class reads it.
     */
    private boolean firstLetterStyle;
    /**
     * Display code seen before makeComputed changed display. A value of 0 means display was not
     * changed, and getOriginalDisplayValue then reports the current display code.
     */
    private short originalDisplayValue = 0;

    /**
     * Resolution table for logical block CSS properties to physical properties.
     */
    public static final EnumMap<CssProperty, CssProperty> LOGICAL_BLOCK_PROPERTY_NAME_RESOLUTION = createBlockResolution();
    /**
     * Resolution table for logical inline CSS properties to physical properties (left-to-right, right-to-left).
     */
    public static final EnumMap<CssProperty, CssProperty[]> LOGICAL_INLINE_PROPERPTY_NAME_RESOLUTION = createInlineResolution();
    /**
     * Identifiers of the rules whose declarations were merged in by addStyleFromSpecificity.
     * Because this is a set, a given rule and specificity pair is kept only once. The copy
     * constructor copies it into a new set.
     */
    private HashSet<RuleIdentifier> applyingRuleIdentifiers = new HashSet<>();

    /**
     * Set by setElementDependent when substitution needed the element or could not be done yet. No
     * method in this class clears it.
     */
    private boolean elementDependent;

    /**
     * Constructs a new instance of {@link ComputedCSSStyleDeclaration}.
     */
	public ComputedCSSStyleDeclaration() {
        // These assignments match the Java defaults. The parent-rule constructor, which leaves the
        // fields unassigned, therefore starts in the same state.
        readOnly = false;
        elementDependent = false;

        inheritedStyle = null;

        displayProperty = null;
        roDisplayProperty = null;
        floatProperty = null;
        positionProperty = null;
        contentProperty = null;
        whiteSpaceProperty = null;
        replacedElementProperty = null;
    }

    /**
     * Constructs a new instance of {@link ComputedCSSStyleDeclaration} that belongs to the specified {@link
     * AbstractCSSRule}.
     *
     * @param parentRule The parent {@link AbstractCSSRule}, or <code>null</code> if no such rule exists.
     */
    public ComputedCSSStyleDeclaration(AbstractCSSRule parentRule) {
        super(parentRule);
    }

    /**
     * Constructs a new instance of {@link ComputedCSSStyleDeclaration}, adopting the properties of the specified {@link
     * CSSStyleDeclarationImpl}.
     *
     * @param other A {@link CSSStyleDeclarationImpl} to adopt the properties from.
     */
    public ComputedCSSStyleDeclaration(CSSStyleDeclarationImpl other) {
        // Takes over the source's parent rule, but not its parent style, caches, read-only flag or
        // relative units container. The copy therefore always starts editable and must be computed
        // again.
        super(other != null ? (AbstractCSSRule)other.getParentRule() : null);

        if (other != null) {
            // The map is copied first. Every source property is then added again through
            // addProperty, which replaces each entry with a NonOMProperty built from it and
            // expands any shorthand it holds. A null source gets a fresh empty map instead.
            _properties = other._properties != null ? new LinkedHashMap<>(other._properties) : null;

            for (Iterator<PropertyInterface> iter = other.getPropertyIterator(); iter.hasNext();) {
                addProperty(iter.next());
            }
        }
        else {
            _properties = createPropertyMap();
        }
        // copyPendingSubstitutions ignores a null or non-computed source, so this call is harmless
        // for plain declarations.
        copyPendingSubstitutions(other);

        // Copied into a new set, so rules added to this copy later do not show up in the source's
        // set.
        if (other instanceof ComputedCSSStyleDeclaration) {
            applyingRuleIdentifiers = new HashSet<>(((ComputedCSSStyleDeclaration)other).getApplyingRuleIdentifiers());
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#restrict(java.util.Set)
     */
    @Override
    @HideFromJs
    public void restrict(Set<String> restrictions) {
        // This and the following overrides only delegate to the superclass, adding the @HideFromJs
        // annotation to the inherited behaviour.
        super.restrict(restrictions);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#getPropertyIterator()
     */
    @Override
    @HideFromJs
    public Iterator<PropertyInterface> getPropertyIterator() {
        return super.getPropertyIterator();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#putProperty(java.lang.String,
     *      com.dallator.css.dom.PropertyInterface)
     */
    @HideFromJs
    @Override
    protected void putProperty(String propertyName, PropertyInterface property) {
        super.putProperty(propertyName, property);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#lookupProperty(java.lang.String)
     */
    @HideFromJs
    @Override
    protected PropertyInterface lookupProperty(String propertyName) {
        return super.lookupProperty(propertyName);
    }

    /**
     * Returns the stored declaration of the given property.
     *
     * @param property The property.
     * @return The stored declaration, or <code>null</code>.
     */
    @SuppressWarnings("deprecation")
	@HideFromJs
	protected PropertyInterface getPropertyDeclarationFromProperty(CssProperty property) {
        // Unlike getPropertyDeclarationRaw, this lookup does not pass the name through
        // resolvePropertyName first.
        return super.lookupProperty(property.toString());
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#hasProperty(java.lang.String)
     */
    @HideFromJs
    @Override
    protected boolean hasProperty(String propertyName) {
        return super.hasProperty(propertyName);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#getPropertyCount()
     */
    @HideFromJs
    @Override
    protected int getPropertyCount() {
        return super.getPropertyCount();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#removePropertyInternal(java.lang.String)
     */
    @HideFromJs
    @Override
    protected void removePropertyInternal(String propertyName) {
        super.removePropertyInternal(propertyName);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#clearAll()
     */
    @Override
    @HideFromJs
    protected void clearAll() {
        super.clearAll();
    }

    @Override
    HashMap<String, PropertyInterface> createPropertyMap() {
        return super.createPropertyMap();
    }

    /**
     * Called only as the last state change of makeComputed, after every computed value has been
     * written.
     */
    private void markReadOnly() {
		readOnly = true;
	}

	/**
	 * Returns an indication of whether instances of
	 * {@link ComputedCSSStyleDeclaration} are read-only or not.
	 *
	 * @return <code>true</code> when <code>this</code> instance is read-only;
	 *          <code>false</code> otherwise.
	 */
	@Override
	@HideFromJs
	public boolean isReadOnly() {
		return readOnly;
	}

    /**
     * Returns an indication of whether instances of
     * {@link ComputedCSSStyleDeclaration} are the computed root.
     *
     * @return <code>true</code> when <code>this</code> is the computed root;
     *          <code>false</code> otherwise.
     */
    @HideFromJs
    protected boolean isComputedRoot() {
        // Returns false here. The result feeds ComputedStyleData at construction and the
        // element-less test in makeComputed, where a computed root is never treated as
        // element-less.
        return false;
    }

    /**
     * Sets the flag ":first-letter style" applied.
     * @param firstLetter The flag value.
     */
    @HideFromJs
    final void setFirstLetterStyle(boolean firstLetter){
        firstLetterStyle = firstLetter;
    }

    /**
     * Returns the ":first-letter style" flag.
     * @return The flag value.
     */
    @HideFromJs
    public final boolean isFirstLetterStyle(){
        return firstLetterStyle;
    }

    /**
     * Returns the parent {@link ComputedCSSStyleDeclaration}, or <code>null</code> if this instance has no parent.
     * @return The parent {@link ComputedCSSStyleDeclaration} instance.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration getParentComputedStyle() {
        return parentComputedStyle;
    }

    /**
     * Returns the relative units container.
     * @return The {@link RelativeUnitsContainer} instance.
     */
    @HideFromJs
    public RelativeUnitsContainer getRelativeUnitsContainer() {
        return relativeUnitsContainer;
    }

    private final void setRelativeUnitsContainer(RelativeUnitsContainer cont){ relativeUnitsContainer = cont; }

    /**
     * Returns the original display value.
     * @return The original display value.
     */
    @HideFromJs
    public short getOriginalDisplayValue() {
        // Valid only after makeComputed. Before that, displayProperty is null, so with no stored
        // original code the call would throw.
        return originalDisplayValue != 0 ? originalDisplayValue : displayProperty.getNumericalStringValue();
    }

    /**
     * Grows the first array with Arrays.copyOf and copies the second one behind it; the arrays
     * passed in are left untouched. For example, the 34 block-reset entries plus 36 more give a
     * 70-entry array whose first 34 slots repeat the first array.
     */
    private static final <T> T[] concatArrays(T[] first, T... second) {
        final int n = first.length;
        first = Arrays.copyOf(first, n + second.length);
        System.arraycopy(second, 0, first, n, second.length);

        return first;
    }

    /**
     * Counts items the same way getValueItem indexes them: a null value has 0 items, a single
     * value has 1, and a value list has its length.
     */
    private static int getValueCount(CSSValueImpl aValue) {
        if (aValue == null) {
            return 0;
        }

        return !aValue.isValueList() ? 1 : aValue.getLength();
    }

    /**
     * Both bounds are checked against getValueCount first. A null value therefore throws
     * IndexOutOfBoundsException for every index before it is dereferenced. A non-list value
     * accepts only index 0, and for it the value returns itself.
     */
    private static CSSValueImpl getValueItem(CSSValueImpl aValue, int anIndex) {
        if (anIndex < 0) {
            throw new IndexOutOfBoundsException(anIndex + " < 0");
        }
        else if (anIndex >= getValueCount(aValue)) {
            throw new IndexOutOfBoundsException(anIndex + " >= " + getValueCount(aValue));
        }
        else {
            return (!aValue.isValueList() ? aValue : (CSSValueImpl)aValue.item(anIndex));
        }
    }

    /**
     * True only for the element directly under the Document node, which is the document element. A
     * null node or a node without a parent gives false. makeComputed uses this to treat the root
     * as floated.
     */
    private static final boolean isChildOfDocument(Node aNode) {
        Node parent = aNode != null ? aNode.getParentNode() : null;

        return (parent != null) && (parent.getNodeType() == Node.DOCUMENT_NODE);
    }

    /**
     * Classifies a found declaration for the lookup walks. An absent value or inherit means keep
     * looking upward; code 531 means stop and use the default; anything else is a usable cascaded
     * value. The value is read without a null check, so every stored property is expected to carry
     * one.
     */
    private static final short getValueState(PropertyInterface aProperty) {
        if (aProperty == null) {
            return STATE_DEFAULT;
        }

        CSSValueImpl value = aProperty.getValue();
        if (value.getCssValueType() == CSSValue.CSS_INHERIT) {
            return STATE_DEFAULT;
        }

        final short CSS_REL_DEVICEPX = 531;
        if (value.getNumericalStringValue() == CSS_REL_DEVICEPX) {
            return STATE_INITIAL;
        }

        return STATE_CASCADED;
    }

    /**
     * Finds the declaration that applies at this level: the own declaration if it is not inherit,
     * otherwise the first non-inherit one up the parent chain. With anIgnoreInherits, this level's
     * declaration is skipped even when it holds a real value. Example: font-weight bold here, 300
     * on the parent, ignore set: bold is skipped and the parent's 300 is returned.
     */
    private PropertyInterface getCascadedProperty(String aPropertyName, boolean anIgnoreInherits) {
        ComputedCSSStyleDeclaration context = this;
        boolean ignoreInherits = anIgnoreInherits;

        do {
            PropertyInterface property = context.getPropertyDeclarationRaw(aPropertyName);

            // Reached when the current level has no declaration at all. Only properties CssData
            // marks as inherited continue, through the parent's getInheritedPropertyDeclaration. A
            // non-inherited property stops here with null, even if a lower level held an inherit
            // value.
            if (property == null) {
                return ((context.parentComputedStyle != null) && CssData.isInherited(aPropertyName) ? context.parentComputedStyle.getInheritedPropertyDeclaration(aPropertyName)
                        : null);
            }

            // When asked to, the first declaration is skipped in favour of the parent's.
            if ((property.getValue().getCssValueType() != CSSValue.CSS_INHERIT) && !ignoreInherits) {
                return property;
            }

            // Only the first level can be skipped. From the parent onward, only inherit values
            // cause a further climb.
            context = context.parentComputedStyle;
            ignoreInherits = false;
        } while (context != null);

        return null;
    }

    /**
     * {@inheritDoc}
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#getPropertyDeclarationSimple(java.lang.String)
     */
    @Override
	public final PropertyInterface getPropertyDeclarationSimple(String aPropertyName) {
        // Parses the name to the enum first so that the cached declarations can be checked. A name
        // that parses to null matches no cached entry and goes on to the map lookup.
        return getPropertyDeclarationSimple(CssPropertyToolkit.parse(aPropertyName), aPropertyName);
    }

    /**
     * {@inheritDoc}
     * @see com.dallator.css.dom.AbstractCSSStyleDeclaration#getPropertyDeclarationSimple(com.dallator.css.CssProperty)
     */
    @Override
    @HideFromJs
    public final PropertyInterface getPropertyDeclarationSimple(CssProperty property) {
        return getPropertyDeclarationSimple(property, property.toString());
    }

    /**
     * Overloaded method for internal use.
     * @param aProperty The property to resolve.
     * @param aPropertyName The property name.
     * @return The resolved property value.
     */
    @HideFromJs
    public final PropertyInterface getPropertyDeclarationSimple(CssProperty aProperty, String aPropertyName) {
        // After makeComputed, the seven cached declarations win over the map: display, ro-display,
        // float, position, content, white-space and replaced element. Values makeComputed derived
        // without storing them, such as ro-display, are therefore seen here. Everything else, and
        // everything before makeComputed, comes from the cascade with a default fallback.
        PropertyInterface property = getSpecialPropertyDeclaration(aProperty);
        if (property != null) {
            return property;
        }

        return getPropertyDeclarationDefaulted(aPropertyName);
    }

    /**
     * Obtains the property declaration of the specified property.
     * @param aPropertyName The name of the property to obtain.
     * @return The property declaration.
     */
    protected final PropertyInterface getPropertyDeclarationDefaulted(String aPropertyName) {
        // Cascade lookup with the default fallback. It never consults the cached declarations and
        // never skips this level.
        return getPropertyDeclarationWithDefault(aPropertyName, false);
    }

    /**
     * Returns the property declaration for the given property, falling back to the default declaration.
     * <p>
     * Do NOT call from to script.
     * @param aProperty The property.
     * @return The {@link PropertyInterface}.
     */
    @HideFromJs
    public final PropertyInterface getPropertyDeclarationSimpleDirect(CssProperty aProperty) {
        // Reads the property map directly instead of the cached declarations. Inside makeComputed
        // it therefore sees values written after those caches were taken.
        return getPropertyDeclarationWithDefault(aProperty.toString(), false);
    }

    /**
     * Returns the property declaration for the given property, falling back to the default declaration.
     * <p>
     * Do NOT call from to script.
     * @param aProperty The property.
     * @param anIgnoreComputed <code>true</code> to skip this declaration's own value and start with the parent;
     *            <code>false</code> otherwise.
     * @return The {@link PropertyInterface}.
     */
    @HideFromJs
    public final  PropertyInterface getPropertyDeclarationSimpleDirect(CssProperty aProperty, boolean anIgnoreComputed) {
        // With anIgnoreComputed true, the lookup starts at the parent's declaration. makeComputed
        // uses this for a font weight that is not a number.
        return getPropertyDeclarationWithDefault(aProperty.toString(), anIgnoreComputed);
    }

    /**
     * Falls back to the static default declaration whenever the cascade ends without a usable
     * value. That covers nothing found, an inherit chain that runs out, and a value with the code
     * getValueState treats as initial.
     */
    private final PropertyInterface getPropertyDeclarationWithDefault(String aPropertyName, boolean anIgnoreComputed) {
        PropertyInterface property = getCascadedProperty(aPropertyName, anIgnoreComputed);

        return getValueState(property) != STATE_CASCADED ? ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(aPropertyName) : property;
    }

    /**
     * Returns the cached declaration only for the seven properties makeComputed caches. It returns
     * null for every other property, and for all of them before makeComputed has run.
     */
    private PropertyInterface getSpecialPropertyDeclaration(CssProperty aProperty) {
        if (aProperty == CssProperty.DISPLAY) {
            return displayProperty;
        }
        else if (aProperty == CssProperty.RO_DISPLAY) {
            return roDisplayProperty;
        }
        else if (aProperty == CssProperty.FLOAT) {
            return floatProperty;
        }
        else if (aProperty == CssProperty.POSITION) {
            return positionProperty;
        }
        else if (aProperty == CssProperty.CONTENT) {
            return contentProperty;
        }
        else if (aProperty == CssProperty.WHITE_SPACE) {
            return whiteSpaceProperty;
        }
        else if (aProperty == CssProperty.RO_REPLACEDELEMENT) {
            return replacedElementProperty;
        }

        return null;
    }

    /**
     * Climbs from this level upward and returns the first usable declaration. A value that
     * getValueState maps to STATE_INITIAL stops the climb with null. Reaching the top with only
     * absent or inherit values also gives null, and callers replace null with the default. Unlike
     * getCascadedProperty, it does not check at each level whether the property is inherited.
     */
    private PropertyInterface getInheritedPropertyDeclaration(String aPropertyName) {
        ComputedCSSStyleDeclaration context = this;

        while (true) {
            PropertyInterface property = context.getPropertyDeclarationRaw(aPropertyName);
            switch (getValueState(property)) {
                case STATE_CASCADED:
                    return property;
                case STATE_INITIAL:
                    return null;
                default:
                    context = context.parentComputedStyle;
                    if (context == null) {
                        return null;
                    }
            }
        }
    }

    /**
     * Returns the inherited property declaration for the given property, or the default declaration if absent.
     * <p>
     * Do NOT call from to script.
     * @param aPropertyName The property name.
     * @return The {@link PropertyInterface}.
     */
    @HideFromJs
    public final PropertyInterface getPropertyDeclarationInherited(String aPropertyName) {
        // Returns null only when the statics hold no default declaration for the name.
        PropertyInterface property = getInheritedPropertyDeclaration(aPropertyName);

        return property != null ? property : ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(aPropertyName);
    }

    /**
     * Computed-value lookup used for white-space. It starts with this level's own declaration,
     * then, while the value is absent or inherit, takes each parent's cached computed declaration
     * from getSpecialPropertyDeclaration. Parents are read only through their caches, so above
     * this level only the seven cached properties can be found. Any other property, an
     * initial-state value or the end of the chain gives the default.
     */
    private final PropertyInterface getComputedPropertyDeclaration(CssProperty aProperty) {
        ComputedCSSStyleDeclaration context = this.parentComputedStyle;
        PropertyInterface property = getPropertyDeclarationRaw(aProperty);

        while (true) {
            short state = getValueState(property);
            if (state == STATE_DEFAULT) {
                if (context != null) {
                    property = context.getSpecialPropertyDeclaration(aProperty);
                    context = context.parentComputedStyle;
                    continue;
                }
            }
            else if (state == STATE_CASCADED) {
                return property;
            }

            return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(aProperty.toString());
        }
    }

    /**
     * {@inheritDoc}
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#getPropertyDeclarationRaw(java.lang.String)
     */
    @Override
    public PropertyInterface getPropertyDeclarationRaw(String aPropertyName) {
        // Names are canonicalized the same way normalizeProperty builds the keys handed to
        // putProperty, so an alias spelling finds the stored entry.
        return super.getPropertyDeclarationRaw(resolvePropertyName(aPropertyName));
    }

    /**
     * {@inheritDoc}
     * @see com.dallator.css.dom.AbstractCSSStyleDeclaration#getPropertyDeclarationRaw(CssProperty)
     */
    @Override
	@HideFromJs
    public PropertyInterface getPropertyDeclarationRaw(CssProperty aProperty) {
        return getPropertyDeclarationRaw(aProperty.toString());
    }

    /**
     * Determines whether the specified css value has a default value or not.
     * @param aPropertyName The name of the property for which to obtain the value.
     * @return <code>true</code> when the value is a default value;
     *         <code>false</code> otherwise.
     */
    @HideFromJs
	public final boolean hasDefaultValue(String aPropertyName) {
        // True when the cascade lookup finds nothing usable, including an inherit chain that runs
        // out or an initial-state value. The default declaration itself is not consulted.
        return getValueState(getCascadedProperty(aPropertyName, false)) != STATE_CASCADED;
    }

    /**
     * Determines whether the specified css value has a default value or not.
     * @param aProperty The name of the property for which to obtain the value.
     * @return <code>true</code> when the value is a default value;
     *         <code>false</code> otherwise.
     */
    @HideFromJs
    public final boolean hasDefaultValue(CssProperty aProperty) {
        return getValueState(getCascadedProperty(aProperty.toString(), false)) != STATE_CASCADED;
    }

    /**
     * Returns the inherited style.
     * <p>
     * Do NOT call from to script.
     * @return The object containing only the inherited properties of the current instance.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration getInheritedStyle() {

        return getInheritedStyle(null /*deduper*/);
    }

    /**
     * Returns the inherited style.
     * <p>
     * Do NOT call from to script.
     * @param deduper allows re-usage of deduped CLSDs and PIs in the returned CSSD.
     * @return The object containing only the inherited properties of the current instance.
     */
    @HideFromJs
    public ComputedCSSStyleDeclaration getInheritedStyle(Deduper deduper) {
        // Already inherited style.
        if ((this.parentComputedStyle != null) && (this.parentComputedStyle.inheritedStyle == this)) {
            // This instance already is its parent's cached inherited style, so building an
            // inherited style of it again is avoided.
            return this;
        }
        // Already cached.
        if ((this.inheritedStyle != null) && (isReadOnly() == this.inheritedStyle.isReadOnly())) {
            // A cache is reused only while its read-only state matches this one's. An inherited
            // style built before makeComputed is therefore rebuilt once this instance is computed,
            // and the new one gets computed too.
            return this.inheritedStyle;
        }

        this.inheritedStyle = determineInheritedStyle(deduper);
        // The self-reference means getInheritedStyle on the returned object comes back from the
        // cache branch, because the object and its cache share the same read-only state.
        this.inheritedStyle.inheritedStyle = this.inheritedStyle;
        return this.inheritedStyle;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration determineInheritedStyle(Deduper deduper) {
        // clone goes through the copy constructor, so the copy is editable even when this style is
        // computed; restrict then keeps only the names CssData lists as inherited. A computed
        // source computes the copy with itself as parent, so lookups on the copy climb through
        // this style.
        ComputedCSSStyleDeclaration inheritedPart = (ComputedCSSStyleDeclaration)this.clone();
        inheritedPart.restrict(CssData.getPropertyNamesInherited().stream().map(p -> p.toString()).collect(Collectors.toSet()));
        if (this.isReadOnly()) {
            inheritedPart.makeComputed(null, this /*parent*/, deduper, null);
        }
        return inheritedPart;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration getAnonymousCaptionContainerStyle(ComputedCSSStyleDeclaration aCaptionedStyle, boolean anIsListItem) {
        // The cached inherited style is cloned so the cache stays untouched and the result is
        // editable. Raw declarations of the listed properties are copied from the captioned style.
        // Properties it does not declare give null, which addProperty ignores.
        ComputedCSSStyleDeclaration inherited = (ComputedCSSStyleDeclaration)this.getInheritedStyle().clone();

        CssProperty[] properties;

        if (anIsListItem) {
            properties = CAPTION_CONTAINER_PROPERTIES;
        }
        else {
            properties = BLOCK_RESET_PROPERTIES;
        }

        for (int i = 0; i < properties.length; i++) {
            inherited.addProperty(aCaptionedStyle.getPropertyDeclarationRaw(properties[i]));
        }

        // The container is computed, with this style as parent, only when this style is itself
        // computed; otherwise the caller receives an uncomputed declaration.
        if (this.isReadOnly()) {
            inherited.makeComputed(null, this /*parent*/, null, null);
        }

        return inherited;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration getCaptionedContentStyle(boolean anIsListItem) {
        // The properties the container takes over are removed from this copy of the content style.
        // For list items, the width and height limits stay on both the container and the content.
        ComputedCSSStyleDeclaration clone = (ComputedCSSStyleDeclaration)this.clone();

        CssProperty[] properties;

        if (anIsListItem) {
            properties = CAPTIONED_CONTENT_PROPERTIES;
        }
        else {
            properties = BLOCK_RESET_PROPERTIES;
        }

        clone.removeProperties(properties);

        // Confined sizing is read from this style. When it is set, the content copy's declared
        // width moves to max-width and its width becomes auto. A width that is not a CSSValueImpl
        // is not carried over, but width is still set to auto.
        CSSValue anonymousCaptionedSizing = getPropertyCSSValue(CssProperty.RO_ANONYMOUS_CAPTIONED_SIZING);
        if (anonymousCaptionedSizing instanceof CSSValueImpl) {
            if ("confined".equals(((CSSValueImpl)anonymousCaptionedSizing).getStringValue())) {
                CSSValue width = clone.getPropertyCSSValue(CssProperty.WIDTH);
                if (width instanceof CSSValueImpl) {
                    clone.addProperty(new Property(CssProperty.MAX_WIDTH.toString(), (CSSValueImpl)width));
                }
                clone.addProperty(new Property(CssProperty.WIDTH.toString(), "auto"));
            }
        }

        if (this.isReadOnly()) {
            // Computed against this style's parent rather than this style, so the content copy
            // sits at the same level of the parent chain as this style.
            clone.makeComputed(null, this.parentComputedStyle, null, null);
        }

        return clone;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration deriveStyle(Node aNode, ComputedCSSStyleDeclaration aSourceStyle, CssProperty[] aPropertyNames,
            StyleDependencyManager aDependencyManager) {
        // Builds a child style from this style's inherited part plus raw declarations taken from
        // aSourceStyle. It always computes the result with this style as parent; unlike the
        // caption helpers, it does not check whether this style is computed.
        ComputedCSSStyleDeclaration inherited = (ComputedCSSStyleDeclaration)this.getInheritedStyle().clone();

        for (int i = 0; i < aPropertyNames.length; i++) {
            inherited.addProperty(aSourceStyle.getPropertyDeclarationRaw(aPropertyNames[i]));
        }

        inherited.makeComputed(aNode, this, null, aDependencyManager);
        return inherited;
    }

    @HideFromJs
    public ComputedCSSStyleDeclaration deriveStyle(Node aNode, String[][] aPropertyDefinitions, StyleDependencyManager aDependencyManager) {
        // Each entry is a name and CSS text pair, for example {"display", "block"}. The text is
        // parsed into a value and stored through setPropertyValue, which canonicalizes the name
        // but neither expands shorthands nor compares specificity.
        ComputedCSSStyleDeclaration inherited = (ComputedCSSStyleDeclaration)getInheritedStyle().clone();

        for (int i = 0; i < aPropertyDefinitions.length; i++) {
            CSSValueImpl value = new CSSValueImpl(aPropertyDefinitions[i][1]);

            inherited.setPropertyValue(aPropertyDefinitions[i][0], value);
        }

        inherited.makeComputed(aNode, this, null, aDependencyManager);
        return inherited;
    }

    /**
     * Removes the given property unless this style is read-only.
     */
    @Override
    public String removeProperty(String aPropertyName) throws DOMException {
        // A read-only style ignores the call. The name is lower-cased and canonicalized before
        // removal. The result is always the empty string, whatever was removed.
        if (!isReadOnly()) {
            removePropertyInternal(resolvePropertyName(aPropertyName.toLowerCase()));
        }
        return "";
    }

    /**
     * Overloaded convenience method taking the property value as a (non-OM) {@link CSSValueImpl}.
     * @param aPropertyName The name of the property to add.
     * @param aValue The non-OM {@link CSSValueImpl} to the property.
     * @param anImportant The important priority flag.
     */
    private void addNonOMProperty(String aPropertyName, CSSValueImpl aValue, boolean anImportant) {
        // normalizeProperty can return null for the column-break properties, and then nothing is
        // stored. This path does no shorthand expansion and no read-only check.
        NonOMProperty property = normalizeProperty(new NonOMProperty(aPropertyName, aValue, anImportant));

        if (property != null) {
            putProperty(property.getName(), property);
        }
    }

    /**
     * Sets the property to the specified value.
     * @param aPropertyName The name of the property to set.
     * @param aValue The {@link CSSValueImpl} the given property should be set to.
     */
    protected void setPropertyValue(String aPropertyName, CSSValueImpl aValue) {
        // makeComputed writes its computed values through this method. It stores a declaration
        // that is not important and works until the read-only flag is set at the end.
        addNonOMProperty(aPropertyName, aValue, false);
    }

    /**
     * Sets the property to the specified value.
     * @param property The property to set.
     * @param aValue The {@link CSSValueImpl} the given property should be set to.
     */
    protected void setPropertyValue(CssProperty property, CSSValueImpl aValue) {
        setPropertyValue(property.toString(), aValue);
    }


    /**
     * Copies property from the source, which is presumed to come from a rule with the given {@link SpecificityImpl}.
     */
    @HideFromJs
    public void addStyleFromSpecificity(CSSStyleDeclarationImpl aSourceStyle, SpecificityImpl aSpecificity, Node anElement) {
        // Same as the overload below without a base URI. URL values are then resolved against the
        // element's base URI when an element is given.
        addStyleFromSpecificity(aSourceStyle, aSpecificity, (String)null, anElement);
    }

    /**
     * Internal variation for keeping track of applied rules.
     * @param aSourceStyle The source style.
     * @param aSpecificity The css selector specificity.
     * @param aBaseURI The base URI.
     * @param anElement The node element.
     */
    @HideFromJs
    public void addStyleFromSpecificity(CSSStyleDeclarationImpl aSourceStyle, SpecificityImpl aSpecificity, String aBaseURI, Node anElement) {
        // Only sources owned by an AbstractCSSRule are recorded. The identifier pairs the rule's
        // global id with the specificity passed in.
        if (aSourceStyle.getParentRule() instanceof AbstractCSSRule) {
            applyingRuleIdentifiers.add(RuleIdentifier.create(((AbstractCSSRule)aSourceStyle.getParentRule()).getGlobalRuleId(), aSpecificity));
        }

        Iterator<PropertyInterface> propertyIterator = aSourceStyle.getPropertyIterator();
        copyPendingSubstitutions(aSourceStyle);

        while (propertyIterator.hasNext()) {
            PropertyInterface p = propertyIterator.next();
            // Entries that are not NonOMProperty are expected to be Property instances and are
            // wrapped; any other type fails the cast.
            NonOMProperty property = (p instanceof NonOMProperty ? (NonOMProperty)p : new NonOMProperty((Property)p));

            // Important declarations are weighed with the specificity SpecificityImpl.important
            // derives from the rule's specificity; all others use the rule's specificity
            // unchanged.
            addPropertyWithSpecificity(property, property.isImportant() ? SpecificityImpl.important(aSpecificity) : aSpecificity, aBaseURI, anElement);
        }
    }

    /**
     * @return the applyingRuleIdentifiers
     */
    @HideFromJs
    public HashSet<RuleIdentifier> getApplyingRuleIdentifiers() {
        // Returns the live set, so a caller that changes it changes this style's record.
        return applyingRuleIdentifiers;
    }

    @HideFromJs
    public void setElementDependent() {
        // One-way switch; no method here resets it.
        elementDependent = true;
    }

    /**
     * @return the elementDependent
     */
    @HideFromJs
    public boolean isElementDependent() {
        return elementDependent;
    }

    /**
     * Adds all the properties of <code>other</code> to self, overwriting existing ones.
     *
     * @param aSourceStyle Additional style.
     */
    @Override
    @HideFromJs
    public void addStyle(CSSStyleDeclarationImpl aSourceStyle) {
        // Adds entries in the source's iteration order, each through addProperty. Later entries
        // overwrite earlier ones and no specificity is compared. Every source entry is cast to
        // Property.
        if (!isReadOnly() && aSourceStyle != null) {
            copyPendingSubstitutions(aSourceStyle);

            Iterator<PropertyInterface> propertyIterator = aSourceStyle.getPropertyIterator();
            while (propertyIterator.hasNext()) {
                addProperty((Property)propertyIterator.next());
            }
        }
    }

    /**
     * Adds the provided property to the style.
     * <p>
     * Expands shorthand properties.
     * @param aProperty Property to be added.
     */
    @HideFromJs
    public void addProperty(PropertyInterface aProperty) {
        // Null is ignored, so callers can pass the result of a lookup that found nothing.
        if (aProperty != null) {
            addProperty(new NonOMProperty(aProperty));
        }
    }

    /**
     * Adds the provided property to the style.
     * <p>
     * Expands shorthand properties.
     * @param aProperty Property to be added.
     */
    @HideFromJs
    public void addProperty(NonOMProperty aProperty) {
        // A shorthand is expanded and its longhands are stored from the last array slot to the
        // first, skipping null slots; a non-shorthand is stored as it is. Unlike
        // addPropertyWithSpecificity, the new value always replaces an existing one.
        if (isReadOnly()) {
            return;
        }

        NonOMProperty[] expandedProperties = expandShorthandProperty(aProperty, null);
        if (expandedProperties != null) {
            for (int i = expandedProperties.length - 1; i >= 0; i--) {
                if (expandedProperties[i] != null) {
                    addPropertyInternal(expandedProperties[i]);
                }
            }
        }
        else {
            addPropertyInternal(aProperty);
        }
    }

    /**
     * Adds the provided property without checking for shorthand expansion.
     * @param aProperty Property to be added.
     */
    @HideFromJs
    public final void addPropertyInternal(NonOMProperty aProperty) {
        // Stores after name normalization only. A column-break property that normalizes to null is
        // dropped. There is no read-only check, so callers must make it.
        NonOMProperty property = normalizeProperty(aProperty);

        if (property != null) {
            putProperty(property.getName(), property);
        }
    }

    /**
     * Logical-to-physical names that do not depend on direction. makeComputed copies each logical
     * declaration onto its physical target through moveLogicalPropertyValue before it reads
     * direction. Inline size and its limits are listed here because this table maps them to width
     * regardless of direction.
     */
    private static EnumMap<CssProperty, CssProperty> createBlockResolution() {
        EnumMap<CssProperty, CssProperty> map = new EnumMap<>(CssProperty.class);

        map.put(CssProperty.INSET_BLOCK_START, CssProperty.TOP);
        map.put(CssProperty.INSET_BLOCK_END, CssProperty.BOTTOM);

        map.put(CssProperty.MARGIN_BLOCK_START, CssProperty.MARGIN_TOP);
        map.put(CssProperty.MARGIN_BLOCK_END, CssProperty.MARGIN_BOTTOM);

        map.put(CssProperty.PADDING_BLOCK_START, CssProperty.PADDING_TOP);
        map.put(CssProperty.PADDING_BLOCK_END, CssProperty.PADDING_BOTTOM);

        map.put(CssProperty.BORDER_BLOCK_START_COLOR, CssProperty.BORDER_TOP_COLOR);
        map.put(CssProperty.BORDER_BLOCK_END_COLOR, CssProperty.BORDER_BOTTOM_COLOR);
        map.put(CssProperty.BORDER_BLOCK_START_STYLE, CssProperty.BORDER_TOP_STYLE);
        map.put(CssProperty.BORDER_BLOCK_END_STYLE, CssProperty.BORDER_BOTTOM_STYLE);
        map.put(CssProperty.BORDER_BLOCK_START_WIDTH, CssProperty.BORDER_TOP_WIDTH);
        map.put(CssProperty.BORDER_BLOCK_END_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH);

        map.put(CssProperty.BLOCK_SIZE, CssProperty.HEIGHT);
        map.put(CssProperty.INLINE_SIZE, CssProperty.WIDTH);
        map.put(CssProperty.MIN_BLOCK_SIZE, CssProperty.MIN_HEIGHT);
        map.put(CssProperty.MIN_INLINE_SIZE, CssProperty.MIN_WIDTH);
        map.put(CssProperty.MAX_BLOCK_SIZE, CssProperty.MAX_HEIGHT);
        map.put(CssProperty.MAX_INLINE_SIZE, CssProperty.MAX_WIDTH);

        return map;
    }

    /**
     * Each logical name maps to a pair: slot 0 is the target when direction is not rtl, slot 1
     * when it is. Example: margin-inline-start resolves to MARGIN_LEFT in left-to-right text and
     * to MARGIN_RIGHT when makeComputed finds the rtl direction code.
     */
    private static EnumMap<CssProperty, CssProperty[]> createInlineResolution() {
        EnumMap<CssProperty, CssProperty[]> map = new EnumMap<>(CssProperty.class);

        map.put(CssProperty.INSET_INLINE_START, new CssProperty[]{CssProperty.LEFT, CssProperty.RIGHT});
        map.put(CssProperty.INSET_INLINE_END, new CssProperty[]{CssProperty.RIGHT, CssProperty.LEFT});

        map.put(CssProperty.MARGIN_INLINE_START, new CssProperty[]{CssProperty.MARGIN_LEFT, CssProperty.MARGIN_RIGHT});
        map.put(CssProperty.MARGIN_INLINE_END, new CssProperty[]{CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_LEFT});

        map.put(CssProperty.PADDING_INLINE_START, new CssProperty[]{CssProperty.PADDING_LEFT, CssProperty.PADDING_RIGHT});
        map.put(CssProperty.PADDING_INLINE_END, new CssProperty[]{CssProperty.PADDING_RIGHT, CssProperty.PADDING_LEFT});

        map.put(CssProperty.BORDER_INLINE_START_COLOR, new CssProperty[]{CssProperty.BORDER_LEFT_COLOR, CssProperty.BORDER_RIGHT_COLOR});
        map.put(CssProperty.BORDER_INLINE_END_COLOR, new CssProperty[]{CssProperty.BORDER_RIGHT_COLOR, CssProperty.BORDER_LEFT_COLOR});
        map.put(CssProperty.BORDER_INLINE_START_STYLE, new CssProperty[]{CssProperty.BORDER_LEFT_STYLE, CssProperty.BORDER_RIGHT_STYLE});
        map.put(CssProperty.BORDER_INLINE_END_STYLE, new CssProperty[]{CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_LEFT_STYLE});
        map.put(CssProperty.BORDER_INLINE_START_WIDTH, new CssProperty[]{CssProperty.BORDER_LEFT_WIDTH, CssProperty.BORDER_RIGHT_WIDTH});
        map.put(CssProperty.BORDER_INLINE_END_WIDTH, new CssProperty[]{CssProperty.BORDER_RIGHT_WIDTH, CssProperty.BORDER_LEFT_WIDTH});

        map.put(CssProperty.BORDER_START_START_RADIUS, new CssProperty[]{CssProperty.BORDER_TOP_LEFT_RADIUS, CssProperty.BORDER_TOP_RIGHT_RADIUS});
        map.put(CssProperty.BORDER_START_END_RADIUS, new CssProperty[]{CssProperty.BORDER_TOP_RIGHT_RADIUS, CssProperty.BORDER_TOP_LEFT_RADIUS});
        map.put(CssProperty.BORDER_END_START_RADIUS, new CssProperty[]{CssProperty.BORDER_BOTTOM_LEFT_RADIUS, CssProperty.BORDER_BOTTOM_RIGHT_RADIUS});
        map.put(CssProperty.BORDER_END_END_RADIUS, new CssProperty[]{CssProperty.BORDER_BOTTOM_RIGHT_RADIUS, CssProperty.BORDER_BOTTOM_LEFT_RADIUS});

        return map;
    }

    /**
     * Normalize properties.
     * <p>
     * Update property names.
     * @param aName Name of the property to normalize.
     * @return Normalized name of the normalized property.
     */
    private String resolvePropertyName(String aName) {
        // Only names starting with -ro- or grid- are parsed. If CssPropertyToolkit recognizes such
        // a name, the enum's canonical string replaces it; otherwise the name is kept. All other
        // names pass through unchanged, including their case.
        String name = aName;
        if (name.startsWith("-ro-") || name.startsWith("grid-")) {
            CssProperty property = CssPropertyToolkit.parse(name, true, true);
            if (property != null) {
                name = property.toString();
            }
        }
        return name;
    }

    /**
     * Normalize properties.
     * <p>
     * Convert some property names and values.
     * @param aProperty Property to normalize.
     * @return Normalized <code>Property</code>.
     */
    private NonOMProperty normalizeProperty(NonOMProperty aProperty) {
        // The two column-break properties are not stored under their own names.
        // resolveBreakProperty folds them into break-before or break-after and may return null.
        // Every other property keeps its value and is copied only when its name changes, so the
        // common case returns the same object.
        CssProperty property = aProperty.getProperty();
        if (CssProperty.RO_COLUMN_BREAK_BEFORE.equals(property)) {
            return resolveBreakProperty(aProperty, true);
        }
        else if (CssProperty.RO_COLUMN_BREAK_AFTER.equals(property)) {
            return resolveBreakProperty(aProperty, false);
        }

        String propertyName = resolvePropertyName(aProperty.getName());
        NonOMProperty normalizedProperty = !aProperty.getName().equals(propertyName) ? aProperty.copy(propertyName, aProperty.getValue()) : aProperty;

        return normalizedProperty;
    }

    /**
     * Combines an incoming column-break value with the stored break-before or break-after entry.
     * With no stored entry, or one of code 2: incoming 333 gives column, 334 gives avoid, anything
     * else null. A stored 333 always gives page. A stored 334: incoming 333 gives column, anything
     * else null. Any other stored code gives null. A stored entry that is not a NonOMProperty
     * counts as absent. Null means nothing is stored.
     */
    private NonOMProperty resolveBreakProperty(NonOMProperty aProperty, boolean anIsBefore) {
        CssProperty property = anIsBefore ? CssProperty.BREAK_BEFORE : CssProperty.BREAK_AFTER;
        PropertyInterface existing = lookupProperty(property.toString());
        NonOMProperty existingProperty = (existing != null && (existing instanceof NonOMProperty)) ? (NonOMProperty)existing : null;

        if ((existingProperty == null) || (existingProperty.getNumericalStringValue() == 2)) {
            if (aProperty.getNumericalStringValue() == 2) {
                return null;
            }
            else if (aProperty.getNumericalStringValue() == 333) {
                return new NonOMProperty(property, "column");
            }
            else if (aProperty.getNumericalStringValue() == 334) {
                return new NonOMProperty(property, "avoid");
            }
        }
        else {
            if (existingProperty.getNumericalStringValue() == 333) {
                return new NonOMProperty(property, "page");
            }
            else if (existingProperty.getNumericalStringValue() == 334) {
                if (aProperty.getNumericalStringValue() == 2) {
                    return null;
                }
                else if (aProperty.getNumericalStringValue() == 333) {
                    return new NonOMProperty(property, "column");
                }
                else if (aProperty.getNumericalStringValue() == 334) {
                    return null;
                }
            }
            else if ((existingProperty.getNumericalStringValue() == 166)
                    || (existingProperty.getNumericalStringValue() == 164)) {
                return null;
            }
        }

        return null;
    }

    /**
     * Expands a shorthand property into multiple properties.
     * @param aProperty Shorthand {@link NonOMProperty} to resolve.
     * @param aSpecificity {@link SpecificityImpl}.
     * @return Array of single property styles, or <code>null</code> if the property is no shorthand.
     */
    private NonOMProperty[] expandShorthandProperty(NonOMProperty aProperty, SpecificityImpl aSpecificity) {
        // Returns the longhands of a shorthand, or null when the property is not a shorthand so
        // that the caller stores it directly. The all property has its own processor. Other
        // shorthands go through DefaultShortHandProcessor, unless CssValueSubstituter says their
        // value still needs substitution; placeholder longhands are then returned, and
        // aSpecificity decides which pending shorthand is remembered.
        if (aProperty.getProperty() == CssProperty.ALL) {
            return AllShortHandProcessor.resolveShortHandProperty(aProperty);
        }
        else {
            CssProperty property = CssPropertyToolkit.parse(aProperty);
            if (property == null) {
                return null;
            }

            CssProperty[] longhandPropertyNames = CssData.getLonghandPropertyNames(property);

            if (longhandPropertyNames != null) {
                if (CssValueSubstituter.requiresPendingSubstitution(property, aProperty.getValue())) {
                    return addPendingSubstitution(property, aProperty, longhandPropertyNames, aSpecificity);
                }
                else {
                    return DefaultShortHandProcessor.SHORTHAND_PROCESSOR.resolveShortHandProperty(aProperty);
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Remembers the shorthand declaration for substitution during makeComputed. It returns one
     * longhand per name, each holding the same placeholder value that names the shorthand. The
     * placeholders are returned whether or not the remembered entry was replaced; whether they
     * replace existing longhands is decided by the caller.
     */
    private NonOMProperty[] addPendingSubstitution(CssProperty aPropertyName, NonOMProperty aProperty, CssProperty aLonghandPropertyNames[],
            SpecificityImpl aSpecificity) {
        if (pendingSubstitutions == null) {
            pendingSubstitutions = new HashMap<>();
        }

        CssProperty propertyName = aPropertyName;

        PendingSubstitution sub = pendingSubstitutions.get(propertyName);
        // The stored entry is replaced unless it is strictly more specific. Of two declarations
        // with equal specificity, the later one is therefore remembered.
        if ((sub == null) || !sub.isMoreSpecific(aSpecificity)) {
            pendingSubstitutions.put(propertyName, new PendingSubstitution(propertyName, aProperty, aSpecificity));
        }
        else {
            propertyName = sub.getPropertyName();
        }

        NonOMProperty[] longhandProperties = new NonOMProperty[aLonghandPropertyNames.length];
        // Parsed as a function whose argument is the shorthand name, which isPendingPlaceholderOf
        // later compares exactly.
        CSSValueImpl value = new CSSValueImpl("-ro-pending-substitution(" + propertyName.toString() + ")");

        for (int i = 0; i < longhandProperties.length; i++) {
            longhandProperties[i] = new NonOMProperty(aLonghandPropertyNames[i], value);
        }

        return longhandProperties;
    }

    /**
     * Adding property with specificity internal.
     * @param aProperty The {@link NonOMProperty} to add.
     * @param aSpecificity The associated {@link SpecificityImpl}.
     * @param aBaseURI the base uri
     * @param anElement Am element.
     */
    void addPropertyWithSpecificity(NonOMProperty aProperty, SpecificityImpl aSpecificity, String aBaseURI, Node anElement) {
        // Same expansion as addProperty, but each resulting longhand must beat the stored
        // declaration in applyPreferredProperty instead of simply replacing it.
        if (aProperty == null || isReadOnly()) {
            return;
        }

        NonOMProperty[] expandedProperties = expandShorthandProperty(aProperty, aSpecificity);

        if (expandedProperties != null) {
            for (int i = expandedProperties.length - 1; i >= 0; i--) {
                NonOMProperty property = expandedProperties[i];
                if (property != null) {
                    applyPreferredProperty(property, aSpecificity, aBaseURI, anElement);
                }
            }
        }
        else {
            applyPreferredProperty(aProperty, aSpecificity, aBaseURI, anElement);
        }
    }

    /**
     * Internal processing.
     * @param aProperty The property to add.
     * @param aSpecificity The specificity.
     * @param aBaseURI The base URI.
     * @param anElement The element
     */
    private void applyPreferredProperty(NonOMProperty aProperty, SpecificityImpl aSpecificity, String aBaseURI, Node anElement) {
        // Decides whether an incoming declaration wins over the stored one of the same name. It
        // wins when nothing is stored. It also wins when both have the same importance and its
        // specificity is absent or at least equal, so the later of two equal declarations wins.
        // Failing that, it wins when its own compareTo ranks it above the stored one. Example:
        // stored normal (0,1,0), incoming normal (0,1,0) replaces it.
        NonOMProperty property = normalizeProperty(aProperty);

        if (property == null) {
            return;
        }

        PropertyInterface existing = getPropertyDeclarationRaw(property.getName());
        SpecificityImpl specificity = aSpecificity;
        // When the caller gives no specificity, one already carried by a PropertyContainer is
        // used.
        if (specificity == null && property instanceof PropertyContainer) {
            specificity = ((PropertyContainer)property).getSpecificity();
        }

        if ((existing == null) || ((property.isImportant() == existing.isImportant())
                && ((specificity == null) || (specificity.compareTo(((PropertyContainer)existing).getSpecificity()) >= 0)))
                || (property.compareTo(existing) > 0)) {
            // The winner is wrapped so that its specificity is stored with it. Later comparisons
            // here and in moveLogicalPropertyValue read the specificity back from the stored
            // entry.
            if ((specificity != null) && !(property instanceof PropertyContainer)) {
                property = new PropertyContainer(property, specificity);
            }

            // URLs are resolved only for values that won. They resolve against the given base URI
            // or, without one, against the element's base URI.
            if (((aBaseURI != null) || (anElement != null)) && property.getValue().hasUriValue()) {
                String anchor = (aBaseURI == null ? anElement.getBaseURI() : aBaseURI);
                property.setValue(property.getValue().resolveUrls(anchor));
            }
            addPropertyInternal(property);
        }
    }

    /**
     * Sets the property (name-value-priority) into the style.
     * @param aName The property name.
     * @param aValue The property value.
     * @param aPriority The priority.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setProperty(String aName, String aValue, String aPriority) throws DOMException {
        // The value text is trimmed and the priority string is handed to NonOMProperty. The result
        // goes through addProperty, so shorthands are expanded, no specificity is compared and a
        // read-only style ignores the call. A null value throws.
        addProperty(new NonOMProperty(aName, aValue.trim(), aPriority));
    }

    /**
     * Adds all the properties of <code>other</code> to self, unless there is a property of the same name already available.
     * @param aSourceStyle Additional style.
     */
    @Override
    @HideFromJs
    public void addMissingProperties(CSSStyleDeclarationImpl aSourceStyle) {
        // Fills in only names this style does not have yet, and a style never merges with itself.
        // Shorthands listed in SHORTHAND_PROPERTY_SET are expanded, and each longhand is added
        // only if absent, so a longhand already present beats the shorthand's part. Other entries
        // are added under their canonical name when absent and must be NonOMProperty instances.
        if (!isReadOnly() && aSourceStyle != null && aSourceStyle != this) {
            copyPendingSubstitutions(aSourceStyle);
            Iterator<PropertyInterface> propertyIterator = aSourceStyle.getPropertyIterator();

            while (propertyIterator.hasNext()) {
                PropertyInterface property = propertyIterator.next();
                final String propertyName = resolvePropertyName(property.getName());
                final CssProperty cssProperty = CssPropertyToolkit.parse(property);

                if ((cssProperty != null) && DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET.contains(cssProperty)) {
                    NonOMProperty[] expandedProperties = expandShorthandProperty(new NonOMProperty(property), null);
                    if (expandedProperties != null) {
                        for (int i = expandedProperties.length - 1; i >= 0; i--) {
                            NonOMProperty prop = normalizeProperty(expandedProperties[i]);
                            if (prop != null) {
                                String name = prop.getName();
                                if (!hasProperty(name)) {
                                    putProperty(name, prop);
                                }
                            }
                        }
                    }
                }
                else if (!hasProperty(propertyName)) {
                    putProperty(propertyName, normalizeProperty((NonOMProperty)property));
                }
            }
        }
    }

    /**
     * Runs the substitutions for every property of this style; makeComputed calls it before
     * deriving any other value. Custom properties themselves are left as written, and the pending
     * shorthands are handled after all longhands.
     */
    private void handleAllSubstitutions(Node anElement, StyleDependencyManager aDependencyManager) {
        boolean substitutionsRegistered = false;

        {
            // Color is resolved first.
            PropertyInterface property = getPropertyDeclarationSimple(CssProperty.COLOR);

            if (property != null) {
                substitutionsRegistered |= handleSubstitutionsInternal(property, anElement, aDependencyManager);
            }
        }

        for (Iterator<PropertyInterface> iter = getPropertyIterator(); iter.hasNext();) {
            PropertyInterface property = iter.next();

            if (!CssData.isCustomProperty(property.getName())) {
                substitutionsRegistered |= handleSubstitutionsInternal(property, anElement, aDependencyManager);
            }
        }

        // The single | keeps handlePendingSubstitutions running even when substitutionsRegistered
        // is already true. Either result marks the style element dependent.
        if (substitutionsRegistered | handlePendingSubstitutions(anElement, aDependencyManager)) {
            setElementDependent();
        }
    }

    /**
     * Merges the source's pending shorthands into this style. An entry for the same shorthand
     * overwrites this style's entry without comparing specificity. The PendingSubstitution objects
     * themselves are shared between the two maps.
     */
    protected void copyPendingSubstitutions(CSSStyleDeclarationImpl aSourceStyle) {
        if (aSourceStyle instanceof ComputedCSSStyleDeclaration) {
            HashMap<CssProperty, PendingSubstitution> subs = ((ComputedCSSStyleDeclaration)aSourceStyle).pendingSubstitutions;

            if (subs == null) {
                return;
            }

            if (pendingSubstitutions == null) {
                pendingSubstitutions = new HashMap<>();
            }

            pendingSubstitutions.putAll(subs);
        }
    }


    /**
     * Resolves each remembered shorthand: its stored declaration is substituted and expanded
     * again. The expanded values are written only into longhands that still carry this shorthand's
     * placeholder; a longhand later overwritten by another declaration keeps its value. The map is
     * cleared afterwards, and true is returned whenever at least one entry existed, whatever the
     * outcome.
     */
    @HideFromJs
    public boolean handlePendingSubstitutions(Node anElement, StyleDependencyManager aDependencyManager) {
        if ((pendingSubstitutions == null) || pendingSubstitutions.isEmpty()) {
            return false;
        }

        for (Iterator<PendingSubstitution> iter = pendingSubstitutions.values().iterator(); iter.hasNext();) {
            PendingSubstitution pendingSubstitution = iter.next();

            NonOMProperty property = pendingSubstitution.getProperty();
            CssProperty propertyName = pendingSubstitution.getPropertyName();

            boolean handled = handleSubstitutionsInternal(property, anElement, aDependencyManager);

            if (handled) {
                NonOMProperty[] expandedProperties = expandShorthandProperty(property, null);

                if (expandedProperties != null) {
                    for (NonOMProperty expandedProperty : expandedProperties) {
                        // The simple lookup may also return an inherited or default declaration.
                        // Only a declaration that still holds this shorthand's placeholder is
                        // changed.
                        PropertyInterface existingProperty = getPropertyDeclarationSimple(expandedProperty.getName());
                        // Placeholders that belong to another shorthand are left for that
                        // shorthand's entry.
                        if ((existingProperty != null) && isPendingPlaceholderOf(existingProperty, propertyName)) {
                            existingProperty.setValue(expandedProperty.getValue());
                        }
                    }
                }

                // Not expandable: treat as not handled.
                else {
                    handled = false;
                }
            }

            // On failure every longhand that still carries this shorthand's placeholder is reset to
            // "unset" and run through substitution again, so no placeholder text remains in the
            // computed style.
            if (!handled) {
                CssProperty[] longhandPropertyNames = CssData.getLonghandPropertyNames(propertyName);
                if (longhandPropertyNames != null) {
                    for (CssProperty longhandPropertyName : longhandPropertyNames) {
                        // Longhands are read raw here, so only this style's own entries are reset
                        // to unset and substituted again.
                        PropertyInterface longhandProperty = getPropertyDeclarationRaw(longhandPropertyName);
                        if (isPendingPlaceholderOf(longhandProperty, propertyName)) {
                            longhandProperty.setValue(new CSSValueImpl("unset"));
                            handleSubstitutionsInternal(longhandProperty, anElement, aDependencyManager);
                        }
                    }
                }
            }
        }

        // The map is dropped as a whole after the loop instead of removing entries one by one, so
        // the iterator is never disturbed.
        pendingSubstitutions = null;
        return true;
    }

    /**
     * Whether the property holds a pending-substitution placeholder whose argument equals the
     * shorthand's name exactly.
     */
    private static boolean isPendingPlaceholderOf(PropertyInterface aProperty, CssProperty aPropertyName) {
        // Matches only when the value is the placeholder function and its argument is a string
        // equal to the shorthand's name. A null value or any other function gives false.
        CSSValueImpl value = aProperty.getValue();
        if ((value == null) || !value.isFunction(PENDING_SUBSTITUTION_FUNCTION)) {
            return false;
        }
        CSSValueImpl arg = value.getFunctionParams();
        return (arg != null) && arg.isString() && aPropertyName.toString().equals(arg.getStringValue());
    }

    @HideFromJs
    public boolean handleSubstitutionsInternal(PropertyInterface aProperty, Node anElement, StyleDependencyManager aDependencyManager) {
        // Returns true only when the substituted text parses and is valid for this property under
        // the current validationMode, and then the value is replaced in place. Empty text, a parse
        // failure or an invalid value leave the property unchanged and give false.
        String replacementCss = CssValueSubstituter.computeSubstitutedCssText(aProperty, this, anElement, aDependencyManager);

        // The marker text reports that substitution cannot be done yet. The style is flagged
        // element dependent and false is returned.
        if (replacementCss == "[Substitution required, but not possible at the moment.]") {
            setElementDependent();
        }
        else if (!CSSParserToolkit.isEmpty(replacementCss)) {
            try {
                CSSValueImpl value = new CSSValueImpl(replacementCss);

                if (CssData.isValid(aProperty.getName(), value, validationMode)) {
                    aProperty.setValue(value);
                    return true;
                }
            }
            catch (Exception e) {
                // The replacement could not be parsed; the property is left unchanged.
            }
        }

        return false;
    }

    /**
     * Finalizes the property value according style attributes from the parent document.
     * @param anElement Element node the style is applying to.
     * @param aParentStyle Style parent attributes.
     * @param aDeduper Optional deduper applied to the property map once computed.
     * @param aDependencyManager The style dependency manager.
     */
    @HideFromJs
    public void makeComputed(Node anElement, ComputedCSSStyleDeclaration aParentStyle, Deduper aDeduper, StyleDependencyManager aDependencyManager) {
        // A computed style is final: a second call, even with another parent, changes nothing.
        if (readOnly) {
            return;
        }

        // Set first, because every lookup below that climbs the chain goes through this field.
        parentComputedStyle = aParentStyle;
        // When the parent is the initial default style, neither its container nor its validation
        // mode is taken. The root branch below builds a container and reads the mode from the
        // document.
        if ((aParentStyle != null) && (aParentStyle != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE)) {
            setRelativeUnitsContainer(parentComputedStyle.getRelativeUnitsContainer());
            validationMode = parentComputedStyle.validationMode;
        }

        // Only the element-bound branch below replaces this start value. Left as it is, the final
        // ro-display step takes the path that derives ro-display from display.
        short position = 335;
        // An element-less style has no element, a parent but no parent rule, and is not the
        // computed root. For it the whole value-resolution block is skipped. Only substitution,
        // logical-name mapping, the content check and ro-display are handled.
        boolean styleDeclarationIsElementLess = (anElement == null) && (aParentStyle != null) && (getParentRule() == null) && !isComputedRoot();

        // Substitutions come first, so every value read below is already substituted.
        handleAllSubstitutions(anElement, aDependencyManager);

        // Reset here; it is set again only if display is changed below.
        originalDisplayValue = 0;
        // The caches are filled from the property map. White-space alone is taken through
        // getComputedPropertyDeclaration, so an absent or inherit value takes the parent's
        // computed white-space. The replaced-element entry is read raw and stays null when it is
        // not declared here.
        displayProperty = getPropertyDeclarationSimpleDirect(CssProperty.DISPLAY);
        floatProperty = getPropertyDeclarationSimpleDirect(CssProperty.FLOAT);
        positionProperty = getPropertyDeclarationSimpleDirect(CssProperty.POSITION);
        contentProperty = getPropertyDeclarationSimpleDirect(CssProperty.CONTENT);
        whiteSpaceProperty = getComputedPropertyDeclaration(CssProperty.WHITE_SPACE);
        replacedElementProperty = getPropertyDeclarationRaw(CssProperty.RO_REPLACEDELEMENT);

        // Block-direction logical properties are mapped first, since they do not depend on
        // direction.
        for (Map.Entry<CssProperty, CssProperty> entry : LOGICAL_BLOCK_PROPERTY_NAME_RESOLUTION.entrySet()) {
            moveLogicalPropertyValue(entry.getKey(), entry.getValue());
        }

        // rtl is true when direction has code 226. offset then selects slot 1 of each inline pair
        // instead of slot 0.
        final boolean rtl = getPropertyDeclarationSimpleDirect(CssProperty.DIRECTION).isNumericalStringValue((short) 226);
        final int offset = (rtl ? 1 : 0);

        for (Map.Entry<CssProperty, CssProperty[]> entry : LOGICAL_INLINE_PROPERPTY_NAME_RESOLUTION.entrySet()) {
            moveLogicalPropertyValue(entry.getKey(), entry.getValue()[offset]);
        }
        // A content value with code 6 and primitive type 21 is replaced by none, keeping its
        // importance flag. The cache is updated to the new declaration.
        CSSValueImpl contentValue = contentProperty.getValue();
        if (contentValue.isNumericalStringValue((short) 6)
                && contentValue.getPrimitiveType() == 21) {

            contentProperty = new NonOMProperty(CssProperty.CONTENT, ComputedCSSStyleDeclarationStatics.VALUE_NONE, contentProperty.isImportant());
            addProperty(contentProperty);
        }

        // Everything up to the ro-display step runs only for styles tied to an element, a rule or
        // the root.
        if (!styleDeclarationIsElementLess) {
            // Color is captured before the border and column-rule steps below. Those steps copy it
            // into colors that are absent or are not a color.
            PropertyInterface color = getPropertyDeclarationSimpleDirect(CssProperty.COLOR);
            CSSValueImpl fontStyle = getPropertyDeclarationSimpleDirect(CssProperty.FONT_STYLE).getValue();
            CSSValueImpl fontStretch = getPropertyDeclarationSimpleDirect(CssProperty.FONT_STRETCH).getValue();
            CSSValueImpl fontFamily = getPropertyDeclarationSimpleDirect(CssProperty.FONT_FAMILY).getValue();

            // For properties that take numbers, calc() expressions are collapsed only when they
            // are absolute. Integer candidates whose result has SAC type 13 are stored as
            // integers; the rest are stored as numbers with the result's type. A non-absolute or
            // invalid result leaves the expression as written.
            for (CssProperty propertyName : CssData.getPropertyNamesNumberCandidate()) {
                PropertyInterface property = getPropertyDeclarationSimpleDirect(propertyName);
                if (property != null) {
                    CSSValueImpl value = property.getValue();
                    if (value.isCalcFunction()) {
                        CalcValue calc = new CalcValue(value.getFunctionParamsLexicalUnit(), (short) 9001, null,
                                CssData.isIntegerCandidate(propertyName) ? CalcValue.TYPE_SET_INTEGER : CalcValue.TYPE_SET_NUMBER, 96, 1, (byte) 2);
                        if (calc.isAbsolute()) {
                            CalcResult result = calc.resolve(0);
                            if (result.isValid()) {
                                if (result.getSACType() == 13) {
                                    setPropertyValue(propertyName, new CSSValueImpl(LexicalUnitImpl.createInteger(null, (int)result.getValue())));
                                }
                                else {
                                    setPropertyValue(propertyName, new CSSValueImpl(result.getValue(), result.getCSSType()));
                                }
                            }
                        }
                    }
                }
            }

            // Nonzero codes are handled in this branch: code 6 becomes VALUE_FONT_WEIGHT_NORMAL,
            // code 263 becomes VALUE_FONT_WEIGHT_BOLD, and any other code is derived from the
            // parent's weight. Code 0 goes to the number check in the else branch.
            CSSValueImpl fontWeight = getPropertyDeclarationSimpleDirect(CssProperty.FONT_WEIGHT).getValue();
            short computationState = fontWeight.getNumericalStringValue();

            if (computationState != 0) {
                if ((computationState == 6)) {
                    fontWeight = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_NORMAL;
                }
                else if ((computationState == 263)) {
                    fontWeight = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_BOLD;
                }
                else {
                    // Without a parent style the target stays at 400.
                    float target = 400.0f;

                    if (aParentStyle != null) {
                        // The parent's weight is already computed, so it is read as a plain float
                        // of type 1.
                        float current = aParentStyle.getPropertyDeclarationSimpleDirect(CssProperty.FONT_WEIGHT).getValue().getFloatValue(
                                (short) 1);
                        target = current;

                        // Trace with a parent weight of 600: lighter gives 400 and bolder gives
                        // 900. With 300, lighter gives 100 and bolder 400. Below 100, lighter
                        // keeps the parent's value; at 900 or above, bolder keeps it. Any other
                        // code falls to the default branch and keeps the parent's weight.
                        switch (computationState) {
                            case ((short)262): // lighter.
                                if (current < 100) {
                                    target = current;
                                }
                                else if (current < 350) {
                                    target = 100;
                                }
                                else if (current < 550) {
                                    target = 100;
                                }
                                else if (current < 750) {
                                    target = 400;
                                }
                                else if (current < 900) {
                                    target = 700;
                                }
                                else {
                                    target = 700;
                                }
                                break;

                            case ((short)264): // bolder.
                                if (current < 100) {
                                    target = 400;
                                }
                                else if (current < 350) {
                                    target = 400;
                                }
                                else if (current < 550) {
                                    target = 700;
                                }
                                else if (current < 750) {
                                    target = 900;
                                }
                                else if (current < 900) {
                                    target = 900;
                                }
                                else {
                                    target = current;
                                }
                                break;
                            default: // keep the parent's weight.
                        }
                    }
                    // Stored as a real number, so the computed weight is numeric even when the
                    // input was a keyword code.
                    fontWeight = new CSSValueImpl(LexicalUnitImpl.createReal(null, target));
                }

                setPropertyValue(CssProperty.FONT_WEIGHT, fontWeight);
            }
            else {
                if (computationState == 0) {
                    // Single number value: clamp it.
                    if (fontWeight.getPrimitiveType() == 1) {
                        // Example: 0.5 becomes 1 and 1200 becomes 1000. A weight from 1 to 1000 is
                        // left alone and nothing is written.
                        float floatWeight = fontWeight.getFloatValue((short) 1);

                        // 1000 is the largest value.
                        if (floatWeight < 1) {
                            fontWeight = new CSSValueImpl(LexicalUnitImpl.createReal(null, 1));

                            setPropertyValue(CssProperty.FONT_WEIGHT, fontWeight);
                        }
                        else if (floatWeight > 1000) {
                            fontWeight = new CSSValueImpl(LexicalUnitImpl.createReal(null, 1000));

                            setPropertyValue(CssProperty.FONT_WEIGHT, fontWeight);
                        }
                    }
                    else {
                        // Not a number: take the parent's value.

                        fontWeight = getPropertyDeclarationSimpleDirect(CssProperty.FONT_WEIGHT, true).getValue();

                        fontWeight.getNumericalStringValue();

                        // The lookup with true skips this level's own declaration, so the weight
                        // stored here comes from the parent chain or the defaults.
                        setPropertyValue(CssProperty.FONT_WEIGHT, fontWeight);
                    }
                }
            }

            // Runs before font size is resolved and uses the weight just computed. For the root
            // element the container is still null at this point, so the ex measure comes from the
            // document instead.
            resolveFontSizeAdjust(fontStyle, fontStretch, fontFamily, fontWeight, getPropertyDeclarationSimpleDirect(CssProperty.FONT_SIZE_ADJUST).getValue(), anElement);

            // Resolve font size.
            PropertyInterface fontSize = getPropertyDeclarationSimpleDirect(CssProperty.FONT_SIZE);
            // From here on, value holds this element's absolute font size. Every resolver below
            // receives it as the font-size override.
            CSSValueImpl value = resolveFontSize(fontSize, aParentStyle, fontFamily, fontWeight, fontStyle, fontStretch, styleDeclarationIsElementLess);

            // Set up the relative units container for the root element.
            if ((parentComputedStyle == ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE) && (anElement != null)) {
                Document document = anElement.getOwnerDocument();
                // The root line height is taken as declared, before it is made absolute further
                // down.
                CSSValueImpl rootLineHeight = getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);

                CSSStyledDocumentExposer cssDocument = null;
                if (document instanceof PSVIDocumentImplExtExposer) {
                    PSVIDocumentImplExtExposer extDocument = (PSVIDocumentImplExtExposer)document;
                    cssDocument = extDocument.getCSSStyledDocument();
                    // The root takes its validation mode from the document; descendants copy it
                    // from their parent in makeComputed.
                    validationMode = extDocument.getCssValidationMode();
                }
                setRelativeUnitsContainer(new RelativeUnitsContainer(value, rootLineHeight, cssDocument));

                // Some unit types need the container and are resolved once more.
                short type = fontSize.getValue().getPrimitiveType();
                boolean isRoCalc = fontSize.getValue().isCalcFunction();
                if (!isRoCalc) {
                    switch (type) {
                        case 9006:
                        case 9007:
                        case 9008:
                        case 9009:
                        case 9010:
                        case 9011:
                        case 9012:
                        case 9013:
                        case 9014:
                        case 9015:
                        case 9016:
                        case 9017:
                            isRoCalc = true;
                            break;
                        default:
                    }
                }

                // Do it again if needed.
                if (isRoCalc) {
                    value = resolveFontSize(fontSize, aParentStyle, fontFamily, fontWeight, fontStyle, fontStretch, styleDeclarationIsElementLess);
                    setRelativeUnitsContainer(new RelativeUnitsContainer(value, rootLineHeight, cssDocument));
                }
            }

            // Line height is resolved against this element's font size. The reference line height
            // is the parent's, or the initial style's when there is no parent.
            CSSValueImpl lineHeight = getPropertyDeclarationSimpleDirect(CssProperty.LINE_HEIGHT).getValue();
            CSSValueImpl parentLineHeight = null;

            if (aParentStyle != null) {
                parentLineHeight = aParentStyle.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
            }
            else if (ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE != null) {
                parentLineHeight = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
            }

            // Reduce relative line heights to absolute values.
            if (lineHeight.isRelativeLengthOrPercentage()) {
                // Relative lengths and percentages become absolute with this element's font
                // values. A plain number is not relative, so it stays as written.
                lineHeight = lineHeight.getAbsoluteLengthValue(
                        new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch, parentLineHeight, getRelativeUnitsContainer()));
                setPropertyValue(CssProperty.LINE_HEIGHT, lineHeight);
            }
            else if (lineHeight.isCalcFunction()) {
                CalcValue calc = new CalcValue(lineHeight.getFunctionParamsLexicalUnit(), (short) 17,
                        new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch, parentLineHeight, getRelativeUnitsContainer()),
                        CalcValue.TYPE_SET_PIXEL_AND_NUMBER, 96, 1, (byte) 1);
                // A percentage calc() is resolved against the font size read as a float of type 5;
                // any other calc() needs no base and resolves against 0.
                CalcResult result = calc.isPercentage() ? calc.resolve(value.getFloatValue((short) 5)) : calc.resolve(0);
                if (result.isValid()) {
                    lineHeight = new CSSValueImpl(result.getValue(), result.getCSSType());
                    setPropertyValue(CssProperty.LINE_HEIGHT, lineHeight);
                }
            }

            // Make anchor marker font size absolute
            resolveFontSize(getPropertyDeclarationSimpleDirect(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE), aParentStyle, fontFamily, fontWeight, fontStyle, fontStretch,
                    styleDeclarationIsElementLess);

            // Background position.
            CSSValueImpl backgroundPosition = getPropertyDeclarationSimpleDirect(CssProperty.BACKGROUND_POSITION).getValue();
            boolean changedPosition = false;
            // Each comma-separated layer is checked separately and rebuilt only if one of its
            // items was a relative length. Example: layers 1em 2px and 0 0 give count 2; the first
            // layer becomes absolute, the second is kept, and the whole value is stored again as a
            // comma list. A value without commas counts as one layer.
            int count = Math.max(backgroundPosition.getSubListCount(CSSValueImpl.DelimiterType.COMMA), 1);
            CSSValueImpl[] newPositions = new CSSValueImpl[count];

            for (int i = 0; i < count; i++) {
                CSSValueImpl sub = (count > 1
                        ? new CSSValueImpl(backgroundPosition.getSubList(i, CSSValueImpl.DelimiterType.COMMA).toArray(), false)
                        : backgroundPosition);

                boolean changed = false;
                int valueCount = getValueCount(sub);
                CSSValueImpl[] values = new CSSValueImpl[valueCount];

                for (int j = 0; j < valueCount; j++) {
                    CSSValueImpl v = getValueItem(sub, j);

                    if (v.isRelativeLength()) {
                        v = v.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                getRelativeUnitsContainer()));
                        changed = true;
                    }
                    values[j] = v;
                }

                if (changed) {
                    newPositions[i] = new CSSValueImpl(values, false);
                    changedPosition = true;
                }
                else {
                    newPositions[i] = sub;
                }
            }

            if (changedPosition) {
                if (count == 1) {
                    setPropertyValue(CssProperty.BACKGROUND_POSITION, newPositions[0]);
                }
                else {
                    CSSValueImpl newValue = new CSSValueImpl(newPositions, true);

                    setPropertyValue(CssProperty.BACKGROUND_POSITION, newValue);
                }
            }

            CSSValueImpl backgroundRepeat = getPropertyDeclarationSimpleDirect(CssProperty.BACKGROUND_REPEAT).getValue();
            boolean changedRepeat = false;
            ArrayList<CSSValueImpl> newRepeats = new ArrayList<>();

            // Each layer that holds a single value is widened to a two-value pair by
            // getRepeatShorthandValue, while layers with two values are kept. getSubList returning
            // null means the whole value is one item. Example: one single-value layer and one pair
            // give a list of two pairs.
            count = Math.max(backgroundRepeat.getSubListCount(CSSValueImpl.DelimiterType.COMMA), 1);

            for (int i = 0; i < count; i++) {
                CSSValueImpl.CSSValueSubList sub = backgroundRepeat.getSubList(i, CSSValueImpl.DelimiterType.COMMA);

                // No sub list: a single value.
                if (sub == null) {
                    newRepeats.add(getRepeatShorthandValue(backgroundRepeat));
                    changedRepeat = true;
                }
                else if (sub.length() > 1) {
                    newRepeats.add(new CSSValueImpl(sub.toArray(), false));
                }
                else {
                    newRepeats.add(getRepeatShorthandValue(sub.get(0)));
                    changedRepeat = true;
                }
            }

            if (changedRepeat) {
                // Stored as a comma list whenever any layer was widened, even when there is only
                // one layer.
                CSSValueImpl newValue = new CSSValueImpl(newRepeats.toArray(new CSSValueImpl[newRepeats.size()]), true);
                setPropertyValue(CssProperty.BACKGROUND_REPEAT, newValue);
            }

            // Border colours.
            for (int i = 0; i < 5; i++) {
                // Five border colors are checked in the order of
                // ComputedCSSStyleDeclarationStatics. A color is replaced by a copy of the color
                // declaration when it is absent, when it is the fifth entry with code 161, or when
                // it is neither a color nor the text rodefault.
                String name = ComputedCSSStyleDeclarationStatics.COMPUTION_COLOR_NAMES[i].toString();
                PropertyInterface value2 = getPropertyDeclarationDefaulted(name);

                CSSValueImpl borderColor = (value2 != null ? value2.getValue() : null);

                if ((borderColor == null) || ((i == 4) && borderColor.isNumericalStringValue((short) 161))
                        || (!borderColor.isColor() && !borderColor.getCssText().equalsIgnoreCase("rodefault"))) {
                    addProperty(color.copy(name, color.getValue()));
                }
            }

            // Border widths.
            for (int i = 0; i < 5; i++) {
                // A border whose style has code 1 gets code 1 passed as its width type, which
                // resolveBorderWidth turns into 0. Otherwise the width's own code decides.
                short style = getPropertyDeclarationSimpleDirect(ComputedCSSStyleDeclarationStatics.COMPUTION_STYLE_NAMES[i]).getValue().getNumericalStringValue();

                PropertyInterface borderWidth = getPropertyDeclarationDefaulted(ComputedCSSStyleDeclarationStatics.COMPUTION_WIDTH_NAMES[i].toString());
                short type;
                if (style == 1) {
                    type = 1;
                }
                else {
                    type = borderWidth.getValue().getNumericalStringValue();
                }

                resolveBorderWidth(borderWidth, type, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight);
            }

            CSSValueImpl borderSpacing = getPropertyDeclarationSimpleDirect(CssProperty.BORDER_SPACING).getValue();
            boolean changedSpacing = false;
            CSSValueImpl borderSpacingX, borderSpacingY;

            // A single spacing value stands for both axes and is always stored back as an X and Y
            // pair. In a pair, each item is made absolute when it is relative.
            if (borderSpacing.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
                borderSpacingX = (CSSValueImpl)borderSpacing.item(0);
                borderSpacingY = (CSSValueImpl)borderSpacing.item(1);
            }
            else {
                borderSpacingX = borderSpacing;
                borderSpacingY = borderSpacing;
                changedSpacing = true;
            }

            if (borderSpacingX.isRelativeLength()) {
                borderSpacingX =
                        borderSpacingX.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                getRelativeUnitsContainer()));
                changedSpacing = true;
            }

            if (borderSpacingY.isRelativeLength()) {
                borderSpacingY =
                        borderSpacingY.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                getRelativeUnitsContainer()));
                changedSpacing = true;
            }

            if (changedSpacing) {
                setPropertyValue(CssProperty.BORDER_SPACING, new CSSValueImpl(borderSpacingX, borderSpacingY));
            }

            // Resolve clip.
            CSSValueImpl clip = getPropertyDeclarationSimpleDirect(CssProperty.CLIP).getValue();
            // A clip value of primitive type 24 has its lengths made absolute.
            if (clip.getPrimitiveType() == 24) {
                setPropertyValue(CssProperty.CLIP, clip.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch,
                        lineHeight, getRelativeUnitsContainer())));
            }

            // Position.
            if (positionProperty.getValue().getPrimitiveType() == 32767) {
                // A position value of primitive type 32767 is read as text: running gives 338 and
                // anything else 335. Other values use their code directly.
                if (positionProperty.getValue().getStringValue().equals("running")) {
                    position = 338;
                }
                else {
                    position = 335;
                }
            }
            else {
                position = positionProperty.getNumericalStringValue();
            }

            // For any position other than 335 and 338, the four inset directions are checked.
            // Values of type 2 or code 2, and calc() values, stay as they are. Relative lengths
            // become absolute and any other non-length becomes auto. The values are collected only
            // for code 336, which the offsets below need.
            if ((position != 335) && (position != 338)) {
                CSSValueImpl[] values = ((position == 336) ? new CSSValueImpl[ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length] : null);
                for (int i = 0; i < ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length; i++) {
                    String name = ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS[i].toString();
                    CSSValueImpl value2 = getPropertyDeclarationDefaulted(name).getValue();

                    if ((value2.getPrimitiveType() != 2) && (value2.getNumericalStringValue() != 2) && !value2.isCalcFunction()) {

                        if (value2.isLength()) {
                            if (value2.isRelativeLength()) {
                                value2 =
                                        value2.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch,
                                                lineHeight, getRelativeUnitsContainer()));
                                setPropertyValue(name, value2);
                            }
                        }
                        else {
                            value2 = CSSStyleDeclarationImplStatics.VALUE_AUTO;
                            setPropertyValue(name, value2);
                        }
                    }

                    if (position == 336) {
                        values[i] = value2;
                    }
                }

                // For code 336, the indices follow POSITION_DIRECTIONS as used here: 0 top, 1
                // right, 2 bottom, 3 left. Horizontally, if both sides have code 2, both become 0.
                // If left is set and right has code 2, or direction is not rtl, right becomes the
                // negated left; otherwise left becomes the negated right. Example: left 10px with
                // right code 2 gives right -10px.
                if (position == 336) {
                    // Resolve left and right.
                    short leftValue = values[3].getNumericalStringValue();
                    short rightValue = values[1].getNumericalStringValue();

                    if ((leftValue == 2) && (rightValue == 2)) {
                        setPropertyValue(CssProperty.LEFT, ComputedCSSStyleDeclarationStatics.VALUE_0);
                        setPropertyValue(CssProperty.RIGHT, ComputedCSSStyleDeclarationStatics.VALUE_0);
                    }
                    else if ((leftValue != 2) && ((rightValue == 2)
                            || !getPropertyDeclarationSimpleDirect(CssProperty.DIRECTION).isNumericalStringValue((short) 226))) {
                        setPropertyValue(CssProperty.RIGHT, resolveRelativeValue(values[3], fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                getRelativeUnitsContainer()).getScaledValue(-1));
                    }
                    else {
                        setPropertyValue(CssProperty.LEFT, resolveRelativeValue(values[1], fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                getRelativeUnitsContainer()).getScaledValue(-1));
                    }

                    // Resolve top and bottom.
                    leftValue = values[0].getNumericalStringValue();
                    rightValue = values[2].getNumericalStringValue();

                    // Vertically, top always wins: a set top makes bottom the negated top. If only
                    // bottom is set, top becomes the negated bottom, and if both have code 2, both
                    // become 0.
                    if (leftValue == 2) {
                        if (rightValue == 2) {
                            setPropertyValue(CssProperty.TOP, ComputedCSSStyleDeclarationStatics.VALUE_0);
                            setPropertyValue(CssProperty.BOTTOM, ComputedCSSStyleDeclarationStatics.VALUE_0);
                        }
                        else {
                            setPropertyValue(CssProperty.TOP, resolveRelativeValue(values[2], fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                    getRelativeUnitsContainer()).getScaledValue(-1));
                        }
                    }
                    else {
                        setPropertyValue(CssProperty.BOTTOM, resolveRelativeValue(values[0], fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight,
                                getRelativeUnitsContainer()).getScaledValue(-1));
                    }
                }
            }

            // Adjust the display value.
            short display = displayProperty.getValue().getNumericalStringValue();
            // Display code 1 skips every adjustment, including float blockification.
            if (display != 1) {
                // Block-level content, meaning URI or html-type content or a replaced element,
                // turns code 235 into block and codes 236 to 244 into inline.
                if (isBlockLevelContent(anElement)) {
                    originalDisplayValue = display;

                    switch (display) {
                        case 235:
                            displayProperty = new NonOMProperty(CssProperty.DISPLAY, "block", displayProperty.isImportant());
                            addProperty(displayProperty);
                            break;

                        case 236:
                        case 237:
                        case 238:
                        case 239:
                        case 240:
                        case 241:
                        case 242:
                        case 243:
                        case 244:
                            displayProperty = new NonOMProperty(CssProperty.DISPLAY, "inline", displayProperty.isImportant());
                            addProperty(displayProperty);
                            break;
                        default: // Other values stay unchanged.
                    }
                }

                // Is floated.
                boolean isFloat = false;

                // Positions 337 and 179 force float to none and still count as floated, so display
                // is blockified. For other positions, logical float and clear values are first
                // mapped to physical sides. The element then counts as floated when float says so,
                // when it is the document root, or when the parent's display code is 245 to 248.
                if ((position != 337) && (position != 179)) {
                    swapFloatDirection(floatProperty, rtl);
                    swapFloatDirection(getPropertyDeclarationSimpleDirect(CssProperty.CLEAR), rtl);

                    // Floated as is.
                    if (floatProperty.getValue().isFloated()) {
                        isFloat = true;
                    }
                    // Root is implicitly floated.
                    else if (isChildOfDocument(anElement)) {
                        isFloat = true;
                    }
                    // Children of certain container displays are floated implicitly.
                    else if (aParentStyle != null) {
                        switch (aParentStyle.displayProperty.getNumericalStringValue()) {
                            case 245:
                            case 246:
                            case 247:
                            case 248:
                                isFloat = true;
                                break;
                            default:
                                // nothing.
                        }
                    }
                }
                else {
                    floatProperty = new NonOMProperty(CssProperty.FLOAT, ComputedCSSStyleDeclarationStatics.VALUE_NONE, floatProperty.isImportant());
                    addProperty(floatProperty);
                    isFloat = true;
                }

                // Floated: blockify the display.
                if (isFloat) {
                    // display still holds the code read before the content step, so both steps
                    // switch on the original code. Example: code 240 on a floated replaced element
                    // first becomes inline, then block. Code 235 becomes block in the content step
                    // and is not in this list.
                    originalDisplayValue = display;

                    switch (display) {
                        case 230:
                        case 233:
                        case 234:
                        case 237:
                        case 238:
                        case 239:
                        case 240:
                        case 241:
                        case 242:
                        case 243:
                        case 244:
                            displayProperty = new NonOMProperty(CssProperty.DISPLAY, ComputedCSSStyleDeclarationStatics.VALUE_BLOCK, displayProperty.isImportant());
                            addProperty(displayProperty);
                            break;

                        case 236:
                            displayProperty = new NonOMProperty(CssProperty.DISPLAY, ComputedCSSStyleDeclarationStatics.VALUE_TABLE, displayProperty.isImportant());
                            addProperty(displayProperty);
                            break;

                        case 246:
                            displayProperty = new NonOMProperty(CssProperty.DISPLAY, ComputedCSSStyleDeclarationStatics.VALUE_FLEX, displayProperty.isImportant());
                            addProperty(displayProperty);
                            break;

                        case 248:
                            displayProperty = new NonOMProperty(CssProperty.DISPLAY, ComputedCSSStyleDeclarationStatics.VALUE_GRID, displayProperty.isImportant());
                            addProperty(displayProperty);
                            break;
                        default:
                    }
                }
            }

            // Resolve relative lengths of the size properties.
            for (int i = 0; i < ComputedCSSStyleDeclarationStatics.SIZE_NAMES.length; i++) {
                // Size properties listed in the statics have their relative lengths made absolute
                // with this element's font values.
                CSSValueImpl size = getPropertyDeclarationSimpleDirect(ComputedCSSStyleDeclarationStatics.SIZE_NAMES[i]).getValue();

                if (size.isRelativeLength()) {
                    setPropertyValue(ComputedCSSStyleDeclarationStatics.SIZE_NAMES[i], size.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value,
                            fontWeight, fontStyle, fontStretch, lineHeight, getRelativeUnitsContainer())));
                }
            }

            // Letter spacing calc().
            CSSValueImpl letterSpacing = getPropertyDeclarationSimpleDirect(CssProperty.LETTER_SPACING).getValue();

            // Only an absolute calc() is collapsed; one that is not absolute stays as written.
            if (letterSpacing.isCalcFunction()) {
                CalcValue calc = new CalcValue(letterSpacing.getFunctionParamsLexicalUnit(), (short) 17,
                        new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight, getRelativeUnitsContainer()),
                        CalcValue.TYPE_SET_PIXEL, 96, 1, (byte) 2);
                CalcResult result = calc.isAbsolute() ? calc.resolve(0) : null;

                if ((result != null) && result.isValid()) {
                    CSSValueImpl resolvedValue = new CSSValueImpl(result.getValue(), result.getCSSType());
                    setPropertyValue(CssProperty.LETTER_SPACING, resolvedValue);
                }

            }

            CSSValueImpl verticalAlign = getPropertyDeclarationSimpleDirect(CssProperty.VERTICAL_ALIGN).getValue();
            // A percentage is resolved with the line height placed in the font-size slot, and a
            // relative length with the font size. Nothing happens when line height is not a length
            // or percentage.
            if (verticalAlign.isRelativeLengthOrPercentage() && lineHeight.isLengthOrPercentage()) {
                setPropertyValue(CssProperty.VERTICAL_ALIGN, verticalAlign.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily,
                        verticalAlign.isPercentage() ? lineHeight : value, fontWeight, fontStyle, fontStretch,
                        lineHeight, getRelativeUnitsContainer())));
            }

            CSSValueImpl wordSpacing = getPropertyDeclarationSimpleDirect(CssProperty.WORD_SPACING).getValue();
            // Code 6 becomes 0; otherwise only relative lengths are made absolute.
            if (wordSpacing.isNumericalStringValue((short) 6)) {
                setPropertyValue(CssProperty.WORD_SPACING, ComputedCSSStyleDeclarationStatics.VALUE_0);
            }
            else {
                if (wordSpacing.isRelativeLength()) {
                    setPropertyValue(CssProperty.WORD_SPACING, wordSpacing.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, fontFamily, value, fontWeight,
                            fontStyle, fontStretch, lineHeight, getRelativeUnitsContainer())));
                }
            }

            // Column-rule and change-bar widths follow the border-width rules, using their own
            // codes as the type. A column-rule color that is not a color is replaced by a copy of
            // color.
            PropertyInterface existing = getPropertyDeclarationSimpleDirect(CssProperty.COLUMN_RULE_WIDTH);
            resolveBorderWidth(existing, existing.getValue().getNumericalStringValue(), fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight);

            existing = getPropertyDeclarationSimpleDirect(CssProperty.COLUMN_RULE_COLOR);
            if ((existing == null) || !existing.getValue().isColor()) {
                addProperty(color.copy(CssProperty.COLUMN_RULE_COLOR.toString(), color.getValue()));
            }

            existing = getPropertyDeclarationSimpleDirect(CssProperty.RO_CHANGE_BAR_WIDTH);
            resolveBorderWidth(existing, existing.getValue().getNumericalStringValue(), fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight);

            // Resolve justify-items.
            resolveJustifyItems(aParentStyle);

            // Drop the shorthand properties.
            removeProperties(DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET.toArray(new CssProperty[DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET.size()]));

            // Final sweep: every non-custom value, or each item of a list, has remaining relative
            // lengths made absolute and functions resolved. Changes are collected first and
            // written after the loop, because setPropertyValue writes to the map being iterated.
            Iterator<PropertyInterface> propIter = getPropertyIterator();
            Map<String, CSSValueImpl> newLonghands = new HashMap<>();

            while (propIter.hasNext()) {
                PropertyInterface property = propIter.next();
                
                CSSValueImpl value2 = property.getValue();
                CSSValueImpl newValue = null;

                if (CssData.isCustomProperty(property.getName())) {
                    continue;
                }

                if (value2.isValueList()) {
                    newValue = resolveValueListRelativeUnits(value2, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight, getRelativeUnitsContainer());
                }
                else {
                    newValue = resolveRelativeValue(value2, fontFamily, value, fontWeight, fontStyle, fontStretch, lineHeight, getRelativeUnitsContainer());
                }

                // An unchanged value comes back as the same instance, so identity tells which
                // properties need rewriting.
                if ((newValue != null) && (newValue != value2)) {
                    newLonghands.put(property.getName(), newValue);
                }
            }

            for (Iterator<Map.Entry<String, CSSValueImpl>> iter = newLonghands.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, CSSValueImpl> entry = iter.next();
                setPropertyValue(entry.getKey(), entry.getValue());
            }
        }

        // Running elements get ro-display none.
        if (position == 338) {
            // A running element gets ro-display none. Only the cache holds it; the property map is
            // not changed.
            roDisplayProperty = new NonOMProperty(CssProperty.RO_DISPLAY, new CSSValueImpl("none"));
        }
        else {
            roDisplayProperty = getPropertyDeclarationSimpleDirect(CssProperty.RO_DISPLAY);

            // Without a declared ro-display, or with code 2, ro-display becomes a copy of the
            // final display value. This too lives only in the cache, so
            // getPropertyDeclarationSimple returns it while raw lookups do not.
            if ((roDisplayProperty == null) || roDisplayProperty.getValue().isNumericalStringValue((short) 2)) {
                CSSValueImpl roDisplayValue = displayProperty.getValue();
                CSSValueImpl extRoDisplayValue = new CSSValueImpl(roDisplayValue);

                roDisplayProperty = new NonOMProperty(CssProperty.RO_DISPLAY, extRoDisplayValue);
            }
        }

        // From here on, the mutators that check the flag ignore calls.
        markReadOnly();

        if (aDeduper != null) {
            // The deduper works on the finished property map.
            aDeduper.dedupe(_properties);
        }
    }

    /**
     * Handles a justify-items value that is a single item with code 468. If any item of the
     * parent's value has code 468, the parent's whole value is taken over; otherwise, or without a
     * parent, the value becomes VALUE_NORMAL. Example: a parent value of two items, one with code
     * 468, passes both items down.
     */
    private void resolveJustifyItems(ComputedCSSStyleDeclaration aParentStyle) {
        CSSValueImpl justifyItemsValue = getPropertyDeclarationSimpleDirect(CssProperty.JUSTIFY_ITEMS).getValue();
        if (justifyItemsValue.getItemCount() == 1 && justifyItemsValue.getItemAt(0).getNumericalStringValue() == 468) {
            boolean resolved = true;
            if (aParentStyle != null) {
                CSSValueImpl parentJustifyItems = aParentStyle.getPropertyDeclarationSimpleDirect(CssProperty.JUSTIFY_ITEMS).getValue();
                int count = parentJustifyItems.getItemCount();
                boolean inheritElseNormal = false;
                for (int i = 0; i < count; i++) {
                    if (parentJustifyItems.getItemAt(i).getNumericalStringValue() == 468) {
                        inheritElseNormal = true;
                        break;
                    }
                }
                if (inheritElseNormal) {
                    setPropertyValue(CssProperty.JUSTIFY_ITEMS, parentJustifyItems);
                    resolved = false;
                }
            }
            if (resolved) {
                setPropertyValue(CssProperty.JUSTIFY_ITEMS, ComputedCSSStyleDeclarationStatics.VALUE_NORMAL);
            }
        }
    }

    /**
     * Only code 491 is resolved. The ex measure for a font size of 1 comes from the container or,
     * for a root that has none yet, from the document. A positive result is stored as a number of
     * type 1. Without a source it stays -1 and nothing is written. A container without a document
     * gives 0.5.
     */
    private void resolveFontSizeAdjust(CSSValueImpl aFontStyle, CSSValueImpl aFontStretch, CSSValueImpl aFontFamily, CSSValueImpl aFontWeight, CSSValueImpl aFontSizeAdjust, Node anElement) {
        if (aFontSizeAdjust.getNumericalStringValue() == 491) {
            float value = -1;
            if (getRelativeUnitsContainer() != null) {
                value = getRelativeUnitsContainer().getExUnit(aFontFamily, UNIT_ONE_VALUE, aFontWeight, aFontStyle, aFontStretch);
            }
            else if (anElement != null) {
                Document document = anElement.getOwnerDocument();

                if (document instanceof PSVIDocumentImplExtExposer) {
                    CSSStyledDocumentExposer styledDocument = ((PSVIDocumentImplExtExposer)document).getCSSStyledDocument();
                    if (styledDocument != null) {
                        value = styledDocument.getExUnit(aFontFamily, UNIT_ONE_VALUE, aFontWeight, aFontStyle, aFontStretch);
                    }
                }
            }

            if (value > 0) {
                setPropertyValue(CssProperty.FONT_SIZE_ADJUST, new CSSValueImpl(value, (short) 1));
            }
        }
    }

    /**
     * Returns this element's absolute font size and writes it back unless anElementLess. calc()
     * and relative values resolve against the parent, or the initial style without one, with no
     * font-size override so the resolver reads the parent's size. Codes 251 to 256 map to fixed
     * sizes, 257 and 258 step through the size table, and any other code gives medium. Only a null
     * property returns null.
     */
    private CSSValueImpl resolveFontSize(PropertyInterface aFontSizeProperty, ComputedCSSStyleDeclaration aParentStyle, CSSValueImpl aFontFamily, CSSValueImpl aFontWeight,
            CSSValueImpl aFontStyle, CSSValueImpl aFontStretch, boolean anElementLess) {
        CSSValueImpl result = null;

        if (aFontSizeProperty == null) {
            return result;
        }

        CSSValueImpl value = aFontSizeProperty.getValue();

        if (value.isCalcFunction()) {
            ComputedCSSStyleDeclaration style = (aParentStyle != null ? aParentStyle : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE);

            CSSValueImpl parentLineHeight = style.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
            CalcValue calc = new CalcValue(value.getFunctionParamsLexicalUnit(), (short) 17,
                    new StyleDeclarationRelativeResolver(style, aFontFamily, null, aFontWeight, aFontStyle, aFontStretch, parentLineHeight, getRelativeUnitsContainer()),
                    CalcValue.TYPE_SET_PIXEL, 96, 1, (byte) 1);
            // A percentage calc() uses the parent's font size, read as type 5, as its base.
            CalcResult calcResult = calc.isPercentage() ? calc.resolve(
                    style.getPropertyDeclarationDefaulted(aFontSizeProperty.getName()).getValue().getFloatValue((short) 5)) : calc.resolve(0);

            if (calcResult.isValid()) {
                value = new CSSValueImpl(calcResult.getValue(), calcResult.getCSSType());
                addProperty(aFontSizeProperty.copy(aFontSizeProperty.getName(), value));
            }
        }

        if (!value.isAbsoluteLength()) {
            if (value.isRelativeLengthOrPercentage()) {
                ComputedCSSStyleDeclaration style = (aParentStyle != null ? aParentStyle : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE);

                CSSValueImpl parentLineHeight = style.getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
                result =
                        value.getAbsoluteLengthValue(
                                new StyleDeclarationRelativeResolver(style, aFontFamily, null, aFontWeight, aFontStyle, aFontStretch, parentLineHeight, getRelativeUnitsContainer()));
            }
            else {
                short numericalStringValue = value.getNumericalStringValue();
                switch (numericalStringValue) {
                    // Names.
                    case 251:
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_SMALL;
                        break;
                    case 252:
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_SMALL;
                        break;
                    case 253:
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_SMALL;
                        break;
                    case 254:
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_LARGE;
                        break;
                    case 255:
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_LARGE;
                        break;
                    case 256:
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_LARGE;
                        break;

                    // Relative to parent size.
                    case 257:
                    case 258:
                        // Without a parent style the initial style's font size is the base.
                        boolean smaller = numericalStringValue == 257;

                        // Parent size.
                        ComputedCSSStyleDeclaration style = (aParentStyle != null ? aParentStyle : ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE);
                        CSSValueImpl parentSizeValue = style.getPropertyDeclarationSimpleDirect(CssProperty.FONT_SIZE).getValue();
                        // The parent size is read as a float of type 9 and compared with the
                        // VALUES_FONTSIZE_NUM entries.
                        float parentSize = parentSizeValue.getFloatValue((short) 9);

                        // Find lower array entry.
                        int lower = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1;
                        // lower ends at the largest entry not above the parent size, or at -1 when
                        // the size is below the first entry. The scan expects the table in
                        // ascending order.
                        for (; ((lower >= 0) && (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[lower] > parentSize)); --lower) {
                            ;
                        }

                        // Neighbouring array entry.
                        int upper = lower + (smaller ? -1 : 1);

                        // Sanity check.
                        if ((upper < 0) || (upper >= ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length) || (((upper >= ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1) && (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length
                                - 1] != parentSize)))
                                || (((lower < 0) || ((lower >= ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1) && ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length
                                        - 1] != parentSize)))) {
                            // Outside the table, above its last entry, or with the neighbour out
                            // of range, the parent size is scaled instead: by 0.85 for smaller or
                            // 1.20 for larger. Example: a parent size of 100 beyond the last entry
                            // gives 120 for larger.
                            result = parentSizeValue.getScaledValue(smaller ? 0.85f : 1.20f);
                        }
                        // Exact entry in array - take the next index.
                        else if (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[lower] == parentSize) {
                            // An exact match moves one table step, to the neighbouring fixed
                            // value.
                            result = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE[upper];
                        }
                        else {
                            // Between two entries, the neighbouring pair is interpolated in
                            // proportion. Example with entries 9, 10 and 12 and a parent size of
                            // 11 asking for smaller: lower is the 10 and upper the 9, so 9 + (10 -
                            // 9) * (11 - 10) / (12 - 10) gives 9.5, stored as points.
                            float lowerSize = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[upper];
                            float higherSize = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[upper + 1];
                            float smallerSize = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[lower];
                            float biggerSize = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[lower + 1];

                            float adjustedSize = lowerSize + ((higherSize - lowerSize) * ((parentSize - smallerSize) / (biggerSize - smallerSize)));
                            result = new CSSValueImpl(LexicalUnitImpl.createPoint(null, adjustedSize));
                        }
                        break;

                    default: // Anything else is medium.
                        result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
                }
            }

            if (result != null) {
                value = result;
            }
        }

        // Don't allow a value of 0 or smaller.
        if (value.getFloatValue((short) 5) < 0.0001f) {
            // Applies to calc() and relative results as well as to sizes that were absolute from
            // the start.
            result = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MIN;
        }

        // An absolute size that needed no change leaves result null, so nothing is written back.
        if (result != null) {
            value = result;

            if (!anElementLess) {
                addProperty(aFontSizeProperty.copy(aFontSizeProperty.getName(), value));
            }
        }

        return value;
    }

    /**
     * Codes 168 and 170 become left, or right in rtl; codes 169 and 171 the opposite. The value is
     * changed on the declaration passed in, and a null declaration is ignored.
     */
    private void swapFloatDirection(PropertyInterface aFloatProperty, boolean anRtl) {
        if (aFloatProperty != null) {
            switch (aFloatProperty.getNumericalStringValue()) {
                case 168:
                case 170:
                    aFloatProperty.setValue(new CSSValueImpl(anRtl ? "right" : "left"));
                    break;

                case 169:
                case 171:
                    aFloatProperty.setValue(new CSSValueImpl(anRtl ? "left" : "right"));
                    break;

                default:
                    // nothing
            }
        }
    }

    /**
     * Copies an explicitly declared logical property onto its physical target unless the target
     * wins. The target wins when it is important and the origin is not, when its specificity is
     * higher, or, on equal specificity, when it comes later in map order. Example:
     * margin-inline-start then margin-left, both (0,1,0): the origin is found first, so
     * margin-left is kept. The logical entry itself stays in the map.
     */
    private void moveLogicalPropertyValue(CssProperty anOriginProperty, CssProperty aTargetProperty) {
        // Use the simple API: we want to deal with explicit properties, and with property containers (therefore keep tracking on importance etc).
        PropertyInterface origin = getPropertyDeclarationSimpleDirect(anOriginProperty);

        // Only PropertyContainer origins move, so default declarations and plain entries without a
        // specificity are left alone.
        if (origin instanceof PropertyContainer) {
            PropertyContainer originProperty = (PropertyContainer)origin;
            PropertyInterface target = getPropertyDeclarationSimpleDirect(aTargetProperty);

            if (target instanceof PropertyContainer) {
                PropertyContainer targetProperty = (PropertyContainer)target;

                if (targetProperty.isImportant() != originProperty.isImportant()) {
                    if (targetProperty.isImportant()) {
                        return;
                    }
                }
                else {
                    int comparison = targetProperty.getSpecificity().compareTo(originProperty.getSpecificity());

                    if (comparison > 0) {
                        return;
                    }

                    // If both come from the same level, the declaration order
                    // defines the preference: later properties overrule previous
                    // ones.
                    else if (comparison == 0) {
                        for (Iterator<PropertyInterface> iter = getPropertyIterator(); iter.hasNext();) {
                            PropertyInterface declaration = iter.next();
                            String name = declaration.getName();

                            if (name.equals(anOriginProperty.toString())) {
                                return;
                            }
                            else if (name.equals(aTargetProperty.toString())) {
                                break;
                            }
                        }
                    }
                }
            }

            // The copy keeps the origin's importance and specificity, so the target compares the
            // same way in later steps.
            addProperty(originProperty.copy(aTargetProperty.toString(), originProperty.getValue()));
        }
    }

    /**
     * Resolves each list item through resolveRelativeValue and builds a new list only once an item
     * changes, copying the untouched items before it. With no change, the same instance is
     * returned, which the sweep in makeComputed relies on. The delimiters are kept.
     */
    private CSSValueImpl resolveValueListRelativeUnits(
            CSSValueImpl aValue,
            CSSValueImpl aFontFamily,
            CSSValueImpl aFontSize,
            CSSValueImpl aFontWeight,
            CSSValueImpl aFontStyle,
            CSSValueImpl aFontStretch,
            CSSValueImpl aLineHeight,
            RelativeUnitsContainer aUnitContainer
            ) {

        if (aValue.isValueList()) {
            int count = aValue.getLength();
            CSSValueImpl[] values = null;
            for (int c = 0; c < count; c++) {
                CSSValueImpl value = (CSSValueImpl)aValue.item(c);
                CSSValueImpl resolvedValue = resolveRelativeValue(value, aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch, aLineHeight, aUnitContainer);
                if (resolvedValue != value) {
                    if (values == null) {
                        values = new CSSValueImpl[count];
                        for (int i = 0; i < c; i++) {
                            values[i] = (CSSValueImpl)aValue.item(i);
                        }
                    }
                    values[c] = resolvedValue;
                }
                else if (values != null) {
                    values[c] = value;
                }
            }

            if (values != null) {
                return new CSSValueImpl(values, aValue.getDelimiters());
            }
        }
        return aValue;
    }

    /**
     * Relative lengths become absolute. Any function is passed through resolveRelativeFunction,
     * and a resulting calc() that is absolute collapses to one value. Other values come back as
     * the same instance. A function always yields a new instance, so the sweep rewrites it even
     * when nothing in it changed.
     */
    private CSSValueImpl resolveRelativeValue(
            CSSValueImpl aValue,
            CSSValueImpl aFontFamily,
            CSSValueImpl aFontSize,
            CSSValueImpl aFontWeight,
            CSSValueImpl aFontStyle,
            CSSValueImpl aFontStretch,
            CSSValueImpl aLineHeight,
            RelativeUnitsContainer aUnitContainer
            ) {

        CSSValueImpl newValue = aValue;
        if (aValue.isRelativeLength()) {
            return aValue.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch,
                    aLineHeight, getRelativeUnitsContainer()));
        }
        else if (aValue.isFunction()) {
            LexicalUnitImpl lex = aValue.getFunctionLexicalUnit().resolveRelativeFunction(new StyleDeclarationRelativeResolver(this, aFontFamily,
                    aFontSize, aFontWeight, aFontStyle, aFontStretch, aLineHeight, getRelativeUnitsContainer()));
            newValue = new CSSValueImpl(lex);
            if (newValue.isCalcFunction()) {
                CalcValue calcValue = new CalcValue(newValue.getFunctionParamsLexicalUnit(), (short) 17, null, CalcValue.TYPE_SET_PIXEL, 96, 1,
                        (byte) 2);
                if (calcValue.isAbsolute()) {
                    CalcResult calcValueResult = calcValue.resolve(0);
                    if (calcValueResult.isValid()) {
                        newValue = new CSSValueImpl(calcValueResult.getValue(), calcValueResult.getCSSType());
                    }
                }
            }
        }
        return newValue;
    }

    /**
     * Codes 181 and 182 expand to their fixed two-value forms. Any other single value v becomes
     * the space-separated pair v v.
     */
    private CSSValueImpl getRepeatShorthandValue(CSSValueImpl aCssValue) {
        CSSValueImpl newValue;

        switch (aCssValue.getNumericalStringValue()) {
            case 181:
                newValue = new CSSValueImpl("repeat no-repeat");
                break;
            case 182:
                newValue = new CSSValueImpl("no-repeat repeat");
                break;
            default:
                newValue =
                        new CSSValueImpl(new CSSValueImpl[]{new CSSValueImpl(aCssValue), new CSSValueImpl(aCssValue)}, false);
        }
        return newValue;
    }

    /**
     * Turns a width code into a computed width and stores it under the property's own name. Codes
     * 1 and 331 give 0, and codes 200 to 202 give the thin, medium and thick statics. Otherwise
     * relative lengths become absolute; absolute lengths, rodefault and calc() stay; anything else
     * becomes medium.
     */
    private void resolveBorderWidth(
            PropertyInterface aProperty,
            short aNumericalValue,
            CSSValueImpl aFontFamily,
            CSSValueImpl aFontSize,
            CSSValueImpl aFontWeight,
            CSSValueImpl aFontStyle,
            CSSValueImpl aFontStretch,
            CSSValueImpl aLineHeight) {

        CSSValueImpl newValue = null;
        switch (aNumericalValue) {
            case 1:
            case 331:
                newValue = ComputedCSSStyleDeclarationStatics.VALUE_0;
                break;
            case 200:
                newValue = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THIN;
                break;
            case 201:
                newValue = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
                break;
            case 202:
                newValue = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THICK;
                break;
            default:
                CSSValueImpl borderWidth = aProperty.getValue();

                if (borderWidth.isRelativeLength()) {
                    newValue =
                            borderWidth.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch,
                                    aLineHeight, getRelativeUnitsContainer()));
                }
                else if (!borderWidth.isAbsoluteLength() && !borderWidth.getCssText().equalsIgnoreCase("rodefault") && !borderWidth.isCalcFunction()) {
                    newValue = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
                }
                break;
        }

        if (newValue != null) {
            setPropertyValue(aProperty.getName(), newValue);
        }
    }

    /**
     * True when content is a single URI, or one of the identifiers html, xhtml, htmlurl or
     * xhtmlurl in any letter case. Otherwise it is true when a replaced-element value is present
     * and does not have code 1.
     */
    private boolean isBlockLevelContent(Node anElement) {
        CSSValueImpl contentValue = getPropertyCSSValueSimple(CssProperty.CONTENT);

        if (contentValue != null) {
            if (!contentValue.isValueList() || contentValue.getLength() == 1) {
                if (contentValue.isURI()) {
                    return true;
                }
                else if (contentValue.getPrimitiveType() == 32767) {
                    String ident = contentValue.getStringValue();
                    if (ident.equalsIgnoreCase("html") || ident.equalsIgnoreCase("xhtml")) {
                        return true;
                    }
                    else if (ident.equalsIgnoreCase("htmlurl") || ident.equalsIgnoreCase("xhtmlurl")) {
                        return true;
                    }
                }
            }
        }

        CSSValueImpl replacedElementValue = (CSSValueImpl)getPropertyCSSValue(CssProperty.RO_REPLACEDELEMENT);

        return ((replacedElementValue != null) && !replacedElementValue.isNumericalStringValue((short) 1));
    }

    /**
     * This class contain special <code>Property</code> that have specific {@link SpecificityImpl} to be able to resolve
     * stylesheet precedence order.
     */
    public static class PropertyContainer extends NonOMProperty implements Comparable {

        private static final long serialVersionUID4 = -2344172903263270946L;
        /**
         * Never null after the NonOMProperty-based constructors; the name-based constructors store
         * whatever they are given. applyPreferredProperty and moveLogicalPropertyValue read it
         * through getSpecificity.
         */
        private SpecificityImpl specificity;

        /**
         * Constructor from parameters.
         *
         * @param aName The property name.
         * @param aValue The property value.
         * @param anImportant The important flag.
         * @param aSpecificity Associated {@link SpecificityImpl}.
         */
        public PropertyContainer(String aName, CSSValueImpl aValue, boolean anImportant, SpecificityImpl aSpecificity) {
            super(aName, aValue, anImportant);
            specificity = aSpecificity;
        }

        /**
         * Constructor with CssProperty.
         * 
         * @param property The property.
         * @param aValue The property value.
         * @param anImportant The important flag.
         * @param aSpecificity Associated {@link SpecificityImpl}.
         */
        public PropertyContainer(CssProperty property, CSSValueImpl aValue, boolean anImportant, SpecificityImpl aSpecificity) {
            super(property, aValue, anImportant);
            specificity = aSpecificity;
        }

        /**
         * Constructor from {@link NonOMProperty} and {@link SpecificityImpl}.
         *
         * @param property The property to encapsulate.
         * @param aSpecificity Associated {@link SpecificityImpl}.
         */
        public PropertyContainer(NonOMProperty property, SpecificityImpl aSpecificity) {
            // The specificity stored by this(...) is replaced by the given one, else the wrapped
            // container's, else SPECIFICITY_NULL. adoptSourceInfo then takes over the wrapped
            // property's source details.
            this(property.getName(), property.getValue(), property.isImportant(), aSpecificity);
            specificity = ((aSpecificity != null) ? aSpecificity : (property instanceof PropertyContainer ? ((PropertyContainer)property).getSpecificity()
                    : SpecificityImpl.SPECIFICITY_NULL));

            adoptSourceInfo(property);
        }

        /**
         * Constructor from a {@link NonOMProperty}.
         * @param property The property to encapsulate.
         */
        public PropertyContainer(NonOMProperty property) {
            // Keeps a wrapped container's specificity, or uses SPECIFICITY_NULL for a plain
            // property.
            this(property, null /*specificity*/);
        }

        @Override
        public NonOMProperty copy(String aPropertyName, CSSValueImpl aValue) {
            // Copies keep importance and specificity, so a renamed copy still compares like its
            // source. moveLogicalPropertyValue and the border-color fill make such copies. The
            // value is wrapped in a new CSSValueImpl built from it.
            return new PropertyContainer(aPropertyName, new CSSValueImpl(aValue), isImportant(), specificity);
        }

        @Override
        public NonOMProperty copy(CssProperty property, CSSValueImpl aValue) {
            return new PropertyContainer(property, new CSSValueImpl(aValue), isImportant(), specificity);
        }

        @Override
        public int compareTo(Object anObject) {
            // A tie in the superclass comparison falls back to specificity. Against a property
            // that is not a container, this specificity is compared with the arguments 0 and 0.
            int result = super.compareTo(anObject);

            if (result != 0) {
                return result;
            }

            if (!(anObject instanceof PropertyContainer)) {
                return specificity.compareTo(0, (short)0);
            }

            return specificity.compareTo(((PropertyContainer)anObject).specificity);
        }

        /**
         * Returns the {@link SpecificityImpl}.
         *
         * @return The {@link SpecificityImpl}.
         */
        public SpecificityImpl getSpecificity() {
            return specificity;
        }

        /**
         * Sets the {@link SpecificityImpl} associated.
         *
         * @param aNewSpecificity the {@link SpecificityImpl} to set.
         */
        protected void setSpecificity(SpecificityImpl aNewSpecificity) {
            specificity = aNewSpecificity;
        }

        /*
         * Properties are not part of the object model.
         */
        @Override
        public AbstractCSSNode getParent() {
            return null;
        }

        @Override
        public AbstractCSSNode getFirstChild() {
            return null;
        }

        @Override
        public AbstractCSSNode getNextSibling() {
            return null;
        }

        @Override
        public AbstractCSSNode getPreviousSibling() {
            return null;
        }

    }

    /**
     * Returns a duplicate of the <code>ComputedCSSStyleDeclaration</code>.
     *
     * @return A duplicate instance of {@link ComputedCSSStyleDeclaration}.
     */
    @Override
    public Object clone() {
        // Goes through the copy constructor. The clone is therefore editable and has no parent
        // style, caches or unit container, even when this style is computed; callers such as
        // determineInheritedStyle compute it again.
        return new ComputedCSSStyleDeclaration(this);
    }

    /**
     * Computed styles fire no change events.
     * @see com.dallator.css.dom.CSSStyleDeclarationImpl#fireEvent(com.dallator.css.dom.events.StyleChangeEvent)
     */
    @Override
    protected void fireEvent(StyleChangeEvent anEvent) {
    }

    /*
     * Computed styles are not part of the object model.
     */

    @Override
    public AbstractCSSNode getParent() {
        return null;
    }

    @Override
    public AbstractCSSNode getFirstChild() {
        return null;
    }

    @Override
    public AbstractCSSNode getLastChild() {
        // Mirrors getFirstChild, so it is null as well.
        return getFirstChild();
    }

    @Override
    public AbstractCSSNode getNextSibling() {
        return null;
    }

    @Override
    public AbstractCSSNode getPreviousSibling() {
        return null;
    }

    @Override
    public int getCSSOMType() {
        return -1;
    }

    public static final class RelativeUnitsContainer {

        /**
         * Root font size and line height, handed in by makeComputed for the root element.
         * Descendant styles share this instance through their parent.
         */
        public final CSSValueImpl rootFontSize;
        public final CSSValueImpl rootLineHeight;

        /**
         * These fields hold one hundredth of the page content, page margin and bleed box sizes,
         * plus the min and max of each pair. Example: a content width of 600 gives viewportWidth
         * 6.
         */
        public final float viewportHeight;
        public final float viewportWidth;
        public final float viewportMin;
        public final float viewportMax;

        public final float pageHeight;
        public final float pageWidth;
        public final float pageMin;
        public final float pageMax;

        public final float bleedHeight;
        public final float bleedWidth;
        public final float bleedMin;
        public final float bleedMax;

        /**
         * Measures ex, ch, ic, cap and normal line height through the styled document. Without a
         * document, each getter returns a fixed fallback.
         */
        private final CSSStyledDocumentExposer documentExposer;

        /**
         * Instantiates a new relative units container.
         *
         * @param aRootFontSize the root font size
         * @param aRootLineHeight the root line height
         * @param aStyledDocument the styled document
         */
        public RelativeUnitsContainer(CSSValueImpl aRootFontSize, CSSValueImpl aRootLineHeight, CSSStyledDocumentExposer aStyledDocument) {
            rootFontSize = aRootFontSize;
            rootLineHeight = aRootLineHeight;
            documentExposer = aStyledDocument;

            // Only the first page's dimensions are used, whatever page the element ends up on.
            PageDimensions pageDimensions = (aStyledDocument != null ? aStyledDocument.getPageContentSize(1) : null);

            if (pageDimensions != null) {
                viewportHeight = pageDimensions.pageContent.height / 100f;
                viewportWidth = pageDimensions.pageContent.width / 100f;
                viewportMin = Math.min(viewportWidth, viewportHeight);
                viewportMax = Math.max(viewportWidth, viewportHeight);

                pageHeight = pageDimensions.pageMargin.height / 100f;
                pageWidth = pageDimensions.pageMargin.width / 100f;
                pageMin = Math.min(pageWidth, pageHeight);
                pageMax = Math.max(pageWidth, pageHeight);

                bleedHeight = pageDimensions.pageBleed.height / 100f;
                bleedWidth = pageDimensions.pageBleed.width / 100f;
                bleedMin = Math.min(bleedWidth, bleedHeight);
                bleedMax = Math.max(bleedWidth, bleedHeight);
            }
            // No page dimensions available.
            else {
                // Without page data every reference is 1, so a value multiplied by one of them
                // stays unchanged.
                viewportHeight = 1;
                viewportWidth = 1;
                viewportMin = 1;
                viewportMax = 1;

                pageHeight = 1;
                pageWidth = 1;
                pageMin = 1;
                pageMax = 1;

                bleedHeight = 1;
                bleedWidth = 1;
                bleedMin = 1;
                bleedMax = 1;
            }
        }

        /**
         * Ex unit.
         *
         * @param aFontFamily the font family
         * @param aFontSize the font size
         * @param aFontWeight the font weight
         * @param aFontStyle the font style
         * @param aFontStretch the font stretch
         * @return the float
         */
        public float getExUnit(CSSValueImpl aFontFamily, CSSValueImpl aFontSize, CSSValueImpl aFontWeight, CSSValueImpl aFontStyle, CSSValueImpl aFontStretch) {
            // Falls back to 0.5 without a document; ch also falls back to 0.5, ic to 1, cap to
            // 0.6666667 and normal line height to 1.1.
            return documentExposer != null ? documentExposer.getExUnit(aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch) : 0.5f;
        }

        /**
         * Ch unit.
         *
         * @param aFontFamily the font family
         * @param aFontSize the font size
         * @param aFontWeight the font weight
         * @param aFontStyle the font style
         * @param aFontStretch the font stretch
         * @return the float
         */
        public float getChUnit(CSSValueImpl aFontFamily, CSSValueImpl aFontSize, CSSValueImpl aFontWeight, CSSValueImpl aFontStyle, CSSValueImpl aFontStretch) {
            return documentExposer != null ? documentExposer.getChUnit(aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch) : 0.5f;
        }

        /**
         * Ic unit.
         *
         * @param aFontFamily the font family
         * @param aFontSize the font size
         * @param aFontWeight the font weight
         * @param aFontStyle the font style
         * @param aFontStretch the font stretch
         * @return the float
         */
        public float getIcUnit(CSSValueImpl aFontFamily, CSSValueImpl aFontSize, CSSValueImpl aFontWeight, CSSValueImpl aFontStyle, CSSValueImpl aFontStretch) {
            return documentExposer != null ? documentExposer.getIcUnit(aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch) : 1f;
        }

        public float getCapUnit(CSSValueImpl aFontFamily, CSSValueImpl aFontSize, CSSValueImpl aFontWeight, CSSValueImpl aFontStyle, CSSValueImpl aFontStretch) {
            return documentExposer != null ? documentExposer.getCapUnit(aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch) : .6666667f;
        }

        public float getLhNormal(CSSValueImpl aFontFamily, CSSValueImpl aFontSize, CSSValueImpl aFontWeight, CSSValueImpl aFontStyle, CSSValueImpl aFontStretch) {
            return documentExposer != null ? documentExposer.getLhNormal(aFontFamily, aFontSize, aFontWeight, aFontStyle, aFontStretch) : 1.1f;
        }

    }

    public static final class StyleDeclarationRelativeResolver implements RelativeUnitResolver {

        /**
         * Values that are not overridden are read from this style through
         * getPropertyDeclarationSimpleDirect.
         */
        private final ComputedCSSStyleDeclaration styleDeclaration;

        // Optional overrides.
        private final CSSValueImpl overrideFontFamily;
        private final CSSValueImpl overrideFontSize;
        private final CSSValueImpl overrideFontWeight;
        private final CSSValueImpl overrideFontStyle;
        private final CSSValueImpl overrideFontStretch;
        private final CSSValueImpl overrideLineHeight;
        private final RelativeUnitsContainer relativeUnitsContainer;

        /**
         * Constructor.
         */
        public StyleDeclarationRelativeResolver(
                ComputedCSSStyleDeclaration aStyleDeclaration, CSSValueImpl anOverrideFontFamily, CSSValueImpl anOverrideFontSize, CSSValueImpl anOverrideFontWeight,
                CSSValueImpl anOverrideFontStyle, CSSValueImpl anOverrideFontStretch, CSSValueImpl anOverrideLineHeight,
                RelativeUnitsContainer aUnitsContainer) {

            styleDeclaration = aStyleDeclaration;
            overrideFontFamily = anOverrideFontFamily;
            overrideFontSize = anOverrideFontSize;
            overrideFontWeight = anOverrideFontWeight;
            overrideFontStyle = anOverrideFontStyle;
            overrideFontStretch = anOverrideFontStretch;
            overrideLineHeight = anOverrideLineHeight;
            relativeUnitsContainer = aUnitsContainer;
        }

        public StyleDeclarationRelativeResolver(ComputedCSSStyleDeclaration aStyleDeclaration) {
            // No overrides and the style's own unit container, so every value comes from that
            // style.
            this(aStyleDeclaration, null, null, null, null, null, null, aStyleDeclaration.getRelativeUnitsContainer());
        }

        @Override
        public ComputedCSSStyleDeclaration getStyleDeclaration() {
            return styleDeclaration;
        }

        @Override
        public CSSValueImpl getFontFamily() {
            // Each getter prefers its override. makeComputed passes the values it has just
            // computed, while resolveFontSize passes a null font size so that the parent style's
            // size is read.
            if (overrideFontFamily != null) {
                return overrideFontFamily;
            }

            return styleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.FONT_FAMILY).getValue();
        }

        @Override
        public CSSValueImpl getFontSize() {
            if (overrideFontSize != null) {
                return overrideFontSize;
            }

            return styleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.FONT_SIZE).getValue();
        }

        @Override
        public CSSValueImpl getFontWeight() {
            if (overrideFontWeight != null) {
                return overrideFontWeight;
            }

            return styleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.FONT_WEIGHT).getValue();
        }

        @Override
        public CSSValueImpl getFontStretch() {
            if (overrideFontStretch != null) {
                return overrideFontStretch;
            }

            return styleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.FONT_STRETCH).getValue();
        }

        @Override
        public CSSValueImpl getFontStyle() {
            if (overrideFontStyle != null) {
                return overrideFontStyle;
            }

            return styleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.FONT_STYLE).getValue();
        }

        @Override
        public CSSValueImpl getLineHeight() {
            if (overrideLineHeight != null) {
                return overrideLineHeight;
            }

            return styleDeclaration.getPropertyDeclarationSimpleDirect(CssProperty.LINE_HEIGHT).getValue();
        }

        @Override
        public RelativeUnitsContainer getRelativeUnitsContainer() {
            return relativeUnitsContainer;
        }

    }




    /**
     * Linked hash map that moves an entry to the end when it is put again.
     */
    protected static final class ReorderOnReinsertLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

        /**
         * Instantiates a new reorder on reinsert linked hash map.
         *
         * @param aInitSize the a init size
         * @param aLoadFactor the a load factor
         */
        public ReorderOnReinsertLinkedHashMap(int aInitSize, float aLoadFactor) {
            super(aInitSize, aLoadFactor);
        }

        @Override
        public V put(K aKey, V aValue) {
            // Removing first makes a re-put key move to the end: with keys a, b, c, putting a
            // again gives b, c, a. Because of the removal, put always returns null rather than the
            // previous value.
            remove(aKey);
            return super.put(aKey, aValue);
        }

    }

    private static final class PendingSubstitution {

        /**
         * One pending shorthand: its name, the declaration to substitute and the specificity it
         * arrived with. All fields are final.
         */
        private final SpecificityImpl specificity;
        private final NonOMProperty property;
        private final CssProperty propertyName;

        public PendingSubstitution(CssProperty aPropertyName, NonOMProperty aProperty, SpecificityImpl aSpecificity) {
            propertyName = aPropertyName;
            property = aProperty;
            specificity = aSpecificity;
        }

        public boolean isMoreSpecific(SpecificityImpl aRhsSpecificity) {
            // A null specificity never counts as more specific. A non-null one beats a null
            // incoming one, and otherwise it must compare strictly greater, so equal specificity
            // lets the newer declaration replace it.
            if (specificity == null) {
                return false;
            }
            if (aRhsSpecificity == null) {
                return true;
            }

            return specificity.compareTo(aRhsSpecificity) > 0;
        }

        public NonOMProperty getProperty() {
            return property;
        }

        public CssProperty getPropertyName() {
            return propertyName;
        }

    }

    public interface RelativeUnitResolver {

        /**
         * Supplies the style and font values that relative lengths resolve against;
         * StyleDeclarationRelativeResolver implements it here.
         */
        public ComputedCSSStyleDeclaration getStyleDeclaration();

        public CSSValueImpl getFontFamily();

        public CSSValueImpl getFontSize();

        public CSSValueImpl getFontWeight();

        public CSSValueImpl getFontStretch();

        public CSSValueImpl getFontStyle();

        public CSSValueImpl getLineHeight();

        public RelativeUnitsContainer getRelativeUnitsContainer();

    }




}
