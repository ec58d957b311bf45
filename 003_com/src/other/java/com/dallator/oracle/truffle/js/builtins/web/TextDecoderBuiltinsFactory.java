/*
 * Builds the executable nodes behind the JavaScript TextDecoder builtins: a constructor node, a
 * property getter node, a decode node, and a buffer-slice decoder that the decode node uses. Each
 * node first evaluates its argument child nodes. It then tests bits in an int state field to pick
 * a specialization that is already active. If none matches, it leaves compiled code, and
 * executeAndSpecialize sets the matching bit, allocates any cached helper nodes and runs that
 * case. The decode node reduces a typed array, data view, array buffer or undefined input to a
 * buffer, byte length and offset, and hands them to its one DecodeBufferSlice child, which
 * specializes again on the kind of backing buffer. The executeAndSpecialize methods here only add
 * bits, except in the constructor node, which clears its no-argument bit when the general case is
 * activated.
 */
package com.dallator.oracle.truffle.js.builtins.web;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.IsObjectNode;
import com.dallator.oracle.truffle.js.nodes.array.ArrayBufferByteLengthNode;
import com.dallator.oracle.truffle.js.nodes.array.ArrayBufferByteLengthNodeGen;
import com.dallator.oracle.truffle.js.nodes.array.ArrayBufferViewGetByteLengthNode;
import com.dallator.oracle.truffle.js.nodes.array.ArrayBufferViewGetByteLengthNodeGen;
import com.dallator.oracle.truffle.js.nodes.array.GetViewByteLengthNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSTrimWhitespaceNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.unary.JSIsNullOrUndefinedNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSArrayBufferObject;
import com.dallator.oracle.truffle.js.runtime.builtins.JSDataViewObject;
import com.dallator.oracle.truffle.js.runtime.builtins.JSTypedArrayObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(TextDecoderBuiltins.class)
public final class TextDecoderBuiltinsFactory {
    /**
     * Resolved once for the whole factory; DecodeBufferSliceNodeGen uses it to create a dispatched
     * interop library the first time it meets an Interop buffer.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Constructor node: argument 0 is the new target, argument 1 the encoding and argument 2 the
     * options. State bit 0 marks the no-argument case, and bit 1 marks the general case, whose six
     * helper nodes live together in one ConstructData child.
     */
    @GeneratedBy(TextDecoderBuiltins.ConstructorNode.class)
    public static final class ConstructorNodeGen extends TextDecoderBuiltins.ConstructorNode {
        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;
        /**
         * Specialization bits. It is read once per call and compiled as a constant, so any change
         * to it must be preceded by invalidating compiled code.
         */
        @CompilerDirectives.CompilationFinal private int state;
        /**
         * Stays null until the general specialization is first taken. It is published only after
         * all six helper fields of the holder are set.
         */
        @Child private ConstructData construct_cache;

        private ConstructorNodeGen(JSContext context, JSBuiltin builtin, boolean construct,
                                   JavaScriptNode[] arguments_) {
            super(context, builtin, construct);
            // Entries beyond the length of the given array are stored as null. For example, a
            // two-element array leaves arguments2_ null.
            this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
            this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
            this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a fresh array in the fixed order new target, encoding, options, including
            // any null slots.
            return new JavaScriptNode[] { arguments0_, arguments1_, arguments2_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Copies the field once so that every guard in this call tests the same bit set, even
            // if another call specializes meanwhile.
            int state_ = state;
            // All three children are evaluated before any guard, so their side effects happen left
            // to right, whichever specialization then runs.
            Object newTargetObj = arguments0_.execute(frameValue);
            Object encodingObj = arguments1_.execute(frameValue);
            Object optionsObj = arguments2_.execute(frameValue);
            // A state of 0 means nothing is active yet. A new target that is not a JSDynamicObject
            // also falls through, and executeAndSpecialize then throws for it.
            if (state_ != 0 && newTargetObj instanceof JSDynamicObject) {
                JSDynamicObject castNewTarget_ = (JSDynamicObject) newTargetObj;
                // bit 0: no encoding and no options given
                if ((state_ & 0b1) != 0
                                && JSGuards.isUndefined(encodingObj) && JSGuards.isUndefined(optionsObj)) {
                    return constructNoArgs(castNewTarget_, encodingObj, optionsObj);
                }
                // bit 1: general construction with cached conversion nodes
                if ((state_ & 0b10) != 0) {
                    ConstructData s1_ = this.construct_cache;
                    // The bit is set only after the holder is stored, but the null check keeps a
                    // racing reader from dereferencing a holder that is not yet visible.
                    if (s1_ != null) {
                        return construct(castNewTarget_, encodingObj, optionsObj, s1_.toStringNode_,
                                        s1_.equalNode_, s1_.trimWhitespaceNode_, s1_.toJavaStringNode_,
                                        s1_.isNullOrUndefinedNode_, s1_.isObjectNode_);
                    }
                }
            }
            // The state is about to change, so the compiled code that assumed the old bits is
            // discarded before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(newTargetObj, encodingObj, optionsObj);
        }

        /**
         * Chooses and activates a specialization for arguments that no active one accepted. It
         * returns the constructed object or throws if the new target is not a JSDynamicObject.
         */
        private JSObject executeAndSpecialize(Object newTargetObj, Object encodingObj, Object optionsObj) {
            int state_ = state;
            if (newTargetObj instanceof JSDynamicObject) {
                JSDynamicObject newTargetObj_ = (JSDynamicObject) newTargetObj;
                // The no-argument case is picked only while the general bit is clear. Example: new
                // TextDecoder() sets state 1; new TextDecoder('utf-8') then moves it to 2; a later
                // new TextDecoder() also goes through construct.
                if ((state_ & 0b10) == 0 && JSGuards.isUndefined(encodingObj) && JSGuards.isUndefined(optionsObj)) {
                    this.state = state_ = state_ | 0b1;
                    return constructNoArgs(newTargetObj_, encodingObj, optionsObj);
                } else {
                    {
                        // The holder is adopted as a child of this node, and each helper is
                        // inserted into the holder so that it becomes the holder's child, not this
                        // node's.
                        ConstructData s1_ = insert(new ConstructData());
                        s1_.toStringNode_ = s1_.insert((JSToStringNode.create()));
                        // Each helper factory must yield a non-null node, because a null cache
                        // field is how the node tells that the specialization is not initialized.
                        Objects.requireNonNull(s1_.toStringNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s1_.equalNode_ = s1_.insert((TruffleString.EqualNode.create()));
                        Objects.requireNonNull(s1_.equalNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s1_.trimWhitespaceNode_ = s1_.insert((JSTrimWhitespaceNode.create()));
                        Objects.requireNonNull(s1_.trimWhitespaceNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s1_.toJavaStringNode_ = s1_.insert((TruffleString.ToJavaStringNode.create()));
                        Objects.requireNonNull(s1_.toJavaStringNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s1_.isNullOrUndefinedNode_ = s1_.insert((JSIsNullOrUndefinedNode.create()));
                        Objects.requireNonNull(s1_.isNullOrUndefinedNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s1_.isObjectNode_ = s1_.insert((IsObjectNode.create()));
                        Objects.requireNonNull(s1_.isObjectNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        // Orders the six helper stores before the holder reference becomes
                        // visible, so a thread that sees construct_cache also sees its filled
                        // fields.
                        VarHandle.storeStoreFence();
                        this.construct_cache = s1_;
                        // the general specialization replaces the no-argument one
                        this.state = state_ = state_ & 0xfffffffe | 0b10;
                        return construct(newTargetObj_, encodingObj, optionsObj, s1_.toStringNode_, s1_.equalNode_, s1_.trimWhitespaceNode_, s1_.toJavaStringNode_, s1_.isNullOrUndefinedNode_, s1_.isObjectNode_);
                    }
                }
            }
            // Reached only when the new target is not a JSDynamicObject. The exception carries the
            // three child nodes and the values they produced.
            throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0_, this.arguments1_, this.arguments2_ }, newTargetObj, encodingObj, optionsObj);
        }

        /**
         * Factory used by the builtin table. It always returns a new node and never a default
         * value.
         */
        @NeverDefault
        public static TextDecoderBuiltins.ConstructorNode create(JSContext context, JSBuiltin builtin, boolean construct,
                                                                 JavaScriptNode[] arguments) {
            return new ConstructorNodeGen(context, builtin, construct, arguments);
        }

        /**
         * Holder node that keeps the general construct path's six helper nodes under one child
         * field. DenyReplace stops node rewriting from replacing it.
         */
        @GeneratedBy(TextDecoderBuiltins.ConstructorNode.class)
        @DenyReplace
        private static final class ConstructData extends Node implements DSLSupport.SpecializationDataNode {
            @Child JSToStringNode toStringNode_;
            @Child TruffleString.EqualNode equalNode_;
            @Child JSTrimWhitespaceNode trimWhitespaceNode_;
            @Child TruffleString.ToJavaStringNode toJavaStringNode_;
            @Child JSIsNullOrUndefinedNode isNullOrUndefinedNode_;
            @Child IsObjectNode isObjectNode_;

            ConstructData() {}
        }
    }

    /**
     * Getter node for a TextDecoder property chosen by op. Bit 0 handles a real
     * JSTextDecoderObject receiver, and bit 1 handles any other receiver by reporting it as
     * incompatible.
     */
    @GeneratedBy(TextDecoderBuiltins.GetterNode.class)
    public static final class GetterNodeGen extends TextDecoderBuiltins.GetterNode {
        @Child private JavaScriptNode arguments0_;
        @CompilerDirectives.CompilationFinal private int state;

        private GetterNodeGen(JSContext context, JSBuiltin builtin, TextDecoderBuiltins.TextDecoderPrototype op,
                              JavaScriptNode[] arguments_) {
            super(context, builtin, op);
            // As in the constructor node, an empty or null argument array leaves arguments0_ null.
            this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once so that both guards below agree on the active bits.
            int state_ = state;
            Object argument0Value = arguments0_.execute(frameValue);
            if (state_ != 0) {
                // Fast path for a decoder receiver. get reads the property selected by op.
                if ((state_ & 0b1) != 0
                                && argument0Value instanceof JSTextDecoderObject) {
                    JSTextDecoderObject argument0Value_ = (JSTextDecoderObject) argument0Value;
                    return get(argument0Value_);
                }
                // A receiver reaches the incompatible case only if no inactive decoder
                // specialization could claim it; see fallbackGuard_.
                if ((state_ & 0b10) != 0
                                && fallbackGuard_(state_, argument0Value)) {
                    return incompatibleReceiver(argument0Value);
                }
            }
            // No active case fits, so compiled code is invalidated before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        /**
         * Both bits can end up set. A decoder receiver followed by a plain object gives state
         * 0b11, and both paths then stay in compiled code.
         */
        private Object executeAndSpecialize(Object argument0Value) {
            int state_ = state;
            if (argument0Value instanceof JSTextDecoderObject) {
                JSTextDecoderObject argument0Value_ = (JSTextDecoderObject) argument0Value;
                this.state = state_ = state_ | 0b1;
                return get(argument0Value_);
            } else {
                this.state = state_ = state_ | 0b10;
                return incompatibleReceiver(argument0Value);
            }
        }

        // the fallback applies unless the receiver would match a specialization not yet active
        private boolean fallbackGuard_(int state_, Object argument0Value) {
            // Example: with state 0b10 (only the fallback active), a decoder receiver makes this
            // return false, so execute specializes and adds bit 0 instead of wrongly reporting an
            // incompatible receiver.
            if ((state_ & 0b1) == 0 && argument0Value instanceof JSTextDecoderObject) {
                return false;
            }
            return true;
        }

        /**
         * Factory used by the builtin table; op is passed through to the getter's superclass.
         */
        @NeverDefault
        public static TextDecoderBuiltins.GetterNode create(JSContext context, JSBuiltin builtin,
                                                            TextDecoderBuiltins.TextDecoderPrototype op,
                                                            JavaScriptNode[] arguments) {
            return new GetterNodeGen(context, builtin, op, arguments);
        }
    }

    /**
     * Decode node: argument 0 is the receiver, argument 1 the input and argument 2 the options.
     * Bits 5 to 13 of state_0_ are lent to the inlined typed-array length node, and bits 14 to 17
     * to the inlined array-buffer length node.
     */
    @GeneratedBy(TextDecoderBuiltins.DecodeNode.class)
    public static final class DecodeNodeGen extends TextDecoderBuiltins.DecodeNode {
        /**
         * Field handle over state_0_. Its sub-updaters let inlined nodes keep their own state in
         * bit ranges of the same int.
         */
        private static final InlineSupport.StateField STATE_0_DecodeNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(),
                "state_0_");
        /**
         * Shared static node object whose per-instance state lives in this node: bits 14 to 17 of
         * state_0_ (subUpdater start 14, length 4) plus the arrayBuffer_ reference field.
         */
        private static final ArrayBufferByteLengthNode INLINED_ARRAY_BUFFER_ARRAY_BUFFER_BYTE_LENGTH_ = ArrayBufferByteLengthNodeGen.inline(
                InlineSupport.InlineTarget.create(ArrayBufferByteLengthNode.class,
                        DecodeNodeGen.STATE_0_DecodeNode_UPDATER.subUpdater(14, 4)
                        , InlineSupport.ReferenceField.create(MethodHandles.lookup(), "arrayBuffer_arrayBufferByteLengthNode__field1_",
                                Node.class)));
        /**
         * Like the array-buffer node, but it takes bits 5 to 13 (start 5, length 9) and two
         * reference fields, so the two inlined ranges do not overlap each other or bits 0 to 4.
         */
        private static final ArrayBufferViewGetByteLengthNode INLINED_TYPED_ARRAY_GET_TYPED_ARRAY_BYTE_LENGTH_ = ArrayBufferViewGetByteLengthNodeGen.inline(
                InlineSupport.InlineTarget.create(ArrayBufferViewGetByteLengthNode.class,
                        DecodeNodeGen.STATE_0_DecodeNode_UPDATER.subUpdater(5, 9)
                        , InlineSupport.ReferenceField.create(MethodHandles.lookup(), "typedArray_getTypedArrayByteLengthNode__field1_",
                                Object.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "typedArray_getTypedArrayByteLengthNode__field2_",
                                Node.class)));
        @Node.Child private JavaScriptNode arguments0_;
        @Node.Child private JavaScriptNode arguments1_;
        @Node.Child private JavaScriptNode arguments2_;
        /**
         * Written through the updaters as well as directly, so it is marked as accessed by unsafe
         * field access.
         */
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * One slice decoder is shared by all four input specializations. Whichever of them runs
         * first creates it, and the others reuse it.
         */
        @Node.Child private TextDecoderBuiltins.DecodeBufferSlice decodeBufferSlice;
        /**
         * Storage for the inlined typed-array length node; only that node reads or writes these
         * two fields.
         */
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private Object typedArray_getTypedArrayByteLengthNode__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node typedArray_getTypedArrayByteLengthNode__field2_;
        /**
         * Only the data view specialization creates and uses this length node.
         */
        @Child private GetViewByteLengthNode dataView_getViewByteLengthNode_;
        /**
         * Storage for the inlined array-buffer length node.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Node arrayBuffer_arrayBufferByteLengthNode__field1_;

        private DecodeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments_) {
            super(context, builtin);
            this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
            this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
            this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_, arguments1_, arguments2_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once so that the nested guards below all test the same bits.
            int state_ = state_0_;
            Object arg0Object = arguments0_.execute(frameValue);
            Object arg1Object = arguments1_.execute(frameValue);
            Object arg2Object = arguments2_.execute(frameValue);
            // bits 0..3: typed array, data view, array buffer, undefined input; bit 4: incompatible receiver
            if ((state_ & 0b11111) != 0) {
                // The receiver type is checked once for all four decoder specializations (bits 0
                // to 3) before the input type is tested.
                if ((state_ & 0b1111) != 0
                                && arg0Object instanceof JSTextDecoderObject) {
                    JSTextDecoderObject arg0Object_ = (JSTextDecoderObject) arg0Object;
                    if ((state_ & 0b1) != 0
                                    && arg1Object instanceof JSTypedArrayObject) {
                        JSTypedArrayObject arg1Object_ = (JSTypedArrayObject) arg1Object;
                        // Bit 0 is set only after decodeBufferSlice is stored, but the null check
                        // still keeps a racing reader from using an unset field.
                        TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                        if (decodeBufferSliceNode_ != null) {
                            // The inlined length node is a static object; the state it keeps for
                            // this call site is in this node's bits 5 to 13 and its two reference
                            // fields.
                            return doTypedArray(arg0Object_, arg1Object_, arg2Object, decodeBufferSliceNode_, INLINED_TYPED_ARRAY_GET_TYPED_ARRAY_BYTE_LENGTH_);
                        }
                    }
                    if ((state_ & 0b10) != 0
                                    && arg1Object instanceof JSDataViewObject) {
                        JSDataViewObject arg1Object_ = (JSDataViewObject) arg1Object;
                        TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                        if (decodeBufferSliceNode_ != null) {
                            // Both the shared slice decoder and the data-view length node must be
                            // visible before this case can run in compiled code.
                            GetViewByteLengthNode getViewByteLengthNode = this.dataView_getViewByteLengthNode_;
                            if (getViewByteLengthNode != null) {
                                return doDataView(arg0Object_, arg1Object_, arg2Object, decodeBufferSliceNode_, getViewByteLengthNode);
                            }
                        }
                    }
                    if ((state_ & 0b100) != 0
                                    && arg1Object instanceof JSArrayBufferObject) {
                        JSArrayBufferObject arg1Object_ = (JSArrayBufferObject) arg1Object;
                        TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                        if (decodeBufferSliceNode_ != null) {
                            return doArrayBuffer(arg0Object_, arg1Object_, arg2Object, decodeBufferSliceNode_, INLINED_ARRAY_BUFFER_ARRAY_BUFFER_BYTE_LENGTH_);
                        }
                    }
                    // An undefined input needs no byte length, so doEmpty gets only the slice
                    // decoder.
                    if ((state_ & 0b1000) != 0
                                    && JSGuards.isUndefined(arg1Object)) {
                        TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                        if (decodeBufferSliceNode_ != null) {
                            return doEmpty(arg0Object_, arg1Object, arg2Object, decodeBufferSliceNode_);
                        }
                    }
                }
                // Bit 4 is the incompatible-receiver case. It also catches decoder calls whose
                // input type matches none of the four cases.
                if ((state_ & 0b10000) != 0
                                && fallbackGuard_(state_, arg0Object, arg1Object, arg2Object)) {
                    return incompatibleReceiver(arg0Object, arg1Object, arg2Object);
                }
            }
            // No active case accepted the arguments, so compiled code is invalidated before a new
            // bit is added.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Object, arg1Object, arg2Object);
        }

        /**
         * Tests typed array, data view, array buffer, then undefined, and the first match wins.
         * Every other argument pair sets bit 4 and is reported as an incompatible receiver, not
         * thrown as unsupported.
         */
        private TruffleString executeAndSpecialize(Object arg0Object, Object arg1Object, Object arg2Object) {
            int state_ = state_0_;
            if (arg0Object instanceof JSTextDecoderObject) {
                JSTextDecoderObject arg0Object_ = (JSTextDecoderObject) arg0Object;
                if (arg1Object instanceof JSTypedArrayObject) {
                    JSTypedArrayObject arg1Object_ = (JSTypedArrayObject) arg1Object;
                    TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                    // The shared slice decoder is created lazily by whichever of the four cases
                    // specializes first.
                    if (decodeBufferSliceNode_ == null) {
                        decodeBufferSliceNode_ = this.insert(DecodeBufferSliceNodeGen.create());
                        // A null from the factory would look like the uninitialized state, so it
                        // is rejected.
                        if (decodeBufferSliceNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    {
                        // Stores the node only if the field is still empty, so a node already in
                        // place is kept and later cases share it.
                        if (this.decodeBufferSlice == null) {
                            VarHandle.storeStoreFence();
                            this.decodeBufferSlice = (decodeBufferSliceNode_);
                        }
                    }
                    this.state_0_ = state_ = state_ | 0b1;
                    return doTypedArray(arg0Object_, arg1Object_, arg2Object, decodeBufferSliceNode_, INLINED_TYPED_ARRAY_GET_TYPED_ARRAY_BYTE_LENGTH_);
                } else if (arg1Object instanceof JSDataViewObject) {
                    JSDataViewObject arg1Object_ = (JSDataViewObject) arg1Object;
                    TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                    if (decodeBufferSliceNode_ == null) {
                        decodeBufferSliceNode_ = this.insert(DecodeBufferSliceNodeGen.create());
                        if (decodeBufferSliceNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    {
                        if (this.decodeBufferSlice == null) {
                            VarHandle.storeStoreFence();
                            this.decodeBufferSlice = (decodeBufferSliceNode_);
                        }
                    }
                    // The data view case inserts its own length node when it is activated, and it
                    // is stored before bit 1 is set.
                    GetViewByteLengthNode getViewByteLengthNode = this.insert((GetViewByteLengthNode.create()));
                    Objects.requireNonNull(getViewByteLengthNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    // Orders the length node's construction before its reference is published.
                    VarHandle.storeStoreFence();
                    this.dataView_getViewByteLengthNode_ = (getViewByteLengthNode);
                    this.state_0_ = state_ = state_ | 0b10;
                    return doDataView(arg0Object_, arg1Object_, arg2Object, decodeBufferSliceNode_, getViewByteLengthNode);
                } else if (arg1Object instanceof JSArrayBufferObject) {
                    JSArrayBufferObject arg1Object_ = (JSArrayBufferObject) arg1Object;
                    TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                    if (decodeBufferSliceNode_ == null) {
                        decodeBufferSliceNode_ = this.insert(DecodeBufferSliceNodeGen.create());
                        if (decodeBufferSliceNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    {
                        if (this.decodeBufferSlice == null) {
                            VarHandle.storeStoreFence();
                            this.decodeBufferSlice = (decodeBufferSliceNode_);
                        }
                    }
                    // Example: a first decode(arrayBuffer) call on a fresh node moves state_0_
                    // from 0 to 0b100, and later ArrayBuffer calls run in execute without
                    // specializing.
                    this.state_0_ = state_ = state_ | 0b100;
                    return doArrayBuffer(arg0Object_, arg1Object_, arg2Object, decodeBufferSliceNode_, INLINED_ARRAY_BUFFER_ARRAY_BUFFER_BYTE_LENGTH_);
                } else if (JSGuards.isUndefined(arg1Object)) {
                    TextDecoderBuiltins.DecodeBufferSlice decodeBufferSliceNode_ = this.decodeBufferSlice;
                    if (decodeBufferSliceNode_ == null) {
                        decodeBufferSliceNode_ = this.insert(DecodeBufferSliceNodeGen.create());
                        if (decodeBufferSliceNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    {
                        if (this.decodeBufferSlice == null) {
                            VarHandle.storeStoreFence();
                            this.decodeBufferSlice = (decodeBufferSliceNode_);
                        }
                    }
                    // Undefined input, as in decode(), selects bit 3.
                    this.state_0_ = state_ = state_ | 0b1000;
                    return doEmpty(arg0Object_, arg1Object, arg2Object, decodeBufferSliceNode_);
                }
            }
            // Reached for a non-decoder receiver, or for a decoder given an input such as a string
            // or number. Example: decoder.decode("abc") adds 0b10000.
            this.state_0_ = state_ = state_ | 0b10000;
            return incompatibleReceiver(arg0Object, arg1Object, arg2Object);
        }

        // the fallback applies unless the arguments would match a specialization not yet active
        private boolean fallbackGuard_(int state_, Object arg0Object, Object arg1Object, Object arg2Object) {
            // Returns false whenever an inactive specialization from bits 0 to 3 would accept the
            // arguments. Example: with state 0b10000 and a decoder plus a DataView, it returns
            // false, so bit 1 gets activated instead of the error path.
            if ((state_ & 0b1) == 0
                            && arg0Object instanceof JSTextDecoderObject && arg1Object instanceof JSTypedArrayObject) {
                return false;
            }
            if ((state_ & 0b10) == 0
                            && arg0Object instanceof JSTextDecoderObject && arg1Object instanceof JSDataViewObject) {
                return false;
            }
            if ((state_ & 0b100) == 0
                            && arg0Object instanceof JSTextDecoderObject && arg1Object instanceof JSArrayBufferObject) {
                return false;
            }
            if ((state_ & 0b1000) == 0
                            && arg0Object instanceof JSTextDecoderObject && JSGuards.isUndefined(arg1Object)) {
                return false;
            }
            return true;
        }

        /**
         * Factory used by the builtin table.
         */
        @NeverDefault
        public static TextDecoderBuiltins.DecodeNode create(JSContext context, JSBuiltin builtin,
                                                            JavaScriptNode[] arguments) {
            return new DecodeNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Decodes byte ranges of an array buffer for a decoder. It specializes on the buffer's
     * concrete kind, Heap, Direct, Shared or Interop, in bits 0 to 3, and bit 4 is lent to the
     * inlined UTF-16 branch profile.
     */
    @GeneratedBy(TextDecoderBuiltins.DecodeBufferSlice.class)
    public static final class DecodeBufferSliceNodeGen extends TextDecoderBuiltins.DecodeBufferSlice {
        /**
         * Field handle over state_0_ used to carve out the branch profile's bit.
         */
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(),
                "state_0_");
        /**
         * Created only when an Interop buffer is first seen; the other three cases never read it.
         */
        @Child private InteropLibrary decodeInterop_interop;
        @InlineSupport.UnsafeAccessedField @CompilerDirectives.CompilationFinal private int state_0_;

        /**
         * Single-bit profile stored in bit 4 of state_0_ (subUpdater start 4, length 1). It is
         * passed to every buffer specialization.
         */
        private static final InlinedBranchProfile INLINED_UTF16BRANCH_ = InlinedBranchProfile.inline(
                InlineSupport.InlineTarget.create(InlinedBranchProfile.class,
                        DecodeBufferSliceNodeGen.STATE_0_UPDATER.subUpdater(4, 1)));

        /**
         * Instances come only from create.
         */
        private DecodeBufferSliceNodeGen() {
        }

        @Override
        public TruffleString execute(JSTextDecoderObject decoder, JSArrayBufferObject buffer, int bufferByteLength, int byteOffset, boolean stream) {
            // Read once so that the four buffer guards test one consistent bit set.
            int state_ = state_0_;
            // bits 0..3: heap, direct, shared and interop buffers
            if ((state_ & 0b1111) != 0) {
                if ((state_ & 0b1) != 0
                                && buffer instanceof JSArrayBufferObject.Heap) {
                    JSArrayBufferObject.Heap buffer_ = (JSArrayBufferObject.Heap) buffer;
                    // The byte length and offset are passed unchanged; the caller has already
                    // derived them from its view or buffer.
                    return doArrayBufferHeap(decoder, buffer_, bufferByteLength, byteOffset, stream, INLINED_UTF16BRANCH_);
                }
                if ((state_ & 0b10) != 0
                                && buffer instanceof JSArrayBufferObject.Direct) {
                    JSArrayBufferObject.Direct buffer_ = (JSArrayBufferObject.Direct) buffer;
                    return doArrayBufferDirect(decoder, buffer_, bufferByteLength, byteOffset, stream, INLINED_UTF16BRANCH_);
                }
                if ((state_ & 0b100) != 0
                                && buffer instanceof JSArrayBufferObject.Shared) {
                    JSArrayBufferObject.Shared buffer_ = (JSArrayBufferObject.Shared) buffer;
                    return doArrayBufferShared(decoder, buffer_, bufferByteLength, byteOffset, stream, INLINED_UTF16BRANCH_);
                }
                if ((state_ & 0b1000) != 0
                                && buffer instanceof JSArrayBufferObject.Interop) {
                    JSArrayBufferObject.Interop buffer_ = (JSArrayBufferObject.Interop) buffer;
                    // The interop library is published before bit 3, and the null check protects a
                    // reader that sees the bit but not yet the field.
                    InteropLibrary decoderInterop = this.decodeInterop_interop;
                    if (decoderInterop != null) {
                        return doArrayBufferInterop(decoder, buffer_, bufferByteLength, byteOffset, stream, decoderInterop, INLINED_UTF16BRANCH_);
                    }
                }
            }
            // No active case matched this buffer kind, so compiled code is invalidated before
            // specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(decoder, buffer, bufferByteLength, byteOffset, stream);
        }

        /**
         * Checks Heap, Direct, Shared, then Interop, and the first match sets its bit and runs.
         * Several bits can be active at once when one call site sees different buffer kinds.
         */
        private TruffleString executeAndSpecialize(JSTextDecoderObject decoder, JSArrayBufferObject buffer, int bufferByteLength, int byteOffset, boolean stream) {
            int state_ = state_0_;
            if (buffer instanceof JSArrayBufferObject.Heap) {
                JSArrayBufferObject.Heap buffer_ = (JSArrayBufferObject.Heap) buffer;
                this.state_0_ = state_ = state_ | 0b1;
                return doArrayBufferHeap(decoder, buffer_, bufferByteLength, byteOffset, stream, INLINED_UTF16BRANCH_);
            } else if (buffer instanceof JSArrayBufferObject.Direct) {
                JSArrayBufferObject.Direct buffer_ = (JSArrayBufferObject.Direct) buffer;
                this.state_0_ = state_ = state_ | 0b10;
                return doArrayBufferDirect(decoder, buffer_, bufferByteLength, byteOffset, stream, INLINED_UTF16BRANCH_);
            } else if (buffer instanceof JSArrayBufferObject.Shared) {
                JSArrayBufferObject.Shared buffer_ = (JSArrayBufferObject.Shared) buffer;
                this.state_0_ = state_ = state_ | 0b100;
                return doArrayBufferShared(decoder, buffer_, bufferByteLength, byteOffset, stream, INLINED_UTF16BRANCH_);
            } else if (buffer instanceof JSArrayBufferObject.Interop) {
                JSArrayBufferObject.Interop buffer_ = (JSArrayBufferObject.Interop) buffer;
                // A dispatched library that can cache up to 5 receiver kinds, inserted so that it
                // is adopted as this node's child.
                InteropLibrary decoderInterop = this.insert((TextDecoderBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(decoderInterop, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                {
                    // Orders the library's construction before its reference becomes visible
                    // through decodeInterop_interop.
                    VarHandle.storeStoreFence();
                    this.decodeInterop_interop = (decoderInterop);
                }
                this.state_0_ = state_ = state_ | 0b1000;
                return doArrayBufferInterop(decoder, buffer_, bufferByteLength, byteOffset, stream, decoderInterop, INLINED_UTF16BRANCH_);
            }
            // A buffer of none of the four kinds is unsupported. The node array is null because
            // the arguments arrive as parameters, not from child nodes.
            throw new UnsupportedSpecializationException(this, null, decoder, buffer, bufferByteLength, byteOffset, stream);
        }

        /**
         * Factory used by DecodeNodeGen when its first input specialization is activated.
         */
        @NeverDefault
        public static TextDecoderBuiltins.DecodeBufferSlice create() {
            return new DecodeBufferSliceNodeGen();
        }
    }
}
