/*
 * Reads one local variable slot of the current frame and returns it through a read that matches
 * the slot's current tag. Each kind of tag it has seen is remembered as a bit in state, so later
 * calls test only those kinds. When no enabled check matches, control drops to the interpreter,
 * compiled code is invalidated, and executeAndSpecialize adds a bit before reading. The typed
 * entry points use their own read directly when it fits, and otherwise go through the generic
 * execute. executeVoid picks a typed entry point when exactly one matching bit is active.
 */
package com.dallator.oracle.truffle.js.nodes.access;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.UnexpectedResultException;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;

@GeneratedBy(JSReadCurrentFrameSlotNode.class)
final class JSReadCurrentFrameSlotNodeGen extends JSReadCurrentFrameSlotNode {

    /**
     * Bit set of active reads: 1 boolean, 2 int, 4 double, 8 object, 16 long via doSafeInteger, 32
     * illegal via doDead. Zero means the node has never read. Bits are only ever ORed in, never
     * cleared. Compiled code treats this field as a constant.
     */
    @CompilerDirectives.CompilationFinal private int state;

    /**
     * Private, so instances come only from create.
     */
    private JSReadCurrentFrameSlotNodeGen(int slot, Object hasDefault, boolean guaranteeNotNull) {
        super(slot, hasDefault, guaranteeNotNull);
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int stateValue = state;
        // Checks run in this fixed order, so with both int and double bits set an int slot goes to
        // doInt. doDouble also takes an int slot, so state 0b100 with an int slot still returns
        // through doDouble.
        if (stateValue != 0) /* Skip execution if not initialized. */ {
            if ((stateValue & 0b1) != 0 /* is-state_0 doBoolean(VirtualFrame) */ && frameValue.isBoolean(slot)) {
                return doBoolean(frameValue);
            }
            if ((stateValue & 0b10) != 0 /* is-state_0 doInt(VirtualFrame) */ && frameValue.isInt(slot)) {
                return doInt(frameValue);
            }
            if ((stateValue & 0b100) != 0 /* is-state_0 doDouble(VirtualFrame) */ && (frameValue.isDouble(slot) || frameValue.isInt(slot))) {
                return doDouble(frameValue);
            }
            if ((stateValue & 0b1000) != 0 /* is-state_0 doObject(VirtualFrame) */ && frameValue.isObject(slot)) {
                return doObject(frameValue);
            }
            if ((stateValue & 0b10000) != 0 /* is-state_0 doSafeInteger(VirtualFrame) */ && frameValue.isLong(slot)) {
                return doSafeInteger(frameValue);
            }
            if ((stateValue & 0b100000) != 0 /* is-state_0 doDead(VirtualFrame) */ && isIllegal(frameValue)) {
                return doDead(frameValue);
            }
        }
        // Deoptimize before state changes, since compiled code was built on the old value of the
        // field.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(frameValue);
    }

    @Override
    public boolean executeBoolean(VirtualFrame frameValue) throws UnexpectedResultException {
        int stateValue = state;
        // With the object or dead bit set, the slot may hold any type, so the generic execute runs
        // and JSTypesGen.expectBoolean receives its result.
        if ((stateValue & 0b101000) != 0 /* is-state_0 doDead(VirtualFrame) || doObject(VirtualFrame) */) {
            return JSTypesGen.expectBoolean(execute(frameValue));
        }
        if ((stateValue & 0b1) != 0 /* is-state_0 doBoolean(VirtualFrame) */ && frameValue.isBoolean(slot)) {
            return doBoolean(frameValue);
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return JSTypesGen.expectBoolean(executeAndSpecialize(frameValue));
    }

    @Override
    public double executeDouble(VirtualFrame frameValue) throws UnexpectedResultException {
        int stateValue = state;
        if ((stateValue & 0b101000) != 0 /* is-state_0 doDead(VirtualFrame) || doObject(VirtualFrame) */) {
            return JSTypesGen.expectDouble(execute(frameValue));
        }
        if ((stateValue & 0b100) != 0 /* is-state_0 doDouble(VirtualFrame) */ && (frameValue.isDouble(slot) || frameValue.isInt(slot))) {
            return doDouble(frameValue);
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return JSTypesGen.expectDouble(executeAndSpecialize(frameValue));
    }

    @Override
    public int executeInt(VirtualFrame frameValue) throws UnexpectedResultException {
        int stateValue = state;
        if ((stateValue & 0b101000) != 0 /* is-state_0 doDead(VirtualFrame) || doObject(VirtualFrame) */) {
            return JSTypesGen.expectInteger(execute(frameValue));
        }
        if ((stateValue & 0b10) != 0 /* is-state_0 doInt(VirtualFrame) */ && frameValue.isInt(slot)) {
            return doInt(frameValue);
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return JSTypesGen.expectInteger(executeAndSpecialize(frameValue));
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        int stateValue = state;
        try {
            // The mask clears every bit but int, so the test passes only when state is exactly
            // 0b10. A state such as 0b110 falls through to the later tests.
            if ((stateValue & 0b11_1101) == 0 && stateValue != 0 /* only-active doInt(VirtualFrame) */) {
                this.executeInt(frameValue);
                return;
            }
            if ((stateValue & 0b11_1011) == 0 && stateValue != 0 /* only-active doDouble(VirtualFrame) */) {
                this.executeDouble(frameValue);
                return;
            }
            if ((stateValue & 0b11_1110) == 0 && stateValue != 0 /* only-active doBoolean(VirtualFrame) */) {
                this.executeBoolean(frameValue);
                return;
            }
            this.execute(frameValue);
            return;
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return;
        }
    }

    private Object executeAndSpecialize(VirtualFrame frameValue) {
        int stateValue = state;
        // Same test order as execute. An int slot always sets the int bit here, so the double bit
        // is set only for a slot tagged double.
        if (frameValue.isBoolean(slot)) {
            state = stateValue = stateValue | 0b1 /* add-active doBoolean(VirtualFrame) */;
            return doBoolean(frameValue);
        } else if (frameValue.isInt(slot)) {
            state = stateValue = stateValue | 0b10 /* add-active doInt(VirtualFrame) */;
            return doInt(frameValue);
        } else if (frameValue.isDouble(slot) || frameValue.isInt(slot)) {
            state = stateValue = stateValue | 0b100 /* add-active doDouble(VirtualFrame) */;
            return doDouble(frameValue);
        } else if (frameValue.isObject(slot)) {
            state = stateValue = stateValue | 0b1000 /* add-active doObject(VirtualFrame) */;
            return doObject(frameValue);
        } else if (frameValue.isLong(slot)) {
            state = stateValue = stateValue | 0b1_0000 /* add-active doSafeInteger(VirtualFrame) */;
            return doSafeInteger(frameValue);
        } else if (isIllegal(frameValue)) {
            state = stateValue = stateValue | 0b10_0000 /* add-active doDead(VirtualFrame) */;
            return doDead(frameValue);
        } else {
            // Reached when the slot matches none of the six tags. state is left unchanged.
            throw new UnsupportedSpecializationException(this, null);
        }
    }

    /**
     * Factory for this node. The result is never the default value.
     */
    @NeverDefault
    public static JSReadCurrentFrameSlotNode create(int slot, Object hasDefault, boolean guaranteeNotNull) {
        return new JSReadCurrentFrameSlotNodeGen(slot, hasDefault, guaranteeNotNull);
    }

}
