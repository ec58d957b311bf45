/*
 * Stores longhand CSS declarations keyed by property and keeps a flags map that tracks logical
 * properties and members of property groups. Every write ends in the abstract
 * putValue(CssProperty, DeclaredValue) that subclasses implement. put and merge record flags as
 * they write. mergeCascaded first writes the winning values, then copies the source block's flags
 * only for the grouped properties it changed.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Declaration map whose values are stored through putValue. Shorthands are rejected by
 * put. The optional flags map records a per-property enabled state for properties in a
 * property group.
 */
public abstract class DeclarationBlock extends DeclarationMap<CssProperty> {
	
	/**
	 * Stays null until a logical or grouped property needs tracking. isEnabled treats null as
	 * "nothing enabled", and a missing key in a non-null map as enabled.
	 */
	protected HashMap<CssProperty, Boolean> flags = null;
	
	public DeclarationBlock(ValueFactoryImpl valFactImpl) {
		super(valFactImpl);
	}
	
	
	abstract DeclarationBlock createSubset(Set<CssProperty> properties);
	
	
	/**
	 * Copies every entry through put, so a shorthand in the source throws. Flags copied afterwards
	 * overwrite the ones put just set for the same properties.
	 */
	public boolean merge(DeclarationBlock block) {
		
		if (block == null) {
			return true;
		}
		
		Iterator<Map.Entry<CssProperty, DeclaredValue>> entries = block.entries();
		while (entries.hasNext()) {
			Map.Entry<CssProperty, DeclaredValue> e = entries.next();
			put(e.getKey(), e.getValue());
		}

		if (block.flags != null) {
			ensureFlags();
			flags.putAll(block.flags);
		}
		
		
		return true;
	}

	
	/**
	 * An incoming value wins only if this block has none for the property or compareCascade
	 * returns zero or less, so ties go to the later block.
	 */
	public boolean mergeCascaded(DeclarationBlock block, SpecificityImpl spec, String selector, Node contextNode) {
		
		if (block == null) {
			return true;
		}
		
		// A source block with flags is taken as one that carried grouped or logical properties, so
		// only then are changed properties collected for flag copying.
		boolean shorthandsSet = block.flags != null;
		
		Set<CssProperty> needsOverhaul = shorthandsSet ? new HashSet<CssProperty>() : null;
		
		Iterator<Map.Entry<CssProperty, DeclaredValue>> entries = block.entries();
		while (entries.hasNext()) {
			
			Map.Entry<CssProperty, DeclaredValue> e = entries.next();
			CssProperty p = e.getKey();
			DeclaredValue newValue = e.getValue();			
			DeclaredValue existing = get(p);
			
			// determine specificity for declaration block
			SpecificityImpl specificity = newValue.hasSpecificity() ? newValue.getSpecificity() : spec;
			
			if ((existing == null) || (existing.compareCascade(newValue.isImportant(), specificity) <= 0)) {
			
				// Values with no specificity of their own, or that contain a URI, are rebuilt
				// against the selector and context node before they are stored.
				if (!newValue.hasSpecificity() || newValue.getValue().containsUri()) {
					newValue = context.createSpecifiedResolved(newValue.getValue(), specificity, newValue.isImportant(), newValue.getSourceInfo(), selector, contextNode);
				}
				
				// Writes directly and skips put, so the shorthand check and flag updates do not
				// run here; flags are handled after the loop.
				putValue(p, newValue);
				
				if (shorthandsSet && CssPropertyValidator.getPropertyGroup(p) != null) {
					if (CssPropertyValidator.isLogicalProperty(p)) {
						CssProperty[] changes = CssPropertyValidator.getLogicalPair(p);
						for (CssProperty change : changes) {
							needsOverhaul.add(change);
						}
					} else {
						needsOverhaul.add(p);
					}					
				}
				
			}
		}
	
		// Copying happens after all values are written, and only for properties that won in the
		// cascade. A flag for a losing property is not copied.
		if (shorthandsSet) {
			for (Map.Entry<CssProperty, Boolean> e : block.flags.entrySet()) {
				CssProperty p = e.getKey();
				Boolean v = e.getValue();
				if (needsOverhaul.contains(p)) {
					ensureFlags();
					flags.put(p, v);
				}
			}			
		}
		
		return true;
	}
	
	/**
	 * Setting a logical property marks both members of its logical pair TRUE. Setting any other
	 * grouped property marks it FALSE, but only if the flags map already exists.
	 */
	@Override
	public boolean put(CssProperty p, DeclaredValue newValue) {
		if (CssPropertyValidator.isShorthand(p)) {
			throw new IllegalArgumentException("Shorthands may not be set on this container: " + p + ": " + newValue.getValue());
		}
		
		boolean done = putValue(p, newValue);

		if (done) {
			CssProperty[] changes = CssPropertyValidator.getLogicalPair(p);
			if (changes != null) {
				ensureFlags();
				for (CssProperty change : changes) {
					flags.put(change, Boolean.TRUE);
				}
			} else if (flags != null && CssPropertyValidator.getPropertyGroup(p) != null) {
				flags.put(p, Boolean.FALSE);
			}
		}

		return done;
	}

	@Override
	public boolean putComputed(CssProperty p, ComputedValue newValue, SourceInfo newInfo, SpecificityImpl newSpec, boolean newImportant) {
		return put(p, context.createSpecified(newValue, newSpec, newImportant, newInfo));
	}
	

	/**
	 * A first value gets default specified metadata and goes through put. A replacement keeps the
	 * existing entry's metadata and skips put's checks.
	 */
	@Override
	public boolean putValue(CssProperty p, ComputedValue newValue) {
		DeclaredValue existing = get(p);
		if (existing == null) {
			return put(p, context.createSpecifiedDefault(newValue));
		} else {
			return putValue(p, context.createSpecifiedFrom(newValue, existing));
		}
	}

	
	protected abstract boolean putValue(CssProperty key, DeclaredValue newValue);
	

	protected void ensureFlags() {
		if (flags == null) {
			flags = new HashMap<CssProperty, Boolean>();
		}
	}
	
	/**
	 * Only drops the flags; the stored declarations are not touched here.
	 */
	@Override
	public void clear() {
		flags = null;
	}
	
	public boolean isEnabled(CssProperty prop) {
		if (flags == null) {
			return false;
		} else {
			Boolean res = flags.get(prop);
			// Only an explicit FALSE disables, so a property absent from a non-null map counts as
			// enabled.
			return res != Boolean.FALSE;
		}
	}
	
}
