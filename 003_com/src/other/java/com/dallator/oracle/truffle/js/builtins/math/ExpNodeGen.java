/*
 * Implements the exponential builtin as a node whose state field records which of its two cases
 * have been seen: exp(double) for values with an implicit double conversion, and exp(Object) for
 * the rest. While only the double case is active, execute reads the argument as a double directly;
 * otherwise it evaluates the argument generically and tests the cases in order. Any type mismatch
 * drops to the interpreter, invalidates compiled code and calls executeAndSpecialize, which sets
 * the needed bits and returns the result for that same value.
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

@GeneratedBy(ExpNode.class)
public final class ExpNodeGen extends ExpNode {

    @Node.Child private JavaScriptNode argument0_;

    /* Bits 0-1: active specializations (exp(double), exp(Object)), bits 2-4: implicit double source type. */
    @CompilerDirectives.CompilationFinal private int state;

    private ExpNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        // A null or empty arguments array leaves the child null; only index 0 is read.
        this.argument0_ = arguments == null || 0 >= arguments.length ? null : arguments[0];
    }

    @Override
    public JavaScriptNode[] getArguments() {
        return new JavaScriptNode[] {this.argument0_};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int state_ = this.state;
        // With state 0 neither specialization is active, so the call goes generic and specializes.
        if ((state_ & 0b10) == 0 /* only exp(double) can be active */ && (state_ & 0b11) != 0 /* any specialization active */) {
            return executeDouble0(state_, frameValue);
        } else {
            return executeGeneric1(state_, frameValue);
        }
    }

    private Object executeDouble0(int state, VirtualFrame frameValue) {
        double argument0Double;
        try {
            // The recorded source types in bits 2-4 choose the read: a direct double read, an int
            // read widened to double, or a generic execute converted by expectImplicitDouble. The
            // fallback throws on a value outside the recorded types.
            if ((state & 0b11000) == 0 /* only-active Double(double) */ && (state & 0b11) != 0 /* any specialization active */) {
                argument0Double = this.argument0_.executeDouble(frameValue);
            } else if ((state & 0b10100) == 0 /* only-active Int(int) */ && (state & 0b11) != 0 /* any specialization active */) {
                argument0Double = JSTypes.intToDouble(this.argument0_.executeInt(frameValue));
            } else {
                argument0Double = JSTypesGen.expectImplicitDouble((state & 0b11100) >>> 2 /* implicit double source type */ , this.argument0_.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            // The mismatched value from the exception is not lost; it becomes the argument for
            // specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(ex.getResult());
        }
        assert (state & 0b1) != 0 /* is-active exp(double) */;
        return ExpNode.exp(argument0Double);
    }

    private Object executeGeneric1(int state, VirtualFrame frameValue) {
        Object argument0Value_ = this.argument0_.execute(frameValue);
        if ((state & 0b11) != 0 /* any specialization active */) {
            // Shifting by 2 extracts the source-type bits, which must match the value for the
            // double case to apply.
            if ((state & 0b1) != 0 /* is-active exp(double) */ && (JSTypesGen.isImplicitDouble((state & 0b11100) >>> 2, argument0Value_))) {
                return ExpNode.exp(JSTypesGen.asImplicitDouble((state & 0b11100) >>> 2 /* implicit double source type */, argument0Value_));
            } else if ((state & 0b10) != 0 /* is-active exp(Object) */) {
                return exp(argument0Value_);
            }
        }
        // No active case accepted the value, so the state is updated in the interpreter and
        // compiled code is invalidated.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argument0Value_);
    }

    private double executeAndSpecialize(Object argument0Value_) {
        int state = this.state;
        int argument0Double = 0;
        // A zero return signals that the value has no implicit conversion to double, which selects
        // exp(Object).
        if ((argument0Double = JSTypesGen.specializeImplicitDouble(argument0Value_)) != 0 /* implicitly convertible to double */) {
            double argument0Double_ = JSTypesGen.asImplicitDouble(argument0Double, argument0Value_);
            // Example: a double argument on a fresh node sets bit 0 plus its type bits, so the
            // next execute takes executeDouble0.
            this.state = state = state | (argument0Double << 2) /* record implicit double source type */ | 0b1 /* add-active exp(double) */;
            return ExpNode.exp(argument0Double_);
        } else {
            // The double bit stays set, so later calls test exp(double) before exp(Object) in
            // executeGeneric1.
            this.state = state = state | 0b10 /* add-active exp(Object) */;
            return exp(argument0Value_);
        }
    }

    @NeverDefault
    public static ExpNode create(JSContext context, JSBuiltin builtinEnum, JavaScriptNode[] arguments) {
        return new ExpNodeGen(context, builtinEnum, arguments);
    }

}
