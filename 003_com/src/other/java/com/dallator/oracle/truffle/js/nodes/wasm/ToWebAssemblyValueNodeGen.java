/*
 * Converts a JavaScript value into a WebAssembly value of the requested WebAssemblyValueType by
 * sending it to one of six typed conversions (i32, i64, f32, f64, anyfunc, externref) or to a
 * general fallback. The cached node keeps one bit per conversion in state_0_: execute runs only
 * conversions whose bit is already set, and any other call drops to the interpreter, where
 * executeAndSpecialize sets the matching bit, creates the child cast node that conversion needs,
 * and converts. The f32 and f64 paths share one JSToNumberNode child. A stateless singleton from
 * getUncached performs the same dispatch with uncached helper nodes.
 */
package com.dallator.oracle.truffle.js.nodes.wasm;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBigIntNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToInt32Node;
import com.dallator.oracle.truffle.js.nodes.cast.JSToInt32NodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToNumberNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToNumberNodeGen;
import com.dallator.oracle.truffle.js.runtime.builtins.wasm.WebAssemblyValueType;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ToWebAssemblyValueNode.class)
public final class ToWebAssemblyValueNodeGen extends ToWebAssemblyValueNode {

    /**
     * Gives field-level access to state_0_ so that the inlined branch profile below can keep its
     * own bit inside the same int.
     */
    private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(
            MethodHandles.lookup(), "state_0_");
    /**
     * The anyfunc error profile uses one bit at position 7 of state_0_. That bit lies outside the
     * is-active mask 0b1111111, so recording this branch never counts as activating a
     * specialization.
     */
    private static final InlinedBranchProfile ANYFUNC_ERROR_BRANCH = InlinedBranchProfile.inline(
            InlineSupport.InlineTarget.create(InlinedBranchProfile.class,
                    STATE_UPDATER.subUpdater(7, 1)));

    /**
     * Singleton handed out by getUncached; it holds no per-call state, so one instance is enough.
     */
    private static final Uncached UNCACHED = new Uncached();

    /**
     * Bits 0 to 6 mark the active i32, i64, f32, f64, anyfunc, externref and fallback paths in
     * that order, and bit 7 belongs to the profile. Because the field is compilation-final,
     * compiled code treats it as a constant, so every change is preceded by
     * transferToInterpreterAndInvalidate.
     */
    @CompilerDirectives.CompilationFinal
    @InlineSupport.UnsafeAccessedField
    private int state_0_;

    /**
     * Shared by the f32 and f64 paths; whichever path is specialized first creates it, and the
     * other reuses it.
     */
    @Node.Child
    private JSToNumberNode toNumberNode;
    @Node.Child
    private JSToInt32Node toInt32Node;
    @Node.Child
    private JSToBigIntNode toBigIntNode;

    private ToWebAssemblyValueNodeGen() {
    }

    /**
     * Returns false when the type belongs to one of the six typed paths whose bit is still clear.
     * Such a type then goes on to executeAndSpecialize and gets its own path, instead of being
     * handled by fallback just because fallback is already active.
     */
    private boolean fallbackGuard(int state, Object value, WebAssemblyValueType type) {
        if ((state & 0b1) == 0 && type == WebAssemblyValueType.i32) {
            return false;
        }
        if ((state & 0b10) == 0 && type == WebAssemblyValueType.i64) {
            return false;
        }
        if ((state & 0b100) == 0 && type == WebAssemblyValueType.f32) {
            return false;
        }
        if ((state & 0b1000) == 0 && type == WebAssemblyValueType.f64) {
            return false;
        }
        if ((state & 0b10000) == 0 && type == WebAssemblyValueType.anyfunc) {
            return false;
        }
        if ((state & 0b100000) == 0 && type == WebAssemblyValueType.externref) {
            return false;
        }
        return true;
    }

    @Override
    public Object execute(Object value, WebAssemblyValueType type) {
        // Read once, so that every check below tests the same snapshot of the bits.
        int state_0 = state_0_;
        if ((state_0 & 0b1111111) != 0 /* is-active */) {
            // The child is checked as well as the bit because executeAndSpecialize publishes the
            // child before it sets the bit.
            if ((state_0 & 0b1) != 0
                    && toInt32Node != null) {
                if (type == WebAssemblyValueType.i32) {
                    return ToWebAssemblyValueNode.i32(value, type, toInt32Node);
                }
            }
            if ((state_0 & 0b10) != 0
                    && toBigIntNode != null) {
                if (type == WebAssemblyValueType.i64) {
                    return ToWebAssemblyValueNode.i64(value, type, toBigIntNode);
                }
            }
            if ((state_0 & 0b100) != 0
                    && toNumberNode != null) {
                if (type == WebAssemblyValueType.f32) {
                    return ToWebAssemblyValueNode.f32(value, type, toNumberNode);
                }
            }
            if ((state_0 & 0b1000) != 0
                    && toNumberNode != null) {
                if (type == WebAssemblyValueType.f64) {
                    return ToWebAssemblyValueNode.f64(value, type, toNumberNode);
                }
            }
            if ((state_0 & 0b10000) != 0) {
                if (type == WebAssemblyValueType.anyfunc) {
                    return anyfunc(value, type, ANYFUNC_ERROR_BRANCH);
                }
            }
            if ((state_0 & 0b100000) != 0) {
                if (type == WebAssemblyValueType.externref) {
                    return externref(value, type);
                }
            }
            // Reached only when no active typed path matched the type.
            if ((state_0 & 0b1000000) != 0
                    && fallbackGuard(state_0, value, type)) {
                return fallback(value, type);
            }
        }
        // Compiled code assumed the old state, so it is invalidated before executeAndSpecialize
        // changes state_0_.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(value, type);
    }

    private Object executeAndSpecialize(Object value, WebAssemblyValueType type) {
        int state_0 = state_0_;
        // Types are matched in the same order as in execute. Each branch sets only its own bit,
        // keeps the bits already set, and returns the result of the call that caused it to be
        // specialized.
        if (type == WebAssemblyValueType.i32) {
            JSToInt32Node toInt32Node;
            toInt32Node = insert(JSToInt32Node.create());
            Objects.requireNonNull(toInt32Node, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // Makes the new child's writes visible before the reference to it is stored, so a
            // reader that sees a non-null field sees a fully built node.
            VarHandle.storeStoreFence();
            this.toInt32Node = toInt32Node;
            // The bit is set after the child is stored, which keeps the guard in execute
            // consistent.
            this.state_0_ = state_0 | 0b1;
            return ToWebAssemblyValueNode.i32(value, type, toInt32Node);
        }
        if (type == WebAssemblyValueType.i64) {
            JSToBigIntNode toBigIntNode;
            toBigIntNode = insert(JSToBigIntNode.create());
            Objects.requireNonNull(toBigIntNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toBigIntNode = toBigIntNode;
            this.state_0_ = state_0 | 0b10;
            return ToWebAssemblyValueNode.i64(value, type, toBigIntNode);
        }
        if (type == WebAssemblyValueType.f32) {
            JSToNumberNode toNumberNode;
            JSToNumberNode toNode__shared;
            // If f64 was specialized first, its conversion node is reused here and no second child
            // is inserted.
            toNode__shared = this.toNumberNode;
            if (toNode__shared != null) {
                toNumberNode = toNode__shared;
            } else {
                toNumberNode = insert(JSToNumberNode.create());
                if (toNumberNode == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // The field is written only while it is still null, so a conversion node that is
            // already installed is never replaced.
            if (this.toNumberNode == null) {
                VarHandle.storeStoreFence();
                this.toNumberNode = toNumberNode;
            }
            this.state_0_ = state_0 | 0b100;
            return ToWebAssemblyValueNode.f32(value, type, toNumberNode);
        }
        if (type == WebAssemblyValueType.f64) {
            JSToNumberNode toNumberNode1;
            JSToNumberNode toNode__shared1;
            toNode__shared1 = this.toNumberNode;
            if (toNode__shared1 != null) {
                toNumberNode1 = toNode__shared1;
            } else {
                toNumberNode1 = insert(JSToNumberNode.create());
                if (toNumberNode1 == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (this.toNumberNode == null) {
                VarHandle.storeStoreFence();
                this.toNumberNode = toNumberNode1;
            }
            // Example: a first call with f64 starts with state 0, creates toNumberNode, and leaves
            // state 0b1000. A later f32 call finds its bit clear, arrives here through
            // executeAndSpecialize, reuses the same node, and leaves state 0b1100.
            this.state_0_ = state_0 | 0b1000;
            return ToWebAssemblyValueNode.f64(value, type, toNumberNode1);
        }
        if (type == WebAssemblyValueType.anyfunc) {
            this.state_0_ = state_0 | 0b10000;
            return anyfunc(value, type, ANYFUNC_ERROR_BRANCH);
        }
        if (type == WebAssemblyValueType.externref) {
            this.state_0_ = state_0 | 0b100000;
            return externref(value, type);
        }
        // Covers every type except the six above. After this, fallbackGuard still sends types that
        // have an inactive typed path back here for their own specialization.
        this.state_0_ = state_0 | 0b1000000;
        return fallback(value, type);
    }

    @NeverDefault
    public static ToWebAssemblyValueNode create() {
        return new ToWebAssemblyValueNodeGen();
    }

    @NeverDefault
    public static ToWebAssemblyValueNode getUncached() {
        return UNCACHED;
    }

    @GeneratedBy(ToWebAssemblyValueNode.class)
    @DenyReplace
    private static final class Uncached extends ToWebAssemblyValueNode implements UnadoptableNode {

        @Override
        @CompilerDirectives.TruffleBoundary
        public Object execute(Object value, WebAssemblyValueType type) {
            if (type == WebAssemblyValueType.i32) {
                return ToWebAssemblyValueNode.i32(value, type, JSToInt32NodeGen.getUncached());
            }
            if (type == WebAssemblyValueType.i64) {
                return ToWebAssemblyValueNode.i64(value, type, JSToBigIntNode.getUncached());
            }
            if (type == WebAssemblyValueType.f32) {
                return ToWebAssemblyValueNode.f32(value, type, JSToNumberNodeGen.getUncached());
            }
            if (type == WebAssemblyValueType.f64) {
                return ToWebAssemblyValueNode.f64(value, type, JSToNumberNodeGen.getUncached());
            }
            if (type == WebAssemblyValueType.anyfunc) {
                // Takes the uncached profile, because this instance has no state_0_ to hold the
                // profile bit.
                return anyfunc(value, type, InlinedBranchProfile.getUncached());
            }
            if (type == WebAssemblyValueType.externref) {
                return externref(value, type);
            }
            return fallback(value, type);
        }

    }
}
