package com.dallator.util.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * This class is responsible for keeping track of ID-tokens in a document.
 * Each IdRegistry object is tied to a single PSVIDocumentImplExt and
 * remains in synch with that document's various mutations.
 *
 * <p>ID tokens are kept track of using a hash mapping the IDs
 * (represented as Strings) to the attributes that define them.</p>
 */
public final class IdRegistry {

    //================================== BEGIN STATIC SECTION ==================================

    /**
     * A UUID with a null value.
     */
    public static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * This CharPredicate accepts every character except whitespace,
     * including standard space ('0x20').
     */
    private static final StringUtils.CharPredicate whitespaceTest = new NonWhitespaceTest();

    //=================================== END STATIC SECTION ===================================

    /**
     * The document managed by this object.
     */
    private Document document;

    /**
     * Contains information about what ID attributes to keep track of.
     * This object very much belongs to the document itself.
     */
    CSSConfiguration cssConfig;

    /**
     * Active ID attributes.
     */
    final HashSet attrSet = new HashSet();

    /**
     * Maps String-ID:s to Attr objects.
     */
    final HashMap idMap = new HashMap();

    /**
     * Event listener that gets notified about newly added subtrees.
     */
    private NodeInsertListener insertListener;

    /**
     * Event listener that gets notified about modifications to attributes handled by this object.
     */
    private AttrChangeListener attrListener;

    /**
     * Event listener that gets notified about removals.
     **/
    private AttrRemovalListener removalListener = new AttrRemovalListener();

    /**
     * Next sequential ID token number to try.
     */
    private int idCounter = 1;

    /**
     * StringBuffer that we use internally.
     */
    private StringBuffer idBuffer;

    //=====================================================================

    /**
     * Constructor.
     */
    public IdRegistry(PSVIDocumentImplExt document)
    {
        // Registering immediately indexes the document's current ID attributes and installs the
        // mutation listeners, so lookups are valid as soon as the constructor returns.
        setDocument(document);
    }

    /**
     *	Sets the document managed by this object.
     */
    private void setDocument(PSVIDocumentImplExt document)
    {
        // Re-setting the same document is a no-op, so listeners are never registered twice on one
        // document.
        if(!GeneralUtils.isEqual(document, this.document))	{
            this.document = document;
            setConfiguration(document != null ? document.getCSSConfiguration() : null);
        }
    }

    /**
     *	Returns the document managed by this object.
     */
    public final Document getDocument()
    {
        return document;
    }

    /**
     *	Sets the CSS configuration that determines the ID attributes and
     *	re-indexes the document.
     */
    private void setConfiguration(CSSConfiguration cssConfig)
    {
        // Switching configuration first drops every listener and index entry tied to the old one,
        // then rebuilds from scratch; an unchanged configuration leaves all state alone.
        if(!GeneralUtils.isEqual(cssConfig, this.cssConfig))	{

            CSSConfiguration old = this.cssConfig;
            this.cssConfig = cssConfig;
            // Listeners only exist while a configuration is set, so removal is needed only when
            // there was an old one.
            if(old != null)	{

                //
                //	Remove handlers
                //

                ((EventTarget)document).removeEventListener("DOMNodeInserted", insertListener, true);
                insertListener = null;
                ((EventTarget)document).removeEventListener("DOMAttrModified", attrListener, true);
                attrListener = null;

                //
                //	Clear internal data structures
                //
                idCounter = 1;
                // The counter restarts at 1 because generated IDs are checked against idMap
                // anyway; a reused number is skipped if still taken.
                idBuffer = null;
                attrSet.clear();
                idMap.clear();
            }

            // Indexing happens before the listeners are added, so the initial walk is not
            // disturbed by events it would itself trigger.
            if(cssConfig != null)	{
                //
                //	Index existing ID attributes
                //
                indexSubtree(document.getDocumentElement());

                //
                //	Set up handlers
                //
                insertListener = new NodeInsertListener();
                ((EventTarget)document).addEventListener("DOMNodeInserted", insertListener, true);
                attrListener = new AttrChangeListener();
                ((EventTarget)document).addEventListener("DOMAttrModified", attrListener, true);
            }
        }
    }

    /**
     *	Looks up the Attr with the ID-value 'key' Returns null if no such Attr exists.
     */
    public Attr getAttr(String key)	{
        return (Attr)idMap.get(key);
    }

    /**
     *	Looks up the Node that contains an attribute which defines the ID-value 'key'.
     *	Returns null if no matching Node exists.
     */
    public Node getElement(String key)	{
        Object attr = idMap.get(key);
        return  (attr != null) ? ((Attr)attr).getOwnerElement() : null;
    }

    /**
     *	Returns the value of the ID-attribute belonging to the specified Node.
     *	Returns null if no such Attr exists.
     */
    public String getId(Node e)	{
        Attr attr = findIdAttr(e);
        return attr != null ? attr.getValue() : null;
    }

    /**
     *	Returns the Attr that defines Node e's identity, or null.
     */
    public Attr findIdAttr(Node e)	{

        // Without a configuration no attribute counts as an ID, so every lookup yields null.
        if(e != null && e.hasAttributes() && cssConfig != null)	{

            NamedNodeMap attrs = e.getAttributes();
            int length = attrs.getLength();
            for(int i = 0;i < length;i++)	{
                Attr attr = (Attr)attrs.item(i);
                // Only the first attribute the configuration accepts is used; any further ID
                // attributes on the same node are ignored.
                if(cssConfig.isIdAttribute(attr)){
                    return attr;
                }
            }
        }

        return null;
    }

    /**
     *	Generates a new sequentially incremental unique 'id'-String. Note
     *	that this operation doesn't actually assign an ID to a particular Element.
     */
    public String generateId()
    {
        return sequentialId(null);
    }

    /**
     *	Creates a new unique ID derived from the parameter string 'id', such
     *	that the new ID is not registered in the document and does not match
     *	any token in 'occupied'. Returns a new valid and unique ID.
     */
    public String makeUniqueId(String id, Set<String> occupied)
    {
        String result;
        // Invalid input (containing whitespace) is not used as a base; a plain "id1", "id2" ...
        // token is produced instead.
        if ( !isValidId(id) ) {
            result = sequentialId(occupied);
        }
        else {
            // A UUID base gets a fresh random UUID, since appending a counter would break the UUID
            // format.
            if (GeneralUtils.isUuid(id)) {
                result = randomId(occupied);
            }
            else {
                // A trailing run of digits is incremented in place, keeping its width and any text
                // after it; for example "fig07a" yields "fig08a", and "item9" yields "item10".
                TextRange range = StringUtils.findRunBackward(id, id.length()-1, StringUtils.DIGIT_MATCHER, null);
                if (range != null) {
                    int start = Math.max(range.index, range.getEnd() - 9);
                    String prefix = id.substring(0, start);
                    String digits = id.substring(start, range.getEnd());
                    result = uniqueId(prefix, Integer.parseInt(digits)+1, digits.length(), id.substring(range.getEnd()), occupied);
                }
                else {
                    // Without digits the counter starts at 2 after the whole ID, so "intro"
                    // becomes "intro2".
                    result = uniqueId(id, 2, 1, null, occupied);
                }
            }
        }
        return result;
    }

    /**
     * Creates a new sequential identifier which currently does not
     * exist in the referenced document.
     */
    private String sequentialId(Set<String> occupied)
    {
        String result;
        do {
            // idCounter advances even for rejected candidates, so later calls never retry numbers
            // already seen taken.
            result = buildId(null, idCounter++, 1, null);
        }
        while(idMap.containsKey(result) || occupied != null && occupied.contains(result));

        return result;
    }

    /**
     * Creates a new random UUID which currently does not exist in the
     * referenced document.
     */
    private String randomId(Set<String> occupied)
    {
        String result;
        do {
            result = GeneralUtils.randomUuid();
        }
        while(idMap.containsKey(result) || occupied != null && occupied.contains(result));

        return result;
    }

    /**
     * Creates a new sequential identifier with the specified prefix and
     * suffix which currently does not exist in the referenced document.
     */
    private String uniqueId(String prefix, int num, int width, String suffix, Set<String> occupied)
    {
        String result;
        do	{
            result = buildId(prefix, num++, width, suffix);
        }
        while(idMap.containsKey(result) || occupied != null && occupied.contains(result));

        return result;
    }

    /**
     *	Basic ID validation.
     */
    public boolean isValidId(String id)
    {
        // Only whitespace makes an ID invalid here; no other character rules are applied.
        return StringUtils.allMatch(id, whitespaceTest);
    }

    /**
     * Returns true if the specified token is not null and currently not
     * registered.
     */
    public boolean isAvailable(String idToken) {
        return idToken != null && !idMap.containsKey(idToken);
    }

    /**
     * Returns true if the specified token is valid and currently not
     * used by another element.
     */
    public boolean isUsableId(String id) {
        return isValidId(id) && isAvailable(id);
    }

    /**
     *	Registers all ID Attrs belonging to Nodes in the subtree that
     *	begins with parent.
     */
    void indexSubtree(Node parent)
    {
        // Recursion goes depth-first over all children, so very deep trees use a matching stack
        // depth.
        if(parent != null)	{

            Attr attr = findIdAttr(parent);
            if(attr != null) addAttr(attr);

            for(Node kid = parent.getFirstChild();kid != null;kid = kid.getNextSibling())
                indexSubtree(kid);
        }
    }

    /**
     *	Adds attr as an active ID-attribute, maps its value to it and
     *	listens for its removal from the document.
     */
    void addAttr(Attr attr)
    {
        // The set guards against double registration, which would add a second removal listener to
        // the same Attr.
        if(attrSet.add(attr))	{
            // When two attributes share a value, the later one replaces the earlier in idMap, and
            // removing either deletes the mapping.
            idMap.put(attr.getValue(), attr);
            ((EventTarget)attr).addEventListener("DOMNodeRemovedFromDocument", removalListener, false);
        }
    }

    /**
     *	Removes an attribute from the set of active ID-attributes.
     */
    void removeAttr(Attr attr)
    {
        if(attrSet.remove(attr))	{
            // The value is read at removal time, so an attribute whose value changed since
            // registration removes the entry under its current value.
            idMap.remove(attr.getValue());
            ((EventTarget)attr).removeEventListener("DOMNodeRemovedFromDocument", removalListener, false);
        }
    }

    /**
     *	Creates a new sequential identifier using the specified parameters.
     */
    private String buildId(String prefix, int num, int width, String suffix)
    {
        /*
         *	Use the string buffer that's unique to this instance.
         */
        if(idBuffer == null)
            idBuffer = new StringBuffer();
        else
            idBuffer.setLength(0);

        /*
         *	Use the prefix if present, else "id".
         */
        if(StringUtils.isNotEmpty(prefix))
            idBuffer.append(prefix);
        else
            idBuffer.append("id");

        //
        //	Add leading zeroes.
        //
        String numstr = Integer.toString(num);
        // Pads to the requested width; with width 2 and num 7 this gives "07", while a number
        // longer than the width gets no padding.
        StringUtils.appendRepeatedChar(idBuffer, '0', width-numstr.length());

        idBuffer.append(numstr);

        //
        //	Add suffix if available.
        //
        if(StringUtils.isNotEmpty(suffix))
            idBuffer.append(suffix);

        // The shared buffer makes this method unsuitable for concurrent calls on one instance.
        return idBuffer.toString();
    }

    //==========================================================================

    final class NodeInsertListener implements EventListener{

        /**
         * Exceptions are caught and printed so a failure in indexing never aborts the DOM mutation
         * that fired the event.
         */
        public void handleEvent(Event evt){

            try {

                indexSubtree((Node)((MutationEvent)evt).getTarget());
            }
            catch(Exception ex)	{

                ex.printStackTrace();
            }
        }
    }

    final class AttrChangeListener implements EventListener{

        public void handleEvent(Event evt)	{

            try {

                MutationEvent mutEvt = (MutationEvent)evt;
                // Attribute value changes (MODIFICATION) of indexed attributes re-key idMap.
                switch(mutEvt.getAttrChange()){
                case MutationEvent.ADDITION:

                    Attr newAttr = (Attr)mutEvt.getRelatedNode();
                    // An added attribute is only registered if the configuration treats it as an
                    // ID attribute.
                    if(cssConfig.isIdAttribute(newAttr)){
                        addAttr(newAttr);
                    }
                    break;
                case MutationEvent.REMOVAL:

                    removeAttr((Attr)mutEvt.getRelatedNode());
                    break;
                case MutationEvent.MODIFICATION:

                    Attr modAttr = (Attr)mutEvt.getRelatedNode();
                    if(attrSet.contains(modAttr)){
                        if(idMap.get(mutEvt.getPrevValue()) == modAttr)
                            idMap.remove(mutEvt.getPrevValue());
                        idMap.put(modAttr.getValue(), modAttr);
                    }
                    break;
                }
            }
            catch(Exception ex)	{

                ex.printStackTrace();
            }
        }
    }

    /**
     * Fires when an indexed attribute leaves the document, including when its whole element
     * subtree is removed.
     */
    final class AttrRemovalListener implements EventListener{

        public void handleEvent(Event evt)
        {
            try {
                removeAttr((Attr)evt.getTarget());
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    //==========================================================================

    static final class NonWhitespaceTest implements StringUtils.CharPredicate {

        /**
         * Returns false if the character is whitespace (including standard
         * space '0x20'), true otherwise.
         */
        public boolean matches(char ch) {
            // Only these five ASCII whitespace characters are rejected; every other character,
            // including other Unicode spaces, is accepted.
            switch (ch) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
            case '\f':
                return false;
            }
            return true;
        }
    }
}
