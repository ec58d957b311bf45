/*
 * Implements the cosine builtin as a node with two specializations recorded in state: cos(double)
 * for values that convert implicitly to double, and cos(Object) for all others. execute takes the
 * double fast path while only the double specialization is active, and the generic path otherwise.
 * Both paths fall back to executeAndSpecialize in the interpreter when the argument's type has not
 * been seen. Adding the Object case leaves the double bit set, so once both are active the generic
 * path still tries the double case first.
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

@GeneratedBy(CosNode.class)
public final class CosNodeGen extends CosNode {

    @Node.Child private JavaScriptNode argument0_;

    /* Bits 0-1: active specializations (cos(double), cos(Object)), bits 2-4: implicit double source type. */
    @CompilerDirectives.CompilationFinal private int state;

    private CosNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        // Uses the first argument only; a null or empty array leaves the child null.
        this.argument0_ = arguments == null || 0 >= arguments.length ? null : arguments[0];
    }

    @Override
    public JavaScriptNode[] getArguments() {
        return new JavaScriptNode[] {this.argument0_};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int state_ = this.state;
        // A fresh node with state 0 fails the second test and goes generic, where the first call
        // specializes.
        if ((state_ & 0b10) == 0 /* only cos(double) can be active */ && (state_ & 0b11) != 0 /* any specialization active */) {
            return executeDouble0(state_, frameValue);
        } else {
            return executeGeneric1(state_, frameValue);
        }
    }

    private Object executeDouble0(int state, VirtualFrame frameValue) {
        double argument0Double;
        try {
            // The source-type bits sit at 2-4 here, one slot lower than in a node with more
            // specializations. The read is a direct double when only the Double bit is recorded, a
            // widened int when only the Int bit is recorded, and otherwise a generic conversion.
            if ((state & 0b11000) == 0 /* only-active Double(double) */ && (state & 0b11) != 0 /* any specialization active */) {
                argument0Double = this.argument0_.executeDouble(frameValue);
            } else if ((state & 0b10100) == 0 /* only-active Int(int) */ && (state & 0b11) != 0 /* any specialization active */) {
                argument0Double = JSTypes.intToDouble(this.argument0_.executeInt(frameValue));
            } else {
                argument0Double = JSTypesGen.expectImplicitDouble((state & 0b11100) >>> 2 /* implicit double source type */ , this.argument0_.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            // A child result of an unexpected type is specialized on, so the call still returns
            // its cosine.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(ex.getResult());
        }
        assert (state & 0b1) != 0 /* is-active cos(double) */;
        return CosNode.cos(argument0Double);
    }

    private Object executeGeneric1(int state, VirtualFrame frameValue) {
        Object argument0Value_ = this.argument0_.execute(frameValue);
        if ((state & 0b11) != 0 /* any specialization active */) {
            if ((state & 0b1) != 0 /* is-active cos(double) */ && (JSTypesGen.isImplicitDouble((state & 0b11100) >>> 2, argument0Value_))) {
                return CosNode.cos(JSTypesGen.asImplicitDouble((state & 0b11100) >>> 2 /* implicit double source type */, argument0Value_));
            } else if ((state & 0b10) != 0 /* is-active cos(Object) */) {
                return cos(argument0Value_);
            }
        }
        // Reached on state 0 or on a value matching no active case; state may only change outside
        // compiled code.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argument0Value_);
    }

    /**
     * Declared as returning double, so both cos overloads yield a double on this path.
     */
    private double executeAndSpecialize(Object argument0Value_) {
        int state = this.state;
        int argument0Double = 0;
        if ((argument0Double = JSTypesGen.specializeImplicitDouble(argument0Value_)) != 0 /* implicitly convertible to double */) {
            double argument0Double_ = JSTypesGen.asImplicitDouble(argument0Double, argument0Value_);
            // Example: on a fresh node, a double argument records its source-type bits at 2-4 and
            // sets bit 0, so the next execute takes executeDouble0.
            this.state = state = state | (argument0Double << 2) /* record implicit double source type */ | 0b1 /* add-active cos(double) */;
            return CosNode.cos(argument0Double_);
        } else {
            // The double bit is kept, so a node that has seen both kinds of value runs
            // executeGeneric1 and tests the double case first.
            this.state = state = state | 0b10 /* add-active cos(Object) */;
            return cos(argument0Value_);
        }
    }

    @NeverDefault
    public static CosNode create(JSContext context, JSBuiltin builtinEnum, JavaScriptNode[] arguments) {
        return new CosNodeGen(context, builtinEnum, arguments);
    }

}
