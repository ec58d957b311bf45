/*
 * Holds a CSS specificity as four byte-sized components a, b, c and d packed into one int, plus a
 * separate priority that outranks them in comparisons. add and addPriority change the receiver and
 * return it, so calls can be chained. compareTo looks at priority first and compares the packed
 * value only on a tie, reducing the result to -1, 0 or 1.
 */
package com.dallator.css.parser.selectors;

public class SpecificityImpl implements Comparable {
    public SpecificityImpl() {
        this.value = 0;
        this.priority = 0;
    }

    public SpecificityImpl(int value) {
        this.value = value;
        this.priority = 0;
    }

    public SpecificityImpl(SpecificityImpl copy) {
        this.value = copy.value;
        this.priority = copy.priority;
    }

    /**
     * Adds both fields of other in place; null is ignored. Components are not capped, so a byte
     * sum over 255 carries: value 255 (d=255) plus SPECIFICITY_D gives 256, which reads as c=1,
     * d=0.
     */
    public SpecificityImpl add(SpecificityImpl other) {
        if (other != null) {
            this.value += other.value;
            this.priority += other.priority;
        }
        return this;
    }

    /**
     * The length is added straight to priority; the compound assignment narrows to short, so a sum
     * past the short range wraps.
     */
    public SpecificityImpl addPriority(short length) {
        this.priority += length;
        return this;
    }

    public final short getA() {
        // Each getter shifts the wanted byte down and masks it to 0–255, so a value of A + 3*C
        // reads as a=1, b=0, c=3, d=0.
        return (short)(this.value >> 24 & 255);
    }

    public final short getB() {
        return (short)(this.value >> 16 & 255);
    }

    public final short getC() {
        return (short)(this.value >> 8 & 255);
    }

    public final short getD() {
        return (short)(this.value & 255);
    }
    
    public final short getPriority() {
        return this.priority;
    }

    @Override
    public String toString() {
        StringBuffer sb= new StringBuffer("(");
        // Priority is printed only when nonzero. A value of A + 2*D gives "(1, 0, 0, 2)", and with
        // priority 3 it gives "(3, 1, 0, 0, 2)".
        if (this.priority != 0) {
            sb.append(this.priority).append(", "); 
        }
        sb.append(getA()).append(", ");
        sb.append(getB()).append(", ");
        sb.append(getC()).append(", ");
        sb.append(getD()).append(")");
        return sb.toString();
    }

    @Override
    public final int compareTo(Object o) {
        // Throws ClassCastException for anything but a SpecificityImpl.
        SpecificityImpl other= (SpecificityImpl)o;
        return compareTo(other.value, other.priority);
    }
    
    public final int compareTo(int otherValue, short otherPriority) {
        int result;
        // Priority decides alone when it differs, so priority 1 with value 0 beats priority 0 with
        // value A. Only on equal priority are the packed values compared, which lets a outrank b,
        // and so on down to d.
        if (this.priority != otherPriority) {
            result= this.priority - otherPriority;
        } else {
            result= this.value - otherValue;
        }
        if (result == 0) {
            return 0;
        }
        return result > 0 ? 1 : -1;
    }

    /**
     * Place values of the four bytes read by getA to getD: 1<<24, 1<<16, 1<<8 and 1.
     */
    public final static int A= 16777216;
    public final static int B= 65536;
    public final static int C= 256;
    public final static int D= 1;

    /**
     * Shared instances; F, G and H are the same objects as B, C and D. Because add and addPriority
     * change the receiver, calling them on these would change the constant for every user.
     */
    public final static SpecificityImpl SPECIFICITY_NULL= new SpecificityImpl();
    public final static SpecificityImpl SPECIFICITY_A= new SpecificityImpl(A);
    public final static SpecificityImpl SPECIFICITY_B= new SpecificityImpl(B);
    public final static SpecificityImpl SPECIFICITY_C= new SpecificityImpl(C);
    public final static SpecificityImpl SPECIFICITY_D= new SpecificityImpl(D);
    public final static SpecificityImpl SPECIFICITY_F = SPECIFICITY_B;
    public final static SpecificityImpl SPECIFICITY_G = SPECIFICITY_C;
    public final static SpecificityImpl SPECIFICITY_H = SPECIFICITY_D;

    /** the higher the specificity, the more weight it has; one byte each for a, b, c and d */
    private int value;
    /** the higher the priority, the more weight it has */
    private short priority;

}
