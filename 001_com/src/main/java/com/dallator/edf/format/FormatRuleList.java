/*
 * Keeps, for each of twelve node types, an ordered list of FormatRule objects and a mode code,
 * plus one default mode. Every add, remove, insert and lookup turns its type code into the
 * matching field through getOrCreateRules. That method allocates a list lazily, and only on the
 * add and insert paths. Reads and removals pass create=false, so they allocate nothing and treat a
 * missing list as empty. Modes are kept apart from the lists: setMode stores one per type, and
 * determineMode falls back to the default mode while a type's mode is still MODE_UNDEFINED. The
 * lists are plain ArrayLists, so rule order is insertion order, and duplicates are allowed unless
 * the insert methods are used.
 */
package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.List;

public class FormatRuleList {


    //=========================================
    //   Constants
    //=========================================

    public static final int TYPE_UNDEFINED = 0x00;
    /**
     * Type codes run consecutively from 0x01 to 0x0C. addRule(FormatRule) loops over exactly that
     * range, and each switch in this class maps the same codes. A new type therefore needs a code
     * inside the range and a case in setMode, getMode and getOrCreateRules.
     */
    public static final int TYPE_DOCUMENT_ROOT = 0x01;
    public static final int TYPE_INLINE = 0x02;
    public static final int TYPE_INLINE_ELEMENT = 0x03;
    public static final int TYPE_PARAGRAPH = 0x04;
    public static final int TYPE_EMPTY_BLOCK = 0x05;
    public static final int TYPE_CONTAINER = 0x06;
    public static final int TYPE_LIST = 0x07;
    public static final int TYPE_LIST_ITEM = 0x08;
    public static final int TYPE_TABLE = 0x09;
    public static final int TYPE_TABLE_ROW = 0x0A;
    public static final int TYPE_TABLE_CELL = 0x0B;
    public static final int TYPE_TABLE_CAPTION = 0x0C;

    /**
     * MODE_UNDEFINED marks a type whose mode was never set, or was set back to it; determineMode
     * replaces it with the default mode.
     */
    public static final int MODE_UNDEFINED = 0x00;
    public static final int MODE_KEEP = 0x01;
    public static final int MODE_RETAIN = 0x02;
    public static final int MODE_REMOVE = 0x03;


    //=========================================
    //   Configuration
    //=========================================

    private int defaultMode = MODE_KEEP;


    //=========================================
    //   Instance Fields
    //=========================================

    private ArrayList documentRootRules;
    /**
     * Each rule list stays null until the first add or insert for its type, and each mode stays
     * MODE_UNDEFINED until setMode is called. A fresh instance therefore reports zero rules and
     * the default mode for every type.
     */
    private int documentRootMode = MODE_UNDEFINED;
    private ArrayList inlineRules;
    private int inlineMode = MODE_UNDEFINED;
    private ArrayList inlineElementRules;
    private int inlineElementMode = MODE_UNDEFINED;
    private ArrayList paragraphRules;
    private int paragraphMode = MODE_UNDEFINED;
    private ArrayList emptyBlockRules;
    private int emptyBlockMode = MODE_UNDEFINED;
    private ArrayList containerRules;
    private int containerMode = MODE_UNDEFINED;
    private ArrayList listRules;
    private int listMode = MODE_UNDEFINED;
    private ArrayList listItemRules;
    private int listItemMode = MODE_UNDEFINED;
    private ArrayList tableRules;
    private int tableMode = MODE_UNDEFINED;
    private ArrayList tableRowRules;
    private int tableRowMode = MODE_UNDEFINED;
    private ArrayList tableCellRules;
    private int tableCellMode = MODE_UNDEFINED;
    private ArrayList tableCaptionRules;
    private int tableCaptionMode = MODE_UNDEFINED;


    //=========================================
    //   Configuration
    //=========================================

    public void setDefaultMode(int defaultMode) {
        // No range check is made here: any int is stored. If it is MODE_UNDEFINED, determineMode
        // can return MODE_UNDEFINED for types that have no mode of their own.
        this.defaultMode = defaultMode;
    }

    public int getDefaultMode() {
        return defaultMode;
    }


    //=========================================
    //   Instance Methods
    //=========================================

    public void setMode(int type, int mode) {
        // Type codes outside 0x01..0x0C, including TYPE_UNDEFINED, match no case and are ignored
        // without error; the mode value itself is not checked.
        switch (type) {
            case TYPE_DOCUMENT_ROOT:
                documentRootMode = mode;
                break;
            case TYPE_INLINE:
                inlineMode = mode;
                break;
            case TYPE_INLINE_ELEMENT:
                inlineElementMode = mode;
                break;
            case TYPE_PARAGRAPH:
                paragraphMode = mode;
                break;
            case TYPE_EMPTY_BLOCK:
                emptyBlockMode = mode;
                break;
            case TYPE_CONTAINER:
                containerMode = mode;
                break;
            case TYPE_LIST:
                listMode = mode;
                break;
            case TYPE_LIST_ITEM:
                listItemMode = mode;
                break;
            case TYPE_TABLE:
                tableMode = mode;
                break;
            case TYPE_TABLE_ROW:
                tableRowMode = mode;
                break;
            case TYPE_TABLE_CELL:
                tableCellMode = mode;
                break;
            case TYPE_TABLE_CAPTION:
                tableCaptionMode = mode;
                break;
        } // switch
    }

    public int getMode(int type) {
        int mode;
        switch (type) {
            case TYPE_DOCUMENT_ROOT:
                mode = documentRootMode;
                break;
            case TYPE_INLINE:
                mode = inlineMode;
                break;
            case TYPE_INLINE_ELEMENT:
                mode = inlineElementMode;
                break;
            case TYPE_PARAGRAPH:
                mode = paragraphMode;
                break;
            case TYPE_EMPTY_BLOCK:
                mode = emptyBlockMode;
                break;
            case TYPE_CONTAINER:
                mode = containerMode;
                break;
            case TYPE_LIST:
                mode = listMode;
                break;
            case TYPE_LIST_ITEM:
                mode = listItemMode;
                break;
            case TYPE_TABLE:
                mode = tableMode;
                break;
            case TYPE_TABLE_ROW:
                mode = tableRowMode;
                break;
            case TYPE_TABLE_CELL:
                mode = tableCellMode;
                break;
            case TYPE_TABLE_CAPTION:
                mode = tableCaptionMode;
                break;
            // Unknown type codes read as MODE_UNDEFINED, which makes determineMode use the default
            // mode for them.
            default:
                mode = MODE_UNDEFINED;
                break;
        }
        return mode;
    }

    /**
     * Resolves the effective mode for a type. Example: on a new instance,
     * determineMode(TYPE_TABLE) finds tableMode 0x00, so it returns defaultMode, which is
     * MODE_KEEP (0x01). After setMode(TYPE_TABLE, MODE_REMOVE) it returns 0x03, whatever the
     * default is.
     */
    public int determineMode(int type) {
        int mode = getMode(type);
        if (mode == MODE_UNDEFINED) {
            mode = defaultMode;
        }
        return mode;
    }

    /**
     * The int argument is used as a single type code and selects one list, creating it if needed.
     * ArrayList.add always returns true, so the result is true for any non-null rule. Adding the
     * same rule twice stores it twice.
     */
    public boolean addRule(FormatRule rule, int flags) {
        if (rule != null) {
            List ruleList = getOrCreateRules(flags, true);
            return ruleList.add(rule);
        } else {
            return false;
        }
    }

    /**
     * Adds the same rule instance to all twelve lists, creating any that are missing. The result
     * is true if at least one add reported true, which for ArrayList means every call with a
     * non-null rule returns true.
     */
    public boolean addRule(FormatRule rule) {
        if (rule != null) {
            boolean result = false;
            for (int i = TYPE_DOCUMENT_ROOT; i <= TYPE_TABLE_CAPTION; i++) {
                List ruleList = getOrCreateRules(i, true);
                // The add runs before the OR, so every list receives the rule even after result is
                // already true.
                boolean r = ruleList.add(rule);
                result = result || r;
            }
            return result;
        } else {
            return false;
        }
    }

    public boolean addDocumentRootRule(FormatRule rule) {
        return addRule(rule, TYPE_DOCUMENT_ROOT);
    }

    public boolean addInlineRule(FormatRule rule) {
        return addRule(rule, TYPE_INLINE);
    }

    public boolean addInlineElementRule(FormatRule rule) {
        return addRule(rule, TYPE_INLINE_ELEMENT);
    }

    public boolean addParagraphRule(FormatRule rule) {
        return addRule(rule, TYPE_PARAGRAPH);
    }

    public boolean addEmptyBlockRule(FormatRule rule) {
        return addRule(rule, TYPE_EMPTY_BLOCK);
    }

    public boolean addContainerRule(FormatRule rule) {
        return addRule(rule, TYPE_CONTAINER);
    }

    public boolean addListRule(FormatRule rule) {
        return addRule(rule, TYPE_LIST);
    }

    public boolean addListItemRule(FormatRule rule) {
        return addRule(rule, TYPE_LIST_ITEM);
    }

    public boolean addTableRule(FormatRule rule) {
        return addRule(rule, TYPE_TABLE);
    }

    public boolean addTableRowRule(FormatRule rule) {
        return addRule(rule, TYPE_TABLE_ROW);
    }

    public boolean addTableCellRule(FormatRule rule) {
        return addRule(rule, TYPE_TABLE_CELL);
    }

    public boolean addTableCaptionRule(FormatRule rule) {
        return addRule(rule, TYPE_TABLE_CAPTION);
    }

    public boolean removeRule(FormatRule rule, int flags) {
        if (rule != null) {
            // create is false, so removing from a type that has no list yet returns false without
            // allocating one. ArrayList.remove drops only the first element equal to the rule, so
            // any duplicate copies stay in place.
            List ruleList = getOrCreateRules(flags, false);
            if (ruleList != null) {
                return ruleList.remove(rule);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean removeDocumentRootRule(FormatRule rule) {
        return removeRule(rule, TYPE_DOCUMENT_ROOT);
    }

    public boolean removeInlineRule(FormatRule rule) {
        return removeRule(rule, TYPE_INLINE);
    }

    public boolean removeInlineElementRule(FormatRule rule) {
        return removeRule(rule, TYPE_INLINE_ELEMENT);
    }

    public boolean removeParagraphRule(FormatRule rule) {
        return removeRule(rule, TYPE_PARAGRAPH);
    }

    public boolean removeEmptyBlockRule(FormatRule rule) {
        return removeRule(rule, TYPE_EMPTY_BLOCK);
    }

    public boolean removeContainerRule(FormatRule rule) {
        return removeRule(rule, TYPE_CONTAINER);
    }

    public boolean removeListRule(FormatRule rule) {
        return removeRule(rule, TYPE_LIST);
    }

    public boolean removeListItemRule(FormatRule rule) {
        return removeRule(rule, TYPE_LIST_ITEM);
    }

    public boolean removeTableRule(FormatRule rule) {
        return removeRule(rule, TYPE_TABLE);
    }

    public boolean removeTableRowRule(FormatRule rule) {
        return removeRule(rule, TYPE_TABLE_ROW);
    }

    public boolean removeTableCellRule(FormatRule rule) {
        return removeRule(rule, TYPE_TABLE_CELL);
    }

    public boolean removeTableCaptionRule(FormatRule rule) {
        return removeRule(rule, TYPE_TABLE_CAPTION);
    }

    /**
     * Inserts newRule directly in front of sibling in the list for type. Both must be non-null,
     * sibling must already be in that list, and newRule must not be, so unlike addRule this never
     * creates a duplicate. Example: for the list [A, B], inserting N before B finds indexOf(B) =
     * 1, and add(1, N) gives [A, N, B].
     */
    public boolean insertFormatRuleBefore(FormatRule newRule,
                                          FormatRule sibling, int type) {
        if ((newRule != null) && (sibling != null)) {
            // create is true, so a call for a type without rules leaves an empty list behind, even
            // though the sibling lookup then fails and false is returned.
            List ruleList = getOrCreateRules(type, true);
            int index = ruleList.indexOf(sibling);
            if (index != -1) {
                if (!ruleList.contains(newRule)) {
                    ruleList.add(index, newRule);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the same checks as insertFormatRuleBefore but inserts at index + 1. Example: for the
     * list [A, B], inserting N after A gives [A, N, B]. After B, index + 1 equals the size, so N
     * is appended.
     */
    public boolean insertFormatRuleAfter(FormatRule newRule,
                                         FormatRule sibling, int type) {
        if ((newRule != null) && (sibling != null)) {
            List ruleList = getOrCreateRules(type, true);
            int index = ruleList.indexOf(sibling);
            if (index != -1) {
                if (!ruleList.contains(newRule)) {
                    ruleList.add(index + 1, newRule);
                    return true;
                }
            }
        }
        return false;
    }

    public int getFormatRuleCount(int type) {
        // Looks up without creating: types that never had a rule, and unknown type codes, report
        // 0.
        List ruleList = getOrCreateRules(type, false);
        if (ruleList != null) {
            return ruleList.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the type has no list, because it was never added to or the code is
     * unknown. Once the list exists, an index outside 0..count-1 makes ArrayList.get throw
     * IndexOutOfBoundsException, so callers should bound the index with getFormatRuleCount(type).
     */
    public FormatRule getFormatRule(int index, int type) {
        List ruleList = getOrCreateRules(type, false);
        if (ruleList != null) {
            return (FormatRule) ruleList.get(index);
        } else {
            return null;
        }
    }

    /**
     * Maps a type code to its list field. With create true, a missing list is allocated and stored
     * before being returned; with create false, a missing list comes back as null. Unknown codes
     * return null either way. The list returned is the field itself, so a caller's adds and
     * removes change this object's state directly.
     */
    private List getOrCreateRules(int type, boolean create) {
        List result;
        switch (type) {
            case TYPE_DOCUMENT_ROOT:
                if (create && (documentRootRules == null)) {
                    documentRootRules = new ArrayList();
                }
                result = documentRootRules;
                break;
            case TYPE_INLINE:
                if (create && (inlineRules == null)) {
                    inlineRules = new ArrayList();
                }
                result = inlineRules;
                break;
            case TYPE_INLINE_ELEMENT:
                if (create && (inlineElementRules == null)) {
                    inlineElementRules = new ArrayList();
                }
                result = inlineElementRules;
                break;
            case TYPE_PARAGRAPH:
                if (create && (paragraphRules == null)) {
                    paragraphRules = new ArrayList();
                }
                result = paragraphRules;
                break;
            case TYPE_EMPTY_BLOCK:
                if (create && (emptyBlockRules == null)) {
                    emptyBlockRules = new ArrayList();
                }
                result = emptyBlockRules;
                break;
            case TYPE_CONTAINER:
                if (create && (containerRules == null)) {
                    containerRules = new ArrayList();
                }
                result = containerRules;
                break;
            case TYPE_LIST:
                if (create && (listRules == null)) {
                    listRules = new ArrayList();
                }
                result = listRules;
                break;
            case TYPE_LIST_ITEM:
                if (create && (listItemRules == null)) {
                    listItemRules = new ArrayList();
                }
                result = listItemRules;
                break;
            case TYPE_TABLE:
                if (create && (tableRules == null)) {
                    tableRules = new ArrayList();
                }
                result = tableRules;
                break;
            case TYPE_TABLE_ROW:
                if (create && (tableRowRules == null)) {
                    tableRowRules = new ArrayList();
                }
                result = tableRowRules;
                break;
            case TYPE_TABLE_CELL:
                if (create && (tableCellRules == null)) {
                    tableCellRules = new ArrayList();
                }
                result = tableCellRules;
                break;
            case TYPE_TABLE_CAPTION:
                if (create && (tableCaptionRules == null)) {
                    tableCaptionRules = new ArrayList();
                }
                result = tableCaptionRules;
                break;
            default:
                result = null;
        } // switch
        return result;
    }

}
