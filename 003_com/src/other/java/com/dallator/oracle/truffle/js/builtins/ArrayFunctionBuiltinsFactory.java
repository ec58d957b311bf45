/*
 * Builds the executable nodes for the static builtins isArray, of, from and fromAsync on the Array
 * constructor, each delegating its JavaScript semantics to a method on the matching abstract node
 * in ArrayFunctionBuiltins. Every nested node evaluates its child argument nodes in order against
 * the frame and passes the resulting values to that method. The of and fromAsync nodes record in
 * an int state_0_ field whether their single specialization is active; a first call or a
 * mismatched value drops to the interpreter, invalidates compiled code and runs
 * executeAndSpecialize. The from and fromAsync nodes also keep inlined helper nodes and profiles,
 * whose state is packed into bit ranges of state_0_ and into extra Node fields reached through
 * static updaters. Instances come only from the static create methods, because every constructor
 * is private.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.CreateAsyncFromSyncIteratorNode;
import com.dallator.oracle.truffle.js.nodes.access.CreateAsyncFromSyncIteratorNodeGen;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorFromMethodNode;
import com.dallator.oracle.truffle.js.nodes.access.GetIteratorFromMethodNodeGen;
import com.dallator.oracle.truffle.js.nodes.access.GetMethodNode;
import com.dallator.oracle.truffle.js.nodes.array.JSGetLengthNode;
import com.dallator.oracle.truffle.js.nodes.function.InternalCallNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.function.JSFunctionCallNode;
import com.dallator.oracle.truffle.js.nodes.promise.NewPromiseCapabilityNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.Symbol;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Only a container for the nested node classes; it has no fields or methods of its own.
 */
@GeneratedBy(ArrayFunctionBuiltins.class)
public final class ArrayFunctionBuiltinsFactory {

    /**
     * Has one child and no specialization state, so every execution takes the same path straight
     * to isArray.
     */
    @GeneratedBy(ArrayFunctionBuiltins.JSIsArrayNode.class)
    public static final class JSIsArrayNodeGen extends ArrayFunctionBuiltins.JSIsArrayNode {

        /**
         * Left null when args is null or empty; execute dereferences it unchecked, so callers must
         * supply at least one argument node.
         */
        @Child private JavaScriptNode argument0_;

        private JSIsArrayNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            // The length check keeps a null or too-short args array from throwing here; missing
            // slots simply become null.
            this.argument0_ = args != null && 0 < args.length ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new array is built on each call, so a caller that rewrites its slots does not
            // replace this node's child field.
            return new JavaScriptNode[] { argument0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            Object arg0Value = this.argument0_.execute(frameValue);
            // Whatever isArray returns is passed through as the node's value.
            return isArray(arg0Value);
        }

        @NeverDefault
        public static ArrayFunctionBuiltins.JSIsArrayNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSIsArrayNodeGen(context, builtin, args);
        }

    }
    @GeneratedBy(ArrayFunctionBuiltins.JSArrayOfNode.class)
    public static final class JSArrayOfNodeGen extends ArrayFunctionBuiltins.JSArrayOfNode {

        /**
         * Evaluates to the constructor the new array is built with, handed to arrayOf as its first
         * argument.
         */
        @Child private JavaScriptNode argument0_;
        /**
         * Must evaluate to an Object[] holding the values for the new array; any other type ends
         * in UnsupportedSpecializationException.
         */
        @Child private JavaScriptNode argument1_;
        /**
         * Bit 0 is set once an Object[] argument list has been seen; being compilation-final,
         * compiled code folds it as a constant, so changing it requires invalidation first.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private JSArrayOfNodeGen(JSContext context, JSBuiltin builtin, boolean isConstructor, JavaScriptNode[] args) {
            super(context, builtin, isConstructor);
            this.argument0_ = args != null && 0 < args.length ? args[0] : null;
            this.argument1_ = args != null && 1 < args.length ? args[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read once, before the children run, so the fast-path test uses a single
            // snapshot.
            int state_0 = this.state_0_;
            // Both children are evaluated before any type check, and the slow path receives these
            // computed values, so neither child is evaluated twice on a single call.
            Object constructorValue = this.argument0_.execute(frameValue);
            Object constructorArgsValue = this.argument1_.execute(frameValue);
            // The fast path needs both the active bit and an Object[] value; if either fails,
            // control falls through to the slow path.
            if (state_0 != 0 /* is Specialized(Object[]) */) {
                if (constructorArgsValue instanceof Object[]) {
                    Object[] constructorArgsValue_ = (Object[]) constructorArgsValue;
                    return arrayOf(constructorValue, constructorArgsValue_);
                }
            }
            // Reached on the first call or when the second value is not an Object[]; the transfer
            // deoptimizes and invalidates compiled code because state_0_ may change next.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(constructorValue, constructorArgsValue);
        }

        private Object executeAndSpecialize(Object constructorValue, Object constructorArgsValue) {
            // For example, a first call with Object[]{1, 2, 3} moves state_0_ from 0 to 1 and then
            // runs arrayOf; the next call with an Object[] takes the fast path in execute.
            int state_0 = this.state_0_;
            if (constructorArgsValue instanceof Object[]) {
                Object[] constructorArgsValue_ = (Object[]) constructorArgsValue;
                this.state_0_ = state_0 = state_0 | 0b1 /* add Specialized(Object[]) */;
                return arrayOf(constructorValue, constructorArgsValue_);
            }
            // The state is left unchanged, so every later call with a non-array value repeats the
            // transfer and this throw; the exception carries both children and both values.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0_, this.argument1_ }, constructorValue, constructorArgsValue);
        }

        @NeverDefault
        public static ArrayFunctionBuiltins.JSArrayOfNode create(JSContext context, JSBuiltin builtin, boolean isConstructor, JavaScriptNode[] args) {
            return new JSArrayOfNodeGen(context, builtin, isConstructor, args);
        }

    }
    @GeneratedBy(ArrayFunctionBuiltins.JSArrayFromNode.class)
    public static final class JSArrayFromNodeGen extends ArrayFunctionBuiltins.JSArrayFromNode {

        /**
         * Lets the inlined helpers below read and write their own bit ranges of state_0_ through a
         * method-handle lookup.
         */
        private static final InlineSupport.StateField STATE_0_JSArrayFromNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * This and the next three updaters back the four Node slots used by the inlined
         * GetIteratorFromMethodNode.
         */
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD__FIELD1_JSARRAY_FROM_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethod__field1_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD__FIELD2_JSARRAY_FROM_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethod__field2_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD__FIELD3_JSARRAY_FROM_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethod__field3_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD__FIELD4_JSARRAY_FROM_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethod__field4_", Node.class);

        /**
         * Children in argument order: constructor, items, mapfn and thisArg; execute relies on all
         * four being non-null.
         */
        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;
        @Child private JavaScriptNode argument2_;
        @Child private JavaScriptNode argument3_;
        /**
         * Bits 0 to 4 belong to the inlined iterator node and bit 5 to the grow profile; no bit is
         * used for a specialization of this node.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Storage owned by the inlined iterator node; the Child annotation makes any node it
         * stores here part of this node's tree.
         */
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethod__field1_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethod__field2_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethod__field3_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethod__field4_;

        private JSArrayFromNodeGen(JSContext context, JSBuiltin builtin, boolean isConstructor, JavaScriptNode[] args) {
            super(context, builtin, isConstructor);
            this.argument0_ = args != null && 0 < args.length ? args[0] : null;
            this.argument1_ = args != null && 1 < args.length ? args[1] : null;
            this.argument2_ = args != null && 2 < args.length ? args[2] : null;
            this.argument3_ = args != null && 3 < args.length ? args[3] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_, argument2_, argument3_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Children run strictly in order, so their side effects happen in argument order
            // before arrayFrom sees any value.
            Object constructorValue = this.argument0_.execute(frameValue);
            Object items0Value = this.argument1_.execute(frameValue);
            Object mapfnValue = this.argument2_.execute(frameValue);
            Object thisArgValue = this.argument3_.execute(frameValue);
            // No specialization check is made: arrayFrom runs on every call, receiving static
            // helper instances shared by all nodes of this class whose per-node state lives in
            // this node's state_0_ and slot fields.
            return arrayFrom(constructorValue, items0Value, mapfnValue, thisArgValue, INLINED_GET_ITERATOR_FROM_METHOD_, INLINED_GROW_PROFILE_);
        }

        @NeverDefault
        public static ArrayFunctionBuiltins.JSArrayFromNode create(JSContext context, JSBuiltin builtin, boolean isConstructor, JavaScriptNode[] args) {
            return new JSArrayFromNodeGen(context, builtin, isConstructor, args);
        }

        /**
         * subUpdater(0, 5) gives the iterator node the five bits 0 to 4 of state_0_.
         */
        private static final GetIteratorFromMethodNode INLINED_GET_ITERATOR_FROM_METHOD_ = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_0_JSArrayFromNode_UPDATER.subUpdater(0, 5), GET_ITERATOR_FROM_METHOD__FIELD1_JSARRAY_FROM_NODE_UPDATER, GET_ITERATOR_FROM_METHOD__FIELD2_JSARRAY_FROM_NODE_UPDATER, GET_ITERATOR_FROM_METHOD__FIELD3_JSARRAY_FROM_NODE_UPDATER, GET_ITERATOR_FROM_METHOD__FIELD4_JSARRAY_FROM_NODE_UPDATER));
        /**
         * subUpdater(5, 1) gives the branch profile bit 5, just past the iterator node's range, so
         * the two never overwrite each other.
         */
        private static final InlinedBranchProfile INLINED_GROW_PROFILE_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_JSArrayFromNode_UPDATER.subUpdater(5, 1)));
    }
    @GeneratedBy(ArrayFunctionBuiltins.JSArrayFromAsyncNode.class)
    public static final class JSArrayFromAsyncNodeGen extends ArrayFunctionBuiltins.JSArrayFromAsyncNode {

        /**
         * Children in argument order thisObj, mapfn, thisArg, arrayLike; unlike
         * JSArrayFromNodeGen, the source of items comes last.
         */
        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;
        @Child private JavaScriptNode argument2_;
        @Child private JavaScriptNode argument3_;

        /**
         * Bit 0 marks the specialization active, bit 1 belongs to the async-from-sync iterator
         * node, bits 2 to 6 to the iterator-from-method node, and bits 7 and 8 to the condition
         * profile.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * This and the cached nodes below stay null until executeAndSpecialize creates, adopts and
         * stores them.
         */
        @Child private NewPromiseCapabilityNode newPromiseCapability_;
        @Child private GetMethodNode getAsyncIteratorMethodNode_;
        @Child private GetMethodNode getIteratorMethodNode_;
        @Child private JSGetLengthNode getLengthNode_;
        /**
         * The one Node slot used by the inlined CreateAsyncFromSyncIteratorNode.
         */
        @Child @InlineSupport.UnsafeAccessedField private Node createAsyncFromSyncIterator__field1_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethodNode__field1_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethodNode__field2_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethodNode__field3_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorFromMethodNode__field4_;
        /**
         * Together with callRejectNode_, filled on the slow path alongside the other caches.
         */
        @Child private InternalCallNode internalCallNode_;
        @Child private JSFunctionCallNode callRejectNode_;

        /**
         * Static updaters that map the inlined helpers onto state_0_ bits and onto the slot fields
         * above.
         */
        private static final InlineSupport.StateField STATE_0_JSArrayFromAsyncNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlineSupport.ReferenceField<Node> CREATE_ASYNC_FROM_SYNC_ITERATOR__FIELD1_JSARRAY_FROM_ASYNC_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "createAsyncFromSyncIterator__field1_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD_NODE__FIELD1_JSARRAY_FROM_ASYNC_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethodNode__field1_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD_NODE__FIELD2_JSARRAY_FROM_ASYNC_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethodNode__field2_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD_NODE__FIELD3_JSARRAY_FROM_ASYNC_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethodNode__field3_", Node.class);
        private static final InlineSupport.ReferenceField<Node> GET_ITERATOR_FROM_METHOD_NODE__FIELD4_JSARRAY_FROM_ASYNC_NODE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIteratorFromMethodNode__field4_", Node.class);

        private JSArrayFromAsyncNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.argument0_ = args != null && 0 < args.length ? args[0] : null;
            this.argument1_ = args != null && 1 < args.length ? args[1] : null;
            this.argument2_ = args != null && 2 < args.length ? args[2] : null;
            this.argument3_ = args != null && 3 < args.length ? args[3] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_, argument2_, argument3_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state snapshot is taken before the children run, as in JSArrayOfNodeGen.
            int state_0 = this.state_0_;
            Object thisObjValue = this.argument0_.execute(frameValue);
            Object mapfnValue = this.argument1_.execute(frameValue);
            Object thisArgValue = this.argument2_.execute(frameValue);
            Object arrayLikeValue = this.argument3_.execute(frameValue);
            // The cached call is made only when bit 0 is set and all six cached nodes read as
            // non-null; if any test fails, control falls through to the slow path.
            if ((state_0 & 0b1) != 0 /* is-active Specialized(Object, Object, Object, Object) */) {
                NewPromiseCapabilityNode newPromiseCapabilityNode_ = this.newPromiseCapability_;
                if (newPromiseCapabilityNode_ != null) {
                    GetMethodNode getAsyncIteratorMethodNode__ = this.getAsyncIteratorMethodNode_;
                    if (getAsyncIteratorMethodNode__ != null) {
                        GetMethodNode getIteratorMethodNode__ = this.getIteratorMethodNode_;
                        if (getIteratorMethodNode__ != null) {
                            JSGetLengthNode getLengthNode__ = this.getLengthNode_;
                            if (getLengthNode__ != null) {
                                InternalCallNode internalCallNode__ = this.internalCallNode_;
                                if (internalCallNode__ != null) {
                                    JSFunctionCallNode callRejectNode__ = this.callRejectNode_;
                                    if (callRejectNode__ != null) {
                                        // Passes this node together with every cache and the
                                        // shared inlined helpers, whose state is kept in this
                                        // node's fields.
                                        return arrayFromAsync(thisObjValue, mapfnValue, thisArgValue, arrayLikeValue, this, newPromiseCapabilityNode_, getAsyncIteratorMethodNode__, getIteratorMethodNode__, getLengthNode__, INLINED_CREATE_ASYNC_FROM_SYNC_ITERATOR_, INLINED_GET_ITERATOR_FROM_METHOD_NODE_, internalCallNode__, callRejectNode__, INLINED_IS_ASYNC_ITERATOR_);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Invalidates compiled code before the caches and state_0_ are written.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisObjValue, mapfnValue, thisArgValue, arrayLikeValue);
        }

        private Object executeAndSpecialize(Object thisObjValue, Object mapfnValue, Object thisArgValue, Object arrayLikeValue) {
            int state_0 = this.state_0_;
            Object mapfnValue_ = null;
            // The node itself is passed on as the node argument of arrayFromAsync.
            JSArrayFromAsyncNodeGen localArrayFromAsyncNode = this;
            // Each cache follows the same order: create, adopt with insert, require non-null,
            // fence, store; a null here would leave execute's null checks failing on every call.
            NewPromiseCapabilityNode newPromiseCapabilityNode_shared = (insert((NewPromiseCapabilityNode.create(getContext()))));
            newPromiseCapabilityNode_shared = Objects.requireNonNull(newPromiseCapabilityNode_shared, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence orders earlier writes before the field store, so a thread that reads the
            // field sees the node fully set up.
            VarHandle.storeStoreFence(); // directly written field
            this.newPromiseCapability_ = newPromiseCapabilityNode_shared;
            // Resolves the method keyed by Symbol.asyncIterator, while the next cache resolves the
            // one keyed by Symbol.iterator.
            GetMethodNode getAsyncIteratorMethodNode__shared = (insert((GetMethodNode.create(getContext(), Symbol.SYMBOL_ASYNC_ITERATOR))));
            getAsyncIteratorMethodNode__shared = Objects.requireNonNull(getAsyncIteratorMethodNode__shared, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence(); // directly written field
            this.getAsyncIteratorMethodNode_ = getAsyncIteratorMethodNode__shared;
            GetMethodNode getIteratorMethodNode__shared = (insert((GetMethodNode.create(getContext(), Symbol.SYMBOL_ITERATOR))));
            getIteratorMethodNode__shared = Objects.requireNonNull(getIteratorMethodNode__shared, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence(); // directly written field
            this.getIteratorMethodNode_ = getIteratorMethodNode__shared;
            // Cache used to read the length property of the source value.
            JSGetLengthNode getLengthNode__shared = (insert((JSGetLengthNode.create(getContext()))));
            getLengthNode__shared = Objects.requireNonNull(getLengthNode__shared, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence(); // directly written field
            this.getLengthNode_ = getLengthNode__shared;
            InternalCallNode internalCallNode__shared = (insert((InternalCallNode.create())));
            internalCallNode__shared = Objects.requireNonNull(internalCallNode__shared, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence(); // directly written field
            this.internalCallNode_ = internalCallNode__shared;
            // A plain call node, held as callRejectNode.
            JSFunctionCallNode callRejectNode__shared = (insert((JSFunctionCallNode.createCall())));
            callRejectNode__shared = Objects.requireNonNull(callRejectNode__shared, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence(); // directly written field
            this.callRejectNode_ = callRejectNode__shared;
            // The active bit is set only after all six fields are stored, so when execute sees bit
            // 0 it also finds the caches in place.
            this.state_0_ = state_0 = state_0 | 0b1 /* add Specialized(Object, Object, Object, Object) */;
            // Uses the local references just created rather than reading the fields again.
            return arrayFromAsync(thisObjValue, mapfnValue, thisArgValue, arrayLikeValue, localArrayFromAsyncNode, newPromiseCapabilityNode_shared, getAsyncIteratorMethodNode__shared, getIteratorMethodNode__shared, getLengthNode__shared, INLINED_CREATE_ASYNC_FROM_SYNC_ITERATOR_, INLINED_GET_ITERATOR_FROM_METHOD_NODE_, internalCallNode__shared, callRejectNode__shared, INLINED_IS_ASYNC_ITERATOR_);
        }

        @NeverDefault
        public static ArrayFunctionBuiltins.JSArrayFromAsyncNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSArrayFromAsyncNodeGen(context, builtin, args);
        }

        /**
         * subUpdater(1, 1) gives this helper bit 1, just above the specialization bit 0.
         */
        private static final CreateAsyncFromSyncIteratorNode INLINED_CREATE_ASYNC_FROM_SYNC_ITERATOR_ = CreateAsyncFromSyncIteratorNodeGen.inline(InlineSupport.InlineTarget.create(CreateAsyncFromSyncIteratorNode.class, STATE_0_JSArrayFromAsyncNode_UPDATER.subUpdater(1, 1), CREATE_ASYNC_FROM_SYNC_ITERATOR__FIELD1_JSARRAY_FROM_ASYNC_NODE_UPDATER));
        /**
         * subUpdater(2, 5) covers bits 2 to 6 for the iterator-from-method node.
         */
        private static final GetIteratorFromMethodNode INLINED_GET_ITERATOR_FROM_METHOD_NODE_ = GetIteratorFromMethodNodeGen.inline(InlineSupport.InlineTarget.create(GetIteratorFromMethodNode.class, STATE_0_JSArrayFromAsyncNode_UPDATER.subUpdater(2, 5), GET_ITERATOR_FROM_METHOD_NODE__FIELD1_JSARRAY_FROM_ASYNC_NODE_UPDATER, GET_ITERATOR_FROM_METHOD_NODE__FIELD2_JSARRAY_FROM_ASYNC_NODE_UPDATER, GET_ITERATOR_FROM_METHOD_NODE__FIELD3_JSARRAY_FROM_ASYNC_NODE_UPDATER, GET_ITERATOR_FROM_METHOD_NODE__FIELD4_JSARRAY_FROM_ASYNC_NODE_UPDATER));
        /**
         * subUpdater(7, 2) covers bits 7 and 8, mask 0x180, two bits for the condition profile.
         */
        private static final InlinedConditionProfile INLINED_IS_ASYNC_ITERATOR_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_JSArrayFromAsyncNode_UPDATER.subUpdater(7, 2)));
    }
}
