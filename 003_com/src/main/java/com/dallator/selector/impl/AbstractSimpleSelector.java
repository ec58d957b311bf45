/*
 * Abstract base for simple selectors, adding no members of its own.
 */
package com.dallator.selector.impl;

import com.dallator.w3c.css.sac.SimpleSelector;

public abstract class AbstractSimpleSelector extends AbstractSelector implements SimpleSelector {
}
