/*
 * Runs background grammar checking for an editor pane and shows what it finds as markers, tooltips
 * and suggested replacements. init() wires a tooltip handler, two re-check listeners, a ticker and
 * a marker handler into the component, and release() takes them down again. Enabling goes through
 * applyEnabled and applyState, which turn marker handling, DOM listening, the ticker and the
 * listeners on or off together. Text edits queue ranges on the ticker, and each call to
 * checkRegion clears the old markers in one inline block, sends that block's text to the grammar
 * engine and turns the issues it returns into markers.
 */
package com.dallator.edf.grammarcheck;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.EditorPane;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.marker.Marker;
import com.dallator.edf.tooltip.TooltipHandler;
import com.dallator.util.MarkerList;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.NodePosition;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.value.ValueUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.InlineFormattingContext;
import com.dallator.xml.core.view.css.StyleContext;
import com.dallator.xml.core.view.css.text.ViewText;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.ranges.Range;

/**
 * Fires bean property changes for the enabled flag, the two check intervals and the running state.
 */
public class GrammarChecker extends BeanObject {

    public static final String ENABLED_PROPERTY = "grammarCheckerEnabled";
    public static final String CHECK_INTERVAL_PROPERTY = "backgroundCheckerInterval";
    public static final short DEFAULT_CHECK_INTERVAL = 100;
    public static final String INITIAL_CHECK_INTERVAL_PROPERTY = "backgroundCheckerInitialInterval";
    public static final short DEFAULT_INITIAL_CHECK_INTERVAL = 500;
    public static final String CHECKER_RUNNING_PROPERTY = "backgroundCheckerRunning";

    private EditorPane component;
    /**
     * True only between a completed init() and the next release().
     */
    private boolean initialized = false;
    private boolean enabled = false;
    private boolean running = false;
    private TooltipHandler tooltipHandler;
    private GrammarCheckTicker ticker;
    private MarkerHandler markerHandler;
    private short checkInterval = DEFAULT_CHECK_INTERVAL;
    private short initialCheckInterval = DEFAULT_INITIAL_CHECK_INTERVAL;

    /**
     * Created once per checker, so adding and removing it later refers to the same listener
     * instance.
     */
    private EventListener documentListener = new DocumentChangeListener();

    private List<ReGrammarCheckListener> listeners;
    private GrammarListener grammarListener;
    private RecheckListener recheckListener;

    public GrammarChecker(EditorPane component) {
        this.component = component;
        tooltipHandler = new GrammarTooltipHandler(this.component);
        listeners = new ArrayList<>();
    }

    /**
     * Calling init() twice first releases the earlier wiring, so handlers and listeners are not
     * registered twice. The ticker starts only when the checker is enabled and an engine and
     * document exist. The final applyState call sets every part to the same effective state.
     */
    public void init() {
        if (initialized) {
            release();
        }

        component.getToolTipHandlerList().add(tooltipHandler);

        grammarListener = new GrammarListener();
        addReGrammarCheckListener(grammarListener);

        recheckListener = new RecheckListener();
        addReGrammarCheckListener(recheckListener);

        ticker = createGrammarCheckTicker();
        if (isEnabled() && canCheck()) {
            ticker.start();
        }

        markerHandler = new MarkerHandler();
        markerHandler.attach(component);

        StyleContext viewRoot = component.getViewRoot();
        if (viewRoot != null) {
            viewRoot.getMarkerListener().addListener(markerHandler);
        }
        
        applyState(isEnabled());

        initialized = true;
    }

    /**
     * applyState(false) runs first, while the listeners, marker handler and ticker still exist, so
     * each one is switched off before it is detached.
     */
    public void release() {
        if (!initialized) {
            return;
        }

        applyState(false);

        component.getToolTipHandlerList().remove(tooltipHandler);

        removeReGrammarCheckListener(grammarListener);
        grammarListener = null;
        
        removeReGrammarCheckListener(recheckListener);
        recheckListener = null;
        
        if (markerHandler != null) {
            StyleContext viewRoot = component.getViewRoot();
            if (viewRoot != null) {
                viewRoot.getMarkerListener().removeListener(markerHandler);
            }
            markerHandler.dispose();
            markerHandler = null;
        }
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }

        initialized = false;
    }

    protected GrammarCheckTicker createGrammarCheckTicker() {
        return new GrammarCheckTicker(this);
    }

    /**
     * Requires init() to have run, because the ticker is created there and is null before that and
     * after release().
     */
    public void recheck(Range r) {
        getTicker().queue(r, (short) 0);
    }

    /**
     * Does nothing when there is no component or the node is null; otherwise the whole node is
     * queued as a range.
     */
    public void recheck(Node node) {
        if (getComponent() != null && node != null) {
            recheck(new NodeRange(node, true));
        }
    }

    /**
     * Matches markers by reference identity (==) against the node of their error. Every grammar
     * marker that matches has its own range re-queued, so one node can cause several re-checks.
     */
    public void recheckMarker(Object node) {
        if (getMarkerHandler() != null) {
            Iterator iterator = getMarkerHandler().getMarkers().iterator();
            while (iterator.hasNext()) {
                // Each entry in the handler's marker collection is itself a MarkerList that has to
                // be walked.
                for (Marker marker : (MarkerList<Marker>) iterator.next()) {
                    if (marker instanceof GrammarMarker
                            && ((GrammarMarker) marker).getError().getNode() == node) {
                        recheck(((GrammarMarker) marker).getRange());
                    }
                }
            }
        }
    }

    /**
     * Drops any queued ranges and re-enables the ticker.
     */
    public void recheckDocument() {
        getTicker().clear();
        getTicker().setEnabled(true);
    }

    /**
     * Returns null when no checkable unit exists at the position. Otherwise it returns the engine
     * status and the unit's range, and the caller can use that range to move past the region.
     */
    CheckResult checkRegion(NodePosition pos) {
        CheckUnit unit = createCheckUnit(pos);
        if (unit == null) {
            return null;
        }

        // Markers are cleared before the skip test, so a block styled with grammar checking "none"
        // also loses any markers it had before.
        clearMarkersIn(new NodeRange(unit.getRange()));
        if ("none".equals(getGrammarCheckValue(unit.getElement()))) {
            return new CheckResult(GrammarCheckResult.Status.SKIP, unit.getRange());
        }
        GrammarCheckResult result = getGrammarEngine()
                .check(unit.getText(), determineLanguage(unit.getElement()));
        // Markers are added only for a SUCCESSFUL result with at least one issue. Any other status
        // is passed on without marking anything.
        if (result.getStatus() == GrammarCheckResult.Status.SUCCESSFUL) {
            List<GrammarIssue> errors = result.getSuggestions();
            if (errors != null && errors.size() > 0) {
                markResults(unit, errors);
            }
        }
        return new CheckResult(result.getStatus(), unit.getRange());
    }

    /**
     * Works out the inline block that holds the position and loads its text. A ChangeCheckUnit is
     * used only while the editor kit's change list has entries.
     */
    private CheckUnit createCheckUnit(NodePosition pos) {
        // climb out of positions that lie after the last child of their node
        while (pos != null
                && pos.getOffset() == pos.getNode().getChildNodes().getLength()) {
            pos = pos.getParent();
        }

        if (pos == null) {
            return null;
        }

        Node childNode = pos.getChild();

        // find the first following sibling that has a box view
        InlineFormattingContext boxView;
        // Walks forward from the child at the position and stops at the first sibling that has a
        // box view. If none does, the loop returns null.
        do {
            if (childNode == null) {
                return null;
            }
            boxView = getViewRootView().findBoxView(childNode);
            childNode = childNode.getNextSibling();
        } while (boxView == null);

        if (boxView != null) {
            // Tries getInlineFormattingContext(true) first and falls back to
            // findInlineFormattingContext(false, false). When neither finds one, the method
            // returns null.
            InlineFormattingContext ctx = boxView.getInlineFormattingContext(true);
            if (ctx == null) {
                ctx = boxView.findInlineFormattingContext(false, false);
            }

            if (ctx != null) {
                NodeRange range = new NodeRange(ctx.getNodeOrAnonymousNode(),
                        true);
                if (range != null) {
                    ChangeList changeList = getEditorKit().getChangeToolkit().getChangeList();
                    CheckUnit result;
                    if (changeList == null || changeList.getSize() == 0) {
                        result = new CheckUnit(range, getViewText());
                    } else {
                        result = new ChangeCheckUnit(range, getViewText(), getEditorKit());
                    }
                    // The unit is loaded before it is returned, so callers can read its text and
                    // range straight away.
                    result.load();
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Each issue offset refers to the unit's text. toSpan turns it into a two-element array
     * holding a view offset and a length, and the offset becomes a document position through the
     * view text of the unit's range.
     */
    private void markResults(CheckUnit unit, List<GrammarIssue> errors) {
        ViewText viewText = getViewText().forNode(unit.getRange());

        for (GrammarIssue e : errors) {
            int[] englishSpanInForeignText = unit.toSpan(e.getStart(),
                    e.getLength());
            NodePosition start = viewText
                    .positionAt(englishSpanInForeignText[0]);
            getMarkerHandler().addMarker(start,
                    englishSpanInForeignText[1], e, unit.getRange());
        }
    }

    /**
     * Walks down chains of elements that each have exactly one child, so the language is read from
     * the innermost wrapper. Example: a p whose only child is a span, which holds only text, gives
     * the span's language. The walk stops at a non-element child or at an element with several
     * children.
     */
    protected String determineLanguage(Element element) {
        while (element.hasChildNodes() && element.getChildNodes().getLength() == 1) {
            Node child = element.getFirstChild();
            if (child instanceof Element) {
                element = (Element) child;
            } else {
                break;
            }
        }
        return component.getStyledDocument().languageOf(element);
    }

    public void removeAllGrammarMarkers() {
        if (getMarkerHandler() != null) {
            getMarkerHandler().clearAll();
        }
    }

    void clearMarkersIn(NodeRange range) {
        if (getMarkerHandler() != null && range != null) {
            getMarkerHandler().clearIn(range);
        }
    }

    /**
     * Returns null when the issue has no suggestions. Otherwise it returns one action per
     * suggestion, in the engine's order, and all of them target the same range, which spans the
     * marker's length from its offset mapped to a view index.
     */
    public Action[] createSuggestionActions(GrammarMarker marker) {
        List<String> suggestions = marker.getError().getSuggestions();
        if (suggestions != null && !suggestions.isEmpty()) {
            ViewText viewText = getViewText();
            int offset = viewText.toViewIndex(marker.getOffset());
            NodeRange range = viewText.rangeOf(offset,
                    offset + marker.getLength());
            Action[] result = new SuggestionAction[suggestions.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new SuggestionAction(range, suggestions.get(i));
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * The property change fires before the ticker starts. If checking is not possible when
     * enabling, the flag still becomes true but nothing is started, and a later init() picks it
     * up.
     */
    private void applyEnabled(boolean value) {
        boolean old = enabled;
        enabled = value;
        firePropertyChange(ENABLED_PROPERTY, old, enabled);
        if (enabled) {
            if (canCheck()) {
                if (ticker != null) {
                    ticker.start();
                }
                applyState(true);

            }
        } else {
            if (ticker != null) {
                ticker.stop();
            }
            applyState(false);
        }
    }

    /**
     * Checking needs an editor kit, a document and a grammar engine on the component. The method
     * returns false when any of them is missing.
     */
    private boolean canCheck() {
        XMLEditorKit kit = getEditorKit();
        return (kit != null ? (kit.getDocument() != null && kit.getComponent().getGrammarCheckerEngine() != null) : false);
    }

    /**
     * The requested state is ANDed with canCheck(), so parts can never be switched on without an
     * engine. The parameter shadows the field and leaves the stored flag alone.
     */
    private void applyState(boolean enabled) {
        enabled = enabled && canCheck();

        setMarkerHandlerEnabled(enabled);
        setDocumentListening(enabled);
        setTickerEnabled(enabled);

        notifyListeners(enabled);
    }

    /**
     * The new listener is attached before it is enabled, and it takes the stored enabled flag, not
     * the effective state set by applyState.
     */
    public void addReGrammarCheckListener(ReGrammarCheckListener listener) {
        listeners.add(listener);
        listener.attach(this);
        listener.setEnabled(isEnabled());
    }

    /**
     * Works in the opposite order to adding: the listener is disabled, then detached, then
     * removed.
     */
    public void removeReGrammarCheckListener(ReGrammarCheckListener listener) {
        listener.setEnabled(false);
        listener.attach(null);
        listeners.remove(listener);
    }

    private void notifyListeners(boolean enabled) {
        // The size is read once, so a listener added while this loop runs is not notified in this
        // pass.
        for (int i = 0, size = listeners.size(); i < size; i++) {
            listeners.get(i).setEnabled(enabled);
        }
    }

    GrammarCheckTicker getTicker() {
        return ticker;
    }

    private void setTickerEnabled(boolean enabled) {
        if (ticker != null) {
            ticker.setEnabled(enabled);
        }
    }

    private void setMarkerHandlerEnabled(boolean enabled) {
        if (getMarkerHandler() != null) {
            getMarkerHandler().setEnabled(enabled);
        }
    }

    /**
     * The same listener and the same non-capturing flag are used for adding and removing, since
     * DOM removal only matches identical registrations. Under DOM Events, adding the same listener
     * twice with the same arguments keeps a single registration.
     */
    private void setDocumentListening(boolean enabled) {
        if (component != null && documentListener != null) {
            PSVIDocumentImplExt document = component.getDocument();
            if (enabled) {
                document.addEventListener("DOMCharacterDataModified",
                        documentListener, false);
                document.addEventListener("DOMNodeInserted", documentListener,
                        false);
            } else {
                document.removeEventListener("DOMCharacterDataModified",
                        documentListener, false);
                document.removeEventListener("DOMNodeInserted",
                        documentListener, false);
            }
        }
    }

    /**
     * If the changed node is the caret's node, the whole block at the caret is re-queued, and any
     * other node is re-queued on its own. Events that arrive while there is no ticker are ignored.
     */
    private class DocumentChangeListener implements EventListener {

        public void handleEvent(Event evt) {
            Node node = (Node) evt.getTarget();
            String type = evt.getType();
            if (type.equals("DOMCharacterDataModified")
                    || type.equals("DOMNodeInserted")) {
                if (ticker != null) {
                    Caret caret = component.getCaret();
                    if (caret != null && caret.getDot() != null
                            && node == caret.getDot().getNode()) {
                        recheck(caret.getDotBlock().getRange());
                    } else {
                        recheck(node);
                    }
                }
            }
        }
    }

    /**
     * The event is fired with the old value before the field is changed, so listeners see both
     * values.
     */
    public void setCheckInterval(short newCheckInterval) {
        firePropertyChange(CHECK_INTERVAL_PROPERTY, checkInterval,
                newCheckInterval);
        checkInterval = newCheckInterval;
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    public void setInitialCheckInterval(short newInitialCheckInterval) {
        firePropertyChange(INITIAL_CHECK_INTERVAL_PROPERTY,
                initialCheckInterval, newInitialCheckInterval);
        initialCheckInterval = newInitialCheckInterval;
    }

    public int getInitialCheckInterval() {
        return initialCheckInterval;
    }

    public MarkerHandler getMarkerHandler() {
        return markerHandler;
    }

    GrammarEngine getGrammarEngine() {
        return component.getGrammarCheckerEngine();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only a real change reaches applyEnabled, so repeated calls with the same value fire no
     * events.
     */
    public void setEnabled(boolean enabled) {
        if (isEnabled() != enabled) {
            applyEnabled(enabled);
        }
    }

    public XMLEditorKit getEditorKit() {
        if (component != null) {
            return component.getEditorKit();
        } else {
            return null;
        }
    }

    public EditorPane getComponent() {
        return component;
    }

    /**
     * Reads the inherited "-ro-grammar-check" CSS declaration. A value is returned only when it is
     * a string value, and null is returned in every other case, including a null node.
     */
    String getGrammarCheckValue(Node elem) {
        if (elem == null) {
            return null;
        } else {
            PropertyInterface prop = component.getViewRoot().getCSSStyledDocument().styleOf(elem)
                    .getPropertyDeclarationInherited("-ro-grammar-check");
            if (prop != null) {
                CSSValueImpl val = prop.getValue();
                if (ValueUtils.isString(val)) {
                    return val.toString();
                }
            }
            return null;
        }
    }

    /**
     * Fires the running-state change with the previous value before storing the new one.
     */
    void setCheckerRunning(boolean checkerRunning) {
        firePropertyChange(CHECKER_RUNNING_PROPERTY, running, checkerRunning);
        running = checkerRunning;
    }

    ViewText getViewText() {
        return getComponent().getViewCharSequence();
    }

    StyleContext getViewRootView() {
        return getComponent().getViewRoot();
    }

    /**
     * The suggestion text is used as the action's display name and as the name of the edit
     * operation.
     */
    class SuggestionAction extends AbstractAction {

        private final NodeRange range;
        private final String suggestion;

        public SuggestionAction(NodeRange range, String suggestion) {
            this.range = range;
            this.suggestion = suggestion;
            putValue(NAME, suggestion);
        }

        /**
         * Runs an edit operation over the stored range and then finishes it. execute() always
         * comes before finish().
         */
        public void actionPerformed(ActionEvent e) {
            EditOperation op = new EditOperation(getEditorKit());
            op.setName(suggestion);
            op.setRange(range);
            op.execute();
            op.finish();
        }
    }

    /**
     * Holds the engine status for a region together with the range that was checked or skipped.
     * Both fields are final.
     */
    static class CheckResult {

        private final GrammarCheckResult.Status status;
        private final Range range;

        public CheckResult(GrammarCheckResult.Status status, Range range) {
            this.status = status;
            this.range = range;
        }

        public Range getRange() {
            return range;
        }

        public GrammarCheckResult.Status getStatus() {
            return status;
        }
    }
}
