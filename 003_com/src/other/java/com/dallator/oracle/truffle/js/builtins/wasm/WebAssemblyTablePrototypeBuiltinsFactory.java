/*
 * Builds the executable nodes behind the grow, get, set and length operations of a WebAssembly
 * table prototype: each node evaluates its argument child nodes, then hands the values to the
 * operation method it inherits. Grow, get and set each keep one bit in an int state field; the
 * first call installs a cached value-conversion node and a dispatched InteropLibrary, then sets
 * the bit so later calls take the fast path. The length node switches between a table-receiver
 * case and a fallback case with two state bits. Any path not yet covered leaves compiled code
 * through transferToInterpreterAndInvalidate before it rewrites state.
 */
package com.dallator.oracle.truffle.js.builtins.wasm;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.wasm.ToJSValueNode;
import com.dallator.oracle.truffle.js.nodes.wasm.ToJSValueNodeGen;
import com.dallator.oracle.truffle.js.nodes.wasm.ToWebAssemblyValueNode;
import com.dallator.oracle.truffle.js.nodes.wasm.ToWebAssemblyValueNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.wasm.JSWebAssemblyTableObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(WebAssemblyTablePrototypeBuiltins.class)
public final class WebAssemblyTablePrototypeBuiltinsFactory {

    /**
     * Node for the grow operation; it takes three evaluated arguments and requires the third to be
     * a Java Object[] before it will run.
     */
    @GeneratedBy(WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGrowNode.class)
    public static final class WebAssemblyTableGrowNodeGen extends WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGrowNode {

        /**
         * Lets the inlined branch profile below read and update bits of state_0_ directly, so the
         * profile needs no field of its own.
         */
        private static final InlineSupport.StateField STATE_0_WebAssemblyTableGrowNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The profile owns one bit at offset 1 of state_0_, while bit 0 records that the grow case
         * is active; the two must not overlap, or enabling one would look like enabling the other.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_WebAssemblyTableGrowNode_UPDATER.subUpdater(1, 1)));

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;

        /**
         * Bit 0 is set once the cached children are installed; bit 1 belongs to the error branch
         * profile. It stays constant in compiled code, so any change must first invalidate that
         * code.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        /**
         * Both cached children start null and are filled on the first specialization; the fast
         * path checks them for null as well as the state bit.
         */
        @Child private ToWebAssemblyValueNode toWebAssemblyValueNode_;
        @Child private InteropLibrary tableGrowLib_;

        /**
         * Argument nodes beyond the length of the given array, or all of them when the array is
         * null, are stored as null; for example, an array of length 2 leaves arguments2_ null.
         */
        private WebAssemblyTableGrowNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments == null || arguments.length <= 0 ? null : arguments[0];
            this.arguments1_ = arguments == null || arguments.length <= 1 ? null : arguments[1];
            this.arguments2_ = arguments == null || arguments.length <= 2 ? null : arguments[2];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns the three argument children in positional order, including any slot that was
            // left null by the constructor.
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read once before the children run, so this call's fast-path choice
            // rests on this one snapshot.
            int state_0 = state_0_;
            Object arguments0Value_ = arguments0_.execute(frameValue);
            Object arguments1Value_ = arguments1_.execute(frameValue);
            Object arguments2Value_ = arguments2_.execute(frameValue);
            // The fast path needs both the grow bit and an Object[] third value; a different type
            // on a later call falls through to re-specialization, which then throws.
            if ((state_0 & 0b1) != 0 /* is-exact WebAssemblyTableGrowNode(ToWebAssemblyValueNode, InteropLibrary) */ && arguments2Value_ instanceof Object[]) {
                Object[] arguments2Value = (Object[]) arguments2Value_;
                ToWebAssemblyValueNode toWebAssemblyValueNode__ = this.toWebAssemblyValueNode_;
                if (toWebAssemblyValueNode__ != null) {
                    InteropLibrary tableGrowLib__ = this.tableGrowLib_;
                    if (tableGrowLib__ != null) {
                        return grow(arguments0Value_, arguments1Value_, arguments2Value, toWebAssemblyValueNode__, tableGrowLib__, INLINED_ERROR_BRANCH_);
                    }
                }
            }
            // Reaching here means the compiled code assumed a state that no longer holds, so it is
            // discarded before the state is rewritten.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_, arguments2Value_);
        }

        /**
         * Installs the cached children, publishes them, and only then sets bit 0, so a reader that
         * sees the bit also finds both fields filled. If called again after the bit is set, it
         * inserts fresh children that replace the old ones.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value, Object arguments2Value) {
            int state_0 = state_0_;
            if (arguments2Value instanceof Object[]) {
                Object[] castedArguments2Value_ = (Object[]) arguments2Value;
                ToWebAssemblyValueNode toWebAssemblyValueNode__ = this.insert((ToWebAssemblyValueNodeGen.create()));
                Objects.requireNonNull(toWebAssemblyValueNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the stores that build the inserted node before the store that
                // publishes it, so another thread reading the field without a lock never sees a
                // partly built node.
                VarHandle.storeStoreFence();
                this.toWebAssemblyValueNode_ = toWebAssemblyValueNode__;
                // A dispatched library caches receiver-specific implementations for up to 5
                // receiver classes before it goes generic.
                InteropLibrary tableGrowLib__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(tableGrowLib__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.tableGrowLib_ = tableGrowLib__;
                state_0_ = state_0 = state_0 | 0b1;
                return grow(arguments0Value, arguments1Value, castedArguments2Value_, toWebAssemblyValueNode__, tableGrowLib__, INLINED_ERROR_BRANCH_);
            }
            // Any third value that is not an Object[] has no matching case; the exception carries
            // the three argument nodes and their values for diagnosis.
            throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_}, arguments0Value, arguments1Value, arguments2Value);
        }

        /**
         * The factory method never returns null, as the NeverDefault marker promises to callers
         * that cache it.
         */
        @NeverDefault
        public static WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGrowNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new WebAssemblyTableGrowNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Node for the get operation; it takes two arguments and has no type guard, so its single case
     * applies to every input.
     */
    @GeneratedBy(WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGetNode.class)
    public static final class WebAssemblyTableGetNodeGen extends WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGetNode {

        private static final InlineSupport.StateField STATE_0_WebAssemblyTableGetNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Same layout as the grow node: the error profile lives in bit 1 of state_0_, and the get
         * case uses bit 0.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_WebAssemblyTableGetNode_UPDATER.subUpdater(1, 1)));

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Child private ToJSValueNode toJSValueNode_;
        @Child private InteropLibrary tableGetLib_;

        private WebAssemblyTableGetNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments == null || arguments.length <= 0 ? null : arguments[0];
            this.arguments1_ = arguments == null || arguments.length <= 1 ? null : arguments[1];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arguments0Value_ = arguments0_.execute(frameValue);
            Object arguments1Value_ = arguments1_.execute(frameValue);
            // With no type test, only the state bit and the two non-null cached children decide
            // the fast path; before the first call all three checks fail.
            if ((state_0 & 0b1) != 0 /* is-exact WebAssemblyTableGetNode(ToJSValueNode, InteropLibrary) */) {
                ToJSValueNode toJSValueNode__ = this.toJSValueNode_;
                if (toJSValueNode__ != null) {
                    InteropLibrary tableGetLib__ = this.tableGetLib_;
                    if (tableGetLib__ != null) {
                        return get(arguments0Value_, arguments1Value_, toJSValueNode__, tableGetLib__, INLINED_ERROR_BRANCH_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_);
        }

        /**
         * Runs at most once per node in normal use, because the only case has no guard and its bit
         * stays set once written.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value) {
            int state_0 = state_0_;
            ToJSValueNode toJSValueNode__ = this.insert((ToJSValueNodeGen.create()));
            Objects.requireNonNull(toJSValueNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toJSValueNode_ = toJSValueNode__;
            // Same dispatch limit of 5 receiver classes as the grow and set nodes.
            InteropLibrary tableGetLib__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
            Objects.requireNonNull(tableGetLib__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.tableGetLib_ = tableGetLib__;
            // The bit is written after both fields are published, matching the order used by the
            // grow and set nodes.
            state_0_ = state_0 = state_0 | 0b1;
            return get(arguments0Value, arguments1Value, toJSValueNode__, tableGetLib__, INLINED_ERROR_BRANCH_);
        }

        @NeverDefault
        public static WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGetNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new WebAssemblyTableGetNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Node for the set operation; it mirrors the grow node, including the requirement that the
     * third argument value be an Object[].
     */
    @GeneratedBy(WebAssemblyTablePrototypeBuiltins.WebAssemblyTableSetNode.class)
    public static final class WebAssemblyTableSetNodeGen extends WebAssemblyTablePrototypeBuiltins.WebAssemblyTableSetNode {

        private static final InlineSupport.StateField STATE_0_WebAssemblyTableSetNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Bit 1 of state_0_ backs the error profile; bit 0 marks the set case as active.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_WebAssemblyTableSetNode_UPDATER.subUpdater(1, 1)));

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        @Child private ToWebAssemblyValueNode toWebAssemblyValueNode_;
        @Child private InteropLibrary tableSetLib_;

        private WebAssemblyTableSetNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments == null || arguments.length <= 0 ? null : arguments[0];
            this.arguments1_ = arguments == null || arguments.length <= 1 ? null : arguments[1];
            this.arguments2_ = arguments == null || arguments.length <= 2 ? null : arguments[2];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arguments0Value_ = arguments0_.execute(frameValue);
            Object arguments1Value_ = arguments1_.execute(frameValue);
            Object arguments2Value_ = arguments2_.execute(frameValue);
            // A non-array third value skips the fast path even when bit 0 is set, and
            // re-specialization then rejects it with an exception.
            if ((state_0 & 0b1) != 0 /* is-exact WebAssemblyTableSetNode(ToWebAssemblyValueNode, InteropLibrary) */ && arguments2Value_ instanceof Object[]) {
                Object[] arguments2Value = (Object[]) arguments2Value_;
                ToWebAssemblyValueNode toWebAssemblyValueNode__ = this.toWebAssemblyValueNode_;
                if (toWebAssemblyValueNode__ != null) {
                    InteropLibrary tableSetLib__ = this.tableSetLib_;
                    if (tableSetLib__ != null) {
                        return set(arguments0Value_, arguments1Value_, arguments2Value, toWebAssemblyValueNode__, tableSetLib__, INLINED_ERROR_BRANCH_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_, arguments2Value_);
        }

        /**
         * Only an Object[] third value can specialize; the children are published before the state
         * bit, as in the grow node.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value, Object arguments2Value) {
            int state_0 = state_0_;
            if (arguments2Value instanceof Object[]) {
                Object[] castedArguments2Value_ = (Object[]) arguments2Value;
                ToWebAssemblyValueNode toWebAssemblyValueNode__ = this.insert((ToWebAssemblyValueNodeGen.create()));
                Objects.requireNonNull(toWebAssemblyValueNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toWebAssemblyValueNode_ = toWebAssemblyValueNode__;
                InteropLibrary tableSetLib__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(tableSetLib__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.tableSetLib_ = tableSetLib__;
                state_0_ = state_0 = state_0 | 0b1;
                return set(arguments0Value, arguments1Value, castedArguments2Value_, toWebAssemblyValueNode__, tableSetLib__, INLINED_ERROR_BRANCH_);
            }
            // The exception names the three child nodes and the values they produced, which are
            // the inputs that matched no case.
            throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_}, arguments0Value, arguments1Value, arguments2Value);
        }

        @NeverDefault
        public static WebAssemblyTablePrototypeBuiltins.WebAssemblyTableSetNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new WebAssemblyTableSetNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Node for the length getter; it takes one receiver value and tracks two cases instead of one,
     * so a non-table receiver is handled rather than rejected.
     */
    @GeneratedBy(WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGetLengthNode.class)
    public static final class WebAssemblyTableGetLengthNodeGen extends WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGetLengthNode {

        @Child private JavaScriptNode arguments0_;

        /**
         * Bit 0 marks the table-receiver case and bit 1 marks the incompatible-receiver case; both
         * may be set at once. Unlike the other nodes, no branch profile shares this field.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private WebAssemblyTableGetLengthNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments == null || arguments.length <= 0 ? null : arguments[0];
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        /**
         * Returns false only while the table case is still off and the value is a table, so a
         * table reaching the fallback triggers re-specialization instead of being reported as
         * incompatible. Example: state 0b10 with a table value makes the guard false; the call
         * then falls through and specialization sets bit 0, giving state 0b11.
         */
        private boolean fallbackGuard_(int state_0, Object arguments0Value_) {
            if (((state_0 & 0b1)) == 0 /* is-not WebAssemblyTableGetLengthNode(JSWebAssemblyTableObject) */ && (arguments0Value_ instanceof JSWebAssemblyTableObject)) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arguments0Value_ = arguments0_.execute(frameValue);
            // A state of zero means neither case has run yet, so the first call always goes to
            // specialization.
            if (state_0 != 0 /* is-active */) {
                // The table case is tried first; once both bits are set, tables take this branch
                // and everything else reaches the fallback.
                if ((state_0 & 0b1) != 0 /* is-exact WebAssemblyTableGetLengthNode(JSWebAssemblyTableObject) */ && arguments0Value_ instanceof JSWebAssemblyTableObject) {
                    JSWebAssemblyTableObject arguments0Value__ = (JSWebAssemblyTableObject) arguments0Value_;
                    return getLength(arguments0Value__);
                }
                if ((state_0 & 0b10) != 0 /* is-exact doIncompatibleReceiver(Object) */ && fallbackGuard_(state_0, arguments0Value_)) {
                    return doIncompatibleReceiver(arguments0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_);
        }

        /**
         * Checks the receiver type directly rather than using the fallback guard: a table enables
         * bit 0, and any other value, null included, enables bit 1 and goes to the
         * incompatible-receiver handler.
         */
        private Object executeAndSpecialize(Object arguments0Value) {
            int state_0 = this.state_0_;
            if (arguments0Value instanceof JSWebAssemblyTableObject) {
                JSWebAssemblyTableObject arguments0Value__ = (JSWebAssemblyTableObject) arguments0Value;
                this.state_0_ = state_0 = state_0 | 0b1;
                return getLength(arguments0Value__);
            }
            this.state_0_ = state_0 = state_0 | 0b10;
            return doIncompatibleReceiver(arguments0Value);
        }

        @NeverDefault
        public static WebAssemblyTablePrototypeBuiltins.WebAssemblyTableGetLengthNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new WebAssemblyTableGetLengthNodeGen(context, builtin, arguments);
        }
    }

    /**
     * One shared factory resolved for InteropLibrary; the grow, get and set nodes each create
     * their own dispatched instance from it.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
}
