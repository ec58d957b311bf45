/*
 * Keeps misspelled-word markers as virtual marker data for each text node rather than as document
 * nodes, shown through MissSpelledAnnotator, with an adaption listener that requeues edited text.
 * The constructor turns marker extension on before, inside and after a marker, and off for
 * characters that are not letters or digits. The Word-based methods pass a word's start point and
 * span count to the base class. The revalidate and removeAllMarker methods scan the whole marker
 * map, read each marker's word from the view character sequence and compare it with a target word
 * and language. They remove matches with a change notification and drop text nodes left with no
 * markers.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.marker.AbstractVirtualMarkerHandler;
import com.dallator.edf.marker.VirtualMarkerData;
import com.dallator.util.SortedList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.annotate.MissSpelledAnnotator;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;

class MisspelledMarkerHandler extends AbstractVirtualMarkerHandler {

    private SpellChecker spellChecker;

    public MisspelledMarkerHandler(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;

        setAnnotator(new MissSpelledAnnotator());
        setMutationEventListener(new MisspelledMarkerAdaptionListener(this));

        setExtendMarkerBefore(true);
        setExtendMarkerInside(true);
        setExtendMarkerAfter(true);
        setExtendOnNonLetterOrDigit(false);
    }

    /**
     * Finds the word at the point through the view's text tools, then revalidates every marker on
     * that word.
     */
    public void revalidateMisspelledMarker(BoundaryPoint point, String language) {
        revalidateMisspelledMarker(
            ((AbstractViewCharSequence)
                spellChecker.getViewCharSequence()).getTools().getWordAt(point),
                    language);
    }

    /**
     * Exact matches are removed at once when the language is null or equals the marker's element
     * language. Other exact matches, and matches that differ only in case, are removed only if the
     * engine, asked with the marker's own language, no longer flags the word. Example: called with
     * "Colour" and "en", a marker on "Colour" in an en element goes at once. A marker on "colour"
     * in a de element goes only if the engine accepts "colour" in de.
     */
    public void revalidateMisspelledMarker(String misspelledWord, String language) {
        WeakHashMap map = getMarkerMap();
        Set set = map.keySet();
        SpellCheckEngine engine = spellChecker.getSpellCheckEngine2();
        // Removals go through the iterators so the map and the lists can change during the scan.
        for(Iterator ite=set.iterator(); ite.hasNext(); ) {
            CharacterData text = (CharacterData) ite.next();
            // Assumes each marked text node has an element parent, from which the marker's
            // language is read.
            Element element = (Element) text.getParentNode();
            String lang = spellChecker.getLanguage2(element);
            SortedList list = (SortedList) map.get(text);
            for(Iterator ite2 = list.iterator(); ite2.hasNext(); ) {
                VirtualMarkerData data = (VirtualMarkerData) ite2.next();
                String markerWord = getWordOfMarker(text, data);
                if(misspelledWord.equals(markerWord)) {
                    // Compares language by value; markers in another language get a fresh
                    // engine check.
                    if(language==null || language.equals(lang)) {
                        ite2.remove();
                        // Every removal in this class notifies listeners with the same change
                        // code.
                        notifyListener(text, data, (short) 2);
                    } else {
                        if(!engine.isMisspelledWord(markerWord, lang)) {
                            ite2.remove();
                            notifyListener(text, data, (short) 2);
                        }
                    }
                } else if(misspelledWord.equalsIgnoreCase(markerWord)) {
                    if(!engine.isMisspelledWord(markerWord, lang)) {
                        ite2.remove();
                        notifyListener(text, data, (short) 2);
                    }
                }
            }
            if(list.isEmpty())
                ite.remove();
        }
    }

    /**
     * A null word is ignored; otherwise the marker covers span count characters from the word's
     * start point.
     */
    public void addMarker(Word word) {
        if(word!=null)
        addMarker(word.getStartPoint(), word.getSpan().count);
    }

    public Object removeMarker(Word word) {
        return removeMarker(word.getStartPoint());
    }

    public void updateMarker(Word word) {}

    public boolean isValidMarked(Word word) {
        return isValidMarkedInternal(word.getStartPoint(), word.getSpan().count);
    }

    public void removeMarkerInsideWord(Word word) {
        removeMarkerInsideWordInternal(word.getStartPoint(), word.getSpan().count);
    }

    public boolean isMarked(Word word) {
        return isMarked(word.getStartPoint());
    }

    /**
     * These package hooks do nothing in this handler.
     */
    void clearMarkerAt(BoundaryPoint point) {}

    void onWordChanged(Word word) {}

    void onTextChanged(CharacterData text) {}

    /**
     * Removes every marker whose word exactly equals the word at the point. It acts in text nodes
     * whose element language equals the given language, or in all text nodes when the language is
     * null. Unlike revalidation, no engine check is made.
     */
    public void removeAllMarker(BoundaryPoint point, String language) {
        String word0 = ((AbstractViewCharSequence)
                spellChecker.getViewCharSequence()).getTools().getWordAt(point);
        for(Iterator ite=getMarkerMap().entrySet().iterator(); ite.hasNext(); ) {
            Map.Entry entry = (Map.Entry) ite.next();
            CharacterData text = (CharacterData) entry.getKey();
            Element element = (Element) text.getParentNode();
            String lang = spellChecker.getLanguage2(element);
            if(language==null || (language!=null && language.equals(lang))) {
                SortedList list1 = (SortedList)entry.getValue();
                for(Iterator ite2=list1.iterator(); ite2.hasNext(); ) {
                    VirtualMarkerData data = (VirtualMarkerData) ite2.next();
                    String word = getWordOfMarker(text, data);
                    if(word0.equals(word)) {
                        ite2.remove();
                        notifyListener(text, data, (short) 2);
                    }
                }
                if(list1.isEmpty()) ite.remove();
            }
        }
    }

    /**
     * Same as the single-language form, but a text node is searched when its element language
     * equals any entry of the array. Nodes matching no entry are left alone.
     */
    public void removeAllMarker(BoundaryPoint point, String[] language) {
        String word0 = ((AbstractViewCharSequence)
                spellChecker.getViewCharSequence()).getTools().getWordAt(point);
        for(Iterator ite=getMarkerMap().entrySet().iterator(); ite.hasNext(); ) {
            Map.Entry entry = (Map.Entry) ite.next();
            CharacterData text = (CharacterData) entry.getKey();
            Element element = (Element) text.getParentNode();
            String lang = spellChecker.getLanguage2(element);
            for(int t=0; t<language.length; t++) {
                if(language[t].equals(lang)) {
                    SortedList list1 = (SortedList)entry.getValue();
                    for(Iterator ite2=list1.iterator(); ite2.hasNext(); ) {
                        VirtualMarkerData data = (VirtualMarkerData) ite2.next();
                        String word = getWordOfMarker(text, data);
                        if(word0.equals(word)) {
                            ite2.remove();
                            notifyListener(text, data, (short) 2);
                        }
                    }
                    if(list1.isEmpty()) ite.remove();
                }
            }
        }
    }

    void onPointChanged(BoundaryPoint point) {
    }

    /**
     * Returns the point's container when it is a text or CDATA node, and null otherwise, including
     * for a null point.
     */
    private CharacterData getTextContainer(BoundaryPoint point) {
        if(point!=null && DOMToolkit.isTextOrCDATANode(point.getContainer()))
            return (CharacterData) point.getContainer();
        else
            return null;
    }

    /**
     * A marker's word is recovered from its start offset alone, so the stored marker length plays
     * no part in matching.
     */
    private String getWordOfMarker(CharacterData text, VirtualMarkerData data) {
        BoundaryPoint pt = new BoundaryPoint(text, data.getStartOffset());
        return ((AbstractViewCharSequence)
                spellChecker.getViewCharSequence()).getTools().getWordAt(pt);
    }

    public SpellChecker getSpellChecker() {
        return spellChecker;
    }
}
