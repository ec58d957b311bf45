/*
 * Implements two Intl namespace builtins. getCanonicalLocales passes its single evaluated argument
 * straight on with no state or specialization. supportedValuesOf keeps a lazily created
 * JSToStringNode and an inlined branch profile. In supportedValuesOf, bit 0 of state_0_ marks the
 * to-string node as ready. Until that bit is set, execute leaves compiled code, and
 * executeAndSpecialize creates the node, publishes it and sets the bit. The profile keeps its data
 * in the same int, so every state write has to preserve the other bits.
 */
package com.dallator.oracle.truffle.js.builtins.intl;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(IntlBuiltins.class)
public final class IntlBuiltinsFactory {

    @GeneratedBy(IntlBuiltins.GetCanonicalLocalesNode.class)
    public static final class GetCanonicalLocalesNodeGen extends IntlBuiltins.GetCanonicalLocalesNode {

        @Child private JavaScriptNode argument0;

        private GetCanonicalLocalesNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // No guards or state: every argument value goes straight to getCanonicalLocales.
            Object argument0Value = this.argument0.execute(frameValue);
            return getCanonicalLocales(argument0Value);
        }

        @NeverDefault
        public static IntlBuiltins.GetCanonicalLocalesNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new GetCanonicalLocalesNodeGen(context, builtin, args);
        }

    }
    @GeneratedBy(IntlBuiltins.SupportedValuesOfNode.class)
    public static final class SupportedValuesOfNodeGen extends IntlBuiltins.SupportedValuesOfNode {

        // The state field is resolved by name; bit 1 of it holds the inlined error branch profile.
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * One static profile serves every node, because it reads and writes its bit through each
         * node's own state_0_ field.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));

        @Child private JavaScriptNode argument0;

        /**
         * Holds bit 0 for the specialization and bit 1 for the profile; renaming the field breaks
         * the lookup in STATE_0_UPDATER.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

        /**
         * Created on the first call and reused; the fast path checks it for null before use.
         */
        @Child private JSToStringNode toStringNode;

        private SupportedValuesOfNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state_0_;
            Object argument0Value = this.argument0.execute(frameValue);
            // Only bit 0 is tested; the profile's bit 1 plays no part in choosing the path.
            if ((stateValue & 0b1) != 0 /* is-state_0 supportedValuesOf(Object, JSToStringNode, InlinedBranchProfile) */) {
                JSToStringNode toStringNode__ = this.toStringNode;
                if (toStringNode__ != null) {
                    return supportedValuesOf(argument0Value, toStringNode__, INLINED_ERROR_BRANCH);
                }
            }
            // Reached while bit 0 is clear or the node is null; deoptimizes and invalidates
            // compiled code for this node before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        private Object executeAndSpecialize(Object argument0Value) {
            int stateValue = this.state_0_;
            // insert adopts the new to-string node as a child of this node before it is used.
            JSToStringNode supportedValuesOfToStringNode1_ = this.insert((JSToStringNode.create()));
            supportedValuesOfToStringNode1_ = Objects.requireNonNull(supportedValuesOfToStringNode1_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // Makes the node's initialized fields visible to other threads before its reference is
            // stored.
            VarHandle.storeStoreFence();
            this.toStringNode = supportedValuesOfToStringNode1_;
            // OR-ing into the value read above keeps bit 1 from the profile, and setting the bit
            // after the field store means the node is in place before the fast path is enabled.
            this.state_0_ = stateValue | 0b1 /* add-state_0 supportedValuesOf(Object, JSToStringNode, InlinedBranchProfile) */;
            return supportedValuesOf(argument0Value, supportedValuesOfToStringNode1_, INLINED_ERROR_BRANCH);
        }

        @NeverDefault
        public static IntlBuiltins.SupportedValuesOfNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new SupportedValuesOfNodeGen(context, builtin, args);
        }

    }
}
