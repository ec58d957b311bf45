/*
 * Defines two custom Graphics2D rendering-hint keys, shared as static constants; both accept only
 * Boolean values.
 */
package com.dallator.xml.core.view.css.paint;

import java.awt.RenderingHints;

public class RenderingHintKeys {
	public static final BooleanHintKey booleanKey = new BooleanHintKey();
	public static final FlagHintKey flagKey = new FlagHintKey();

	private static final class BooleanHintKey extends RenderingHints.Key {
		private BooleanHintKey() {
			// Java2D allows one key per class and id, so each key class is built only once, here.
			super(432101);
		}

		@Override
		public boolean isCompatibleValue(final Object val) {
			return val instanceof Boolean;
		}
	}

	private static final class FlagHintKey extends RenderingHints.Key {
		private FlagHintKey() {
			super(432102);
		}

		@Override
		public boolean isCompatibleValue(final Object val) {
			return val instanceof Boolean;
		}
	}
}
