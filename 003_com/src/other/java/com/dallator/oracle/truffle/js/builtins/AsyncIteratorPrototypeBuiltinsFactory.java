/*
 * Builds the executable nodes behind the async iterator prototype builtins, one nested class per
 * operation, each obtained through its static create method from a context, a builtin descriptor
 * and an array of argument nodes. On each execute a node first evaluates its argument children in
 * order, then tests the bits in its state_0_ field to choose which method of its superclass
 * receives those values. A first call, or a call whose values fail the guard of every recorded
 * bit, leaves compiled code and runs executeAndSpecialize, which ORs in a new bit before calling
 * the chosen method. Nodes that take a callback split on isCallable between the operation and
 * unsupported; take and drop instead cache a lazily created IsObjectNode and share an inlined
 * branch profile packed into the same state int; toArray keeps no state.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.IsObjectNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holder with no fields or instances; each nested class extends the matching node class of
 * AsyncIteratorPrototypeBuiltins and adds child evaluation and path selection for it.
 */
@GeneratedBy(AsyncIteratorPrototypeBuiltins.class)
public final class AsyncIteratorPrototypeBuiltinsFactory {

    /**
     * Node for map: two children, and two possible paths chosen by whether the callback value is
     * callable.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorMapNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorMapNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorMapNode {

        /**
         * Child fields are adopted by this node so the tree can be walked and rewritten;
         * argument0_ yields the value passed first to map or unsupported.
         */
        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * Bit 0b1 records that the map path has run, bit 0b10 that the unsupported path has run;
         * zero means the node has never executed. Being compilation-final, compiled code folds the
         * checks on it, so it is written only after leaving compiled code.
         */
        @CompilationFinal private int state_0_;

        /**
         * Reachable only through create; a null array or one with fewer than two entries leaves
         * the missing children null instead of filling in a default node.
         */
        private AsyncIteratorMapNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a new array on every call, in the order the children are executed, so
            // changing it does not touch the node's fields.
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once into a local before the children run, so both guards below test one
            // snapshot.
            int state_0 = state_0_;
            // Children run first argument then callback, before any state check, so their side
            // effects happen once per call whichever path follows.
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // A zero state skips both guards and goes straight to specialization.
            if (state_0 != 0 /* is-active */) {
                // A path is taken only when its bit is set and its guard holds; with state 0b01
                // and a non-callable callback neither test passes, control falls to
                // executeAndSpecialize, and the state becomes 0b11 so both paths stay available
                // afterwards.
                if ((state_0 & 0b1) != 0 /* is-state_0 map(Object, Object) */ && isCallable(callbackValue)) {
                    return map(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            // Leaves compiled code and discards it, so the bit about to be set is seen as a
            // constant when the method is compiled again.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        /**
         * Re-tests the guards in the same order as execute; since isCallable and its negation
         * cover every value, one branch always returns and the exception below is a formal
         * fallback.
         */
        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            if (isCallable(callbackValue)) {
                // The bit is stored before map runs, so it stays recorded even if map throws.
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 map(Object, Object) */;
                return map(argument0Value, callbackValue);
            }
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Public entry point because the constructor is private; the annotation declares the
         * result is never a default value, which callers that cache the node depend on.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorMapNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorMapNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same shape as the map node, with the callable path calling filter.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorFilterNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorFilterNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorFilterNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * 0b1 marks the filter path, 0b10 the unsupported path; once both are set every call
         * passes one guard and no further specialization happens.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorFilterNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // No code path clears state_0_, so bits only accumulate and a node that has seen both
            // kinds of callback keeps checking both guards.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 filter(Object, Object) */ && isCallable(callbackValue)) {
                    return filter(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            // Reached on a first call or on a value that matches no recorded path, e.g. a node
            // specialized to 0b01 by a callable callback that now receives a non-callable one.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            if (isCallable(callbackValue)) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 filter(Object, Object) */;
                return filter(argument0Value, callbackValue);
            }
            // Complement of the previous test, so every value rejected by isCallable goes to
            // unsupported.
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorFilterNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorFilterNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for take: a single path with no guard on the argument values, relying on a cached
     * IsObjectNode and an inlined branch profile rather than on isCallable.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorTakeNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorTakeNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorTakeNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;
        /**
         * Created on first execution and reused afterwards; null until executeAndSpecialize stores
         * it.
         */
        @Child
        private IsObjectNode isObjectNode_;

        /**
         * Gives inlined profiles method-handle access to state_0_, so profile bits share the int
         * that holds the specialization bit instead of needing a field of their own.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Bit 0b1 marks the take path as specialized; other bits are handed out through
         * STATE_UPDATER, which is why the field is flagged as accessed through that updater.
         */
        @CompilationFinal @UnsafeAccessedField private int state_0_;
        /**
         * subUpdater(1, 1) gives the profile a one-bit slice starting at bit 1, so its bit (0b10)
         * never collides with the specialization flag at bit 0.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));

        private AsyncIteratorTakeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Snapshot of the shared int; the path test below masks only bit 0b1, so a set profile
            // bit never decides the path.
            int state_0 = state_0_;
            Object thisIterator = this.argument0_.execute(frameValue);
            Object limitValue = this.argument1_.execute(frameValue);
            // No guard on thisIterator or limitValue: once specialized, every call goes to take,
            // whatever values arrive.
            if ((state_0 & 0b1) != 0 /* is-state_0 take(Object, Object, IsObjectNode, InlinedBranchProfile) */) {
                IsObjectNode isObjectNodeValue = this.isObjectNode_;
                // The cached node is checked even when the bit is set, so a state bit seen before
                // the node field falls through to specialization instead of handing take a null.
                if (isObjectNodeValue != null) {
                    return take(thisIterator, limitValue, isObjectNodeValue, INLINED_ERROR_BRANCH);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisIterator, limitValue);
        }

        /**
         * One unconditional path, so unlike the callback nodes this one has no
         * unsupported-specialization throw; it returns take's result typed as JSDynamicObject.
         */
        private JSDynamicObject executeAndSpecialize(Object thisIterator, Object limitValue) {
            int state_0 = state_0_;
            // insert adopts the new node as a child of this one before it is stored, so it is part
            // of the tree when take uses it.
            IsObjectNode isObjectNodeValue = this.insert(IsObjectNode.create());
            // A null here would look the same as the not-yet-created state that execute checks
            // for, so it is rejected with the message shown.
            Objects.requireNonNull(isObjectNodeValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // Orders the writes so the child reference is published before the state bit below;
            // with the null check in execute, any reader that sees the bit also finds a usable
            // node.
            VarHandle.storeStoreFence();
            this.isObjectNode_ = isObjectNodeValue;
            // The specialization bit is ORed in, preserving any profile bit already set at 0b10.
            this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 take(Object, Object, IsObjectNode, InlinedBranchProfile) */;
            return take(thisIterator, limitValue, isObjectNodeValue, INLINED_ERROR_BRANCH);
        }

        /**
         * Only way to build this node; the cached child starts out null.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorTakeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorTakeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same structure as the take node, calling drop with the cached IsObjectNode and the error
     * branch profile.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorDropNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorDropNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorDropNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;
        @Child
        private IsObjectNode isObjectNode_;

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        @CompilationFinal @UnsafeAccessedField private int state_0_;
        /**
         * The descriptor is static and shared by all drop nodes, but the profile's bit lives in
         * each instance's state_0_, so separate drop nodes profile separately.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));

        private AsyncIteratorDropNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object thisIterator = this.argument0_.execute(frameValue);
            Object limitValue = this.argument1_.execute(frameValue);
            // Masking with 0b1 ignores the profile bit, so a set 0b10 alone never sends a call to
            // drop.
            if ((state_0 & 0b1) != 0 /* is-state_0 drop(Object, Object, IsObjectNode, InlinedBranchProfile) */) {
                IsObjectNode isObjectNodeValue = this.isObjectNode_;
                if (isObjectNodeValue != null) {
                    return drop(thisIterator, limitValue, isObjectNodeValue, INLINED_ERROR_BRANCH);
                }
            }
            // Also taken when the bit is set but the cached node is not yet visible;
            // executeAndSpecialize then creates and inserts a fresh IsObjectNode and overwrites
            // the reference.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisIterator, limitValue);
        }

        private JSDynamicObject executeAndSpecialize(Object thisIterator, Object limitValue) {
            int state_0 = state_0_;
            // A new IsObjectNode is created on every visit to this method, not only the first.
            IsObjectNode isObjectNodeValue = this.insert(IsObjectNode.create());
            Objects.requireNonNull(isObjectNodeValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.isObjectNode_ = isObjectNodeValue;
            // Set only after the fence and the field write above, keeping the publish order that
            // execute relies on.
            this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 drop(Object, Object, IsObjectNode, InlinedBranchProfile) */;
            return drop(thisIterator, limitValue, isObjectNodeValue, INLINED_ERROR_BRANCH);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorDropNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorDropNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same two-path dispatch as the map node, with the callable path calling flatMap.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorFlatMapNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorFlatMapNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorFlatMapNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * 0b1 marks the flatMap path, 0b10 the unsupported path; zero means never executed.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorFlatMapNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // Both bits may be set; the guards are tested flatMap first, though only one can hold
            // for a given callback.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 flatMap(Object, Object) */ && isCallable(callbackValue)) {
                    return flatMap(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            // Only the callback decides the path; the first argument is passed unchecked to
            // whichever method runs.
            if (isCallable(callbackValue)) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 flatMap(Object, Object) */;
                return flatMap(argument0Value, callbackValue);
            }
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorFlatMapNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorFlatMapNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for reduce with three children; the third must evaluate to an Object[], which is handed
     * on as s2 to reduce or unsupported.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorReduceNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorReduceNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorReduceNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;
        /**
         * Third child, whose value must be an Object[] for either path to run.
         */
        @Child
        private JavaScriptNode argument2_;

        /**
         * 0b1 marks the reduce path, 0b10 the unsupported path; each is reachable only with an
         * Object[] third value.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorReduceNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
            this.argument2_ = (argumentNodes == null || (argumentNodes.length) <= (2) ? null : (JavaScriptNode) (argumentNodes[2]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_, argument2_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // All three children run in order before any check, so their side effects happen even
            // when the call ends in an exception.
            Object initialValueValue = this.argument2_.execute(frameValue);
            if (state_0 != 0 /* is-active */) {
                // The array test wraps both guards, so a third value that is not an Object[] never
                // uses the fast path, whatever the state.
                if (initialValueValue instanceof Object[] s2) {
                    if ((state_0 & 0b1) != 0 /* is-state_0 reduce(Object, Object, Object[]) */ && isCallable(callbackValue)) {
                        return reduce(argument0Value_, callbackValue, s2);
                    }
                    if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object, Object[]) */ && !(isCallable(callbackValue))) {
                        return unsupported(argument0Value_, callbackValue, s2);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue, initialValueValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue, Object initialValueValue) {
            int state_0 = state_0_;
            // A callable callback with an Object[] third value sets 0b01 and calls reduce; a
            // non-array third value falls past both tests whatever the callback is.
            if (initialValueValue instanceof Object[] s2) {
                if (isCallable(callbackValue)) {
                    this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 reduce(Object, Object, Object[]) */;
                    return reduce(argument0Value, callbackValue, s2);
                }
                if (!(isCallable(callbackValue))) {
                    this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object, Object[]) */;
                    return unsupported(argument0Value, callbackValue, s2);
                }
            }
            // Thrown whenever the third value is not an Object[]; the state is left unchanged and
            // the exception carries all three children and values.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_, this.argument2_ }, argument0Value, callbackValue, initialValueValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorReduceNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorReduceNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for toArray with a single child and a single path, so it keeps no state and never
     * leaves compiled code to specialize.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorToArrayNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorToArrayNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorToArrayNode {

        @Child
        private JavaScriptNode argument0_;

        private AsyncIteratorToArrayNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a new one-element array on each call.
            return new JavaScriptNode[] { argument0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The child's value goes to toArray unchanged, with no type or callability check in
            // this node.
            Object argument0Value_ = this.argument0_.execute(frameValue);
            return toArray(argument0Value_);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorToArrayNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorToArrayNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same two-path dispatch as the map node, with the callable path calling forEach.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorForEachNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorForEachNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorForEachNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * 0b1 marks the forEach path, 0b10 the unsupported path; bits are set only in
         * executeAndSpecialize.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorForEachNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // With a zero state, execution goes directly to specialization after both children
            // have run.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 forEach(Object, Object) */ && isCallable(callbackValue)) {
                    return forEach(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            // The bit is stored before forEach runs, so it survives an exception thrown by
            // forEach.
            if (isCallable(callbackValue)) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 forEach(Object, Object) */;
                return forEach(argument0Value, callbackValue);
            }
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorForEachNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorForEachNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same two-path dispatch as the map node, with the callable path calling some.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorSomeNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorSomeNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorSomeNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * 0b1 marks the some path, 0b10 the unsupported path.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorSomeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // Both guards test the value produced by this call's callback child, not a cached one,
            // so the path can differ from call to call once both bits are set.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 some(Object, Object) */ && isCallable(callbackValue)) {
                    return some(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            // Same order as in execute: the callable test first, then its complement.
            if (isCallable(callbackValue)) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 some(Object, Object) */;
                return some(argument0Value, callbackValue);
            }
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorSomeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorSomeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same two-path dispatch as the map node, with the callable path calling every.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorEveryNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorEveryNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorEveryNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * 0b1 marks the every path, 0b10 the unsupported path.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorEveryNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // The fast path returns directly; only a mismatch between the recorded bits and the
            // callback reaches the transfer below.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 every(Object, Object) */ && isCallable(callbackValue)) {
                    return every(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            // Example: a first call with a callable callback moves the state from 0 to 0b01 and
            // then calls every.
            if (isCallable(callbackValue)) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 every(Object, Object) */;
                return every(argument0Value, callbackValue);
            }
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorEveryNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorEveryNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Same two-path dispatch as the map node, with the callable path calling find.
     */
    @GeneratedBy(AsyncIteratorPrototypeBuiltins.AsyncIteratorFindNode.class)
    @SuppressWarnings("unused")
    protected static final class AsyncIteratorFindNodeGen extends AsyncIteratorPrototypeBuiltins.AsyncIteratorFindNode {

        @Child
        private JavaScriptNode argument0_;
        @Child
        private JavaScriptNode argument1_;

        /**
         * 0b1 marks the find path, 0b10 the unsupported path.
         */
        @CompilationFinal private int state_0_;

        private AsyncIteratorFindNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0_ = (argumentNodes == null || (argumentNodes.length) <= (0) ? null : (JavaScriptNode) (argumentNodes[0]));
            this.argument1_ = (argumentNodes == null || (argumentNodes.length) <= (1) ? null : (JavaScriptNode) (argumentNodes[1]));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argument0Value_ = this.argument0_.execute(frameValue);
            Object callbackValue = this.argument1_.execute(frameValue);
            // State is tested after both children have run, so a callback child with side effects
            // runs before any specialization.
            if (state_0 != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-state_0 find(Object, Object) */ && isCallable(callbackValue)) {
                    return find(argument0Value_, callbackValue);
                }
                if ((state_0 & 0b10) != 0 /* is-state_0 unsupported(Object, Object) */ && !(isCallable(callbackValue))) {
                    return unsupported(argument0Value_, callbackValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, callbackValue);
        }

        private Object executeAndSpecialize(Object argument0Value, Object callbackValue) {
            int state_0 = state_0_;
            // Re-read state is ORed, not replaced, so an earlier unsupported bit is kept when the
            // find bit is added.
            if (isCallable(callbackValue)) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-state_0 find(Object, Object) */;
                return find(argument0Value, callbackValue);
            }
            if (!(isCallable(callbackValue))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-state_0 unsupported(Object, Object) */;
                return unsupported(argument0Value, callbackValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, argument0Value, callbackValue);
        }

        /**
         * Only way to build this node; the constructor is private.
         */
        @NeverDefault
        public static AsyncIteratorPrototypeBuiltins.AsyncIteratorFindNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new AsyncIteratorFindNodeGen(context, builtin, arguments);
        }

    }
}
