/*
 * Provides the execution nodes for the Temporal.Now builtins, each subclassing a node from
 * TemporalNowBuiltins and adding argument wiring and an execute method. The time zone ID and
 * instant nodes keep no argument nodes and call their inherited method at once. The plain
 * date-time, zoned date-time, plain date and plain time nodes each evaluate one argument node. On
 * their first execution they insert a ToTemporalTimeZoneIdentifierNode child, set bit 0 of state,
 * and from then on pass that cached child to the inherited method. Every node class has a private
 * constructor and is built only through its static create method, which passes the context and
 * builtin up to the superclass.
 */
package com.dallator.oracle.truffle.js.builtins.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNode;

import java.lang.invoke.VarHandle;

@GeneratedBy(TemporalNowBuiltins.class)
public final class TemporalNowBuiltinsFactory {
    /**
     * Backs the time zone ID builtin; the argumentNodes passed to the constructor are dropped, so
     * the node holds no children and no state.
     */
    @GeneratedBy(TemporalNowBuiltins.TemporalNowTimeZoneIdNode.class)
    public static final class TemporalNowTimeZoneIdNodeGen extends TemporalNowBuiltins.TemporalNowTimeZoneIdNode {
        private TemporalNowTimeZoneIdNodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            // Returns a fresh empty array because this node keeps no argument children, so nothing
            // is reported for it.
            return new JavaScriptNode[] {};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            // Reads nothing from the frame: the result comes only from the inherited timeZoneId,
            // so there is no slow path and nothing to specialize.
            return timeZoneId();
        }

        @NeverDefault
        public static TemporalNowBuiltins.TemporalNowTimeZoneIdNode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new TemporalNowTimeZoneIdNodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * Backs the instant builtin with the same shape as the time zone ID node: no argument
     * children, no state, and a direct call to the inherited method.
     */
    @GeneratedBy(TemporalNowBuiltins.TemporalNowInstantNode.class)
    public static final class TemporalNowInstantNodeGen extends TemporalNowBuiltins.TemporalNowInstantNode {
        private TemporalNowInstantNodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            // Result comes only from the inherited instant method; the frame is not used.
            return instant();
        }

        @NeverDefault
        public static TemporalNowBuiltins.TemporalNowInstantNode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new TemporalNowInstantNodeGen(context, builtin, argumentNodes);
        }

    }
    @GeneratedBy(TemporalNowBuiltins.TemporalNowPlainDateTimeISONode.class)
    public static final class TemporalNowPlainDateTimeISONodeGen extends TemporalNowBuiltins.TemporalNowPlainDateTimeISONode {
        /**
         * Looks up the int field named "state" on this class, so renaming that field breaks class
         * initialization; the updater lets the inlined profile below read and write bits inside
         * it.
         */
        private static final com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField STATE_UPDATER = com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField.create(java.lang.invoke.MethodHandles.lookup(), "state");
        /**
         * The profile takes one bit of state starting at bit 1 (subUpdater(1, 1)), so it never
         * overlaps bit 0, which marks the active specialization. The static instance holds no
         * per-node data; it works on the state field of the node it is used with.
         */
        private static final com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile INLINED_ERROR_BRANCH = com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile.inline(com.dallator.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));

        /**
         * Set from the first constructor argument and null when no argument node was supplied;
         * execute calls it without a null check.
         */
        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode0;
        /**
         * Bit 0 records that plainDateTimeISO has been specialized, and bit 1 belongs to the error
         * branch profile. UnsafeAccessedField is needed because STATE_UPDATER writes it
         * indirectly, and CompilationFinal lets compiled code treat it as a constant, so every
         * change must invalidate that code first.
         */
        @com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField
        @CompilerDirectives.CompilationFinal
        private int state;

        /**
         * Stays null until the first execute goes through executeAndSpecialize, which inserts and
         * stores it.
         */
        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private ToTemporalTimeZoneIdentifierNode toTemporalIdentifier;

        private TemporalNowPlainDateTimeISONodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Takes only the first entry; a null or empty array leaves argumentNode0 null rather
            // than throwing here.
            this.argumentNode0 = argumentNodes != null && 0 < argumentNodes.length ? (argumentNodes[0]) : null;
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            // Returns a new one-element array each time, holding argumentNode0 even when it is
            // null.
            return new JavaScriptNode[] {argumentNode0};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            // State is read once into a local so the bit test and the slow-path decision see the
            // same value.
            int stateValue = state;
            // The argument is evaluated before the state check so it runs exactly once on both
            // paths; the slow path receives the value already computed and does not evaluate the
            // argument again.
            java.lang.Object argumentNode0Value = argumentNode0.execute(frameValue);
            // Masks with 0b1 instead of testing for non-zero because the profile may have set bit
            // 1. For example, state 0b10 (profile hit, not yet specialized) must still take the
            // slow path, and 0b11 takes the fast path.
            if ((stateValue & 0b1) != 0 /* is-active plainDateTimeISO(Object, ToTemporalTimeZoneIdentifierNode, InlinedBranchProfile) */) {
                ToTemporalTimeZoneIdentifierNode toTemporalIdentifierValue = this.toTemporalIdentifier;
                // The bit alone is not trusted: a null child also falls through to the slow path,
                // which creates and stores a new one.
                if (toTemporalIdentifierValue != null) {
                    return plainDateTimeISO(argumentNode0Value, toTemporalIdentifierValue, INLINED_ERROR_BRANCH);
                }
            }
            // Runs before the slow path because executeAndSpecialize changes CompilationFinal
            // fields; compiled code that assumed the old values is discarded, and execution
            // continues in the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNode0Value);
        }

        /**
         * Runs on the first execution, or whenever the fast-path checks fail. It creates the
         * child, publishes it, sets bit 0 and computes the result with the local reference instead
         * of re-reading the field.
         */
        private com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainDateTimeObject executeAndSpecialize(java.lang.Object argumentNode0Value) {
            int stateValue = state;
            // insert adopts the new node as a child of this node so it gets a parent before it is
            // used.
            ToTemporalTimeZoneIdentifierNode toTemporalIdentifierThisValue_ = this.insert((com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNodeGen.create()));
            // Throws a NullPointerException with this message if create returns null, so a null
            // child is never stored.
            java.util.Objects.requireNonNull(toTemporalIdentifierThisValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence orders the new child's initializing writes before the store of the field
            // below, so a thread that sees the reference sees a fully built node.
            VarHandle.storeStoreFence();
            this.toTemporalIdentifier = toTemporalIdentifierThisValue_;
            // The OR keeps any profile bit already present, so 0b10 becomes 0b11 and 0b00 becomes
            // 0b01.
            stateValue = stateValue | 0b1 /* add-active plainDateTimeISO(Object, ToTemporalTimeZoneIdentifierNode, InlinedBranchProfile) */;
            // State is written after the child field, so an execute that sees bit 0 set then finds
            // the child already stored.
            state = stateValue;
            return plainDateTimeISO(argumentNode0Value, toTemporalIdentifierThisValue_, INLINED_ERROR_BRANCH);
        }

        /**
         * Public factory used to build the node; the argumentNodes array is handed to the
         * constructor, which keeps only its first entry.
         */
        @NeverDefault
        public static TemporalNowBuiltins.TemporalNowPlainDateTimeISONode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new TemporalNowPlainDateTimeISONodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * Backs the zoned date-time builtin with the same lazy child as the plain date-time node, but
     * without a branch profile, so the inherited method gets only the argument and the child.
     */
    @GeneratedBy(TemporalNowBuiltins.TemporalNowZonedDateTimeISONode.class)
    public static final class TemporalNowZonedDateTimeISONodeGen extends TemporalNowBuiltins.TemporalNowZonedDateTimeISONode {

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode0;
        /**
         * With no updater or profile sharing this field, only bit 0 is ever set, which is why it
         * lacks UnsafeAccessedField.
         */
        @CompilerDirectives.CompilationFinal
        private int state;

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private ToTemporalTimeZoneIdentifierNode toTemporalIdentifier;

        private TemporalNowZonedDateTimeISONodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argumentNode0 = argumentNodes != null && 0 < argumentNodes.length ? (argumentNodes[0]) : null;
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argumentNode0};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            int stateValue = state;
            java.lang.Object argumentNode0Value = argumentNode0.execute(frameValue);
            // A plain non-zero test is enough here because bit 0 is the only bit this node ever
            // sets.
            if (stateValue != 0 /* is-active zonedDateTimeISO(Object, ToTemporalTimeZoneIdentifierNode) */) {
                ToTemporalTimeZoneIdentifierNode toTemporalIdentifierValue = this.toTemporalIdentifier;
                if (toTemporalIdentifierValue != null) {
                    return zonedDateTimeISO(argumentNode0Value, toTemporalIdentifierValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNode0Value);
        }

        /**
         * The declared return type is the zoned date-time object; execute returns it as Object.
         */
        private com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalZonedDateTimeObject executeAndSpecialize(java.lang.Object argumentNode0Value) {
            int stateValue = state;
            ToTemporalTimeZoneIdentifierNode toTemporalIdentifierThisValue_ = this.insert((com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNodeGen.create()));
            java.util.Objects.requireNonNull(toTemporalIdentifierThisValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalIdentifier = toTemporalIdentifierThisValue_;
            // State only ever holds 0 or 0b1 here, so after this line it is always 0b1.
            stateValue = stateValue | 0b1 /* add-active zonedDateTimeISO(Object, ToTemporalTimeZoneIdentifierNode) */;
            state = stateValue;
            return zonedDateTimeISO(argumentNode0Value, toTemporalIdentifierThisValue_);
        }

        @NeverDefault
        public static TemporalNowBuiltins.TemporalNowZonedDateTimeISONode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new TemporalNowZonedDateTimeISONodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * Backs the plain date builtin with the same layout as the plain date-time node: state bit 0
     * for the specialization and bit 1 for the error branch profile.
     */
    @GeneratedBy(TemporalNowBuiltins.TemporalNowPlainDateISONode.class)
    public static final class TemporalNowPlainDateISONodeGen extends TemporalNowBuiltins.TemporalNowPlainDateISONode {
        private static final com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField STATE_UPDATER = com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField.create(java.lang.invoke.MethodHandles.lookup(), "state");
        /**
         * This profile also occupies bit 1 of this class's own state field; each node class has
         * its own updater bound to its own field.
         */
        private static final com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile INLINED_ERROR_BRANCH = com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile.inline(com.dallator.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode0;
        @com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField
        @CompilerDirectives.CompilationFinal
        private int state;

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private ToTemporalTimeZoneIdentifierNode toTemporalIdentifier;

        private TemporalNowPlainDateISONodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argumentNode0 = argumentNodes != null && 0 < argumentNodes.length ? (argumentNodes[0]) : null;
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argumentNode0};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            int stateValue = state;
            java.lang.Object argumentNode0Value = argumentNode0.execute(frameValue);
            // Masked test as in the plain date-time node, so a state of 0b10 left by the profile
            // still leads to specialization.
            if ((stateValue & 0b1) != 0 /* is-active plainDateISO(Object, ToTemporalTimeZoneIdentifierNode, InlinedBranchProfile) */) {
                ToTemporalTimeZoneIdentifierNode toTemporalIdentifierValue = this.toTemporalIdentifier;
                if (toTemporalIdentifierValue != null) {
                    return plainDateISO(argumentNode0Value, toTemporalIdentifierValue, INLINED_ERROR_BRANCH);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNode0Value);
        }

        /**
         * Same one-time setup as the plain date-time node, but the result is a plain date object.
         */
        private com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainDateObject executeAndSpecialize(java.lang.Object argumentNode0Value) {
            int stateValue = state;
            ToTemporalTimeZoneIdentifierNode toTemporalIdentifierThisValue_ = this.insert((com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNodeGen.create()));
            java.util.Objects.requireNonNull(toTemporalIdentifierThisValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalIdentifier = toTemporalIdentifierThisValue_;
            // The OR keeps bit 1, leaving any recorded error branch in place.
            stateValue = stateValue | 0b1 /* add-active plainDateISO(Object, ToTemporalTimeZoneIdentifierNode, InlinedBranchProfile) */;
            state = stateValue;
            return plainDateISO(argumentNode0Value, toTemporalIdentifierThisValue_, INLINED_ERROR_BRANCH);
        }

        @NeverDefault
        public static TemporalNowBuiltins.TemporalNowPlainDateISONode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new TemporalNowPlainDateISONodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * Backs the plain time builtin with the same state layout and lazy time zone identifier child
     * as the plain date node.
     */
    @GeneratedBy(TemporalNowBuiltins.TemporalNowPlainTimeISONode.class)
    public static final class TemporalNowPlainTimeISONodeGen extends TemporalNowBuiltins.TemporalNowPlainTimeISONode {
        private static final com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField STATE_UPDATER = com.dallator.oracle.truffle.api.dsl.InlineSupport.StateField.create(java.lang.invoke.MethodHandles.lookup(), "state");
        private static final com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile INLINED_ERROR_BRANCH = com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile.inline(com.dallator.oracle.truffle.api.dsl.InlineSupport.InlineTarget.create(com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private com.dallator.oracle.truffle.js.nodes.JavaScriptNode argumentNode0;
        @com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField
        @CompilerDirectives.CompilationFinal
        private int state;

        @com.dallator.oracle.truffle.api.nodes.Node.Child
        private ToTemporalTimeZoneIdentifierNode toTemporalIdentifier;

        private TemporalNowPlainTimeISONodeGen(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argumentNode0 = argumentNodes != null && 0 < argumentNodes.length ? (argumentNodes[0]) : null;
        }

        @Override
        public com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argumentNode0};
        }

        @Override
        public java.lang.Object execute(com.dallator.oracle.truffle.api.frame.VirtualFrame frameValue) {
            int stateValue = state;
            java.lang.Object argumentNode0Value = argumentNode0.execute(frameValue);
            // Only bit 0 decides the fast path; bit 1 belongs to INLINED_ERROR_BRANCH.
            if ((stateValue & 0b1) != 0 /* is-active plainTimeISO(Object, ToTemporalTimeZoneIdentifierNode, InlinedBranchProfile) */) {
                ToTemporalTimeZoneIdentifierNode toTemporalIdentifierValue = this.toTemporalIdentifier;
                if (toTemporalIdentifierValue != null) {
                    return plainTimeISO(argumentNode0Value, toTemporalIdentifierValue, INLINED_ERROR_BRANCH);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNode0Value);
        }

        /**
         * Returns a plain time object, built once the child is inserted and bit 0 is set.
         */
        private com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalPlainTimeObject executeAndSpecialize(java.lang.Object argumentNode0Value) {
            int stateValue = state;
            ToTemporalTimeZoneIdentifierNode toTemporalIdentifierThisValue_ = this.insert((com.dallator.oracle.truffle.js.nodes.temporal.ToTemporalTimeZoneIdentifierNodeGen.create()));
            java.util.Objects.requireNonNull(toTemporalIdentifierThisValue_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.toTemporalIdentifier = toTemporalIdentifierThisValue_;
            stateValue = stateValue | 0b1 /* add-active plainTimeISO(Object, ToTemporalTimeZoneIdentifierNode, InlinedBranchProfile) */;
            state = stateValue;
            // Calls with the local reference, so the result does not depend on re-reading the
            // field just written.
            return plainTimeISO(argumentNode0Value, toTemporalIdentifierThisValue_, INLINED_ERROR_BRANCH);
        }

        @NeverDefault
        public static TemporalNowBuiltins.TemporalNowPlainTimeISONode create(com.dallator.oracle.truffle.js.runtime.JSContext context, com.dallator.oracle.truffle.js.nodes.function.JSBuiltin builtin, com.dallator.oracle.truffle.js.nodes.JavaScriptNode[] argumentNodes) {
            return new TemporalNowPlainTimeISONodeGen(context, builtin, argumentNodes);
        }

    }
}
