package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.ContentGenerator;

/**
 * {@link BoxReleaser} refreshes the users of a scope: generated text is
 * refreshed by its generator, other boxes refresh their overflow.
 */

public class BoxReleaser {

	public BoxReleaser() {
		super();
	}

	/**
	 * Detached boxes are left untouched. Generated text is refreshed by its ContentGenerator;
	 * other boxes refresh their overflow.
	 */
	public static void release(LayoutBox box) {
		if (box.isDetached()) {
			// detached boxes are not refreshed
			return;
		}
		else if (box.isGeneratedText()) {
			((ContentGenerator) box.getLayoutNode()).refreshText();
		}
		else {
			box.refreshOverflow();
		}
	}
}
