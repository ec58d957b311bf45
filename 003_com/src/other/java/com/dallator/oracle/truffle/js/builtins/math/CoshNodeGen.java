/*
 * Implements the hyperbolic cosine builtin as a node that learns its argument types at run time
 * through the state field. The first call, or a call with an unseen type, runs
 * executeAndSpecialize in the interpreter. That method either records the implicit double source
 * type and enables cosh(double), or enables cosh(Object) for values with no such conversion.
 * execute then uses a typed double path while only cosh(double) is active, and a generic path that
 * tests each active case otherwise.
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

@GeneratedBy(CoshNode.class)
public final class CoshNodeGen extends CoshNode {

    @Node.Child private JavaScriptNode argument0_;

    /* Bits 0-1: active specializations (cosh(double), cosh(Object)), bits 2-4: implicit double source type. */
    @CompilerDirectives.CompilationFinal private int state;

    private CoshNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        // Keeps only the first argument node; with no arguments the child stays null.
        this.argument0_ = arguments == null || 0 >= arguments.length ? null : arguments[0];
    }

    @Override
    public JavaScriptNode[] getArguments() {
        return new JavaScriptNode[] {this.argument0_};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int state_ = this.state;
        // Both conditions are needed: the first excludes cosh(Object) and the second excludes an
        // uninitialized state of 0.
        if ((state_ & 0b10) == 0 /* only cosh(double) can be active */ && (state_ & 0b11) != 0 /* any specialization active */) {
            return executeDouble0(state_, frameValue);
        } else {
            return executeGeneric1(state_, frameValue);
        }
    }

    private Object executeDouble0(int state, VirtualFrame frameValue) {
        double argument0Double;
        try {
            // Bits 2-4 record which source types have been converted to double. A single Double
            // bit allows a direct double read and a single Int bit allows an int read plus
            // widening; any other mix uses the generic conversion keyed by those bits.
            if ((state & 0b11000) == 0 /* only-active Double(double) */ && (state & 0b11) != 0 /* any specialization active */) {
                argument0Double = this.argument0_.executeDouble(frameValue);
            } else if ((state & 0b10100) == 0 /* only-active Int(int) */ && (state & 0b11) != 0 /* any specialization active */) {
                argument0Double = JSTypes.intToDouble(this.argument0_.executeInt(frameValue));
            } else {
                argument0Double = JSTypesGen.expectImplicitDouble((state & 0b11100) >>> 2 /* implicit double source type */ , this.argument0_.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            // An unexpected child result invalidates compiled code, then adds a specialization for
            // that value and computes its result.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(ex.getResult());
        }
        assert (state & 0b1) != 0 /* is-active cosh(double) */;
        return CoshNode.cosh(argument0Double);
    }

    private Object executeGeneric1(int state, VirtualFrame frameValue) {
        Object argument0Value_ = this.argument0_.execute(frameValue);
        if ((state & 0b11) != 0 /* any specialization active */) {
            // The double case applies only when the value matches one of the recorded source
            // types; otherwise cosh(Object) takes it if that case is active.
            if ((state & 0b1) != 0 /* is-active cosh(double) */ && (JSTypesGen.isImplicitDouble((state & 0b11100) >>> 2, argument0Value_))) {
                return CoshNode.cosh(JSTypesGen.asImplicitDouble((state & 0b11100) >>> 2 /* implicit double source type */, argument0Value_));
            } else if ((state & 0b10) != 0 /* is-active cosh(Object) */) {
                return cosh(argument0Value_);
            }
        }
        // Specializing writes the CompilationFinal state, so compiled code is discarded first.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argument0Value_);
    }

    private double executeAndSpecialize(Object argument0Value_) {
        int state = this.state;
        int argument0Double = 0;
        // A nonzero result from specializeImplicitDouble is the type code to record. Zero means no
        // implicit double conversion exists, and the value goes to cosh(Object).
        if ((argument0Double = JSTypesGen.specializeImplicitDouble(argument0Value_)) != 0 /* implicitly convertible to double */) {
            double argument0Double_ = JSTypesGen.asImplicitDouble(argument0Double, argument0Value_);
            // Example: a first int argument records its source-type bit in 2-4 and sets bit 0.
            // Later int arguments then read an int and widen it in executeDouble0.
            this.state = state = state | (argument0Double << 2) /* record implicit double source type */ | 0b1 /* add-active cosh(double) */;
            return CoshNode.cosh(argument0Double_);
        } else {
            // Bit 0 is left set, so once both cases are active every call goes through
            // executeGeneric1.
            this.state = state = state | 0b10 /* add-active cosh(Object) */;
            return cosh(argument0Value_);
        }
    }

    @NeverDefault
    public static CoshNode create(JSContext context, JSBuiltin builtinEnum, JavaScriptNode[] arguments) {
        return new CoshNodeGen(context, builtinEnum, arguments);
    }

}
