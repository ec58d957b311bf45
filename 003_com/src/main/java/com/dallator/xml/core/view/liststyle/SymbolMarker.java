/*
 * Recognizes a counter style that draws one of six fixed bullet glyphs, so that marker layout can
 * choose glyph-specific scale factors. fromSymbol accepts only a cyclic style with exactly one
 * symbol, a name that the registry treats as symbolic, an empty prefix, and an empty or
 * single-space suffix. It then compares the symbol text for the given direction flag with the
 * glyph constants. Every rejected style yields null, which makes needsSymbolMarker return false
 * and typeMarkerOffset return 0.
 */
package com.dallator.xml.core.view.liststyle;

import com.dallator.xml.core.view.counterstyle.CounterStyle;
import com.dallator.xml.core.view.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.counterstyle.CounterSystem;

/**
 * <p/>
 * A symbol marker is a marker (one of the graphical symbols like disc, circle, etc.) given by a cyclic counter style with a single symbol, e.g.:
 * disc -> "•" (\u2022)
 * circle -> "◦" (\u25E6)
 * square -> "▪" (\u25AA)
 * arrow-down -> "▾" (\u25BE)
 * arrow-right -> "▸" (\u25B8)
 * arrow-left -> "◂" (\u25C2)
 * <p/>
 */
public enum SymbolMarker
{

    DISC,
    CIRCLE,
    SQUARE,
    ARROW_DOWN,
    ARROW_LEFT,
    ARROW_RIGHT;

    /**
     * Compared with the whole symbol text by exact string equality, so a symbol with any extra
     * character matches none of them.
     */
    private static final String DISC_CHAR = "\u2022";
    private static final String CIRCLE_CHAR = "\u25E6";
    private static final String SQUARE_CHAR = "\u25AA";
    private static final String ARROW_DOWN_CHAR = "\u25BE";
    private static final String ARROW_RIGHT_CHAR = "\u25B8";
    private static final String ARROW_LEFT_CHAR = "\u25C2";

    public static SymbolMarker fromSymbol(CounterStyle counterStyle, boolean rtl)
    {
        if ((counterStyle == null) || (counterStyle.getAlgorithmType() != CounterSystem.CYCLIC) || (counterStyle.getSymbolCount() != 1))
            return null;
        final String styleName = counterStyle.getName();
        if (!CounterStyleRegistry.isSymbolicStyle(styleName))
            return null;
        final String prefix = counterStyle.getPrefix();
        if (!prefix.isEmpty())
            return null;
        final String suffix = counterStyle.getSuffix();
        // A single space is the only non-empty suffix allowed; for example, ". " is rejected.
        if (!suffix.isEmpty() && !suffix.equals(" "))
            return null;
        final String symbol = counterStyle.getSymbolText(0, rtl);
        if (symbol != null)
        {
            switch (symbol)
            {
                case DISC_CHAR:
                    return DISC;
                case CIRCLE_CHAR:
                    return CIRCLE;
                case SQUARE_CHAR:
                    return SQUARE;
                case ARROW_DOWN_CHAR:
                    return ARROW_DOWN;
                case ARROW_LEFT_CHAR:
                    return ARROW_LEFT;
                case ARROW_RIGHT_CHAR:
                    return ARROW_RIGHT;
                default:
                    break;
            }
        }
        return null;
    }

}
