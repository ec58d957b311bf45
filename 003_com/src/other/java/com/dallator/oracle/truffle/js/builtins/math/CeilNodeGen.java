/*
 * Implements the ceil builtin as a self-specializing node, with all learned facts packed into the
 * int field state. On the first call, or on any argument type not yet seen, executeAndSpecialize
 * runs in the interpreter, tests the value's type, sets a specialization bit and computes the
 * result. Later calls go through execute, which picks one of three paths from those bits: an
 * int-only path, a double-only path, or a generic path that tests each active case in turn. The
 * four condition profiles keep their counts in higher bits of the same field, so STATE_UPDATER
 * must be initialized before them.
 */
package com.dallator.oracle.truffle.js.builtins.math;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnexpectedResultException;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.js.nodes.JSTypes;
import com.dallator.oracle.truffle.js.nodes.JSTypesGen;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.SafeInteger;

import java.lang.invoke.MethodHandles;

@GeneratedBy(CeilNode.class)
public final class CeilNodeGen extends CeilNode {

    /**
     * Lets the inlined profiles read and write slices of the state field, which is found by name
     * through a MethodHandles lookup, so renaming that field breaks this lookup.
     */
    private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
    /**
     * Each profile owns a 2-bit slice of state: bits 7-8 here, then 9-10, 11-12 and 13-14. These
     * slices sit above the specialization bits (0-3) and the type bits (4-6), so none of them
     * overlap.
     */
    private static final InlinedConditionProfile INLINED_IS_ZERO = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(7, 2)));
    private static final InlinedConditionProfile INLINED_REQUIRES_NEGATIVE_ZERO = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(9, 2)));
    private static final InlinedConditionProfile INLINED_FITS_INT = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(11, 2)));
    private static final InlinedConditionProfile INLINED_FITS_SAFE_LONG = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(13, 2)));

    /**
     * Holds the single argument expression, or null when no argument node was supplied.
     */
    @Node.Child private JavaScriptNode argument0_;

    /*
     * Bits 0-3: active specializations (ceilInt, ceilSafeInt, ceilDouble, ceilToDouble),
     * bits 4-6: implicit double source type, bits 7-14: inlined condition profiles.
     */
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;

    private CeilNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        // Only the first array entry is used; a null or empty array leaves the child null.
        this.argument0_ = arguments == null || 0 >= arguments.length ? null : arguments[0];
    }

    @Override
    public JavaScriptNode[] getArguments() {
        // A new array is built on each call, so writing into it does not replace the child.
        return new JavaScriptNode[] {this.argument0_};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        int state_ = this.state;
        // Each branch also requires some bit to be set, so a fresh node with state 0 goes to the
        // generic path and specializes there. Example: 0b0001 takes executeInt0. With 0b0101 (int
        // and double both active), 0b0101 & 0b1110 is 0b0100 and 0b0101 & 0b1011 is 0b0001, so
        // both tests fail and the call goes generic.
        if ((state_ & 0b1110) == 0 /* only ceilInt(int) can be active */ && (state_ & 0b1111) != 0 /* any specialization active */) {
            return executeInt0(state_, frameValue);
        } else if ((state_ & 0b1011) == 0 /* only ceilDouble(double) can be active */ && (state_ & 0b1111) != 0 /* any specialization active */) {
            return executeDouble1(state_, frameValue);
        } else {
            return executeGeneric2(state_, frameValue);
        }
    }

    private Object executeInt0(int state, VirtualFrame frameValue) {
        int arg0Int;
        try {
            // Asks the child for an int directly. If the child produces another type, the
            // exception carries that value, and specializing on it still returns a correct result.
            arg0Int = this.argument0_.executeInt(frameValue);
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(ex.getResult());
        }
        assert (state & 0b1) != 0 /* is-active ceilInt(int) */;
        return CeilNode.ceilInt(arg0Int);
    }

    private Object executeDouble1(int state, VirtualFrame frameValue) {
        double arg0Double;
        try {
            // Chooses the cheapest read from the recorded source-type bits: a direct double read
            // when only the Double bit is recorded, an int read widened to double when only the
            // Int bit is recorded, and otherwise a generic execute converted by those bits. Any of
            // the three reads can throw, and the exception is caught below.
            if ((state & 0b1100000) == 0 /* only-active Double(double) */ && (state & 0b1111) != 0 /* any specialization active */) {
                arg0Double = this.argument0_.executeDouble(frameValue);
            } else if ((state & 0b1010000) == 0 /* only-active Int(int) */ && (state & 0b1111) != 0 /* any specialization active */) {
                arg0Double = JSTypes.intToDouble(this.argument0_.executeInt(frameValue));
            } else {
                arg0Double = JSTypesGen.expectImplicitDouble((state & 0b1110000) >>> 4 /* implicit double source type */ , this.argument0_.execute(frameValue));
            }
        } catch (UnexpectedResultException ex) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(ex.getResult());
        }
        assert (state & 0b100) != 0 /* is-active ceilDouble(double) */;
        // Passes the shared profiles, so ceilDouble's branch counts are stored in state bits 7-14.
        return ceilDouble(arg0Double, INLINED_IS_ZERO, INLINED_REQUIRES_NEGATIVE_ZERO, INLINED_FITS_INT, INLINED_FITS_SAFE_LONG);
    }

    private Object executeGeneric2(int state, VirtualFrame frameValue) {
        Object argument0Value_ = this.argument0_.execute(frameValue);
        // Tests the active cases in a fixed order: int, SafeInteger, implicit double, then the
        // Object catch-all. The first case whose type test matches handles the value.
        if ((state & 0b1111) != 0 /* any specialization active */) {
            if ((state & 0b1) != 0 /* is-active ceilInt(int) */ && ((argument0Value_ instanceof Integer))) {
                return CeilNode.ceilInt((int) (argument0Value_));
            } else if ((state & 0b10) != 0 /* is-active ceilSafeInt(SafeInteger) */ && ((argument0Value_ instanceof SafeInteger))) {
                return CeilNode.ceilSafeInt((SafeInteger) (argument0Value_));
            } else if ((state & 0b100) != 0 /* is-active ceilDouble(double) */ && (JSTypesGen.isImplicitDouble((state & 0b1110000) >>> 4, argument0Value_))) {
                return ceilDouble(JSTypesGen.asImplicitDouble((state & 0b1110000) >>> 4 /* implicit double source type */, argument0Value_), INLINED_IS_ZERO, INLINED_REQUIRES_NEGATIVE_ZERO, INLINED_FITS_INT, INLINED_FITS_SAFE_LONG);
            } else if ((state & 0b1000) != 0 /* is-active ceilToDouble(Object) */) {
                return ceilToDouble(argument0Value_, INLINED_IS_ZERO, INLINED_REQUIRES_NEGATIVE_ZERO, INLINED_FITS_INT, INLINED_FITS_SAFE_LONG);
            }
        }
        // The state field is CompilationFinal, so compiled code must be discarded before
        // executeAndSpecialize changes it.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(argument0Value_);
    }

    private Object executeAndSpecialize(Object argument0Value_) {
        int state = this.state;
        if ((argument0Value_ instanceof Integer)) {
            int argument0Int_ = (int) (argument0Value_);
            this.state = state = state | 0b1 /* add-active ceilInt(int) */;
            return CeilNode.ceilInt(argument0Int_);
        } else if ((argument0Value_ instanceof SafeInteger)) {
            SafeInteger argument0SafeInt = (SafeInteger) (argument0Value_);
            this.state = state = state | 0b10 /* add-active ceilSafeInt(SafeInteger) */;
            return CeilNode.ceilSafeInt(argument0SafeInt);
        } else {
            int argument0Double = 0;
            // ceilDouble is added only while ceilToDouble is inactive, because once the Object
            // case exists it also covers doubles. A zero result from specializeImplicitDouble
            // means the value has no implicit double conversion, and the else branch then selects
            // ceilToDouble.
            if ((state & 0b1000) == 0 /* is-not-active ceilToDouble(Object) */  && (argument0Double = JSTypesGen.specializeImplicitDouble(argument0Value_)) != 0 /* implicitly convertible to double */) {
                double argument0Double_ = JSTypesGen.asImplicitDouble(argument0Double, argument0Value_);
                // Example: on a fresh node, a double argument records its source-type code in bits
                // 4-6 and sets bit 2. Since 0b0100 & 0b1011 is 0, later calls take executeDouble1.
                this.state = state = state | (argument0Double << 4) /* record implicit double source type */ | 0b100 /* add-active ceilDouble(double) */;
                return ceilDouble(argument0Double_, INLINED_IS_ZERO, INLINED_REQUIRES_NEGATIVE_ZERO, INLINED_FITS_INT, INLINED_FITS_SAFE_LONG);
            } else {
                // The 0xfffffffb mask clears bit 2, so the generic path stops testing implicit
                // doubles. Any recorded type bits remain in the field but are no longer read on
                // any path.
                this.state = state = (state & 0xfffffffb) /* remove-active ceilDouble(double)*/ | 0b1000 /* add-active ceilToDouble(Object) */;
                return ceilToDouble(argument0Value_, INLINED_IS_ZERO, INLINED_REQUIRES_NEGATIVE_ZERO, INLINED_FITS_INT, INLINED_FITS_SAFE_LONG);
            }
        }
    }

    @NeverDefault
    public static CeilNode create(JSContext context, JSBuiltin builtinEnum, JavaScriptNode[] arguments) {
        // Every builtin instance gets its own node and its own state, so specialization is learned
        // separately per call site.
        return new CeilNodeGen(context, builtinEnum, arguments);
    }

}
