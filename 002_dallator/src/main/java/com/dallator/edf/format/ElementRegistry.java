/*
 * Stores, for each of twelve numbered kinds, an integer level and an ordered list of FormatRule
 * elements, plus one default level. Levels and lists are reached by kind number through switch
 * statements, and the private listFor maps a kind to its list, creating the list on demand when
 * asked to. A stored level of 0 counts as unset, so getValueOrDefault falls back to the default
 * level. The add, insert, size and remove methods all go through listFor, and the numbered
 * addToKind and removeFromKind methods only fix the kind argument.
 */
package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.List;

public class ElementRegistry {

    // levels
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;

    // Parameters
    public static final int KIND_0 = 0;
    /**
     * KIND_0 has no storage: every switch below handles only KIND_1 to KIND_12.
     */
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;

    /**
     * Fallback level that getValueOrDefault returns for kinds whose own level is 0; it starts at
     * LEVEL_1, and setDefault accepts any int without checking it.
     */
    private int defaultValue = LEVEL_1;

    /**
     * Each kindNValue holds that kind's level and stays 0 until setValue stores another; each
     * kindNElements list stays null until listFor is called for that kind with create true.
     */
    private int kind1Value = 0;
    private ArrayList kind1Elements;

    private int kind2Value = 0;
    private ArrayList kind2Elements;

    private int kind3Value = 0;
    private ArrayList kind3Elements;

    private int kind4Value = 0;
    private ArrayList kind4Elements;

    private int kind5Value = 0;
    private ArrayList kind5Elements;

    private int kind6Value = 0;
    private ArrayList kind6Elements;

    private int kind7Value = 0;
    private ArrayList kind7Elements;

    private int kind8Value = 0;
    private ArrayList kind8Elements;

    private int kind9Value = 0;
    private ArrayList kind9Elements;

    private int kind10Value = 0;
    private ArrayList kind10Elements;

    private int kind11Value = 0;
    private ArrayList kind11Elements;

    private int kind12Value = 0;
    private ArrayList kind12Elements;

    public void setDefault(int level) {
        defaultValue = level;
    }

    public int getDefault() {
        return defaultValue;
    }

    /**
     * @param kind Must be >= 1
     * @param level
     */
    public void setValue(int kind, int level) {
        // Kinds outside 1 to 12, including KIND_0, match no case and the call does nothing; the
        // level itself is stored without any range check.
        switch (kind) {
            case KIND_1 : kind1Value = level; break;
            case KIND_2 : kind2Value = level; break;
            case KIND_3 : kind3Value = level; break;
            case KIND_4 : kind4Value = level; break;
            case KIND_5 : kind5Value = level; break;
            case KIND_6 : kind6Value = level; break;
            case KIND_7 : kind7Value = level; break;
            case KIND_8 : kind8Value = level; break;
            case KIND_9 : kind9Value = level; break;
            case KIND_10 : kind10Value = level; break;
            case KIND_11 : kind11Value = level; break;
            case KIND_12 : kind12Value = level; break;
        }
    }

    /**
     * @param kind Must be >= 1
     */
    public int getValue(int kind) {
        // A kind outside 1 to 12 reads as 0, the same as a kind that was never set.
        switch (kind) {
            case KIND_1 : return kind1Value;
            case KIND_2 : return kind2Value;
            case KIND_3 : return kind3Value;
            case KIND_4 : return kind4Value;
            case KIND_5 : return kind5Value;
            case KIND_6 : return kind6Value;
            case KIND_7 : return kind7Value;
            case KIND_8 : return kind8Value;
            case KIND_9 : return kind9Value;
            case KIND_10 : return kind10Value;
            case KIND_11 : return kind11Value;
            case KIND_12 : return kind12Value;
            default : return 0;
        }
    }

    /**
     * @param kind Must be >= 1
     */
    public int getValueOrDefault(int kind) {
        // Example: with the default left at LEVEL_1, an unset kind 3 returns 1, and after
        // setValue(3, LEVEL_2) it returns 2. Storing LEVEL_0 reads as unset, so the default comes
        // back.
        int savedValue = getValue(kind);
        return (savedValue != 0) ? savedValue : defaultValue;
    }

    public boolean addElement(FormatRule element, int kind) {
        if (element != null) {
            // Passing create true means the first add to a kind allocates its list; ArrayList.add
            // accepts duplicates, so the same rule can appear twice and a valid kind always gets
            // true.
            List list = listFor(kind, true);
            return list.add(element);
        } else {
            return false;
        }
    }
    
    /**
     * Null gives false; otherwise the element is appended to all twelve lists, creating any that
     * do not exist yet, and the result is true because ArrayList.add returns true each time.
     */
    public boolean addToAllKinds(FormatRule element) {
        if (element != null) {
            boolean modified = false;
            for (int i = KIND_1; i <= KIND_12; i++) {
                boolean added = listFor(i, true).add(element);
                modified = modified || added;
            }
            return modified;
        } else {
            return false;
        }
    }

    /**
     * The twelve addToKindN methods and the twelve removeFromKindN methods below only fix the kind
     * argument passed to addElement or removeElement.
     */
    public boolean addToKind1(FormatRule element) {
        return addElement(element, KIND_1);
    }

    public boolean addToKind2(FormatRule element) {
        return addElement(element, KIND_2);
    }

    public boolean addToKind3(FormatRule element) {
        return addElement(element, KIND_3);
    }

    public boolean addToKind4(FormatRule element) {
        return addElement(element, KIND_4);
    }

    public boolean addToKind5(FormatRule element) {
        return addElement(element, KIND_5);
    }

    public boolean addToKind6(FormatRule element) {
        return addElement(element, KIND_6);
    }

    public boolean addToKind7(FormatRule element) {
        return addElement(element, KIND_7);
    }

    public boolean addToKind8(FormatRule element) {
        return addElement(element, KIND_8);
    }

    public boolean addToKind9(FormatRule element) {
        return addElement(element, KIND_9);
    }

    public boolean addToKind10(FormatRule element) {
        return addElement(element, KIND_10);
    }

    public boolean addToKind11(FormatRule element) {
        return addElement(element, KIND_11);
    }

    public boolean addToKind12(FormatRule element) {
        return addElement(element, KIND_12);
    }

    public boolean removeElement(FormatRule element, int kind) {
        if (element != null) {
            // No list is created here, so a kind that was never added to, or a kind outside 1 to
            // 12, gives false. ArrayList.remove drops only the first equal element, so a rule
            // added twice needs two removals.
            List list = listFor(kind, false);
            if (list != null) {
                return list.remove(element);
            }
        }
        return false;
    }

    public boolean removeFromKind1(FormatRule element) {
        return removeElement(element, KIND_1);
    }

    public boolean removeFromKind2(FormatRule element) {
        return removeElement(element, KIND_2);
    }

    public boolean removeFromKind3(FormatRule element) {
        return removeElement(element, KIND_3);
    }

    public boolean removeFromKind4(FormatRule element) {
        return removeElement(element, KIND_4);
    }

    public boolean removeFromKind5(FormatRule element) {
        return removeElement(element, KIND_5);
    }

    public boolean removeFromKind6(FormatRule element) {
        return removeElement(element, KIND_6);
    }

    public boolean removeFromKind7(FormatRule element) {
        return removeElement(element, KIND_7);
    }

    public boolean removeFromKind8(FormatRule element) {
        return removeElement(element, KIND_8);
    }

    public boolean removeFromKind9(FormatRule element) {
        return removeElement(element, KIND_9);
    }

    public boolean removeFromKind10(FormatRule element) {
        return removeElement(element, KIND_10);
    }

    public boolean removeFromKind11(FormatRule element) {
        return removeElement(element, KIND_11);
    }

    public boolean removeFromKind12(FormatRule element) {
        return removeElement(element, KIND_12);
    }

    /**
     * Puts element at the anchor's index, which moves the anchor one place back. Returns false
     * when either argument is null, the anchor is absent, or the element is already in the list;
     * listFor still creates the list even when the call then fails.
     */
    public boolean insertBefore(FormatRule element, FormatRule anchor, int kind) {
        if ((element != null) && (anchor != null)) {
            List list = listFor(kind, true);
            // indexOf compares with equals and finds the first occurrence, so with duplicate
            // anchors the first one is the reference point.
            int anchorIndex = list.indexOf(anchor);
            if ((anchorIndex != -1) && !list.contains(element)) {
                list.add(anchorIndex, element);
                return true;
            }
        }
        return false;
    }

    public boolean insertAfter(FormatRule element, FormatRule anchor, int kind) {
        if ((element != null) && (anchor != null)) {
            List list = listFor(kind, true);
            int anchorIndex = list.indexOf(anchor);
            if ((anchorIndex != -1) && !list.contains(element)) {
                // Example: with the anchor at index 2, element lands at index 3; an anchor in the
                // last place makes this an append, since add at index size is allowed.
                list.add(anchorIndex + 1, element);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns 0 both for a kind whose list was never created and for a kind outside 1 to 12.
     */
    public int sizeOf(int kind) {
        List list = listFor(kind, false);
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the kind has no list; when a list exists, an index outside 0 to size-1
     * throws IndexOutOfBoundsException.
     */
    public FormatRule getElement(int index, int kind) {
        List list = listFor(kind, false);
        if (list != null) {
            return (FormatRule)list.get(index);
        } else {
            return null;
        }
    }

    /*************************** private *************************************/

    private List listFor(int kind, boolean create) {
        // With create false this only reads the field, which is why sizeOf, getElement and
        // removeElement pass false; with create true a missing list is allocated once and then
        // reused. Kinds outside 1 to 12 return null whatever create is.
        switch(kind) {
            case KIND_1 : 
                if ((create) && (kind1Elements == null)) {
                    kind1Elements = new ArrayList();
                }
                return kind1Elements;
            case KIND_2 :
                if ((create) && (kind2Elements == null)) {
                    kind2Elements = new ArrayList();
                }
                return kind2Elements;
            case KIND_3 : 
                if ((create) && (kind3Elements == null)) {
                    kind3Elements = new ArrayList();
                }
                return kind3Elements;
            case KIND_4 :
                if ((create) && (kind4Elements == null)) {
                    kind4Elements = new ArrayList();
                }
                return kind4Elements;
            case KIND_5 :
                if ((create) && (kind5Elements == null)) {
                    kind5Elements = new ArrayList();
                }
                return kind5Elements;
            case KIND_6 :
                if ((create) && (kind6Elements == null)) {
                    kind6Elements = new ArrayList();
                }
                return kind6Elements;
            case KIND_7 : 
                if ((create) && (kind7Elements == null)) {
                    kind7Elements = new ArrayList();
                }
                return kind7Elements;
            case KIND_8 :
                if ((create) && (kind8Elements == null)) {
                    kind8Elements = new ArrayList();
                }
                return kind8Elements;
            case KIND_9 :
                if ((create) && (kind9Elements == null)) {
                    kind9Elements = new ArrayList();
                }
                return kind9Elements;
            case KIND_10 :
                if ((create) && (kind10Elements == null)) {
                    kind10Elements = new ArrayList();
                }
                return kind10Elements;
            case KIND_11 : 
                if ((create) && (kind11Elements == null)) {
                    kind11Elements = new ArrayList();
                }
                return kind11Elements;
            case KIND_12 :
                if ((create) && (kind12Elements == null)) {
                    kind12Elements = new ArrayList();
                }
                return kind12Elements;
            default:
                return null;
        }
    }
}
