/*
 * Converts a TruffleString to a double without trimming, choosing among twelve conversion routines
 * by the shape of the input. executeNoTrim tries only the routines already recorded as bits in the
 * int state. When none fits, it deoptimizes and calls executeAndSpecialize, which tests every
 * guard in the same order, records the first match as a bit and runs it. All paths share one
 * lazily inserted ReadCharUTF16Node child; the Infinity path also adds a region comparison node
 * and an inlined condition profile whose bits live in the same state word. create builds a fresh
 * node with its own state, while getUncached returns one shared instance that re-evaluates every
 * guard on each call with uncached helper nodes.
 */
package com.dallator.oracle.truffle.js.nodes.cast;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.SlowPathException;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Specializing node whose behaviour is fixed by the bits in state: 0x1 empty string, 0x2 Infinity,
 * 0x4 NaN, 0x8 and 0x10 hex short and long, 0x20 and 0x40 octal, 0x80 and 0x100 binary, 0x200
 * small positive integer, 0x400 integer, 0x800 integer excluded, 0x1000 double.
 */
@GeneratedBy(JSStringToNumberNoTrimNode.class)
final class JSStringToNumberNoTrimNodeGen extends JSStringToNumberNoTrimNode {

  /**
   * Field accessor on state, so the inlined profile below can keep its own bits inside the same
   * int instead of in a separate field.
   */
  private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(),
      "state");
  /**
   * Profile passed to doInfinity, stored in two bits starting at bit 13 of state, above the
   * specialization bits 0 to 12, so neither overwrites the other.
   */
  private static final InlinedConditionProfile INLINED_INFINITY_ENDS_WITH_INFINITY = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(
      InlinedConditionProfile.class, STATE_UPDATER.subUpdater(13, 2)));

  /**
   * Single shared instance handed out by getUncached.
   */
  private static final Uncached UNCACHED = new Uncached();

  /**
   * Being compilation-final, this value is folded as a constant in compiled code, so it is changed
   * only after transferToInterpreterAndInvalidate or on the interpreter-only specialize path; zero
   * means no input has been seen yet.
   */
  @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField
  private int state;
  /**
   * Character reader shared by every specialization except the empty-string one; it is inserted on
   * first need and, once stored, never replaced, so every path reads through the same adopted
   * node.
   */
  @Node.Child
  private TruffleString.ReadCharUTF16Node readChar;
  /**
   * Used only by the Infinity specialization and set when that path is first activated.
   */
  @Node.Child
  private TruffleString.RegionEqualByteIndexNode infinityRegionEqualsNode;

  /**
   * Private; instances come from create and start with state 0 and both children null.
   */
  private JSStringToNumberNoTrimNodeGen() {
  }

  /**
   * Tests the active specializations in fixed order and returns from the first whose guard holds,
   * so an input matching two active paths always takes the earlier one, the same priority
   * executeAndSpecialize uses.
   */
  @Override
  double executeNoTrim(TruffleString string) {
    // Reading the field once into a local gives one consistent snapshot for all the checks below,
    // even if another call rewrites state meanwhile.
    int state = this.state;
    // 0x17ff covers bits 0 to 10 and bit 12, every specialization bit but the 0x800 exclusion
    // flag; a state holding only 0x800, for example, skips all checks and respecializes.
    if ((state & 0x17ff) != 0) {
      // The empty string is handled without touching readChar, which may still be null if only
      // this path has been activated.
      if ((state & 0x0001) != 0 && JSGuards.stringLength(string) == 0) {
        return JSStringToNumberNoTrimNode.doLengthIsZero(string);
      }
      if ((state & 0x0002) != 0) {
        TruffleString.RegionEqualByteIndexNode infinityRegionEqualsNode = this.infinityRegionEqualsNode;
        if (infinityRegionEqualsNode != null) {
          TruffleString.ReadCharUTF16Node readChar = this.readChar;
          // Both children must be present. They are stored before bit 0x2 is set, and if either is
          // missing the call falls through to respecialization.
          if (readChar != null && JSStringToNumberNoTrimNode.startsWithI(string, readChar)) {
            return JSStringToNumberNoTrimNode.doInfinity(string, this, INLINED_INFINITY_ENDS_WITH_INFINITY, infinityRegionEqualsNode, readChar);
          }
        }
      }
      if ((state & 0x0004) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        // NaN applies only to non-empty strings that match none of the other shape tests: no
        // leading I, no valid double prefix, and not hex, octal or binary.
        if (readChar != null && JSGuards.stringLength(string) > 0 && !JSStringToNumberNoTrimNode.startsWithI(string, readChar) && !JSStringToNumberNoTrimNode.startsWithValidDouble(string, readChar) && !JSStringToNumberNoTrimNode.isHex(string, readChar) && !JSStringToNumberNoTrimNode.isOctal(string, readChar) && !JSStringToNumberNoTrimNode.isBinary(string, readChar)) {
          return JSStringToNumberNoTrimNode.doNaN(string, readChar);
        }
      }
      if ((state & 0x0008) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        // Hex input is split by length: a hex-matching string of 15 characters lands here, while
        // one of 16 goes to the next branch; octal splits the same way at 19 and binary at 55.
        if (readChar != null && JSStringToNumberNoTrimNode.isHex(string, readChar) && JSGuards.stringLength(string) <= 15) {
          return JSStringToNumberNoTrimNode.doHexSafe(string, readChar);
        }
      }
      if ((state & 0x0010) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        if (readChar != null && JSStringToNumberNoTrimNode.isHex(string, readChar) && JSGuards.stringLength(string) > 15) {
          return JSStringToNumberNoTrimNode.doHex(string, readChar);
        }
      }
      if ((state & 0x0020) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        if (readChar != null && JSStringToNumberNoTrimNode.isOctal(string, readChar) && JSGuards.stringLength(string) <= 19) {
          return JSStringToNumberNoTrimNode.doOctalSafe(string, readChar);
        }
      }
      if ((state & 0x0040) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        if (readChar != null && JSStringToNumberNoTrimNode.isOctal(string, readChar) && JSGuards.stringLength(string) > 19) {
          return JSStringToNumberNoTrimNode.doOctal(string, readChar);
        }
      }
      if ((state & 0x0080) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        if (readChar != null && JSStringToNumberNoTrimNode.isBinary(string, readChar) && JSGuards.stringLength(string) <= 55) {
          return JSStringToNumberNoTrimNode.doBinarySafe(string, readChar);
        }
      }
      if ((state & 0x0100) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        if (readChar != null && JSStringToNumberNoTrimNode.isBinary(string, readChar) && JSGuards.stringLength(string) > 55) {
          return JSStringToNumberNoTrimNode.doBinary(string, readChar);
        }
      }
      if ((state & 0x0200) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        // Non-empty strings of at most 9 characters for which allDigits holds with limit 9.
        if (readChar != null && JSGuards.stringLength(string) > 0 && JSGuards.stringLength(string) <= 9 && JSStringToNumberNoTrimNode.allDigits(string, 9, readChar)) {
          return JSStringToNumberNoTrimNode.doSmallPosInt(string, readChar);
        }
      }
      if ((state & 0x0400) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        // Strings of 1 to 17 characters passing startsWithValidInt; doInteger can signal through
        // SlowPathException that it cannot produce the result.
        if (readChar != null && JSGuards.stringLength(string) > 0 && JSGuards.stringLength(string) <= 17 && JSStringToNumberNoTrimNode.startsWithValidInt(string, readChar)) {
          try {
            return JSStringToNumberNoTrimNode.doInteger(string, readChar);
          } catch (SlowPathException e) {
            // Compiled code that assumed the old state is discarded because the compilation-final
            // field is about to change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // bit 0x800 excludes the integer specialization from now on
            this.state = this.state & 0xfffffbff | 0x800;
            // With 0x800 now set, respecializing skips the integer guard, so the string moves on
            // to the double path or to the exception.
            return executeAndSpecialize(string);
          }
        }
      }
      // Any non-empty string passing startsWithValidDouble that no earlier active path has taken.
      if ((state & 0x1000) != 0) {
        TruffleString.ReadCharUTF16Node readChar = this.readChar;
        if (readChar != null && JSGuards.stringLength(string) > 0 && JSStringToNumberNoTrimNode.startsWithValidDouble(string, readChar)) {
          return JSStringToNumberNoTrimNode.doDouble(string, readChar);
        }
      }
    }
    // Reached when state is empty or no active guard matched; the new bit is added only after code
    // compiled under the old state is invalidated.
    CompilerDirectives.transferToInterpreterAndInvalidate();
    return executeAndSpecialize(string);
  }

  /**
   * Slow path that tests each guard in priority order, fills in the needed children, sets the bit
   * for the first match and runs that routine, so the next executeNoTrim call finds the bit; if no
   * guard holds it throws UnsupportedSpecializationException.
   */
  private double executeAndSpecialize(TruffleString string) {
    int state = this.state;
    if (JSGuards.stringLength(string) == 0) {
      // The empty-string path needs no child, so only the bit is set.
      this.state = state = state | 0x0001;
      return JSStringToNumberNoTrimNode.doLengthIsZero(string);
    }
    Object const0_ = null;
    // Every later guard needs a reader: the stored child is reused, or else a fresh one is adopted
    // through insert but written to the field only once its path is chosen.
    TruffleString.ReadCharUTF16Node readChar = this.readChar;
    TruffleString.ReadCharUTF16Node node;
    if (readChar != null) {
      node = readChar;
    } else {
      node = this.insert(TruffleString.ReadCharUTF16Node.create());
      // A null reader could not be told apart from the uninitialized field, so it is rejected.
      if (node == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.startsWithI(string, node)) {
      JSStringToNumberNoTrimNodeGen thisNode = this;
      // A new region comparison node is adopted whenever this branch activates Infinity.
      TruffleString.RegionEqualByteIndexNode regionEquals = this.insert(TruffleString.RegionEqualByteIndexNode.create());
      Objects.requireNonNull(regionEquals, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
      // The fence orders the child's construction before its publication, so a thread reading the
      // field never sees a partly built node.
      VarHandle.storeStoreFence();
      this.infinityRegionEqualsNode = regionEquals;
      // An already stored reader is kept, so all paths go on sharing one instance.
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node;
      }
      // The bit is set after the children are stored, which keeps it consistent with the null
      // checks in executeNoTrim.
      this.state = state = state | 0x0002;
      // thisNode owns the inlined profile, whose bits live in this node's state.
      return JSStringToNumberNoTrimNode.doInfinity(string, thisNode, INLINED_INFINITY_ENDS_WITH_INFINITY, regionEquals, node);
    }
    if (JSGuards.stringLength(string) > 0) {
      TruffleString.ReadCharUTF16Node readChar1 = this.readChar;
      TruffleString.ReadCharUTF16Node node1;
      if (readChar1 != null) {
        node1 = readChar1;
      } else {
        node1 = this.insert(TruffleString.ReadCharUTF16Node.create());
        if (node1 == null) {
          throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
        }
      }
      // The same guard as the NaN branch in executeNoTrim, so a string taken here follows the same
      // route through the fast path later.
      if (!JSStringToNumberNoTrimNode.startsWithI(string, node1) && !JSStringToNumberNoTrimNode.startsWithValidDouble(string, node1) && !JSStringToNumberNoTrimNode.isHex(string, node1) && !JSStringToNumberNoTrimNode.isOctal(string, node1) && !JSStringToNumberNoTrimNode.isBinary(string, node1)) {
        if (this.readChar == null) {
          VarHandle.storeStoreFence();
          this.readChar = node1;
        }
        this.state = state = state | 0x0004;
        return JSStringToNumberNoTrimNode.doNaN(string, node1);
      }
    }
    TruffleString.ReadCharUTF16Node readChar2 = this.readChar;
    TruffleString.ReadCharUTF16Node node2;
    if (readChar2 != null) {
      node2 = readChar2;
    } else {
      node2 = this.insert(TruffleString.ReadCharUTF16Node.create());
      if (node2 == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.isHex(string, node2) && JSGuards.stringLength(string) <= 15) {
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node2;
      }
      this.state = state = state | 0x0008;
      return JSStringToNumberNoTrimNode.doHexSafe(string, node2);
    }
    TruffleString.ReadCharUTF16Node readChar4 = this.readChar;
    TruffleString.ReadCharUTF16Node node4;
    if (readChar4 != null) {
      node4 = readChar4;
    } else {
      node4 = this.insert(TruffleString.ReadCharUTF16Node.create());
      if (node4 == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.isHex(string, node4) && JSGuards.stringLength(string) > 15) {
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node4;
      }
      this.state = state = state | 0x0010;
      return JSStringToNumberNoTrimNode.doHex(string, node4);
    }
    TruffleString.ReadCharUTF16Node readChar6 = this.readChar;
    TruffleString.ReadCharUTF16Node node6;
    if (readChar6 != null) {
      node6 = readChar6;
    } else {
      node6 = this.insert(TruffleString.ReadCharUTF16Node.create());
      if (node6 == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.isOctal(string, node6) && JSGuards.stringLength(string) <= 19) {
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node6;
      }
      this.state = state = state | 0x0020;
      return JSStringToNumberNoTrimNode.doOctalSafe(string, node6);
    }
    TruffleString.ReadCharUTF16Node readChar8 = this.readChar;
    TruffleString.ReadCharUTF16Node node8;
    if (readChar8 != null) {
      node8 = readChar8;
    } else {
      node8 = this.insert(TruffleString.ReadCharUTF16Node.create());
      if (node8 == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.isOctal(string, node8) && JSGuards.stringLength(string) > 19) {
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node8;
      }
      this.state = state = state | 0x0040;
      return JSStringToNumberNoTrimNode.doOctal(string, node8);
    }
    TruffleString.ReadCharUTF16Node readChar10 = this.readChar;
    TruffleString.ReadCharUTF16Node node10;
    if (readChar10 != null) {
      node10 = readChar10;
    } else {
      node10 = this.insert(TruffleString.ReadCharUTF16Node.create());
      if (node10 == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.isBinary(string, node10) && JSGuards.stringLength(string) <= 55) {
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node10;
      }
      this.state = state = state | 0x0080;
      return JSStringToNumberNoTrimNode.doBinarySafe(string, node10);
    }
    TruffleString.ReadCharUTF16Node readChar12 = this.readChar;
    TruffleString.ReadCharUTF16Node node12;
    if (readChar12 != null) {
      node12 = readChar12;
    } else {
      node12 = this.insert(TruffleString.ReadCharUTF16Node.create());
      if (node12 == null) {
        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
      }
    }
    if (JSStringToNumberNoTrimNode.isBinary(string, node12) && JSGuards.stringLength(string) > 55) {
      if (this.readChar == null) {
        VarHandle.storeStoreFence();
        this.readChar = node12;
      }
      this.state = state = state | 0x0100;
      return JSStringToNumberNoTrimNode.doBinary(string, node12);
    }
    // The small-integer path is added only while neither the integer bit 0x400 nor the double bit
    // 0x1000 is set, and setting either of those clears 0x200.
    if ((state & 0x1400) == 0 && JSGuards.stringLength(string) > 0 && JSGuards.stringLength(string) <= 9) {
      TruffleString.ReadCharUTF16Node readChar14 = this.readChar;
      TruffleString.ReadCharUTF16Node node14;
      if (readChar14 != null) {
        node14 = readChar14;
      } else {
        node14 = this.insert(TruffleString.ReadCharUTF16Node.create());
        if (node14 == null) {
          throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
        }
      }
      if (JSStringToNumberNoTrimNode.allDigits(string, 9, node14)) {
        if (this.readChar == null) {
          VarHandle.storeStoreFence();
          this.readChar = node14;
        }
        this.state = state = state | 0x0200;
        return JSStringToNumberNoTrimNode.doSmallPosInt(string, node14);
      }
    }
    // The integer path is not added once double is active or once an earlier SlowPathException has
    // set the exclusion bit 0x800.
    if ((state & 0x1000) == 0 && (state & 0x0800) == 0 && JSGuards.stringLength(string) > 0 && JSGuards.stringLength(string) <= 17) {
      TruffleString.ReadCharUTF16Node readChar16 = this.readChar;
      TruffleString.ReadCharUTF16Node node16;
      if (readChar16 != null) {
        node16 = readChar16;
      } else {
        node16 = this.insert(TruffleString.ReadCharUTF16Node.create());
        if (node16 == null) {
          throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
        }
      }
      if (JSStringToNumberNoTrimNode.startsWithValidInt(string, node16)) {
        if (this.readChar == null) {
          VarHandle.storeStoreFence();
          this.readChar = node16;
        }
        // Clearing 0x200 while setting 0x400 swaps the small-integer path for the integer one, so
        // a state of 0x0200 becomes 0x0400.
        this.state = state = state & 0xfffffdff | 0x0400;
        try {
          return JSStringToNumberNoTrimNode.doInteger(string, node16);
        } catch (SlowPathException e) {
          CompilerDirectives.transferToInterpreterAndInvalidate();
          // bit 0x800 excludes the integer specialization from now on
          this.state = this.state & 0xfffffbff | 0x0800;
          // This recursion cannot pick the integer path again, because 0x800 now fails the check
          // above, so it ends in another path or the exception.
          return executeAndSpecialize(string);
        }
      }
    }
    if (JSGuards.stringLength(string) > 0) {
      TruffleString.ReadCharUTF16Node readChar18 = this.readChar;
      TruffleString.ReadCharUTF16Node node18;
      if (readChar18 != null) {
        node18 = readChar18;
      } else {
        node18 = this.insert(TruffleString.ReadCharUTF16Node.create());
        if (node18 == null) {
          throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
        }
      }
      if (JSStringToNumberNoTrimNode.startsWithValidDouble(string, node18)) {
        if (this.readChar == null) {
          VarHandle.storeStoreFence();
          this.readChar = node18;
        }
        // The mask 0xfffff9ff clears both 0x200 and 0x400, so double takes over integer-shaped
        // input too; a state of 0x0401, for example, becomes 0x1001.
        this.state = state = state & 0xfffff9ff | 0x1000;
        return JSStringToNumberNoTrimNode.doDouble(string, node18);
      }
    }
    // No guard held, so the state stays as it was and no path is recorded.
    throw new UnsupportedSpecializationException(this, null, string);
  }

  /**
   * The exception is built behind a boundary so its construction stays out of compiled code; the
   * uncached path calls this when no guard matches.
   */
  @CompilerDirectives.TruffleBoundary
  private static UnsupportedSpecializationException newUnsupportedSpecializationException1(Node arg0Value,
      Object arg1Value) {
    return new UnsupportedSpecializationException(arg0Value, null, arg1Value);
  }

  /**
   * Each call site gets its own node, because the recorded state belongs to the instance.
   */
  @NeverDefault
  public static JSStringToNumberNoTrimNode create() {
    return new JSStringToNumberNoTrimNodeGen();
  }

  /**
   * The shared stateless instance, for callers that cannot adopt a node of their own.
   */
  @NeverDefault
  public static JSStringToNumberNoTrimNode getUncached() {
    return UNCACHED;
  }

  /**
   * Keeps no state and cannot be adopted into a tree or replaced, so one instance serves all
   * callers.
   */
  @GeneratedBy(JSStringToNumberNoTrimNode.class)
  @DenyReplace
  private static final class Uncached extends JSStringToNumberNoTrimNode implements UnadoptableNode {

    /**
     * Evaluates every guard on each call in the same order as the cached node, with uncached
     * helper nodes and an uncached profile; the boundary keeps the whole body out of compiled
     * code.
     */
    @Override
    @CompilerDirectives.TruffleBoundary
    double executeNoTrim(TruffleString string) {
      if (JSGuards.stringLength(string) == 0) {
        return JSStringToNumberNoTrimNode.doLengthIsZero(string);
      }
      if (JSStringToNumberNoTrimNode.startsWithI(string, TruffleString.ReadCharUTF16Node.getUncached())) {
        return JSStringToNumberNoTrimNode.doInfinity(string, this, InlinedConditionProfile.getUncached(), TruffleString.RegionEqualByteIndexNode.getUncached(), TruffleString.ReadCharUTF16Node.getUncached());
      }
      // NaN guard identical to the cached one.
      if (JSGuards.stringLength(string) > 0 && !JSStringToNumberNoTrimNode.startsWithI(string, TruffleString.ReadCharUTF16Node.getUncached()) && !JSStringToNumberNoTrimNode.startsWithValidDouble(string, TruffleString.ReadCharUTF16Node.getUncached()) && !JSStringToNumberNoTrimNode.isHex(string, TruffleString.ReadCharUTF16Node.getUncached()) && !JSStringToNumberNoTrimNode.isOctal(string, TruffleString.ReadCharUTF16Node.getUncached()) && !JSStringToNumberNoTrimNode.isBinary(string, TruffleString.ReadCharUTF16Node.getUncached())) {
        return JSStringToNumberNoTrimNode.doNaN(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSStringToNumberNoTrimNode.isHex(string, TruffleString.ReadCharUTF16Node.getUncached()) && JSGuards.stringLength(string) <= 15) {
        return JSStringToNumberNoTrimNode.doHexSafe(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSStringToNumberNoTrimNode.isHex(string, TruffleString.ReadCharUTF16Node.getUncached()) && JSGuards.stringLength(string) > 15) {
        return JSStringToNumberNoTrimNode.doHex(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSStringToNumberNoTrimNode.isOctal(string, TruffleString.ReadCharUTF16Node.getUncached()) && JSGuards.stringLength(string) <= 19) {
        return JSStringToNumberNoTrimNode.doOctalSafe(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSStringToNumberNoTrimNode.isOctal(string, TruffleString.ReadCharUTF16Node.getUncached()) && JSGuards.stringLength(string) > 19) {
        return JSStringToNumberNoTrimNode.doOctal(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSStringToNumberNoTrimNode.isBinary(string, TruffleString.ReadCharUTF16Node.getUncached()) && JSGuards.stringLength(string) <= 55) {
        return JSStringToNumberNoTrimNode.doBinarySafe(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSStringToNumberNoTrimNode.isBinary(string, TruffleString.ReadCharUTF16Node.getUncached()) && JSGuards.stringLength(string) > 55) {
        return JSStringToNumberNoTrimNode.doBinary(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      if (JSGuards.stringLength(string) > 0 && JSGuards.stringLength(string) <= 9 && JSStringToNumberNoTrimNode.allDigits(string, 9, TruffleString.ReadCharUTF16Node.getUncached())) {
        return JSStringToNumberNoTrimNode.doSmallPosInt(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      // Nothing is recorded here, so a SlowPathException affects only this call, and the next call
      // tries the integer path again.
      if (JSGuards.stringLength(string) > 0 && JSGuards.stringLength(string) <= 17 && JSStringToNumberNoTrimNode.startsWithValidInt(string, TruffleString.ReadCharUTF16Node.getUncached())) {
        try {
          return JSStringToNumberNoTrimNode.doInteger(string, TruffleString.ReadCharUTF16Node.getUncached());
        } catch (SlowPathException e) {
          // falls through to the double conversion below
        }
      }
      // Also reached when doInteger gives up above.
      if (JSGuards.stringLength(string) > 0 && JSStringToNumberNoTrimNode.startsWithValidDouble(string, TruffleString.ReadCharUTF16Node.getUncached())) {
        return JSStringToNumberNoTrimNode.doDouble(string, TruffleString.ReadCharUTF16Node.getUncached());
      }
      // Raised when no guard matches, with the exception built outside compiled code.
      throw newUnsupportedSpecializationException1(this, string);
    }

  }
}
