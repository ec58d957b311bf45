/*
 * Forwards each of the four operations to its children in array order. It skips null children and
 * does nothing when the array itself is null. The operations are final, so subclasses shape
 * behaviour only through the appliers they put in the array. When two children write the same key
 * over the same range, the later child's value replaces the earlier one.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedString;

public class StyleComposite implements StyleApplier {

    /**
     * Package-visible so that subclasses in this package can fill it after construction, as
     * ColorStyle does. Null means there are no children.
     */
    StyleApplier[] styles = null;

    public StyleComposite(StyleApplier s1, StyleApplier s2) {
        // Either argument may be null, and null entries are skipped by every operation.
        this.styles = new StyleApplier[]{s1, s2};
    }

    public StyleComposite(StyleApplier[] styles) {
        if (styles != null) {
            // Cloning the array keeps later changes to the caller's array out of this composite.
            // The applier objects themselves are shared, not copied.
            this.styles = styles.clone();
        }
    }

    @Override
	public final void apply(AttributedString typestr) {
        if (this.styles != null) {
            int l = this.styles.length;
            // The loop bound is read once, but the array itself is never resized after
            // construction.
            for (int i = 0; i < l; ++i) {
                StyleApplier style = this.styles[i];
                if (style != null) {
                    style.apply(typestr);
                }
            }
        }
    }

    @Override
	public final void applyRange(AttributedString typestr,
                                 int start,
                                 int end) {
        if (this.styles != null) {
            int l = this.styles.length;
            for (int i = 0; i < l; ++i) {
                StyleApplier style = this.styles[i];
                if (style != null) {
                    style.applyRange(
                            typestr,
                            start,
                            end);
                }
            }
        }
    }

    @Override
	public final void clear(AttributedString typestr) {
        if (this.styles != null) {
            int l = this.styles.length;
            for (int i = 0; i < l; ++i) {
                StyleApplier style = this.styles[i];
                if (style != null) {
                    style.clear(typestr);
                }
            }
        }
    }

    @Override
	public final void clearRange(AttributedString typestr,
                                 int start,
                                 int end) {
        if (this.styles != null) {
            int l = this.styles.length;
            for (int i = 0; i < l; ++i) {
                StyleApplier style = this.styles[i];
                if (style != null) {
                    style.clearRange(
                            typestr,
                            start,
                            end);
                }
            }
        }
    }
}
