/*
 * Computes atanh of one child's value with a self-specializing node. execute reads state: a
 * primitive path handles values the recorded type mask accepts, and a generic path calls
 * atanhGeneric for the rest. executeAndSpecialize is the only place state changes. It is reached
 * on the first run or after a type miss, each time after leaving compiled code. Switching to the
 * generic path removes the double path for good.
 */
package com.dallator.oracle.truffle.js.builtins.math;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnexpectedResultException;
import com.dallator.oracle.truffle.js.nodes.JSTypes;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

@GeneratedBy(AtanhNode.class)
public final class AtanhNodeGen extends AtanhNode {

    /**
     * Held as a child node in this node's tree; getArguments hands it back in a new one-element
     * array.
     */
    @Node.Child private JavaScriptNode argument0;

    /**
     * Zero until the first execution; after that, bit 0 or bit 1 is always set.
     */
    @CompilerDirectives.CompilationFinal private int state;

    private AtanhNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
    }

    @Override
    public JavaScriptNode[] getArguments() {
        return new JavaScriptNode[] {argument0};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int state = this.state;
        if ((state & 0b10) == 0 /* is-not Generic */ && (state & 0b11) != 0 /* is-not Uninitialized-Generic */) {
            return executeDouble0(state, frameValue);
        } else {
            return executeGeneric1(state, frameValue);
        }
    }

    private Object executeDouble0(int stateValue, VirtualFrame frameValue) {
        int state = stateValue;
        double argument0Value;
        try {
            if ((state & 0b11000) == 0 /* is-not double */ && (state & 0b11) != 0 /* is-not Uninitialized-Generic */) {
                argument0Value = argument0.executeDouble(frameValue);
            } else if ((state & 0b10100) == 0 /* is-not int */ && (state & 0b11) != 0 /* is-not Uninitialized-Generic */) {
                argument0Value = JSTypes.intToDouble(argument0.executeInt(frameValue));
            } else {
                // For a mixed mask, the child runs generically and expectImplicitDouble converts
                // the result under the same mask.
                argument0Value = JSTypesGen.expectImplicitDouble(((state & 0b11100) >>> 2), argument0.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(ex.getResult());
        }
        // The assert holds because execute only calls this method with bit 0 set and bit 1 clear.
        assert (state & 0b01) != 0 /* is-active double */;
        return atanh(argument0Value);
    }

    private Object executeGeneric1(int stateValue, VirtualFrame frameValue) {
        int state = stateValue;
        Object argument0Value = argument0.execute(frameValue);
        if ((state & 0b11) != 0 /* is-not Uninitialized-Generic */) {
            // The mask from state decides which boxed types count as doubles here. A value outside
            // it skips to the generic check or to specialization.
            if ((state & 0b1) != 0 /* is-active double */ && JSTypesGen.isImplicitDouble(((state & 0b11100) >>> 2), argument0Value)) {
                return atanh(JSTypesGen.asImplicitDouble(((state & 0b11100) >>> 2), argument0Value));
            }
            if ((state & 0b10) != 0 /* is-active Generic */) {
                return atanhGeneric(argument0Value);
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argument0Value);
    }

    private double executeAndSpecialize(Object argument0Value) {
        int state = this.state;
        int exclude = state;
        int t1;
        // Example: a fresh node (state 0) whose helper call returns t1 = 2 ends with state 0 | 8 |
        // 1 = 0b1001, so later runs read the child with executeInt.
        if ((state & 0b10) == 0 /* is-not Generic */ && (t1 = JSTypesGen.specializeImplicitDouble(argument0Value)) != 0) {
            double argument0Value1_ = JSTypesGen.asImplicitDouble(t1, argument0Value);
            this.state = state | (t1 << 2) | 0b01 /* add-active double */;
            return atanh(argument0Value1_);
        } else {
            // Bits 2 to 4 are kept but unused once bit 0 is cleared.
            this.state = exclude & 0xfffffffe /* remove-active double */ | 0b10 /* add-active Generic */;
            return atanhGeneric(argument0Value);
        }
    }

    @NeverDefault
    public static AtanhNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        return new AtanhNodeGen(context, builtin, arguments);
    }

}
