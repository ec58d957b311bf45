/*
 * Holds a computed style that also carries page-margin rules, kept in the same propertyMap as
 * ordinary properties under keys made of "@" and the lowercased margin name. Merging copies each
 * source margin into a per-name ComputedCSSMarginRuleImpl and hands ordinary properties to the
 * superclass specificity merge. The three iterators all wrap the superclass entry iterator in a
 * MarginPropertyIterator, and the flags decide whether margin entries or property entries come
 * out. makeComputed computes ordinary properties first, then rewrites the size-like properties,
 * then computes each margin rule with this declaration as root. Merges therefore have to happen
 * before makeComputed.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.util.Deduper;
import com.dallator.css.dom.util.MarginPropertyIterator;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;

public class ComputedCSSMarginOrDeclarationImpl extends ComputedCSSStyleDeclaration implements CSSMarginOrDeclaration {
	private static final long serialVersionUID = 4376325556435076759L;

	public ComputedCSSMarginOrDeclarationImpl() {
	}

	public ComputedCSSMarginOrDeclarationImpl(CSSMarginOrDeclarationImpl margin) {
		this();
		// Merges with no specificity and uses the source's style sheet href as the condition,
		// through the single-argument overload.
		mergePropertiesAndMargins(margin);
	}

	@Override
	public void addMarginRule(CSSMarginRuleImpl rule) {
		if (isReadOnly()) {
			return;
		}
		// The "@" prefix lets margin rules share the property map. Lowercasing makes lookups
		// case-insensitive, and a second rule for the same margin name replaces the first. On a
		// read-only declaration the call does nothing.
		propertyMap.put("@" + rule.getMargin().toLowerCase(), rule);
	}

	@Override
	public Iterator getPropertyIterator() {
		// The first flag is true here and false in getMarginIterator, whose items are cast to
		// margin rules. With it set to true, the iterator yields ordinary properties, so margin
		// entries never show up here.
		return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, false);
	}

	@Override
	public Iterator getPropertyEntryIterator() {
		return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, true);
	}

	@Override
	public Iterator getMarginIterator() {
		return new MarginPropertyIterator(super.getPropertyEntryIterator(), false, false);
	}

	@Override
	public int getLength() {
		int res = 0;
		// Counts by walking getPropertyIterator, so margin entries are excluded. The cost is
		// linear in the map size on every call.
		for (Iterator it = getPropertyIterator(); it.hasNext(); it.next(), res++)
			;
		return res;
	}

	@Override
	public CSSMarginRuleImpl getMarginRule(String margin) {
		// Uses the same "@" plus lowercase key as addMarginRule. The margin argument must be
		// non-null because toLowerCase is called on it.
		return (CSSMarginRuleImpl) propertyMap.get("@" + margin.toLowerCase());
	}

	/**
	 * Wraps each source margin rule in a fresh computed copy and merges it into the existing
	 * computed rule of the same name, or into a new one added here. When several sources name the
	 * same margin, their properties build up in one rule and are ranked by specificity.
	 */
	public void addMarginsBySpecificity(CSSMarginOrDeclaration marginOrDecl, SpecificityImpl specificity) {
		for (Iterator it = marginOrDecl.getMarginIterator(); it.hasNext();) {
			ComputedCSSMarginRuleImpl margin = new ComputedCSSMarginRuleImpl((CSSMarginRuleImpl) it.next());
			// The cast needs every margin stored under that key to be a ComputedCSSMarginRuleImpl,
			// which holds for rules added by this method.
			ComputedCSSMarginRuleImpl computedMargin = (ComputedCSSMarginRuleImpl) getMarginRule(margin.getMargin());
			if (computedMargin == null) {
				computedMargin = new ComputedCSSMarginRuleImpl(margin.getMargin());
				addMarginRule(computedMargin);
			}
			computedMargin.addPropertiesBySpecificity(margin, specificity);
		}
	}

	private String getStyleSheetHref(CSSMarginOrDeclaration marginOrDecl) {
		// The cast needs marginOrDecl to be an AbstractCSSNode whose parent is an AbstractCSSRule.
		// The result is null when there is no parent rule or the rule has no style sheet.
		AbstractCSSRule rule = (AbstractCSSRule) ((AbstractCSSNode) marginOrDecl).getParent();
		if (rule != null) {
			CSSStyleSheet styleSheet = rule.getParentStyleSheet();
			if (styleSheet != null) {
				return styleSheet.getHref();
			}
		}
		return null;
	}

	public void mergePropertiesAndMargins(CSSMarginOrDeclaration marginOrDecl, SpecificityImpl specificity, String condition) {
		// Null sources are ignored, and so is merging a declaration into itself.
		if (marginOrDecl != null && marginOrDecl != this) {
			// Margins are merged before ordinary properties. The cast needs the source to be a
			// CSSStyleDeclarationImpl.
			addMarginsBySpecificity(marginOrDecl, specificity);
			super.addStyleFromSpecificity((CSSStyleDeclarationImpl) marginOrDecl, specificity, condition, null);
		}
	}

	public void mergePropertiesAndMargins(CSSMarginOrDeclaration marginOrDecl) {
		mergePropertiesAndMargins(marginOrDecl, null, getStyleSheetHref(marginOrDecl));
	}

	@Override
	public void makeComputed(Node contextNode, ComputedCSSStyleDeclaration root, Deduper deduper) {
		// A read-only declaration is left exactly as it is.
		if (isReadOnly()) {
			return;
		}
		// The superclass computation runs before the size steps, and those steps read font-size
		// from this declaration.
		super.makeComputed(contextNode, root, deduper);
		resolveFontRelativeSize("size");
		resolveFontRelativeSize("-ro-media-size");
		normalizeSizeProperty("-ro-art-size");
		normalizeSizeProperty("-ro-crop-size");
		// Margin rules are computed last, each with this declaration as its root.
		Iterator it = getMarginIterator();
		while (it.hasNext()) {
			ComputedCSSMarginRuleImpl marginRule = (ComputedCSSMarginRuleImpl) it.next();
			marginRule.makeComputed(this);
		}
	}

	private void normalizeSizeProperty(String propName) {
		// The cast needs a declared property of this name to be a NonOMProperty. If the property
		// is absent, the method does nothing.
		NonOMProperty prop = (NonOMProperty) getPropertyDeclarationSimple(propName);
		if (prop == null) {
			return;
		}
		CSSValueImpl value = prop.getValue();
		// Values that match the same numeric check that makes resolveFontRelativeSize return early
		// are not rewritten here. Other values are rewritten only when their CSS value type is 1,
		// and in every case the same resolution as "size" follows.
		if (!value.isNumericalStringValue((short) 2) && value.getCssValueType() == 1) {
			setPropertyValue(propName, value);
		}
		resolveFontRelativeSize(propName);
	}

	/**
	 * Replaces a named size keyword by its width and height, resolves font relative lengths
	 * and, for "size", falls back to a default when the result is not a usable absolute size.
	 */
	private void resolveFontRelativeSize(String propertyName) {
		PropertyInterface prop = getPropertyDeclarationSimple(propertyName);
		if (prop == null) {
			return;
		}
		CSSValueImpl val = prop.getValue();
		CSSValueImpl val1;
		CSSValueImpl val2;
		boolean flag;
		// Values passing this check are left unchanged.
		if (val.isNumericalStringValue((short) 2)) {
			return;
		}
		// For a two-item list, item 0 starts as the width and item 1 as the height. Item 1 also
		// sets the orientation. When it matches the 350 check, flag is false and the final pair is
		// written as (val2, val1). A single value stands for both width and height and is never
		// swapped.
		if (val.getCssValueType() == 2) {
			val2 = (CSSValueImpl) val.item(1);
			val1 = (CSSValueImpl) val.item(0);
			// the second item decides whether width and height are swapped
			flag = !val2.isNumericalStringValue((short) 350);
		} else {
			val1 = val;
			val2 = val;
			flag = true;
		}
		boolean isResolved = false;
		// The switch tests only the first item. Each listed code swaps in the stored width and
		// height pair from CSSPageRuleImpl and replaces item 1 as well, so item 1 affects only the
		// orientation. isResolved stays false, so the pair is always written. For example, a
		// keyword with code 320 followed by an item matching 350 is written as
		// (PAGE_SIZE_320_HEIGHT, PAGE_SIZE_320_WIDTH).
		switch (val1.getNumericalStringValue()) {
			case 312 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_312_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_312_HEIGHT;
				break;
			}
			case 313 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_313_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_313_HEIGHT;
				break;
			}
			case 314 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_314_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_314_HEIGHT;
				break;
			}
			case 315 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_315_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_315_HEIGHT;
				break;
			}
			case 316 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_316_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_316_HEIGHT;
				break;
			}
			case 317 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_317_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_317_HEIGHT;
				break;
			}
			case 318 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_318_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_318_HEIGHT;
				break;
			}
			case 319 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_319_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_319_HEIGHT;
				break;
			}
			case 320 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_320_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_320_HEIGHT;
				break;
			}
			case 321 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_321_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_321_HEIGHT;
				break;
			}
			case 322 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_322_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_322_HEIGHT;
				break;
			}
			case 323 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_323_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_323_HEIGHT;
				break;
			}
			case 324 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_324_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_324_HEIGHT;
				break;
			}
			case 325 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_325_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_325_HEIGHT;
				break;
			}
			case 326 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_326_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_326_HEIGHT;
				break;
			}
			case 327 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_327_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_327_HEIGHT;
				break;
			}
			case 328 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_328_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_328_HEIGHT;
				break;
			}
			case 329 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_329_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_329_HEIGHT;
				break;
			}
			case 330 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_330_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_330_HEIGHT;
				break;
			}
			case 331 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_331_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_331_HEIGHT;
				break;
			}
			case 332 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_332_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_332_HEIGHT;
				break;
			}
			case 333 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_333_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_333_HEIGHT;
				break;
			}
			case 334 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_334_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_334_HEIGHT;
				break;
			}
			case 335 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_335_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_335_HEIGHT;
				break;
			}
			case 336 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_336_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_336_HEIGHT;
				break;
			}
			case 337 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_337_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_337_HEIGHT;
				break;
			}
			case 338 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_338_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_338_HEIGHT;
				break;
			}
			case 339 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_339_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_339_HEIGHT;
				break;
			}
			case 340 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_340_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_340_HEIGHT;
				break;
			}
			case 341 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_341_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_341_HEIGHT;
				break;
			}
			case 342 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_342_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_342_HEIGHT;
				break;
			}
			case 343 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_343_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_343_HEIGHT;
				break;
			}
			case 344 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_344_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_344_HEIGHT;
				break;
			}
			case 345 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_345_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_345_HEIGHT;
				break;
			}
			case 346 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_346_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_346_HEIGHT;
				break;
			}
			case 347 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_347_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_347_HEIGHT;
				break;
			}
			case 348 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_348_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_348_HEIGHT;
				break;
			}
			case 419 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_419_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_419_HEIGHT;
				break;
			}
			case 420 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_420_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_420_HEIGHT;
				break;
			}
			case 421 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_421_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_421_HEIGHT;
				break;
			}
			case 422 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_422_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_422_HEIGHT;
				break;
			}
			case 423 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_423_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_423_HEIGHT;
				break;
			}
			case 424 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_424_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_424_HEIGHT;
				break;
			}
			case 425 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_425_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_425_HEIGHT;
				break;
			}
			case 426 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_426_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_426_HEIGHT;
				break;
			}
			case 427 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_427_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_427_HEIGHT;
				break;
			}
			case 428 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_428_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_428_HEIGHT;
				break;
			}
			case 429 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_429_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_429_HEIGHT;
				break;
			}
			case 430 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_430_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_430_HEIGHT;
				break;
			}
			case 431 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_431_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_431_HEIGHT;
				break;
			}
			case 432 :
				val1 = CSSPageRuleImpl.PAGE_SIZE_432_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_432_HEIGHT;
				break;
			case 433 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_433_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_433_HEIGHT;
				break;
			}
			case 434 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_434_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_434_HEIGHT;
				break;
			}
			case 435 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_435_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_435_HEIGHT;
				break;
			}
			case 436 : {
				val1 = CSSPageRuleImpl.PAGE_SIZE_436_WIDTH;
				val2 = CSSPageRuleImpl.PAGE_SIZE_436_HEIGHT;
				break;
			}
			default :
				// The default branch treats both values as lengths and resolves font-relative ones
				// against this declaration's font-size value.
				CSSValueImpl fsv = getPropertyDeclarationSimple("font-size").getValue();
				// isResolved starts true, so nothing is written unless a step below changes a
				// value. A single 10cm value for "size" that passes the checks below stays as
				// declared and is not turned into a pair.
				isResolved = true;
				if (val1.isFontRelativeLength()) {
					val1 = val1.resolveRelativeValue(fsv);
					isResolved = false;
				}
				// In the single-value case val2 is the same object as val1, but it is resolved on
				// its own. A single font-relative value r is therefore written as the pair
				// (resolved r, resolved r).
				if (val2.isFontRelativeLength()) {
					val2 = val2.resolveRelativeValue(fsv);
					isResolved = false;
				}
				// This applies only to "size": if either length is not absolute, or its value in
				// unit (short) 7 is below 1, both are replaced by the 318 pair. For example, a
				// width of 0.5 in that unit makes the whole value the 318 width and height.
				if (propertyName.equals("size")
						&& (!val1.isAbsoluteLength() || !val2.isAbsoluteLength() || val1.getFloatValue((short) 7) < 1.0f
								|| val2.getFloatValue((short) 7) < 1.0f)) {
					val1 = CSSPageRuleImpl.PAGE_SIZE_318_WIDTH;
					val2 = CSSPageRuleImpl.PAGE_SIZE_318_HEIGHT;
					isResolved = false;
				}
		}
		// The value is written only when it has changed, with flag choosing the order of width and
		// height.
		if (!isResolved) {
			CSSValueImpl vi;
			if (flag) {
				vi = new CSSValueImpl(val1, val2);
			} else {
				vi = new CSSValueImpl(val2, val1);
			}
			setPropertyValue(propertyName, vi);
		}
	}
}
