/*
 * Evaluates an operand and produces a boolean from it, choosing doBoolean for Boolean operand
 * values and doNonBoolean, with an inlined JSToBooleanNode, for any other value. The int state
 * records which of the two cases has been seen so far, and every execute entry point reads it to
 * pick a path. A value that no active case accepts goes to executeAndSpecialize, which first
 * invalidates compiled code, then adds that case's bit and handles the value. The execute entry
 * point boxes the same boolean result that executeBoolean returns.
 */
package com.dallator.oracle.truffle.js.nodes.unary;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnexpectedResultException;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNodeGen;

import java.lang.invoke.MethodHandles;

@GeneratedBy(JSNotNode.class)
public final class JSNotNodeGen extends JSNotNode {

  /**
   * Field handle on state, so its low bits and the inlined converter's bits can be updated through
   * one int.
   */
  private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
  /**
   * Offset 2 and length 15 give the inlined converter bits 2 to 16 of state, clear of the two case
   * bits. It also reaches its child through nonBooleanToBooleanNode, so its data lives in this
   * node's fields while this static instance is shared.
   */
  private static final JSToBooleanNode INLINED_TO_BOOLEAN_NODE = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "nonBooleanToBooleanNode", Node.class)));

  /**
   * Bit 0: doBoolean active, bit 1: doNonBoolean active; bits 2 and up hold the inlined JSToBooleanNode state.
   */
  @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;
  /**
   * Set and read only through the ReferenceField given to the inlined converter, never directly in
   * this class.
   */
  @Node.Child @InlineSupport.UnsafeAccessedField
  private Node nonBooleanToBooleanNode;

  private JSNotNodeGen(JavaScriptNode operand) {
    super(operand);
  }

  @Override
  public Object execute(VirtualFrame frameValue) {
    int stateValue_ = this.state;
    // Together the two tests mean the low two bits equal exactly 0b01. State 0b01 takes the
    // boolean-only path, while 0b00, 0b10 and 0b11 take the generic one.
    if ((stateValue_ & 0b10) == 0 /* only-active doBoolean(boolean) */ && (stateValue_ & 0b11) != 0 /* is-active doBoolean(boolean) || doNonBoolean(Object, JSToBooleanNode) */) {
      return executeBooleanSpecialized(stateValue_, frameValue);
    }
    return executeGeneric(stateValue_, frameValue);
  }

  private Object executeBooleanSpecialized(int state, VirtualFrame frameValue) {
    int state_ = state;
    boolean operandValue_;
    try {
      operandValue_ = operandNode.executeBoolean(frameValue);
    } catch (UnexpectedResultException ex) {
      // A non-boolean operand result arrives inside the exception. The boolean-only compiled code
      // is dropped before specializing, which adds bit 0b10 and moves later calls to the generic
      // path.
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize(ex.getResult());
    }
    assert (state_ & 0b1) != 0 /* is-active doBoolean(boolean) */;
    return doBoolean(operandValue_);
  }

  private Object executeGeneric(int state, VirtualFrame frameValue) {
    int state_ = state;
    Object operandValue = operandNode.execute(frameValue);
    // With state 0 neither case is tried, so the first call always goes to specialization.
    if ((state_ & 0b11) != 0 /* is-active doBoolean(boolean) || doNonBoolean(Object, JSToBooleanNode) */) {
      // Needed because with bit 0b10 also set the operand may be of any type.
      if ((state_ & 0b1) != 0 /* is-active doBoolean(boolean) */ && operandValue instanceof Boolean) {
        boolean operandValue_ = (boolean) operandValue;
        return doBoolean(operandValue_);
      }
      if ((state_ & 0b10) != 0 /* is-active doNonBoolean(Object, JSToBooleanNode) */) {
        return doNonBoolean(operandValue, INLINED_TO_BOOLEAN_NODE);
      }
    }
    // Reached for state 0, or when only doBoolean is active and a non-Boolean value arrives.
    CompilerDirectives.transferToInterpreterAndInvalidate();
    return executeAndSpecialize(operandValue);
  }

  @Override
  public boolean executeBoolean(VirtualFrame frameValue) {
    int stateValue_ = this.state;
    if ((stateValue_ & 0b10) == 0 /* only-active doBoolean(boolean) */ && (stateValue_ & 0b11) != 0 /* is-active doBoolean(boolean) || doNonBoolean(Object, JSToBooleanNode) */) {
      return executeBooleanBoolean(stateValue_, frameValue);
    }
    return executeBooleanGeneric(stateValue_, frameValue);
  }

  private boolean executeBooleanBoolean(int state, VirtualFrame frameValue) {
    int state_ = state;
    boolean operandValue_;
    try {
      operandValue_ = operandNode.executeBoolean(frameValue);
    } catch (UnexpectedResultException ex) {
      CompilerDirectives.transferToInterpreterAndInvalidate();
      return executeAndSpecialize(ex.getResult());
    }
    assert (state_ & 0b1) != 0 /* is-active doBoolean(boolean) */;
    return doBoolean(operandValue_);
  }

  private boolean executeBooleanGeneric(int state, VirtualFrame frameValue) {
    int state_ = state;
    Object operandValue = operandNode.execute(frameValue);
    if ((state_ & 0b11) != 0 /* is-active doBoolean(boolean) || doNonBoolean(Object, JSToBooleanNode) */) {
      // Same dispatch as executeGeneric, but the boolean is returned unboxed.
      if ((state_ & 0b1) != 0 /* is-active doBoolean(boolean) */ && operandValue instanceof Boolean) {
        boolean operandValue_ = (boolean) operandValue;
        return doBoolean(operandValue_);
      }
      if ((state_ & 0b10) != 0 /* is-active doNonBoolean(Object, JSToBooleanNode) */) {
        return doNonBoolean(operandValue, INLINED_TO_BOOLEAN_NODE);
      }
    }
    CompilerDirectives.transferToInterpreterAndInvalidate();
    return executeAndSpecialize(operandValue);
  }

  @Override
  public void executeVoid(VirtualFrame frameValue) {
    // The result is discarded, but the operand and any conversion still run.
    executeBoolean(frameValue);
  }

  /**
   * Bits are only ever added, so state moves from 0 to 0b01 to 0b11, or from 0 to 0b10, and never
   * back.
   */
  private boolean executeAndSpecialize(Object operandValue) {
    int state = this.state;
    if (operandValue instanceof Boolean) {
      boolean operandValue_ = (boolean) operandValue;
      this.state = state = state | 0b1 /* add-active doBoolean(boolean) */;
      return doBoolean(operandValue_);
    }
    this.state = state = state | 0b10 /* add-active doNonBoolean(Object, JSToBooleanNode) */;
    return doNonBoolean(operandValue, INLINED_TO_BOOLEAN_NODE);
  }

  @NeverDefault
  public static JSNotNode create(JavaScriptNode operand) {
    return new JSNotNodeGen(operand);
  }
}
