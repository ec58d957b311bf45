/*
 * Holds a CSS selector specificity as four 8-bit counters packed into one int, plus a separate
 * short priority. The counters sit as a in bits 24-31, b in 16-23, c in 8-15 and d in 0-7. add()
 * accumulates another specificity by plain integer addition and returns this for chaining.
 * compareTo orders first by priority, then by the packed value.
 */
package com.dallator.css.parser.selectors;

public class SpecificityImpl implements Comparable {
  /**
   * Each constant is 1 in one counter's byte. For example, one B plus two D sums to 0x00010002,
   * giving getB()=1 and getD()=2. Because add uses plain addition, a counter above 255 carries
   * into the next byte.
   */
  public static final int A = 0x01000000;
  public static final int B = 0x00010000;
  public static final int C = 0x00000100;
  public static final int D = 0x00000001;

  public static final SpecificityImpl SPECIFICITY_NULL = new SpecificityImpl();

  /**
   * Inline styles
   */
  public static final SpecificityImpl SPECIFICITY_A = new SpecificityImpl(A);
  /**
   * ID selectors
   */
  public static final SpecificityImpl SPECIFICITY_B = new SpecificityImpl(B);
  public static final SpecificityImpl SPECIFICITY_C = new SpecificityImpl(C);
  /**
   * Element selectors
   */
  public static final SpecificityImpl SPECIFICITY_D = new SpecificityImpl(D);

  /**
   * F, G and H are aliases that share the B, C and D instances.
   */
  public static final SpecificityImpl SPECIFICITY_F = SPECIFICITY_B;
  public static final SpecificityImpl SPECIFICITY_G = SPECIFICITY_C;
  public static final SpecificityImpl SPECIFICITY_H = SPECIFICITY_D;



  // Combine all specifity counters into one 32 bit int
  private int packedValue = 0;

  /**
   * Priority is kept outside the packed int and is compared before it.
   */
  private short priority = 0;

  public SpecificityImpl() {
  }

  public SpecificityImpl(int packedInitialValue) {
    packedValue = packedInitialValue;
  }

  public SpecificityImpl(SpecificityImpl specificity) {
    packedValue = specificity.packedValue;
    priority = specificity.priority;
  }

  /**
   * Mutates this instance rather than creating a new one, and ignores null. The shared constants
   * are instances too, so accumulation should start from a fresh or copied instance.
   */
  public SpecificityImpl add(SpecificityImpl specificity) {
    if(specificity != null) {
      packedValue += specificity.packedValue;
      priority += specificity.priority;
    }
    return this;
  }

  public SpecificityImpl addPriority(short value) {
    priority += value;
    return this;
  }

  /**
   * Each getter shifts its counter down and masks it with 0xFF. For example, 0x01020304 gives A=1,
   * B=2, C=3 and D=4.
   */
  final public short getA() {
    return (short)((packedValue>>24) & 0xFF);
  }
  final public short getB() {
    return (short)((packedValue>>16) & 0xFF);
  }
  final public short getC() {
    return (short)((packedValue>>8) & 0xFF);
  }
  final public short getD() {
    return (short)(packedValue & 0xFF);
  }

  final public short getPriority() {
    return priority;
  }

  /**
   * Priority is printed only when non-zero, giving "(0, 1, 0, 2)" or "(3, 0, 1, 0, 2)".
   */
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("(");
    if(priority != 0) {
      buffer.append(priority).append(", ");
    }
    buffer.append(getA()).append(", ");
    buffer.append(getB()).append(", ");
    buffer.append(getC()).append(", ");
    return buffer.append(getD()).append(")").toString();
  }

  final public int compareTo(Object o) {
    final SpecificityImpl value = (SpecificityImpl)o;
    return compareTo(value.packedValue, value.priority);
  }
  /**
   * Equal priorities fall back to comparing the packed values. The difference is reduced to -1, 0
   * or 1, so priority 1 beats priority 0 whatever the counters hold.
   */
  final public int compareTo(int otherPackedValue, short otherPriority) {
    int difference = (priority != otherPriority ? (priority - otherPriority) : (packedValue - otherPackedValue));
    if (difference == 0) {
      return 0;
    } else {
      return difference > 0 ? 1 : -1;
    }
  }
}
