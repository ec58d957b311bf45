/*
 * Walks the document's editable elements from one or more start ranges and gathers the block
 * ranges, block nodes, distinct formats or distinct format strings whose format matches a
 * FormatSet. Each public call stores its BlockQuery and output collection in fields. prepare then
 * resolves the format set and return type, falling back to a default node query. The call runs the
 * kit's editable element iterator with FormatMatchCollector as the filter and clears the per-call
 * state in finally. This state lives in fields shared with the inner filter, so overlapping calls
 * on one instance would overwrite each other's state.
 */
package com.dallator.edf.block;

import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.RangeIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects block fragments that match a specified set of format attributes.
 *
 */
final class BlockRangeCollector extends RangeIterator {

    /**
     * Supplies the format set and return type when the query gives none.
     */
    private static final BlockQuery DEFAULT_OPTIONS = BlockQuery.createNodeQuery();

    XMLEditorKit editorKit;

    // runtime variables --

    BlockQuery options;

    EditFilter collector;

    FormatSet formatSpec;

    /**
     * Return type: 1 collects ranges, 2 collects block nodes, 3 collects ranges with a distinct
     * format, and 4 collects distinct format value strings.
     */
    int mode;

    Collection results;

    /**
     * Values already collected in modes 3 and 4. The set is emptied after each call but kept for
     * reuse.
     */
    HashSet seen;

    boolean collectFirstOnly; // true => stop iteration on first result; false => iterate to end of block

    public BlockRangeCollector(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    @Override
    public Collection collectAll(Range startRange, boolean includeStart,
                                 Collection output, boolean clearOutput, Object format) {
        if (clearOutput && output != null) {
            output.clear();
        }
        try {
            // If output is null, addResult creates an ArrayList, and that list is what gets
            // returned.
            results = output;
            if (editorKit != null) {
                options = (BlockQuery) format;
                prepare();
                editorKit.getEditableElementIterator().iterate(
                        startRange, ResizeFlags.ADJUST_ONLY, collector, includeStart, false);
            }
            // The reference is taken before finally runs, so reset clearing the field does not
            // change what the caller receives.
            return results;
        } finally {
            reset();
        }
    }

    @Override
    public Collection collectAll(Range[] startRanges, boolean includeStart,
                                 Collection output, boolean clearOutput, Object format) {
        if (clearOutput && output != null) {
            output.clear();
        }
        try {
            results = output;
            if (editorKit != null) {
                options = (BlockQuery) format;
                prepare();
                editorKit.getEditableElementIterator()
                        .iterate(startRanges, ResizeFlags.ADJUST_ONLY,
                                collector, includeStart, false);
            }
            return results;
        } finally {
            reset();
        }
    }

    @Override
    public Object findFirst(Range startRange, boolean includeStart, Object format) {
        try {
            if (editorKit == null) {
                return null;
            } else {
                // results is not set to any output here. The code relies on reset having left it
                // null, so the first match creates a fresh ArrayList whose first element is
                // returned.
                collectFirstOnly = true; // stop iteration at first match
                options = (BlockQuery) format;
                prepare();
                editorKit.getEditableElementIterator().iterate(
                        startRange, ResizeFlags.ADJUST_ONLY, collector, includeStart, false);
                if (results == null) {
                    return null;
                } else {
                    return ((ArrayList) results).get(0);
                }
            }
        } finally {
            collectFirstOnly = false;
            reset();
        }
    }

    @Override
    public Object findFirst(Range[] startRanges, boolean includeStart, Object format) {
        try {
            if (editorKit == null) {
                return null;
            } else {
                collectFirstOnly = true;
                options = (BlockQuery) format;
                prepare();
                editorKit.getEditableElementIterator()
                        .iterate(startRanges, ResizeFlags.ADJUST_ONLY,
                                collector, includeStart, false);
                if (results == null) {
                    return null;
                } else {
                    return ((ArrayList) results).get(0);
                }
            }
        } finally {
            collectFirstOnly = false;
            reset();
        }
    }

    @Override
    public Node getRoot() {
        if (editorKit != null) {
            return editorKit.getDocumentRoot();
        } else {
            return null;
        }
    }

    // iteration ---

    final class FormatMatchCollector implements EditFilter { // for inner iteration

        @Override
        public boolean accept(Range range) {
            // Ranges that the query accepts are skipped without being collected.
            if (options != null && options.acceptsRange(range)) {
                return false;
            } else if (formatSpec == null) {
                switch (mode) {
                    case 1:
                        return addResult(range);
                    case 2:
                        return addResult(DomDisplayUtils.getBlockNode(range));
                }
            } else {
                FormatBase descriptor = formatSpec.getFormatDescriptor();
                FormatValue format = editorKit.getFormatForElement(range, descriptor);
                if (format != null && formatSpec.matches(format)) {
                    switch (mode) {
                        case 1:
                            return addResult(range);
                        case 2:
                            return addResult(DomDisplayUtils.getBlockNode(range));
                        // Mode 3 keeps one range per distinct format, judged by FormatValue
                        // equality. For example, ranges with formats A, B and A yield only the
                        // first two ranges.
                        case 3:
                            if (addIfUnseen(format)) {
                                return addResult(range);
                            }
                            break;
                        // Mode 4 returns the value strings themselves, each one only once.
                        case 4:
                            String formatString = format.getValueString();
                            if (addIfUnseen(formatString)) {
                                return addResult(formatString);
                            }
                            break;
                    }
                }
            }
            return false;
        }

        private boolean addIfUnseen(Object value) {
            if (seen == null) {
                seen = new HashSet();
            }
            return seen.add(value);
        }

        /**
         * Returns true only in findFirst mode, which per the field comment stops iteration. Null
         * items are ignored and do not stop it.
         */
        private boolean addResult(Object item) {
            if (item != null) {
                if (results == null) {
                    results = new ArrayList();
                }
                results.add(item);
                return collectFirstOnly;
            } else {
                return false;
            }
        }

    }

    // helpers ---

    private final void prepare() {
        if (collector == null) {
            collector = new FormatMatchCollector();
        }
        formatSpec = resolveFormatSpec();
        mode = resolveMode();
    }

    /**
     * collector and mode are kept between calls, and findFirst clears collectFirstOnly itself.
     */
    private final void reset() {
        options = null;
        results = null;
        formatSpec = null;
        if (seen != null) {
            seen.clear();
        }
    }

    private final FormatSet resolveFormatSpec() {
        if (options != null) {
            FormatSet spec = options.getFormatSet();
            if (spec != null) {
                return spec;
            }
        }
        return DEFAULT_OPTIONS.getFormatSet();
    }

    private final int resolveMode() {
        if (options != null) {
            // Zero means unset and falls back to the default return type.
            int mode = options.getReturnType();
            if (mode != 0) {
                return mode;
            }
        }
        return DEFAULT_OPTIONS.getReturnType();
    }

}
