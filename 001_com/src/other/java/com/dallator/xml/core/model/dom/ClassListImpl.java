package com.dallator.xml.core.model.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.model.style.ViewCSSConfiguration;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Maintains the class names of an element and keeps them in sync with the
 * element's class attribute.
 */
final class ClassListImpl implements ClassList {

    /**
     * Class names in the attribute are split on spaces only, so tabs or newlines stay part of a
     * name.
     */
    static final String delimiter = StringToolkit.STRING_SPACE;

    private static final char SEPARATOR = ' ';

    /**
     * Insertion ordered and duplicate free, so "a b a" reads as [a, b] and is written back as "a
     * b".
     */
    private LinkedHashSet classes;

    // A reference to the element that is associated to this class collection.
    // Internally this is realized as a weak reference in order to prevent
    // garbage collection problems.
    private final Reference elementRef;

    // The depth of attribute updates to avoid cycles.
    private int updateDepth;

    // It must have a reference to the element it is associated to.
    public ClassListImpl(PSVIElementNSImplExt element) {
        super();
        // Create a weak reference here.
        elementRef = new WeakReference(element);
        // The initial class names come from the existing attribute, if any.
        Attr attr = findClassAttribute();
        if (attr != null) {
            readClassAttribute(attr);
        }
    }

    // Sets the class attribute of the contained element to the list of
    // class names for this element. If the element or its configuration
    // is gone, the internal list of classes is cleared.
    private void writeClassAttribute() {
        // Writing the attribute fires DOMAttrModified, which calls readClassAttribute; the depth
        // counter stops that from re-reading what was just written.
        if (updateDepth == 0) {
            updateDepth++;
            try {
                // The element here is a weak referenced.
                PSVIElementNSImplExt element = getElement();
                if (element != null) {
                    ViewCSSConfiguration configuration = getViewConfiguration();
                    if (configuration != null) {
                        // Names are joined with single spaces, e.g. [a, b] gives "a b".
                        configuration.setClassAttribute(element, joinClasses());
                    }
                    else if (classes != null) {
                        classes.clear();
                    }
                }
                else if (classes != null) {
                    classes.clear();
                }
            }
            finally {
                updateDepth--;
            }
        }
    }

    private String joinClasses() {
        if (classes == null || classes.isEmpty()) {
            return "";
        }
        Iterator iter = classes.iterator();
        StringBuffer buffer = new StringBuffer(iter.next().toString());
        while (iter.hasNext()) {
            buffer.append(SEPARATOR).append(iter.next().toString());
        }
        return buffer.toString();
    }

    // Reads the value of current class attribute and stores it in the
    // internal collection of class names.
    void readClassAttribute(Attr classAttr) {
        // Ignored while a write is in progress, so the echo of our own attribute change is not
        // read back.
        if (updateDepth == 0) {
            updateDepth++;
            try {
                if (classAttr == null) {
                    if (classes != null) {
                        classes.clear();
                    }
                }
                else {
                    if (classes == null) {
                        classes = new LinkedHashSet();
                    }
                    else {
                        classes.clear();
                    }
                    StringTokenizer tok = new StringTokenizer(classAttr.
                            getNodeValue(), delimiter);
                    while (tok.hasMoreElements()) {
                        classes.add(tok.nextElement());
                    }
                }
            }
            finally {
                updateDepth--;
            }
        }
    }

    /**
     * Adds a new class name to this class name collection.
     * If successful the change will be also reflected in the class attribute
     * of the associated element.
     *
     * @param className a class name to be added.
     * @return true if successful, false otherwise.
     */
    public boolean addClass(String className) {
        if (classes == null) {
            classes = new LinkedHashSet();
        }
        boolean success = classes.add(className);
        if (success) {
            writeClassAttribute();
        }
        return success;
    }

    public Collection getClasses() {
        // A shallow copy is returned, so changes to it do not reach the element.
        return classes != null ? (Collection) classes.clone() : null;
    }

    /**
     * Removes all class names of this class name collection. If successful,
     * the change will be also reflected in the class attribute of the
     * associated element.
     */
    public void removeAllClasses() {
        // Dropping the set makes writeClassAttribute write an empty string as the attribute value.
        classes = null;
        writeClassAttribute();
    }

    /**
     * Removes a class name from this class name collection, if such a name
     * exists. If successful, the change will be also reflected in the class
     * attribute of the associated element.
     * @param className a class name to be removed.
     * @return true if successful, false otherwise.
     */
    public boolean removeClass(String className) {
        boolean success = false;
        if (classes != null) {
            success = classes.remove(className);
        }
        if (success) {
            writeClassAttribute();
        }
        return success;
    }

    /**
     * Returns the number of class names this class name collection contains.
     */
    public int getSize() {
        return classes != null ? classes.size() : 0;
    }

    /**
     * Returns true if this class name collection contains the class name
     * passed as argument. It returns false otherwise.
     */
    public boolean hasClass(String className) {
        return classes != null && classes.contains(className);
    }

    /**
     * Returns the content of this class name collection as an array of string
     * elements, or null if it is empty.
     */
    public String[] toArray() {
        if (classes != null) {
            // The set holds tokenizer results, which are Strings, so the cast below holds.
            int size = classes != null ? classes.size() : 0;
            if (size > 0) {
                String[] classArray = new String[size];
                Iterator itr = classes.iterator();
                int i = 0;
                while (itr.hasNext()) {
                    classArray[i++] = (String) itr.next();
                }
                return classArray;
            }
        }
        return null;
    }

    private PSVIElementNSImplExt getElement() {
        return (PSVIElementNSImplExt) elementRef.get();
    }

    private ViewCSSConfiguration getViewConfiguration() {
        PSVIElementNSImplExt element = getElement();
        if (element != null) {
            return ((PSVIDocumentImplExt) element.getOwnerDocument()).
                    getCSSConfiguration();
        }
        return null;
    }

    private Attr findClassAttribute() {
        Element element = getElement();
        if (element == null || !element.hasAttributes()) {
            return null;
        }
        CSSConfiguration configuration = getViewConfiguration();
        if (configuration != null) {
            NamedNodeMap attributes = element.getAttributes();
            // Searched from the last attribute backwards, so the last matching attribute wins.
            for (int i = attributes.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) attributes.item(i);
                if (configuration.isClassAttribute(attr)) {
                    return attr;
                }
            }
        }
        return null;
    }

}
