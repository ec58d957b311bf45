/*
 * Holds the cascaded and then computed CSS property values for one element or anonymous box, on
 * top of the declaration map inherited from CSSStyleDeclarationImpl. While the style is writable,
 * declarations are gathered through addStyle, addStyleFromSpecificity, addProperty and
 * addMissingProperties: shorthands are expanded into longhands, and competing values are settled
 * by importance and specificity. makeComputed then links the style to an already computed parent,
 * resolves inheritance and defaults, and turns keywords and relative lengths into absolute values
 * against the computed font size. It also caches six often-read properties and marks the style
 * read-only, after which the checked mutators such as addProperty and removeProperty do nothing.
 * Lookups walk the parentStyle chain, so a parent must be computed before its children.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.shorthands.DefaultShortHandProcessor;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public class ComputedCSSStyleDeclaration extends CSSStyleDeclarationImpl {
   public static final boolean TREAT_ROOT_FLOAT_AS_BLOCK = false;
   public static final boolean COMPUTE_LETTER_SPACING = false;
   public static final boolean COMPUTE_WORD_SPACING = true;
   /**
    * Properties that belong to the anonymous caption container rather than to the captioned
    * content: getAnonymousCaptionContainerStyle copies them in and getCaptionedContentStyle strips
    * them out, so the two styles split this set between them.
    */
   private static final String[] captionPropertyNames = new String[] { "position", "float", "display", "margin-top", "margin-right", "margin-bottom", "margin-left" , "top", "right", "bottom", "left"};
   /**
    * Set only by markReadOnly at the end of makeComputed; the adders, removeProperty and
    * makeComputed itself check it and return early once it is true.
    */
   boolean readOnly;
   /**
    * The computed style this one inherits from, assigned in makeComputed; inheritance and default
    * lookups climb this chain, and makeComputed asserts it is already read-only.
    */
   private ComputedCSSStyleDeclaration parentStyle;
   /**
    * Lazily built copy of this style that keeps only inherited properties; it points to itself,
    * which is how getInheritedStyle recognises a style that is already such a copy.
    */
   private ComputedCSSStyleDeclaration inheritedStyle;
   /**
    * This and the five fields below are filled by makeComputed and served by getCachedProperty;
    * until makeComputed runs they stay null.
    */
   private PropertyInterface displayProperty;
   private PropertyInterface floatProperty;
   private PropertyInterface positionProperty;
   private PropertyInterface contentProperty;
   private PropertyInterface whiteSpaceProperty;
   private PropertyInterface replacedElementProperty;
   {
      this.readOnly = false;
      this.inheritedStyle = null;
      this.displayProperty = null;
      this.floatProperty = null;
      this.positionProperty = null;
      this.contentProperty = null;
      this.whiteSpaceProperty = null;
      this.replacedElementProperty = null;
   }


   public ComputedCSSStyleDeclaration() {
   }

   public ComputedCSSStyleDeclaration(final AbstractCSSRule pRule) {
      super(pRule);
   }

   public ComputedCSSStyleDeclaration(final CSSStyleDeclarationImpl pDecl) {
      super(pDecl);
   }

   /**
    * Backing map for the declarations: with 16 buckets and a 0.76 load factor the threshold is
    * (int)(16 * 0.76) = 12, so the map grows when a 13th property is stored.
    */
   @Override
   HashMap createMap() {
      return new HashMap (16, 0.76f);
   }

   private void markReadOnly() {
      this.readOnly = true;
   }

   @Override
   public boolean isReadOnly() {
      return this.readOnly;
   }

   public ComputedCSSStyleDeclaration getParentComputedStyle() {
      return this.parentStyle;
   }

   /**
    * True only when the node's parent is a Document node, i.e. the node is the root element; a
    * null node or a node without a parent gives false. makeComputed uses this to force a
    * block-level display on the root.
    */
   private static final boolean isChildOfDocument(final Node pElement) {
      final Node parentNode = pElement != null
              ? pElement.getParentNode()
              : null;
      return parentNode != null
              ? (parentNode.getNodeType() == Node.DOCUMENT_NODE)
              : false;
   }

   /**
    * Sorts a lookup result into three cases used by the inheritance walkers: 0 for a usable value,
    * 1 when there is no declaration or the value is of type CSS_INHERIT (keep climbing), and 2
    * when the value carries the numerical string code 389 (stop and fall back to the default).
    */
   private static final short classifyValue(final PropertyInterface pProperty) {
      if (pProperty != null) {
         final CSSValueImpl value = pProperty.getValue();

         if (value.getCssValueType() == CSSValue.CSS_INHERIT) {
            return 1;
         } else if (value.getNumericalStringValue() == 389) {
            return 2;
         } else {
            return 0;
         }
      } else {
         return 1;
      }
   }

   /**
    * Walks from this style upward while the found declaration is "inherit". When a style has no
    * declaration at all, the search continues in the parent only for names in INHERITEDPROPERTIES,
    * through findInheritedProperty; for any other name it ends with null. An explicit "inherit"
    * climbs regardless of that set, and null is returned if the chain runs out.
    */
   private PropertyInterface findPropertyWithInheritance(final String pPropertyName) {
      ComputedCSSStyleDeclaration parent = this;

      while (true) {
         final PropertyInterface property = parent.getPropertyDeclarationRaw( pPropertyName);
         if (property == null) {
            if ((parent.parentStyle != null) && ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES.contains(pPropertyName)) {
               return parent.parentStyle.findInheritedProperty(pPropertyName);
            } else {
               return null;
            }
         } else {
            if (property.getValue().getCssValueType() != CSSValue.CSS_INHERIT) {
               return property;
            }
            parent = parent.parentStyle;
            if (parent == null) {
               return null;
            }
         }
      }
   }

   /**
    * Uses the value cached by makeComputed when there is one; for uncached names or before
    * makeComputed it falls back to the full inheritance-and-default lookup.
    */
   public final PropertyInterface getPropertyDeclarationSimple(final String pPropertyName) {
      final PropertyInterface property =  this.getCachedProperty(pPropertyName);
      if (property != null) {
         return property;
      }
      return findPropertyWithDefault(pPropertyName);
   }

   /**
    * Resolves a name to a concrete declaration: when the inheritance walk yields nothing,
    * "inherit", or a value of code 389, the static default declaration for that name is returned
    * instead.
    */
   private final PropertyInterface findPropertyWithDefault(final String pPropertyName) {
      final PropertyInterface property =
              findPropertyWithInheritance(pPropertyName);
      if (classifyValue(property) != 0) {
         return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration( pPropertyName);
      } else {
         return property;
      }
   }

   /**
    * The font size that relative sizes resolve against: the parent's computed font-size, or the
    * medium size when there is no parent, as for the root.
    */
   private static CSSValueImpl getBaseFontSize(final ComputedCSSStyleDeclaration pBase) {
      return pBase != null
             ? pBase.findPropertyWithDefault("font-size").getValue()
             : ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
   }

   /**
    * Returns one of the six fields filled by makeComputed for the matching name, and null for any
    * other name.
    */
   private PropertyInterface getCachedProperty(final String pPropertyName) {
      if (pPropertyName == "display") {
         return this.displayProperty;
      } else if (pPropertyName == "float") {
         return this.floatProperty;
      } else if (pPropertyName == "position") {
         return this.positionProperty;
      } else if (pPropertyName == "content") {
         return this.contentProperty;
      } else if (pPropertyName == "white-space") {
         return this.whiteSpaceProperty;
      } else if (pPropertyName == "-ro-replacedelement") {
         return this.replacedElementProperty;
      } else {
         return null;
      }
   }

   /**
    * Unlike findPropertyWithInheritance, this walker climbs through missing and "inherit"
    * declarations alike, for every name, and stops with null on a code-389 value or when no parent
    * is left.
    */
   private PropertyInterface findInheritedProperty(final String pPropertyName) {
      ComputedCSSStyleDeclaration parent = this;

      while (true) {
         final PropertyInterface property =
                 parent.getPropertyDeclarationRaw(pPropertyName);
         switch (classifyValue(property)) {
            case 0:
               return property;
            case 1:
               parent = parent.parentStyle;
               if (parent == null) {
                  return null;
               }
               break;
            case 2:
               return null;
            default:
               return null;
         }
      }
   }

   /**
    * Inherited lookup for callers: the nearest usable declaration in this style or its ancestors,
    * otherwise the static default.
    */
   public final PropertyInterface getPropertyDeclarationInherited(final String pPropertyName) {
      final PropertyInterface property = findInheritedProperty(pPropertyName);
      if (property == null) {
         return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(pPropertyName);
      } else {
         return property;
      }
   }

   /**
    * Starts with this style's own declaration, but reads each ancestor through getCachedProperty,
    * so it is meant for one of the six cached names (makeComputed uses it for white-space);
    * ancestors are computed, so their caches are filled. Code 389, or running out of parents,
    * yields the default.
    */
   private final PropertyInterface findParentPropertyWithDefault(final String pPropertyName) {
      ComputedCSSStyleDeclaration ds = this.parentStyle;
      PropertyInterface dp = getPropertyDeclarationRaw(pPropertyName);

      while (true) {
         switch (classifyValue(dp)) {
            case 0:
               return dp;
            case 2:
               return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(pPropertyName);
            case 1:
               if (ds != null) {
                  dp = ds.getCachedProperty(pPropertyName);
                  ds = ds.parentStyle;
               } else {
                  return ComputedCSSStyleDeclarationStatics.getDefaultPropertyDeclaration(pPropertyName);
               }
               break;
         }
      }
   }

   /**
    * True when no usable value is found through inheritance, meaning findPropertyWithDefault would
    * return the static default for this name.
    */
   public final boolean hasDefaultValue(final String pPropertyName) {
      final PropertyInterface property = findPropertyWithInheritance(
              pPropertyName);

      return classifyValue(property) != 0;
   }

   /**
    * The first branch returns this style itself when it is its parent's inherited copy. Otherwise
    * the cached copy is reused only while its read-only state matches this style's; a copy made
    * before this style was computed is rebuilt after it. The copy is restricted to
    * INHERITEDPROPERTIES and, for a computed style, computed with this style as its parent.
    */
   public ComputedCSSStyleDeclaration getInheritedStyle() {
      if ((this.parentStyle != null) && (this.parentStyle.inheritedStyle == this)) {
         return this;
      } else if ((this.inheritedStyle != null) &&
              (this.isReadOnly() == this.inheritedStyle.isReadOnly())) {
         return this.inheritedStyle;
      } else {
         this.inheritedStyle = (ComputedCSSStyleDeclaration) this.clone();
         this.inheritedStyle.restrict(ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES);
         if (this.isReadOnly()) {
            this.inheritedStyle.makeComputed(null, this);
         }
         this.inheritedStyle.inheritedStyle = this.inheritedStyle;
         return this.inheritedStyle;
      }
   }

   /**
    * Builds the anonymous caption container's style: this style's inherited copy, cloned so it is
    * writable, plus the caption properties and an optional extra property read raw from pCSSStyle.
    * For a computed style the result is computed against this style.
    */
   public ComputedCSSStyleDeclaration getAnonymousCaptionContainerStyle(
           final ComputedCSSStyleDeclaration pCSSStyle, final String pPositionProperty) {
      final ComputedCSSStyleDeclaration psDecl = (ComputedCSSStyleDeclaration) this.
              getInheritedStyle().clone();
      PropertyInterface pd;
      int i = 0;

      for (i = 0; i < this.captionPropertyNames.length; ++i) {
         pd = pCSSStyle.getPropertyDeclarationRaw(this.captionPropertyNames[i]);
         psDecl.addProperty(pd);
      }
      if (pPositionProperty != null) {
         pd = pCSSStyle.getPropertyDeclarationRaw( pPositionProperty);
         psDecl.addProperty( pd);
      }
      if (this.isReadOnly()) {
         psDecl.makeComputed(null, this);
      }
      return psDecl;
   }

   /**
    * The counterpart of the caption container: a clone without the caption properties. It is
    * computed against this style's own parent, so it sits beside the container rather than below
    * it.
    */
   public ComputedCSSStyleDeclaration getCaptionedContentStyle() {
      final ComputedCSSStyleDeclaration csd = (ComputedCSSStyleDeclaration) this.
              clone();

      csd.removeProperties(this.captionPropertyNames);
      if (this.isReadOnly()) {
         csd.makeComputed(null, this.parentStyle);
      }

      return csd;
   }

   /**
    * Ignored once the style is computed. The name is lower-cased before removal, and the result is
    * always the empty string, never the removed value.
    */
   public String removeProperty(final String pPropertyName)
          throws DOMException {
      if (!isReadOnly()) {
         this.declarations.remove(pPropertyName.toLowerCase());
      }
      return "";
   }

   /**
    * Stores the property without shorthand expansion, specificity handling or a read-only check; a
    * property of the same name is replaced.
    */
   private void putNewProperty(final String pPropertyName, final CSSValueImpl pValue,
                               final boolean pIsImportant) {
      final NonOMProperty p = new NonOMProperty( pPropertyName, pValue, pIsImportant);

      this.declarations.put(p.getName(), p);
   }

   protected void addProperty(final String pPropertyName, final CSSValueImpl pValue) {
      putNewProperty(pPropertyName, pValue, false);
   }

   /**
    * Same as the four-argument form without a base URI, so any URIs are resolved against the
    * node's base URI when a node is given.
    */
   public void addStyleFromSpecificity(final CSSStyleDeclarationImpl pStyle, final SpecificityImpl pSpecificity,
                                       final Node pNode) {
      addStyleFromSpecificity(pStyle, pSpecificity, null, pNode);
   }

   /**
    * Each property of pStyle is converted to a NonOMProperty if needed and passed on with the same
    * specificity, so properties of one rule compete individually against values already stored.
    * The assertion allows a base string or a node, not both.
    */
   public void addStyleFromSpecificity(final CSSStyleDeclarationImpl pStyle, final SpecificityImpl pSpecificity,
                                       final String pBase, final Node pNode) {
      assert (pBase == null || pNode == null);
      final Iterator properties = pStyle.getPropertyIterator();

      while (properties.hasNext()) {
         final Object o = properties.next();
         final NonOMProperty p = (o instanceof NonOMProperty)
                                 ? (NonOMProperty) o
                                 : new NonOMProperty((Property) o);

         this.applyPropertyWithSpecificity(p, pSpecificity, pBase, pNode);
      }
   }

   /**
    * Copies every declaration of pStyle with addProperty, expanding shorthands, but without any
    * specificity comparison: a stored value is simply overwritten. A null argument or a computed
    * style makes this a no-op.
    */
   public void addStyle(final CSSStyleDeclarationImpl pStyle) {
      if (isReadOnly() || (pStyle == null)) {
         return;
      }
      final Map decls = pStyle.declarations;
      final Iterator keys = decls.keySet().iterator();

      while (keys.hasNext()) {
         final Object key = keys.next();

         addProperty((Property) decls.get(key));
      }
   }

   public void addProperty(final Property pProperty) {
      addProperty(new NonOMProperty(pProperty));
   }

   /**
    * Longhands from a shorthand are stored from last to first with overwriting puts, so if two
    * parts share a name the one with the lower index ends up stored; null parts are skipped. A
    * property that is not a shorthand (null expansion) is stored as is.
    */
   public void addProperty(final NonOMProperty pProperty) {
      if(isReadOnly()) return;

      final NonOMProperty[] properties = expandShorthand(pProperty);
      if (properties != null) {
         for (int i = properties.length - 1; i >= 0; --i) {
            if (properties[i] != null) {
               addPropertyInternal( properties[i]);
            }
         }
      } else {
         addPropertyInternal( pProperty);
      }
   }

   /**
    * Public but unchecked: it writes even into a read-only style, so callers outside makeComputed
    * must check isReadOnly themselves.
    */
   public final void addPropertyInternal(final NonOMProperty pProperty) {
      this.declarations.put(pProperty.getName(), pProperty);
   }

   /**
    * Returns the longhand parts of a shorthand, or null when the property is not a shorthand;
    * callers rely on null to store the property unchanged.
    */
   private static NonOMProperty[] expandShorthand(final NonOMProperty pProperty) {
      return DefaultShortHandProcessor.SHORTHAND_PROCESSOR.resolveShortHandProperty(
          pProperty);
   }

   /**
    * Entry point for cascading one property: shorthands are split first, so each longhand competes
    * separately against the value already stored under its own name.
    */
   void applyPropertyWithSpecificity(final NonOMProperty pProperty,
                                     final SpecificityImpl pSpecificity, final String pBase,
                                     final Node pNode) {
      assert (pBase == null || pNode == null);

      if ((pProperty == null) || isReadOnly()) {
         return;
      }

      NonOMProperty properties[] = expandShorthand(pProperty);

      if (properties != null) {
         for (int i = properties.length - 1; i >= 0; --i) {
            final NonOMProperty p = properties[i];

            if (p != null) {
               applyPropertyIfWins(p, pSpecificity, pBase, pNode);
            }
         }
      } else {
         applyPropertyIfWins(pProperty, pSpecificity, pBase, pNode);
      }
   }

   /**
    * The new value replaces the stored one when there is none, when both have the same importance
    * and the new specificity is missing or at least equal (so with equal specificity the later
    * rule wins), or when NonOMProperty.compareTo ranks the new property higher. A winner with a
    * specificity is wrapped in a PropertyContainer so later comparisons can read it.
    */
   private void applyPropertyIfWins(NonOMProperty pNOMProperty,
                                    final SpecificityImpl pSpecificity,
                                    String pBase,
                                    final Node pNode) {
      assert (pNOMProperty != null);
      assert (pBase == null || pNode == null);

      PropertyInterface exisiting = this.getPropertyDeclarationRaw(
          pNOMProperty.getName());
      SpecificityImpl newSpecificity = pSpecificity;

      if ((newSpecificity == null) && (pNOMProperty instanceof PropertyContainer)) {
         newSpecificity = ( (PropertyContainer) pNOMProperty).getSpecificity();
      }
      if ((exisiting == null) ||
          ((pNOMProperty.isImportant() == exisiting.isImportant()) &&
           ( (newSpecificity == null) ||
            (newSpecificity.compareTo( ( (PropertyContainer) exisiting).
                                      getSpecificity()) >= 0))) ||
          (pNOMProperty.compareTo(exisiting) > 0)) {
         if ((newSpecificity != null) &&
             (!(pNOMProperty instanceof PropertyContainer))) {
            pNOMProperty = new PropertyContainer( pNOMProperty, newSpecificity);
         }

         // URIs in the value are resolved against the given base or the node's base URI
         if ((pBase != null || pNode != null) && pNOMProperty.getValue().containsURI()) {
            // Without an explicit base the node's getBaseURI method is looked up and called by
            // reflection; if the node has no such method or the call fails, the base stays null.
            if ((pBase == null) && (pNode != null)) {
               try {
                  pBase = (String) pNode.getClass( ).getMethod("getBaseURI", null).invoke(pNode, null);
               } catch (Exception se) {
                  pBase = null;
               }
            }
            pNOMProperty.setValue( pNOMProperty.getValue().resolveURIs( pBase));
         }
         this.addPropertyInternal(pNOMProperty);
      }
   }

   /**
    * The value is trimmed before parsing, and the property goes through addProperty, so a computed
    * style ignores it and shorthands are expanded.
    */
   public void setProperty(final String pName, final String pValue, final String pPriority)
          throws DOMException {
      addProperty(new NonOMProperty( pName, pValue.trim(), pPriority));
   }

   /**
    * Fills in only the names this style does not declare yet, so existing values always win over
    * pStyle. Shorthands are expanded first; their parts run from last to first and the containsKey
    * check keeps the first part stored, so for a repeated name the higher index wins here. Null,
    * self, or a computed style make this a no-op.
    */
   public void addMissingProperties(final CSSStyleDeclarationImpl pStyle) {
      if (isReadOnly() || (pStyle == null) || (pStyle == this)) {
         return;
      }
      int idx = 0;
      final Iterator iter = pStyle.getPropertyEntryIterator();
      final Set shorthand = DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET;
      String name = null;

      while (iter.hasNext()) {
         final Map.Entry e = (Map.Entry) iter.next();

         name = (String) e.getKey();
         if (shorthand.contains(name)) {
            // Shorthand properties are expanded into their longhand parts
            final NonOMProperty[] subprops = expandShorthand( new NonOMProperty((Property)e.getValue()));
            if (subprops != null) {
               for (int i = subprops.length - 1; i >= 0; --i) {
                  final NonOMProperty subprop = subprops[i];
                  if (subprop == null) {
                     continue;
                  }
                  final String subname = subprop.getName();

                  if (!this.declarations.containsKey(subname)) {
                     this.declarations.put( subname, subprop);
                  }
               }
            }
         } else {
            if (!this.declarations.containsKey( name)) {
               this.declarations.put( name, e.getValue());
            }
         }
         idx += 1;
      }
   }

   /**
    * Turns the cascaded declarations into computed values in one pass and then freezes the style.
    * The parent must already be computed. The cached properties are set first, then font-size is
    * resolved, because most later steps resolve relative lengths against the final fontSize. A
    * style without an element and rule but with a parent counts as anonymous and skips the value
    * conversions, but it is still frozen; a second call does nothing.
    */
   public void makeComputed(final Element pElement,
                            final ComputedCSSStyleDeclaration pBaseProperties) {
      if (this.readOnly) {
         return;
      }
      assert pBaseProperties != this;
      assert (pBaseProperties == null || pBaseProperties.isReadOnly());

      this.parentStyle = pBaseProperties;
      final boolean isAnonymousStyle = ((pElement == null) &&
                                        (pBaseProperties != null) &&
                                        (this.getParentRule() == null));

      assert (this.getParentRule() == null ||
              this.getParentRule().getType() == 106);

      this.displayProperty = findPropertyWithDefault("display");
      this.floatProperty = findPropertyWithDefault("float");
      this.positionProperty = findPropertyWithDefault("position");
      this.contentProperty = findPropertyWithDefault("content");
      // white-space reads ancestors through their caches instead of a full walk, which is valid
      // because the asserted parent chain is already computed.
      this.whiteSpaceProperty = findParentPropertyWithDefault("white-space");
      this.replacedElementProperty = getPropertyDeclarationRaw(
          "-ro-replacedelement");

      // Replaces content only when its value is the identifier with numerical string code 4; the
      // new declaration keeps the old importance.
      if ((pElement != null || this.getParentRule() == null ||
           this.getParentRule().getType() == 106)) {
         final CSSValueImpl cpv = this.contentProperty.getValue();

         if (cpv.isNumericalStringValue((short) 4) &&
             (cpv.getPrimitiveType() ==
              CSSPrimitiveValue.CSS_IDENT)) {
            // "content: normal" computes to none
            this.contentProperty =
                    new NonOMProperty("content", ComputedCSSStyleDeclarationStatics.VALUE_NONE, this.contentProperty.isImportant());
            addProperty(this.contentProperty);
         }
      }

      if (!isAnonymousStyle) {
         final NonOMProperty colorProperty = (NonOMProperty) findPropertyWithDefault("color");
         final NonOMProperty fontSizeProperty = (NonOMProperty) findPropertyWithDefault("font-size");
         CSSValueImpl fontSize = fontSizeProperty.getValue();
         CSSValueImpl mappedValue = null;

         // Absolute sizes skip this mapping. Relative lengths and percentages resolve against the
         // parent size; keyword codes 220 to 225 map to fixed table sizes; codes 226 and 227 step
         // one size down or up from the parent; any other value becomes the medium size.
         if (!fontSize.isAbsoluteLength()) {
            if (fontSize.isRelativeLengthOrPercentage()) {
               // Relative sizes and percentages resolve against the parent's computed size, or
               // against the medium size when there is no parent.
               mappedValue = fontSize.resolveRelativeTo(
                       getBaseFontSize(pBaseProperties));
            } else {
               short type = fontSize.getNumericalStringValue();

               switch (type) {
                  case 220:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_SMALL;

                     break;
                  case 221:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_SMALL;
                     break;
                  case 222:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_SMALL;
                     break;
                  case 223:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_LARGE;
                     break;
                  case 224:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_X_LARGE;
                     break;
                  case 225:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_XX_LARGE;
                     break;
                  case 226:
                  case 227: {
                     // Code 226 steps down and 227 steps up. c is the index of the largest table
                     // entry not above the parent size and d the neighbouring index in the chosen
                     // direction. If the parent equals entry c, the result is table size d; if it
                     // lies between c and c+1, the result lies the same fraction between d and
                     // d+1, so a parent a quarter of the way from entry c to c+1 lands a quarter
                     // of the way from entry d to d+1.
                     final boolean smaller = type == 226;
                     final CSSValueImpl basefs = getBaseFontSize(pBaseProperties);

                     final float val = basefs.getFloatValue(CSSPrimitiveValue.
                             CSS_PT);
                     final int last = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM.length - 1;
                     int c = last;

                     // find the largest table size not above the parent size
                     for (; (c >= 0) &&
                            (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[c] > val);
                          --c) {
                        ;
                     }
                     final int d = c + (smaller
                                        ? -1
                                        : 1);

                     // Interpolation is used only when both c and d are valid indexes and, at the
                     // top end, the parent equals the last entry exactly; a parent below the first
                     // entry or above the table falls to the fallback below.
                     if ((d >= 0) && (d <= last) && (d < last ||
                                      (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[last] == val)) &&
                         (c >= 0) && (c < last ||
                                      (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[last] == val))) {
                        if (ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[c] == val) {
                           mappedValue = ComputedCSSStyleDeclarationStatics.
                                   VALUES_FONTSIZE[d];
                        } else {
                           final float l1 = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[d];
                           final float l2 = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[d + 1];
                           final float diff = val -
                                              ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[c];
                           final float svl = ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[c + 1] -
                                             ComputedCSSStyleDeclarationStatics.VALUES_FONTSIZE_NUM[c];
                           final float pt = l1 + (l2 - l1) * (diff / svl);

                           mappedValue = new CSSValueImpl(
                                   LexicalUnitImpl.createPoint(null, pt));
                        }
                     } else {
                        // Outside the table the parent size is scaled instead: a 20pt parent
                        // becomes 17pt for smaller and 24pt for larger.
                        mappedValue = basefs.multiply(smaller
                              ? 0.85f
                              : 1.2f);
                     }
                     break;
                  }
                  default:
                     mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
                     break;
               }
            }
            if (mappedValue != null) {
               fontSize = mappedValue;
               assert fontSize.isAbsoluteLength();
            }
         }
         float fs = fontSize.getFloatValue(CSSPrimitiveValue.CSS_PT);

         // Sizes below 1pt are not kept: a positive one becomes the minimum size and zero or a
         // negative one the medium size. A mapped value from either step is stored as a copy of
         // the original font-size declaration, so its importance and specificity are preserved.
         if (fs < 1) {
            if (fs > 0) {
               mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MIN;
            } else {
               mappedValue = ComputedCSSStyleDeclarationStatics.VALUE_FONTSIZE_MEDIUM;
            }
         }

         if (mappedValue != null) {
            fontSize = mappedValue;
            if (!isAnonymousStyle) {
               addProperty(fontSizeProperty.copy("font-size", fontSize));
            }
         }

         // Code 0 leaves font-weight untouched; codes 232 and 4 map to the fixed bold and normal
         // weights. Any other code starts from the parent's numeric weight: 231 subtracts 200 with
         // a floor of 100, 233 adds 200 with a cap of 900, so a parent of 700 gives 500 or 900,
         // and other codes copy the parent weight.
         final short fontSpec = ( (NonOMProperty) findPropertyWithDefault(
             "font-weight")).
                             getValue().getNumericalStringValue();
         if (fontSpec != 0) {
            CSSValueImpl fw = null;
            switch (fontSpec) {
               case 232:
                  fw = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_BOLD;
                  break;
               case 4:
                  fw = ComputedCSSStyleDeclarationStatics.VALUE_FONT_WEIGHT_NORMAL;
                  break;
               default: {
                  final CSSPrimitiveValue fvi =
                          pBaseProperties.findPropertyWithDefault("font-weight").
                          getValue();
                  assert fvi.getPrimitiveType() == CSSPrimitiveValue.
                          CSS_NUMBER;
                  float fn = fvi.getFloatValue(CSSPrimitiveValue.
                          CSS_NUMBER);
                  switch (fontSpec) {
                     case 231:
                        fn = Math.max(fn -
                                      (float) 200.0, (float) 100.0);
                        break;
                     case 233:
                        fn = Math.min(fn +
                                      (float) 200.0, (float) 900.0);
                        break;
                  }
                  fw = new CSSValueImpl(LexicalUnitImpl.createNumber(null, fn));
                  break;
               }
            }
            addProperty("font-weight", fw);
         }

         // A two-item list gives horizontal and vertical parts; a single value gets the center
         // constant as its vertical part.
         CSSValueImpl posh = ((NonOMProperty) this.findPropertyWithDefault("background-position")).getValue();
         boolean backgroundUpdated = false;
         CSSValueImpl posv;

         if (posh.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
            posv = (CSSValueImpl) posh.item( 1);
            posh = (CSSValueImpl) posh.item( 0);
         } else {
            posv = ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
         }
         short posht = posh.getNumericalStringValue();
         short posvt = posv.getNumericalStringValue();

         // a vertical keyword given first swaps the two positions
         if ((posht == 156) ||
             (posht == 158) ||
             (posvt == 159) ||
             (posvt == 157)) {
            final CSSValueImpl t = posv;
            final short tt = posvt;

            posv = posh;
            posh = t;
            posvt = posht;
            posht = tt;
         }

         // Keyword codes map to percentages, 159 and 156 to 0%, 157 and 158 to 100% and 160 to
         // 50%. Only when at least one part was mapped is the pair stored back as a new two-item
         // value.
         switch (posht) {
            case 159:
               posh = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
               backgroundUpdated = true;
               break;
            case 157:
               posh = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
               backgroundUpdated = true;
               break;
            case 160:
               posh = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
               backgroundUpdated = true;
               break;
            default:

            // nothing to do
         }
         switch (posvt) {
            case 156:
               posv = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
               backgroundUpdated = true;
               break;
            case 158:
               posv = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
               backgroundUpdated = true;
               break;
            case 160:
               posv = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
               backgroundUpdated = true;
               break;
            default:

            // nothing to do
         }

         if (backgroundUpdated) {
            addProperty("background-position", new CSSValueImpl(posh, posv));
         }

         // Each of the five color properties falls back to the element's color when it has no
         // value, when it is not a color, transparent or "rodefault", or, for the fifth name only,
         // when it holds code 155. The copy keeps the color declaration's importance and
         // specificity.
         for (int c = 0; c < 5; ++c) {
            final String propName =
                    ComputedCSSStyleDeclarationStatics.COMPUTION_COLOR_NAMES[
                    c];
            NonOMProperty prop = (NonOMProperty) findPropertyWithDefault(propName);
            CSSValueImpl val = null;

            if (prop != null) {
               val = prop.getValue();
            }
            if ((val == null) ||
                ((c == 4) && val.isNumericalStringValue((short) 155)) ||
                (!val.isColorOrTransparent() &&
                 !val.getCssText().equalsIgnoreCase("rodefault"))) {
               addProperty(colorProperty.copy(propName, colorProperty.getValue()));
            }
         }

         // A border whose style has code 1 is forced to width code 1, which addBorderWidthProperty
         // turns into zero whatever width was declared.
         for (int c = 0; c < 5; ++c) {
            final String styleProp =
                    ComputedCSSStyleDeclarationStatics.COMPUTION_STYLE_NAMES[
                    c];
            final short styleVL = findPropertyWithDefault(styleProp).
                                  getValue().getNumericalStringValue();
            final NonOMProperty widthDecl = (NonOMProperty) findPropertyWithDefault(
                    ComputedCSSStyleDeclarationStatics.COMPUTION_WIDTH_NAMES[
                    c]);
            final short widthVL = styleVL == 1
                                  ? 1
                                  : widthDecl.getValue().
                                  getNumericalStringValue();

            addBorderWidthProperty(widthDecl, widthVL, fontSize);
         }

         // A single value stands for both parts, so it is always rewritten as a pair; a list is
         // rewritten only when one of its parts is a relative length that gets resolved against
         // the font size.
         CSSValueImpl bs = ((NonOMProperty) this.findPropertyWithDefault("border-spacing")).getValue();
         boolean bSChanged = false;
         CSSValueImpl vs, hs;

         if (bs.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
            hs = (CSSValueImpl) bs.item( 1);
            bs = (CSSValueImpl) bs.item( 0);
         } else {
            hs = bs;
            bSChanged = true;
         }
         if (bs.isRelativeLength()) {
            bs = bs.resolveRelativeTo( fontSize);
            bSChanged = true;
         }
         if (hs.isRelativeLength()) {
            hs = hs.resolveRelativeTo( fontSize);
            bSChanged = true;
         }
         if (bSChanged) {
            addProperty("border-spacing", new CSSValueImpl(bs, hs));
         }

         final String clipProp =
                 "clip";
         final CSSValueImpl clip = ((NonOMProperty) findPropertyWithDefault(clipProp)).
                                getValue();
         // Only a rect value is rewritten, with its relative lengths resolved against the font
         // size.
         if (clip.getPrimitiveType() ==
             CSSPrimitiveValue.CSS_RECT) {
            final CSSValueImpl newClip = clip.resolveRelativeTo( fontSize);
            addProperty(clipProp, newClip);
         }

         final short position = this.positionProperty.getNumericalStringValue();
         CSSValueImpl[] posData = null;

         // Code 298 skips all offset processing. For every other position, percentages and code 2
         // stay as they are, relative lengths are resolved, and any other value is replaced by
         // auto. For code 299 the resulting four offsets are also collected in the order of
         // POSITION_DIRECTIONS.
         if (position != 298) {
            if (position == 299) {
               posData = new CSSValueImpl[ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.
                       length];
            }
            for (int ipos = 0;
                         ipos < ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS.length; ++ipos) {

               final String pdirDecl = ComputedCSSStyleDeclarationStatics.POSITION_DIRECTIONS[ipos];
               CSSValueImpl pval = findPropertyWithDefault(pdirDecl).
                                   getValue();

               if (pval.getPrimitiveType() == CSSPrimitiveValue.
                   CSS_PERCENTAGE ||
                   pval.getNumericalStringValue() ==
                   2) {
                  ;
               } else if (pval.isLength()) {
                  if (pval.isRelativeLength()) {
                     pval = pval.resolveRelativeTo( fontSize);
                     addProperty(pdirDecl, pval);
                  }
               } else {
                  pval = CSSStyleDeclarationImplStatics.VALUE_AUTO;
                  addProperty(pdirDecl, pval);
               }
               if (position == 299) {
                  posData[ipos] = pval;
               }
            }

            // Index 3 is treated as left, 1 as right, 0 as top and 2 as bottom. If both sides of a
            // pair hold code 2 they become 0; otherwise one side is set to the negated other, so
            // left 10pt yields right -10pt. Left is chosen as the source unless its code is 2 or
            // direction has code 202, in which case right drives left.
            if (position == 299) {
               // each offset is mirrored onto its opposite side
               final short leftV = posData[3].getNumericalStringValue();
               final short rightV = posData[1].getNumericalStringValue();

               if ((leftV == 2) && (rightV == 2)) {
                  addProperty("left", ComputedCSSStyleDeclarationStatics.VALUE_0);
                  addProperty("right", ComputedCSSStyleDeclarationStatics.VALUE_0);
               } else if ((leftV != 2) &&
                   !findPropertyWithDefault("direction").
                   isNumericalStringValue((short) 202)) {
                  addProperty("right", posData[3].multiply(-1));
               } else {
                  addProperty("left", posData[1].multiply(-1));
               }


               final short topV = posData[0].getNumericalStringValue();
               final short bottomV = posData[2].getNumericalStringValue();

               if (topV == 2) {
                  if (bottomV == 2) {
                     addProperty("top", ComputedCSSStyleDeclarationStatics.VALUE_0);
                     addProperty("bottom", ComputedCSSStyleDeclarationStatics.VALUE_0);
                  } else {
                     addProperty("top", posData[2].multiply(-1));
                  }
               } else {
                  addProperty("bottom", posData[0].multiply(-1));
               }
            }

         }

         // Some positions, floats and children of the document force a block-level display

         final short display = this.displayProperty.getValue().getNumericalStringValue();
         // Code 1 for display is never changed. Positions 300 and 162 also reset float to none;
         // those positions, a floated box or the root element turn the listed display codes into
         // block and code 209 into table, keeping the importance of the old declaration.
         if ((display != 1)) {
            boolean shouldTrunc = false;
            if ((position == 300) || (position == 162)) {
               shouldTrunc = true;
               this.floatProperty = new NonOMProperty("float",
                   ComputedCSSStyleDeclarationStatics.VALUE_NONE,
                   this.floatProperty.isImportant());
               this.addProperty(this.floatProperty);
            } else if (this.floatProperty.getValue().isFloated()) {
               shouldTrunc = true;
            } else if (isChildOfDocument(pElement)) {
               shouldTrunc = true;
            }
            if (shouldTrunc) {
               switch (display) {
                  case 203:
                  case 206:
                  case 207:
                  case 210:
                  case 211:
                  case 212:
                  case 213:
                  case 214:
                  case 215:
                  case 216:
                  case 217:
                     this.displayProperty = new NonOMProperty("display",
                         ComputedCSSStyleDeclarationStatics.VALUE_BLOCK,
                         this.displayProperty.isImportant());
                     this.addProperty(this.displayProperty);
                     break;
                  case 209:
                     this.displayProperty = new NonOMProperty("display",
                         ComputedCSSStyleDeclarationStatics.VALUE_TABLE,
                         this.displayProperty.isImportant());
                     this.addProperty(this.displayProperty);
                     break;
                  default:
                  // nothing to do
               }
            }
         }

         // absolute lengths

         for (int c = 0;
                            c <
                            ComputedCSSStyleDeclarationStatics.SIZE_NAMES.length;
                            ++c) {
               final String sizeProp = ComputedCSSStyleDeclarationStatics.SIZE_NAMES[
                       c];
               final NonOMProperty property = (NonOMProperty) this.findPropertyWithDefault(
                       sizeProp);
               final CSSValueImpl style = property.getValue();

               if (style.isRelativeLength()) {
                  this.addProperty(sizeProp, style.resolveRelativeTo( fontSize));
               }
         }
         // The loop starts at index 1, so the first name in RELATIVE_PROPERTYNAMES is not
         // converted here.
         for (int c = 1;
                            c <
                            ComputedCSSStyleDeclarationStatics.RELATIVE_PROPERTYNAMES.
                            length; ++c) {
               final String sizeProp = ComputedCSSStyleDeclarationStatics.
                                       RELATIVE_PROPERTYNAMES[c];
               final NonOMProperty property = (NonOMProperty) this.findPropertyWithDefault(
                   sizeProp);
               if (property != null) {
                  final CSSValueImpl style = property.getValue();

                  if (style.isRelativeLength()) {
                     this.addProperty(sizeProp, style.resolveRelativeTo( fontSize));
                  }
               }
         }

         CSSValueImpl lineHeight = ((NonOMProperty) this.findPropertyWithDefault("line-height")).
                                 getValue();
         // line-height is resolved before vertical-align because a relative vertical-align is
         // resolved against the computed line height, and only when that height is a length or
         // percentage.
         if (lineHeight.isRelativeLengthOrPercentage()) {
            lineHeight = lineHeight.resolveRelativeTo( fontSize);
            this.addProperty("line-height", lineHeight);
         }

         CSSValueImpl baseline =
                 ((NonOMProperty) this.findPropertyWithDefault("vertical-align")).
                 getValue();
         if (baseline.isRelativeLengthOrPercentage() &&
            lineHeight.isLengthOrPercentage()) {
            baseline = baseline.resolveRelativeTo( lineHeight);
            this.addProperty("vertical-align", baseline);
         }

         final CSSValueImpl wordSpacing =
                 ((NonOMProperty) this.findPropertyWithDefault("word-spacing")).
                 getValue();
         // Code 4 for word-spacing becomes zero; a relative length is resolved against the font
         // size.
         if (wordSpacing.isNumericalStringValue((short) 4)) {
            this.addProperty("word-spacing", ComputedCSSStyleDeclarationStatics.VALUE_0);
         } else if (wordSpacing.isRelativeLength()) {
            this.addProperty("word-spacing",
                             wordSpacing.resolveRelativeTo( fontSize));
         }

         // The column rule width follows the border width rules, using its own keyword code as the
         // width code since it has no style check here.
         final NonOMProperty width = (NonOMProperty) this.findPropertyWithDefault(
             "-ro-column-rule-width");
         addBorderWidthProperty(width,
                                width.getValue().getNumericalStringValue(), fontSize);

         final NonOMProperty color = (NonOMProperty) this.findPropertyWithDefault(
             "-ro-column-rule-color");
         if ((color == null) || (!color.getValue().isColorOrTransparent())) {
            this.addProperty(colorProperty.copy("-ro-column-rule-color", colorProperty.getValue()));
         }

         // Shorthand entries are dropped so the computed style holds only longhands; their parts
         // were stored when the shorthands were added.
         this.declarations.keySet().removeAll(DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET);
      }

      // Reached on every path, including anonymous styles, so makeComputed runs its conversions at
      // most once per instance.
      this.markReadOnly();
   }

   /**
    * Width codes 1 and 295 become zero, codes 175, 176 and 177 the thin, medium and thick widths.
    * Otherwise a relative length is resolved, an absolute length or "rodefault" is left alone, and
    * anything else becomes medium. Only a changed value is stored, under the declaration's own
    * name.
    */
   private void addBorderWidthProperty(final NonOMProperty property, final short vl,
                                       final CSSValueImpl fontSize) {
      CSSValueImpl fs = null;

      switch (vl) {
         case 1:
         case 295:
            fs = ComputedCSSStyleDeclarationStatics.VALUE_0;

            break;
         case 175:
            fs = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THIN;

            break;
         case 176:
            fs = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;

            break;
         case 177:
            fs = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_THICK;

            break;
         default:
            final CSSValueImpl width = property.getValue();

            if (width.isRelativeLength()) {
               fs = width.resolveRelativeTo( fontSize);
            } else if (width.isAbsoluteLength() ||
                       width.getCssText().equalsIgnoreCase("rodefault")) {
               ;
            } else {
               fs = ComputedCSSStyleDeclarationStatics.VALUE_BORDER_WIDTH_MEDIUM;
            }
      }

      if (fs != null) {
         this.addProperty(property.getName(), fs);
      }
   }

   /**
    * The copy starts writable with empty caches and no parent, so a clone of a computed style can
    * be modified and then computed again.
    */
   public Object clone() {
      return new ComputedCSSStyleDeclaration( this);
   }

   /**
    * Style change events are discarded for computed styles.
    */
   protected void fireEvent(final StyleChangeEvent pEvent) {
   }

   /**
    * Computed styles are not part of a CSSOM node tree, so every navigation method returns null.
    */
   public AbstractCSSNode getParent() {
      return null;
   }

   public AbstractCSSNode getFirstChild() {
      return null;
   }

   public AbstractCSSNode getLastChild() {
      return getFirstChild();
   }

   public AbstractCSSNode getNextSibling() {
      return null;
   }

   public AbstractCSSNode getPreviousSibling() {
      return null;
   }

   @Override
   public int getCSSOMType() {
      return -1;
   }

   /**
    * A property that also records the specificity of the rule it came from, so applyPropertyIfWins
    * can compare a later value against it.
    */
   public static class PropertyContainer extends NonOMProperty implements
           Comparable {
      private static final long serialVersionUID = -2344172903263270946L;
      private SpecificityImpl specificity;

      public PropertyContainer(final String pName, final CSSValueImpl pValue,
                               final boolean pIsImportant,
                               final SpecificityImpl pSpecificity) {
         super(pName, pValue, pIsImportant);
         this.specificity = pSpecificity;
      }

      /**
       * With a null specificity, the one already held by a PropertyContainer is kept, and a plain
       * property gets SPECIFICITY_NULL, so the field is never left null by this constructor.
       */
      public PropertyContainer(final NonOMProperty pProperty,
                               final SpecificityImpl pSpecificity) {
         this(pProperty.getName(), pProperty.getValue(), pProperty.isImportant(), pSpecificity);
         if (pSpecificity == null) {
            this.specificity = (pProperty instanceof PropertyContainer)
                               ? ( (PropertyContainer) pProperty).getSpecificity()
                               : SpecificityImpl.SPECIFICITY_NULL;
         }
      }

      public PropertyContainer(final NonOMProperty pProperty) {
         this(pProperty, null);
      }

      /**
       * The copy keeps this property's importance and specificity and wraps the value in a new
       * CSSValueImpl; makeComputed uses this so derived values keep their cascade rank.
       */
      @Override
      public NonOMProperty copy(final String pProperty, final CSSValueImpl pValue) {
         return new PropertyContainer( pProperty, new CSSValueImpl( pValue), isImportant(), this.specificity);
      }

      /**
       * The base comparison decides first. On a tie, a plain property is treated as if it had
       * specificity (0, 0), and another container is compared by its recorded specificity.
       */
      public int compareTo(final Object pObject) {
         final int cmp = super.compareTo(pObject);

         if (cmp != 0) {
            return cmp;
         } else {
            if (!(pObject instanceof PropertyContainer)) {
               return this.specificity.compareTo(0, (short) 0);
            }
            return this.specificity.compareTo( ( (PropertyContainer) pObject).
                                             specificity);
         }
      }

      public SpecificityImpl getSpecificity() {
         return this.specificity;
      }

      protected void setSpecificity(final SpecificityImpl pSpecificity) {
         this.specificity = pSpecificity;
      }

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
}
