/*
 * Value object for a text shadow: integer offsets, a non-negative blur and a colour, with equality
 * over all four so shadows can be compared by content.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.GeneralUtils;

import java.awt.Color;

public final class TextShadow {
    private final int offsetX;
    private final int offsetY;
    private final int blur;
    private final Color color;

    public TextShadow(int offsetX, int offsetY, int blur, Color color) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // A negative blur is rejected, so every instance has blur >= 0, which keeps the shift in
        // hashCode between 0 and 24.
        if (blur < 0) throw new IllegalArgumentException("blur may not be negative");
        this.blur = blur;
        this.color = color;
    }
    
    public int getOffsetX() {
        return offsetX;
    }
    
    public int getOffsetY() {
        return offsetY;
    }
    
    public int getBlur() {
        return blur;
    }
    
    public Color getColor() {
        return color;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof TextShadow) {
            TextShadow other = (TextShadow) o;
            return other.offsetX == offsetX && other.offsetY == offsetY
                && other.blur == blur && GeneralUtils.isEqual(other.color, color);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Offsets are shifted by 5 and spread by distinct multipliers, and blur then picks which
        // byte receives 0xFF: blur 5 gives 5 % 4 * 8 = 8, so 0xFF00 is xored in. Overflow in the
        // multiplications simply wraps.
        int hash = (offsetX + 5) * 5953 * 65537 + (offsetY + 5) * 5953;
        hash ^= 0xFF << blur % 4 * 8;
        if (color != null) {
            hash ^= color.hashCode();
        }
        return hash;
    }
    
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(getClass().getSimpleName());
        s.append("[offsetX=");
        s.append(offsetX);
        s.append(",offsetY=");
        s.append(offsetY);
        s.append(",blur=");
        s.append(blur);
        s.append(",color=");
        s.append(color);
        s.append("]");
        return s.toString();
    }
}
