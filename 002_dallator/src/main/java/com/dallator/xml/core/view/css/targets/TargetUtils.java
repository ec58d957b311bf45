package com.dallator.xml.core.view.css.targets;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floating.GeneratedContentFormatter;
import com.dallator.xml.core.view.css.groups.AnchorGroup;

import java.net.MalformedURLException;
import java.net.URL;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Node;

/**
 * Provides general method for the target handling.
 */
public class TargetUtils {

	/**
	 * Resolves a target reference in a possibly relative URL and returns the
	 * fragment of the URL if the URL points to no external resource than the
	 * current document or no fragment is given the method returns null.
	 */
	public static String resolveFragmentTarget(Box box, String urlString) {
        if (urlString != null && box != null) {
            // check for direct anchor
            if (urlString.startsWith("#") && urlString.length() > 1) {
                return urlString.substring(1);
            }
            // check for node because text boxes are used as targets
            while (box.getNode() == null && box.getParent() != null) {
                box = box.getParent();
            }
            Node boxNode = box.getNode();
            if (boxNode != null) {
                try {
                    String base = DomUtil.getBaseUri(boxNode);
                    if (base == null) {
                        return null;
                    }
                    URL context =
                            UrlUtil.toUrl(base, box.getViewRoot()
                                    .getURLStreamHandler());
                    URL target =
                            UrlUtil.resolve(context, urlString, box
                                    .getViewRoot().getURLStreamHandler());
                    // fragment of current doc?
                    if (context.sameFile(target)) {
                        String anchor = target.getRef();
                        return (anchor != null && anchor.length() > 0) ? anchor
                                : null;
                    }
                } catch (MalformedURLException e) {
                    // A malformed base or reference is treated as having no target.
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

	/**
	 * Parses a target name either as string or using the {@code ro-attr()}
	 * function or the {@code attr()} function.
	 */
	public static String resolveUnitValue(LexicalUnit unit, Box box) {
        if (unit != null) {
            // Both attr() and ro-attr() read the value from the box's element, so a name can be
            // taken from an attribute.
            if (unit.getLexicalUnitType() == LexicalUnit.SAC_ATTR) {
                CSSValueImpl value = new CSSValueImpl(unit, true);
                return StyleResolver.getAttributeValue(box.getElementNode(),
                        value.getParameterString(0),
                        value.getParameterString(1));
            } else if (unit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION
                    && unit.getFunctionName().equals("ro-attr")) {
                return StyleResolver.resolveRoAttrString(unit,
                        box.getElementNode());
            } else {
                return unit.getStringValue();
            }
        }
        return null;
    }

	/**
	 * Looks up the anchor box that has the requested name.
	 */
	public static BoxView findBoxByName(ViewRoot container, String name) {
        if (container != null) {
            AnchorGroup anchorGroup =
                    (AnchorGroup) container.getBoxGroup(AnchorGroup.NAME);
            if (anchorGroup != null) {
                return anchorGroup.getBox(name);
            }
        }
        return null;
    }

	/**
	 * Invalidates the target layout.
	 */
	public static void invalidateTarget(Box target) {
        // ensure target-counter or target-text in content of the target is
        // updated, too.
        if (target.isContentGeneratedText()) {
            // Generated text caches its formatted content, so that content is invalidated instead
            // of the layout.
            GeneratedContentFormatter formatter =
                    (GeneratedContentFormatter) target.getFormatter();
            formatter.invalidateGeneratedContent();
        } else {
            target.invalidate((short) 1);
        }
    }
}
