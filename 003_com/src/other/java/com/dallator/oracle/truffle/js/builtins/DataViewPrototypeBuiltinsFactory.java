/*
 * Builds the executable nodes for the DataView prototype get, set and getter builtins. Each node
 * evaluates its argument nodes and then dispatches on the receiver. A JSDataViewObject goes to
 * doDataView with cached helper nodes. A value that JSDataView.isJSDataView rejects goes to
 * doIncompatibleReceiver. An int state_0_ records which of these paths have been seen; execute
 * tries only those, otherwise it leaves compiled code and executeAndSpecialize prepares the path,
 * sets its bit and runs it. Get and set also drive an inlined buffer-element helper that chooses
 * heap, direct or interop handling with three bits of the same int.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedExactClassProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.array.GetViewByteLengthNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToIndexNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.array.TypedArrayFactory;
import com.dallator.oracle.truffle.js.runtime.builtins.JSArrayBufferObject;
import com.dallator.oracle.truffle.js.runtime.builtins.JSDataView;
import com.dallator.oracle.truffle.js.runtime.builtins.JSDataViewObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds only static nested node classes and one shared library factory; nothing here is
 * instantiated directly, nodes are obtained through each nested class's create or inline method.
 */
@GeneratedBy(DataViewPrototypeBuiltins.class)
public final class DataViewPrototypeBuiltinsFactory {

    /**
     * Resolved once and shared by both buffer-element helpers, which call createDispatched on it
     * when an interop-backed buffer is first seen.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * @see DataViewPrototypeBuiltins.DataViewGetNode
     */
    @GeneratedBy(DataViewPrototypeBuiltins.DataViewGetNode.class)
    public static final class DataViewGetNodeGen extends DataViewPrototypeBuiltins.DataViewGetNode {

        /**
         * Handle onto this node's state_0_ int. Bits 0 and 1 belong to this node's own two paths;
         * the subUpdater slices below hand the remaining ranges to inlined helpers without
         * overlap: bits 2 to 16 for the boolean conversion, 17 for the error branch, 18 to 19 for
         * the buffer class profile and 20 to 22 for the buffer-element helper.
         */
        private static final InlineSupport.StateField STATE_0_DataViewGetNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * A single static instance serves every DataViewGetNodeGen; its per-node state is reached
         * through the state slice and the dataView_toBooleanNode__field1_ reference of whichever
         * node is passed in as the inlining target.
         */
        private static final JSToBooleanNode INLINED_DATA_VIEW_TO_BOOLEAN_NODE_ = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_0_DataViewGetNode_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dataView_toBooleanNode__field1_", Node.class)));
        private static final InlinedBranchProfile INLINED_DATA_VIEW_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_DataViewGetNode_UPDATER.subUpdater(17, 1)));
        /**
         * The profiled buffer class is stored per node in dataView_bufferTypeProfile__field1_,
         * with two state bits tracking whether the profile is uninitialized, holding one class, or
         * generic.
         */
        private static final InlinedExactClassProfile INLINED_DATA_VIEW_BUFFER_TYPE_PROFILE_ = InlinedExactClassProfile.inline(InlineSupport.InlineTarget.create(InlinedExactClassProfile.class, STATE_0_DataViewGetNode_UPDATER.subUpdater(18, 2), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dataView_bufferTypeProfile__field1_", Class.class)));
        /**
         * Bits 20 to 22 give exactly the three state bits that GetBufferElementNodeGen.inline
         * declares as required, and the Node reference field holds the interop library the helper
         * may cache.
         */
        private static final DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode INLINED_DATA_VIEW_GET_BUFFER_ELEMENT_ = GetBufferElementNodeGen.inline(InlineSupport.InlineTarget.create(DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode.class, STATE_0_DataViewGetNode_UPDATER.subUpdater(20, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dataView_getBufferElement__field1_", Node.class)));

        /**
         * Evaluated child nodes for the call; slot 0 supplies the receiver that decides the path,
         * slots 1 and 2 are passed through unchanged to whichever path runs.
         */
        @Node.Child private JavaScriptNode arguments0_;
        @Node.Child private JavaScriptNode arguments1_;
        @Node.Child private JavaScriptNode arguments2_;

        /**
         * Marked compilation-final, so compiled code folds its value as a constant; every change
         * to it therefore happens only after transferToInterpreterAndInvalidate has discarded that
         * compiled code.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Stays null until the first JSDataViewObject receiver reaches executeAndSpecialize; the
         * fast path checks for null before using it.
         */
        @Node.Child private JSToIndexNode dataView_toIndexNode_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node dataView_toBooleanNode__field1_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private Class<?> dataView_bufferTypeProfile__field1_;
        @Node.Child private GetViewByteLengthNode dataView_getViewByteLengthNode_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node dataView_getBufferElement__field1_;

        /**
         * A null or shorter arguments array leaves the remaining slots null rather than failing
         * here.
         */
        private DataViewGetNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a new array on every call, in slot order, so callers cannot change the
            // stored children through it.
            return new JavaScriptNode[]{arguments0_, arguments1_, arguments2_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once so that every check in this call sees the same set of active paths even if
            // another thread specializes meanwhile.
            int state_0 = state_0_;
            // All three arguments are evaluated before any dispatch, in slot order, so their side
            // effects happen even when the receiver is later rejected.
            Object arguments0Value_ = this.arguments0_.execute(frameValue);
            Object arguments1Value_ = this.arguments1_.execute(frameValue);
            Object arguments2Value_ = this.arguments2_.execute(frameValue);
            // Either bit set means at least one path is prepared; with state 0 the node has never
            // run and goes straight to specialization.
            if ((state_0 & 0b11) != 0) {
                // Example: state 0b01 and a JSDataViewObject receiver take this branch; state 0b10
                // with the same receiver skips it, fails the check below because isJSDataView
                // accepts it, and falls through to specialize, which then sets bit 0.
                if ((state_0 & 0b1) != 0 && arguments0Value_ instanceof JSDataViewObject) {
                    JSDataViewObject arguments0Value__ = (JSDataViewObject) arguments0Value_;
                    JSToIndexNode dataView_toIndexNode__ = this.dataView_toIndexNode_;
                    // Both cached nodes must be visible before the fast path runs; if either is
                    // still null the call falls through to specialization instead of passing null
                    // on.
                    if (dataView_toIndexNode__ != null) {
                        GetViewByteLengthNode dataView_getViewByteLengthNode__ = this.dataView_getViewByteLengthNode_;
                        if (dataView_getViewByteLengthNode__ != null) {
                            return doDataView(arguments0Value__, arguments1Value_, arguments2Value_, dataView_toIndexNode__, INLINED_DATA_VIEW_TO_BOOLEAN_NODE_, INLINED_DATA_VIEW_ERROR_BRANCH_, INLINED_DATA_VIEW_BUFFER_TYPE_PROFILE_, dataView_getViewByteLengthNode__, INLINED_DATA_VIEW_GET_BUFFER_ELEMENT_);
                        }
                    }
                }
                // The incompatible path is chosen by isJSDataView rather than by class, so it
                // covers every receiver that check rejects.
                if ((state_0 & 0b10) != 0 && !(JSDataView.isJSDataView(arguments0Value_))) {
                    return doIncompatibleReceiver(arguments0Value_, arguments1Value_, arguments2Value_);
                }
            }
            // Must precede executeAndSpecialize, since that method rewrites the compilation-final
            // state and inserts children that compiled code would not otherwise observe.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_, arguments2Value_);
        }

        /**
         * Tests the cases in the same order as execute and only ever ORs bits into the state, so
         * once a path is enabled it stays enabled; the incompatible path needs no cached nodes and
         * only sets a bit.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value, Object arguments2Value) {
            int state_0 = state_0_;
            if (arguments0Value instanceof JSDataViewObject) {
                JSDataViewObject arguments0Value_ = (JSDataViewObject) arguments0Value;
                // insert adopts the new node as a child of this node; each time this branch runs
                // it creates fresh helper nodes and replaces earlier ones.
                JSToIndexNode dataView_toIndexNode__ = this.insert(JSToIndexNode.create());
                Objects.requireNonNull(dataView_toIndexNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the helper's construction before its publication, so another
                // thread that reads the field never sees a partly built node.
                VarHandle.storeStoreFence();
                this.dataView_toIndexNode_ = dataView_toIndexNode__;
                GetViewByteLengthNode dataView_getViewByteLengthNode__ = this.insert(GetViewByteLengthNode.create());
                Objects.requireNonNull(dataView_getViewByteLengthNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.dataView_getViewByteLengthNode_ = dataView_getViewByteLengthNode__;
                // Bit 0 is set only after both helper fields are stored, so a fast path that sees
                // the bit normally finds both nodes; the null checks in execute cover the
                // remaining window.
                this.state_0_ = state_0 = state_0 | 0b1;
                return doDataView(arguments0Value_, arguments1Value, arguments2Value, dataView_toIndexNode__, INLINED_DATA_VIEW_TO_BOOLEAN_NODE_, INLINED_DATA_VIEW_ERROR_BRANCH_, INLINED_DATA_VIEW_BUFFER_TYPE_PROFILE_, dataView_getViewByteLengthNode__, INLINED_DATA_VIEW_GET_BUFFER_ELEMENT_);
            } else if (!(JSDataView.isJSDataView(arguments0Value))) {
                // Example: a plain object receiver on a fresh node sets state to 0b10 and returns
                // through doIncompatibleReceiver; later calls with such receivers stay on the fast
                // path.
                this.state_0_ = state_0 = state_0 | 0b10;
                return doIncompatibleReceiver(arguments0Value, arguments1Value, arguments2Value);
            } else {
                // Reached only for a receiver that is not a JSDataViewObject yet is accepted by
                // isJSDataView; the exception carries the argument nodes and their values.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_}, arguments0Value, arguments1Value, arguments2Value);
            }
        }

        /**
         * The only way to build this node, since the constructor is private; the result is never
         * null.
         */
        @NeverDefault
        public static DataViewPrototypeBuiltins.DataViewGetNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new DataViewGetNodeGen(context, builtin, arguments);
        }

        /**
         * @see DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode
         */
        @GeneratedBy(DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode.class)
        public static final class GetBufferElementNodeGen {

            /**
             * Returns a stateless wrapper that keeps no data of its own: the three state bits and
             * the Node reference come from the target, so one instance can serve every host node
             * that supplies those fields.
             */
            @NeverDefault
            public static DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode inline(@InlineSupport.RequiredFields({@InlineSupport.RequiredField(bits = 3, value = InlineSupport.StateField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class)}) InlineSupport.InlineTarget target) {
                return new Inlined(target);
            }

            /**
             * Cannot be replaced or adopted into a tree because a single static instance is
             * shared; anything that must join the tree, such as the interop library, is inserted
             * into the host node passed as inliningTarget.
             */
            @GeneratedBy(DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode.class)
            @DenyReplace
            private static final class Inlined extends DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode implements UnadoptableNode {

                /**
                 * View onto the host's three bits: bit 0 for heap buffers, bit 1 for direct or
                 * shared buffers, bit 2 for interop buffers.
                 */
                private final InlineSupport.StateField state_0_;
                /**
                 * Host field holding the dispatched interop library, null until an interop buffer
                 * is first seen.
                 */
                private final InlineSupport.ReferenceField<InteropLibrary> interopBuffer_interop_;

                private Inlined(InlineSupport.InlineTarget target) {
                    assert target.getTargetClass().isAssignableFrom(DataViewPrototypeBuiltins.DataViewGetNode.GetBufferElementNode.class);
                    // Index 0 and 1 follow the order of the RequiredFields declared on inline:
                    // first the three-bit state, then the Node reference.
                    this.state_0_ = target.getState(0, 3);
                    this.interopBuffer_interop_ = target.getReference(1, InteropLibrary.class);
                }

                @Override
                protected Object execute(Node inliningTarget, JSArrayBufferObject buffer, int offset, boolean isLittleEndian, TypedArrayFactory factory) {
                    // All reads go through inliningTarget, so the same helper object sees
                    // different state for different host nodes.
                    int state_0 = this.state_0_.get(inliningTarget);
                    if (state_0 != 0) {
                        // Checked in the fixed order heap, direct, interop; a buffer matches at
                        // most the first enabled case whose type it has.
                        if ((state_0 & 0b1) != 0 && buffer instanceof JSArrayBufferObject.Heap) {
                            JSArrayBufferObject.Heap buffer_ = (JSArrayBufferObject.Heap) buffer;
                            return doHeapArrayBuffer(buffer_, offset, isLittleEndian, factory);
                        }
                        if ((state_0 & 0b10) != 0 && buffer instanceof JSArrayBufferObject.DirectBase) {
                            JSArrayBufferObject.DirectBase buffer_ = (JSArrayBufferObject.DirectBase) buffer;
                            return doDirectOrSharedArrayBuffer(buffer_, offset, isLittleEndian, factory);
                        }
                        if ((state_0 & 0b100) != 0 && buffer instanceof JSArrayBufferObject.Interop) {
                            JSArrayBufferObject.Interop buffer_ = (JSArrayBufferObject.Interop) buffer;
                            // A null library means the interop case is not fully published yet, so
                            // the call falls through to specialization instead of passing null.
                            InteropLibrary interop__ = this.interopBuffer_interop_.get(inliningTarget);
                            if (interop__ != null) {
                                return doInteropBuffer(buffer_, offset, isLittleEndian, factory, interop__);
                            }
                        }
                    }
                    // A null buffer or one of a type whose bit is still clear ends up here; as in
                    // the host, this leaves compiled code before the state changes.
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    return executeAndSpecialize(inliningTarget, buffer, offset, isLittleEndian, factory);
                }

                /**
                 * Tests the three buffer types in the same order as execute, enables the matching
                 * bit and runs that case; for heap and direct buffers only a bit is needed.
                 */
                private Object executeAndSpecialize(Node inliningTarget, JSArrayBufferObject buffer, int offset, boolean isLittleEndian, TypedArrayFactory factory) {
                    int state_0 = this.state_0_.get(inliningTarget);
                    if (buffer instanceof JSArrayBufferObject.Heap) {
                        JSArrayBufferObject.Heap buffer_ = (JSArrayBufferObject.Heap) buffer;
                        this.state_0_.set(inliningTarget, state_0 = state_0 | 0b1);
                        return doHeapArrayBuffer(buffer_, offset, isLittleEndian, factory);
                    } else if (buffer instanceof JSArrayBufferObject.DirectBase) {
                        JSArrayBufferObject.DirectBase buffer_ = (JSArrayBufferObject.DirectBase) buffer;
                        this.state_0_.set(inliningTarget, state_0 = state_0 | 0b10);
                        return doDirectOrSharedArrayBuffer(buffer_, offset, isLittleEndian, factory);
                    } else if (buffer instanceof JSArrayBufferObject.Interop) {
                        JSArrayBufferObject.Interop buffer_ = (JSArrayBufferObject.Interop) buffer;
                        // Inserted into the host node because this helper is unadoptable; the
                        // library is dispatched with a cache limit of 5, so it is not bound to one
                        // receiver and can handle any interop buffer.
                        InteropLibrary interop__ = inliningTarget.insert(DataViewPrototypeBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(5));
                        Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        VarHandle.storeStoreFence();
                        // The library is stored before bit 2 is set, matching the null check in
                        // execute, so a set bit with a null field only falls back to this method.
                        this.interopBuffer_interop_.set(inliningTarget, interop__);
                        this.state_0_.set(inliningTarget, state_0 = state_0 | 0b100);
                        return doInteropBuffer(buffer_, offset, isLittleEndian, factory, interop__);
                    } else {
                        // Also reached for a null buffer, since every instanceof test fails on
                        // null.
                        throw new UnsupportedSpecializationException(this, null, inliningTarget, buffer, offset, isLittleEndian, factory);
                    }
                }
            }
        }
    }

    /**
     * @see DataViewPrototypeBuiltins.DataViewSetNode
     */
    @GeneratedBy(DataViewPrototypeBuiltins.DataViewSetNode.class)
    public static final class DataViewSetNodeGen extends DataViewPrototypeBuiltins.DataViewSetNode {

        /**
         * Same bit layout as the get node: bits 0 and 1 for this node's paths, then 2 to 16, 17,
         * 18 to 19 and 20 to 22 for the inlined helpers, with the last slice serving the
         * buffer-store helper.
         */
        private static final InlineSupport.StateField STATE_0_DataViewSetNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final JSToBooleanNode INLINED_DATA_VIEW_TO_BOOLEAN_NODE_ = JSToBooleanNodeGen.inline(InlineSupport.InlineTarget.create(JSToBooleanNode.class, STATE_0_DataViewSetNode_UPDATER.subUpdater(2, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dataView_toBooleanNode__field1_", Node.class)));
        private static final InlinedBranchProfile INLINED_DATA_VIEW_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_DataViewSetNode_UPDATER.subUpdater(17, 1)));
        private static final InlinedExactClassProfile INLINED_DATA_VIEW_BUFFER_TYPE_PROFILE_ = InlinedExactClassProfile.inline(InlineSupport.InlineTarget.create(InlinedExactClassProfile.class, STATE_0_DataViewSetNode_UPDATER.subUpdater(18, 2), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dataView_bufferTypeProfile__field1_", Class.class)));
        /**
         * Three bits and one Node reference, matching the fields SetBufferElementNodeGen.inline
         * requires.
         */
        private static final DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode INLINED_DATA_VIEW_SET_BUFFER_ELEMENT_ = SetBufferElementNodeGen.inline(InlineSupport.InlineTarget.create(DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode.class, STATE_0_DataViewSetNode_UPDATER.subUpdater(20, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dataView_setBufferElement__field1_", Node.class)));

        /**
         * Receiver in slot 0 decides the path; slots 1 to 3 are passed on unchanged, so the set
         * path receives one more value than the get path.
         */
        @Node.Child private JavaScriptNode arguments0_;
        @Node.Child private JavaScriptNode arguments1_;
        @Node.Child private JavaScriptNode arguments2_;
        @Node.Child private JavaScriptNode arguments3_;

        /**
         * Compilation-final like the get node's state; it is changed only after compiled code has
         * been invalidated.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Node.Child private JSToIndexNode dataView_toIndexNode_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node dataView_toBooleanNode__field1_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private Class<?> dataView_bufferTypeProfile__field1_;
        @Node.Child private GetViewByteLengthNode dataView_getViewByteLengthNode_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node dataView_setBufferElement__field1_;

        /**
         * Missing or null entries in arguments leave the matching slots null.
         */
        private DataViewSetNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.arguments1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.arguments2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
            this.arguments3_ = arguments != null && arguments.length > 3 ? arguments[3] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new array per call holding all four children in slot order.
            return new JavaScriptNode[]{arguments0_, arguments1_, arguments2_, arguments3_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once so every check in this call uses the same snapshot.
            int state_0 = state_0_;
            Object arguments0Value_ = this.arguments0_.execute(frameValue);
            Object arguments1Value_ = this.arguments1_.execute(frameValue);
            Object arguments2Value_ = this.arguments2_.execute(frameValue);
            // All four arguments are evaluated before dispatch, so the value expression runs even
            // when the receiver turns out to be incompatible.
            Object arguments3Value_ = this.arguments3_.execute(frameValue);
            // State 0 means no path has been prepared yet and leads straight to specialization.
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && arguments0Value_ instanceof JSDataViewObject) {
                    JSDataViewObject arguments0Value__ = (JSDataViewObject) arguments0Value_;
                    JSToIndexNode dataView_toIndexNode__ = this.dataView_toIndexNode_;
                    // Both helper nodes must be published before the fast path may use them;
                    // otherwise the call is sent to specialization.
                    if (dataView_toIndexNode__ != null) {
                        GetViewByteLengthNode dataView_getViewByteLengthNode__ = this.dataView_getViewByteLengthNode_;
                        if (dataView_getViewByteLengthNode__ != null) {
                            return doDataView(arguments0Value__, arguments1Value_, arguments2Value_, arguments3Value_, dataView_toIndexNode__, INLINED_DATA_VIEW_TO_BOOLEAN_NODE_, INLINED_DATA_VIEW_ERROR_BRANCH_, INLINED_DATA_VIEW_BUFFER_TYPE_PROFILE_, dataView_getViewByteLengthNode__, INLINED_DATA_VIEW_SET_BUFFER_ELEMENT_);
                        }
                    }
                }
                // Selected by isJSDataView, so a JSDataViewObject receiver never takes this path
                // even when only bit 1 is set.
                if ((state_0 & 0b10) != 0 && !(JSDataView.isJSDataView(arguments0Value_))) {
                    return doIncompatibleReceiver(arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_);
                }
            }
            // Invalidation comes first because executeAndSpecialize changes compilation-final
            // state and inserts new children.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_);
        }

        /**
         * Mirrors the get node's specialization: the DataView case creates and publishes two
         * helpers, the incompatible case only sets a bit, and bits are only ever added.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value, Object arguments2Value, Object arguments3Value) {
            int state_0 = state_0_;
            if (arguments0Value instanceof JSDataViewObject) {
                JSDataViewObject arguments0Value_ = (JSDataViewObject) arguments0Value;
                // Each run of this branch inserts a new index-conversion node as a child,
                // replacing any earlier one.
                JSToIndexNode dataView_toIndexNode__ = this.insert(JSToIndexNode.create());
                Objects.requireNonNull(dataView_toIndexNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders construction of the helper before its field store so other threads see a
                // complete node.
                VarHandle.storeStoreFence();
                this.dataView_toIndexNode_ = dataView_toIndexNode__;
                GetViewByteLengthNode dataView_getViewByteLengthNode__ = this.insert(GetViewByteLengthNode.create());
                Objects.requireNonNull(dataView_getViewByteLengthNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.dataView_getViewByteLengthNode_ = dataView_getViewByteLengthNode__;
                // Set only after both helper fields hold their nodes, so the fast path finds them
                // in place.
                this.state_0_ = state_0 = state_0 | 0b1;
                return doDataView(arguments0Value_, arguments1Value, arguments2Value, arguments3Value, dataView_toIndexNode__, INLINED_DATA_VIEW_TO_BOOLEAN_NODE_, INLINED_DATA_VIEW_ERROR_BRANCH_, INLINED_DATA_VIEW_BUFFER_TYPE_PROFILE_, dataView_getViewByteLengthNode__, INLINED_DATA_VIEW_SET_BUFFER_ELEMENT_);
            } else if (!(JSDataView.isJSDataView(arguments0Value))) {
                // Example: a fresh node called with a numeric receiver ends with state 0b10 and
                // returns from doIncompatibleReceiver.
                this.state_0_ = state_0 = state_0 | 0b10;
                return doIncompatibleReceiver(arguments0Value, arguments1Value, arguments2Value, arguments3Value);
            } else {
                // Only a receiver that is not a JSDataViewObject yet passes isJSDataView reaches
                // this throw.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_, this.arguments3_}, arguments0Value, arguments1Value, arguments2Value, arguments3Value);
            }
        }

        /**
         * Public entry point that wraps the private constructor and never returns null.
         */
        @NeverDefault
        public static DataViewPrototypeBuiltins.DataViewSetNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new DataViewSetNodeGen(context, builtin, arguments);
        }

        /**
         * @see DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode
         */
        @GeneratedBy(DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode.class)
        public static final class SetBufferElementNodeGen {

            /**
             * Builds a wrapper with no state of its own that reads and writes its three bits and
             * one library reference through the host fields named in target.
             */
            @NeverDefault
            public static DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode inline(@InlineSupport.RequiredFields({@InlineSupport.RequiredField(bits = 3, value = InlineSupport.StateField.class), @InlineSupport.RequiredField(type = Node.class, value = InlineSupport.ReferenceField.class)}) InlineSupport.InlineTarget target) {
                return new Inlined(target);
            }

            /**
             * Shared as one static instance per host class, so it cannot be replaced or adopted;
             * children it needs are inserted into the host.
             */
            @GeneratedBy(DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode.class)
            @DenyReplace
            private static final class Inlined extends DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode implements UnadoptableNode {

                /**
                 * Bit 0 heap, bit 1 direct or shared, bit 2 interop, all stored in the host's int.
                 */
                private final InlineSupport.StateField state_0_;
                private final InlineSupport.ReferenceField<InteropLibrary> interopBuffer_interop_;

                /**
                 * Field indexes follow the RequiredFields order on inline: state first, then the
                 * Node reference.
                 */
                private Inlined(InlineSupport.InlineTarget target) {
                    assert target.getTargetClass().isAssignableFrom(DataViewPrototypeBuiltins.DataViewSetNode.SetBufferElementNode.class);
                    this.state_0_ = target.getState(0, 3);
                    this.interopBuffer_interop_ = target.getReference(1, InteropLibrary.class);
                }

                @Override
                protected void execute(Node inliningTarget, JSArrayBufferObject buffer, int offset, boolean isLittleEndian, Object value, TypedArrayFactory factory) {
                    // State and cached library are read through inliningTarget, keeping each host
                    // node's data apart.
                    int state_0 = this.state_0_.get(inliningTarget);
                    if (state_0 != 0) {
                        if ((state_0 & 0b1) != 0 && buffer instanceof JSArrayBufferObject.Heap) {
                            JSArrayBufferObject.Heap buffer_ = (JSArrayBufferObject.Heap) buffer;
                            doHeapArrayBuffer(buffer_, offset, isLittleEndian, value, factory);
                            // The explicit return is needed because this method returns void;
                            // without it control would fall through to specialization and store
                            // the value a second time.
                            return;
                        }
                        if ((state_0 & 0b10) != 0 && buffer instanceof JSArrayBufferObject.DirectBase) {
                            JSArrayBufferObject.DirectBase buffer_ = (JSArrayBufferObject.DirectBase) buffer;
                            doDirectOrSharedArrayBuffer(buffer_, offset, isLittleEndian, value, factory);
                            return;
                        }
                        if ((state_0 & 0b100) != 0 && buffer instanceof JSArrayBufferObject.Interop) {
                            JSArrayBufferObject.Interop buffer_ = (JSArrayBufferObject.Interop) buffer;
                            // A null library means bit 2 was seen before the library was
                            // published, so the store goes through specialization instead.
                            InteropLibrary interop__ = this.interopBuffer_interop_.get(inliningTarget);
                            if (interop__ != null) {
                                doInteropBuffer(buffer_, offset, isLittleEndian, value, factory, interop__);
                                return;
                            }
                        }
                    }
                    // Buffers whose type bit is still clear, and null buffers, arrive here;
                    // compiled code is discarded before state changes.
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    executeAndSpecialize(inliningTarget, buffer, offset, isLittleEndian, value, factory);
                }

                /**
                 * Same order as execute: heap, then direct or shared, then interop; each case sets
                 * its bit and performs the store once.
                 */
                private void executeAndSpecialize(Node inliningTarget, JSArrayBufferObject buffer, int offset, boolean isLittleEndian, Object value, TypedArrayFactory factory) {
                    int state_0 = this.state_0_.get(inliningTarget);
                    if (buffer instanceof JSArrayBufferObject.Heap) {
                        JSArrayBufferObject.Heap buffer_ = (JSArrayBufferObject.Heap) buffer;
                        this.state_0_.set(inliningTarget, state_0 = state_0 | 0b1);
                        doHeapArrayBuffer(buffer_, offset, isLittleEndian, value, factory);
                    } else if (buffer instanceof JSArrayBufferObject.DirectBase) {
                        JSArrayBufferObject.DirectBase buffer_ = (JSArrayBufferObject.DirectBase) buffer;
                        this.state_0_.set(inliningTarget, state_0 = state_0 | 0b10);
                        doDirectOrSharedArrayBuffer(buffer_, offset, isLittleEndian, value, factory);
                    } else if (buffer instanceof JSArrayBufferObject.Interop) {
                        JSArrayBufferObject.Interop buffer_ = (JSArrayBufferObject.Interop) buffer;
                        // Inserted into the host rather than into this unadoptable helper;
                        // dispatched with a limit of 5 so it accepts any interop buffer.
                        InteropLibrary interop__ = inliningTarget.insert(DataViewPrototypeBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(5));
                        Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        VarHandle.storeStoreFence();
                        // The library is stored before its bit is set, so execute never passes a
                        // null library to doInteropBuffer.
                        this.interopBuffer_interop_.set(inliningTarget, interop__);
                        this.state_0_.set(inliningTarget, state_0 = state_0 | 0b100);
                        doInteropBuffer(buffer_, offset, isLittleEndian, value, factory, interop__);
                    } else {
                        // A null buffer or one of none of the three types ends here; nothing has
                        // been written to any buffer at this point.
                        throw new UnsupportedSpecializationException(this, null, inliningTarget, buffer, offset, isLittleEndian, value, factory);
                    }
                }
            }
        }
    }

    /**
     * @see DataViewPrototypeBuiltins.DataViewGetterNode
     */
    @GeneratedBy(DataViewPrototypeBuiltins.DataViewGetterNode.class)
    public static final class DataViewGetterNodeGen extends DataViewPrototypeBuiltins.DataViewGetterNode {

        /**
         * Only bits 0 and 1 serve this node's paths and bit 2 holds the inlined error branch, so
         * this node carries fewer inlined helpers than get and set.
         */
        private static final InlineSupport.StateField STATE_0_DataViewGetterNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * One state bit is enough for a branch profile: it only records whether the error branch
         * has been taken.
         */
        private static final InlinedBranchProfile INLINED_DATA_VIEW_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_DataViewGetterNode_UPDATER.subUpdater(2, 1)));

        /**
         * The sole child, which supplies the receiver; the getter takes no further arguments.
         */
        @Node.Child private JavaScriptNode arguments0_;

        /**
         * Compilation-final, so it changes only after invalidation in execute.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Null until the first JSDataViewObject receiver is specialized; it is the only cached
         * child this node needs.
         */
        @Node.Child private GetViewByteLengthNode dataView_getViewByteLengthNode_;

        /**
         * The type argument goes to the superclass together with context and builtin; a null or
         * empty arguments array leaves the receiver slot null.
         */
        private DataViewGetterNodeGen(JSContext context, JSBuiltin builtin, DataViewPrototypeBuiltins.DataViewPrototype type, JavaScriptNode[] arguments) {
            super(context, builtin, type);
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new one-element array per call.
            return new JavaScriptNode[]{arguments0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once so both checks below use the same snapshot of enabled paths.
            int state_0 = state_0_;
            Object arguments0Value_ = this.arguments0_.execute(frameValue);
            // State 0 sends the first call straight to specialization.
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && arguments0Value_ instanceof JSDataViewObject) {
                    JSDataViewObject arguments0Value__ = (JSDataViewObject) arguments0Value_;
                    GetViewByteLengthNode dataView_getViewByteLengthNode__ = this.dataView_getViewByteLengthNode_;
                    // Requires the helper to be published; a null field while bit 0 is set falls
                    // back to specialization.
                    if (dataView_getViewByteLengthNode__ != null) {
                        return doDataView(arguments0Value__, dataView_getViewByteLengthNode__, INLINED_DATA_VIEW_ERROR_BRANCH_);
                    }
                }
                // Chosen by isJSDataView, so data views never take this path.
                if ((state_0 & 0b10) != 0 && !(JSDataView.isJSDataView(arguments0Value_))) {
                    return doIncompatibleReceiver(arguments0Value_);
                }
            }
            // Invalidation precedes the state change made in executeAndSpecialize.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_);
        }

        /**
         * Same decision as execute in the same order; bits are only ever added.
         */
        private Object executeAndSpecialize(Object arguments0Value) {
            int state_0 = state_0_;
            if (arguments0Value instanceof JSDataViewObject) {
                JSDataViewObject arguments0Value_ = (JSDataViewObject) arguments0Value;
                // Each run of this branch inserts a new byte-length node as a child of this node.
                GetViewByteLengthNode dataView_getViewByteLengthNode__ = this.insert(GetViewByteLengthNode.create());
                Objects.requireNonNull(dataView_getViewByteLengthNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence makes the helper fully visible before the field points to it.
                VarHandle.storeStoreFence();
                this.dataView_getViewByteLengthNode_ = dataView_getViewByteLengthNode__;
                // The bit is set after the helper is stored, so the fast path finds the field
                // filled.
                this.state_0_ = state_0 = state_0 | 0b1;
                return doDataView(arguments0Value_, dataView_getViewByteLengthNode__, INLINED_DATA_VIEW_ERROR_BRANCH_);
            } else if (!(JSDataView.isJSDataView(arguments0Value))) {
                // Example: an array receiver on a fresh node sets state to 0b10 and returns from
                // doIncompatibleReceiver; later non-DataView receivers stay on the fast path.
                this.state_0_ = state_0 = state_0 | 0b10;
                return doIncompatibleReceiver(arguments0Value);
            } else {
                // Only a receiver that is not a JSDataViewObject yet passes isJSDataView leads
                // here.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_}, arguments0Value);
            }
        }

        /**
         * The only constructor path, since the constructor is private; the type is passed through
         * to the node.
         */
        @NeverDefault
        public static DataViewPrototypeBuiltins.DataViewGetterNode create(JSContext context, JSBuiltin builtin, DataViewPrototypeBuiltins.DataViewPrototype type, JavaScriptNode[] arguments) {
            return new DataViewGetterNodeGen(context, builtin, type, arguments);
        }

    }

}
