/*
 * Applies atan to one child's value and keeps in state which of two paths are active. The double
 * path reads the child as a double or int and converts it. The generic path passes the raw object
 * to the atan overload that takes Object. Specialization here sets bits without clearing any. So
 * once both paths are active, executeGeneric1 tries the double conversion first and uses the
 * object overload only for values the mask rejects.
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

@GeneratedBy(AtanNode.class)
public final class AtanNodeGen extends AtanNode {

    @Node.Child private JavaScriptNode argument0;

    /**
     * Bit 0 enables the double path, bit 1 the generic path, and bits 2 to 4 store the type mask;
     * 0 means unspecialized.
     */
    @CompilerDirectives.CompilationFinal private int state;

    private AtanNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        // Missing arguments leave argument0 null rather than failing here.
        this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
    }

    @Override
    public JavaScriptNode[] getArguments() {
        return new JavaScriptNode[] {argument0};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int state = this.state;
        // Only a state with bit 0 set and bit 1 clear takes the primitive read; states 0, 2 and 3
        // use executeGeneric1.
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
                argument0Value = JSTypesGen.expectImplicitDouble(((state & 0b11100) >>> 2), argument0.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // An unexpected child type widens the state through executeAndSpecialize, and the next
            // execute may then take the generic path.
            return executeAndSpecialize(ex.getResult());
        }
        assert (state & 0b01) != 0 /* is-active double */;
        return atan(argument0Value);
    }

    private Object executeGeneric1(int stateValue, VirtualFrame frameValue) {
        int state = stateValue;
        Object argument0Value = argument0.execute(frameValue);
        if ((state & 0b11) != 0 /* is-not Uninitialized-Generic */) {
            if ((state & 0b1) != 0 /* is-active double */ && JSTypesGen.isImplicitDouble(((state & 0b11100) >>> 2), argument0Value)) {
                return atan(JSTypesGen.asImplicitDouble(((state & 0b11100) >>> 2), argument0Value));
            }
            if ((state & 0b10) != 0 /* is-active Generic */) {
                return atan(argument0Value);
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return this.executeAndSpecialize(argument0Value);
    }

    private double executeAndSpecialize(Object argument0Value) {
        int state = this.state;
        int exclude = state;
        int t1;
        // No generic check guards this test. A value the helper accepts adds its mask bits and bit
        // 0 even when bit 1 is already set.
        if ((t1 = JSTypesGen.specializeImplicitDouble(argument0Value)) != 0) {
            double argument0Value1_ = JSTypesGen.asImplicitDouble(t1, argument0Value);
            this.state = state | (t1 << 2) | 1 /* add-active double */;
            return atan(argument0Value1_);
        } else {
            // Bit 0 stays as it was, so a node can carry both paths at once.
            this.state = exclude | 2 /* add-active Generic */;
            return atan(argument0Value);
        }
    }

    @NeverDefault
    public static AtanNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        return new AtanNodeGen(context, builtin, arguments);
    }

}
