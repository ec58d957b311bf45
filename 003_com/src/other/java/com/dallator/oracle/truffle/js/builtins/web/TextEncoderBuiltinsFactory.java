/*
 * Implements nodes for a text encoder's JavaScript built-ins: a constructor, an encoding getter,
 * encode and encodeInto, plus a helper that writes UTF-8 bytes into a typed array's buffer. Each
 * node first evaluates its argument child nodes. It then checks a bit set in state_0_ that records
 * which specializations have run, and a fast path runs the first active case whose type checks
 * match. When none match, execution drops to the interpreter and invalidates compiled code, and
 * executeAndSpecialize picks a case, sets its bit, builds any cached child nodes and runs it.
 * EncodeIntoNodeGen hands Uint8Array string calls to UTF8EncodeIntoNodeGen, which specializes
 * again on the kind of buffer behind the typed array.
 */
package com.dallator.oracle.truffle.js.builtins.web;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.array.ArrayBufferViewGetByteLengthNode;
import com.dallator.oracle.truffle.js.nodes.array.ArrayBufferViewGetByteLengthNodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.array.TypedArrayFactory;
import com.dallator.oracle.truffle.js.runtime.builtins.JSArrayBuffer;
import com.dallator.oracle.truffle.js.runtime.builtins.JSTypedArrayObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Groups the node classes and holds no state of its own beyond the shared interop library factory.
 */
@GeneratedBy(TextEncoderBuiltins.class)
public final class TextEncoderBuiltinsFactory {

    /**
     * Resolved once when the class loads and used by UTF8EncodeIntoNodeGen to create dispatched
     * interop libraries for interop-backed buffers.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Has one specialization: construct runs only for a JSDynamicObject argument.
     */
    @GeneratedBy(TextEncoderBuiltins.ConstructorNode.class)
    public static final class ConstructorNodeGen extends TextEncoderBuiltins.ConstructorNode {

        /**
         * Evaluated on every call; its value is what construct receives.
         */
        @Child private JavaScriptNode argument0_;
        /**
         * Bit 0 is set once construct(JSDynamicObject) has run; being compilation-final, compiled
         * code folds it as a constant, so any change must follow
         * transferToInterpreterAndInvalidate.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private ConstructorNodeGen(JSContext context, JSBuiltin builtin, boolean constructor, JavaScriptNode[] arguments) {
            super(context, builtin, constructor);
            // A null or empty arguments array leaves the child null rather than failing here.
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a fresh array on each call, holding the single child node as it is, null
            // included.
            return new JavaScriptNode[] { argument0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // State is read once into a local so every check in this call sees one consistent
            // value.
            int state_ = state_0_;
            // The child is evaluated before the state check, so its effects happen whichever path
            // then runs.
            Object argument0Value = argument0_.execute(frameValue);
            if ((state_ & 0b1) != 0 /* is-active construct(JSDynamicObject) */ && argument0Value instanceof JSDynamicObject) {
                return this.construct((JSDynamicObject) argument0Value);
            }
            // Compiled code assumed the earlier state; invalidating it before the slow path lets a
            // new bit be folded in when it is compiled again.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return this.executeAndSpecialize(argument0Value);
        }

        private JSObject executeAndSpecialize(Object argument0Value) {
            int state_ = state_0_;
            if (argument0Value instanceof JSDynamicObject) {
                // The bit is stored before construct runs, so the next JSDynamicObject argument
                // takes the fast path.
                this.state_0_ = state_ = state_ | 0b1 /* add construct(JSDynamicObject) */;
                return this.construct((JSDynamicObject) argument0Value);
            }
            // No bit is set here, so each later value that is not a JSDynamicObject comes back to
            // this line and throws again; the exception names argument0_ and the value that
            // failed.
            throw new UnsupportedSpecializationException(this, new Node[] { argument0_ }, argument0Value);
        }

        @NeverDefault
        public static TextEncoderBuiltins.ConstructorNode create(JSContext context, JSBuiltin builtin, boolean constructor, JavaScriptNode[] arguments) {
            return new ConstructorNodeGen(context, builtin, constructor, arguments);
        }

    }

    /**
     * Reads the encoding of a text encoder object and sends any other receiver to
     * incompatibleReceiver; bit 0 is the encoding case and bit 1 the fallback.
     */
    @GeneratedBy(TextEncoderBuiltins.GetEncodingNode.class)
    public static final class GetEncodingNodeGen extends TextEncoderBuiltins.GetEncodingNode {

        @Child private JavaScriptNode argument0_;
        @CompilerDirectives.CompilationFinal private int state_0_;

        private GetEncodingNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            // The only child yields the receiver of the getter call.
            Object thisObjectValue = argument0_.execute(frameValue);
            // State zero means no call has run yet, so both checks are skipped and the node goes
            // straight to specializing.
            if (state_ != 0 /* is-active */) {
                if ((state_ & 0b1) != 0 /* is-active encoding(JSTextEncoderObject) */ && thisObjectValue instanceof JSTextEncoderObject) {
                    JSTextEncoderObject thisObj = (JSTextEncoderObject) thisObjectValue;
                    return TextEncoderBuiltins.GetEncodingNode.encoding(thisObj);
                }
                // The fallback guard keeps this path from taking a JSTextEncoderObject while the
                // encoding case is inactive, so such a receiver reaches executeAndSpecialize and
                // turns that case on.
                if ((state_ & 0b10) != 0 /* is-active incompatibleReceiver(Object) */ && fallbackGuard_(state_, thisObjectValue)) {
                    return incompatibleReceiver(thisObjectValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisObjectValue);
        }

        /**
         * Example: a first call with a text encoder object sets state to 0b01; a later call with a
         * plain object misses the fast path and adds 0b10, giving 0b11, after which both kinds of
         * receiver stay on the fast path.
         */
        private Object executeAndSpecialize(Object thisObjectValue) {
            int state_ = state_0_;
            if (thisObjectValue instanceof JSTextEncoderObject) {
                JSTextEncoderObject thisObj = (JSTextEncoderObject) thisObjectValue;
                this.state_0_ = state_ = state_ | 0b1 /* add encoding(JSTextEncoderObject) */;
                return TextEncoderBuiltins.GetEncodingNode.encoding(thisObj);
            }
            // Every receiver that is not a JSTextEncoderObject lands here, null and primitives
            // included, since nothing else is checked.
            this.state_0_ = state_ = state_ | 0b10 /* add incompatibleReceiver(Object) */;
            return incompatibleReceiver(thisObjectValue);
        }

        /**
         * Returns false only when the receiver is a JSTextEncoderObject and bit 0 is clear; with
         * bit 0 set, such a receiver was already handled by the check before this one in execute.
         */
        private boolean fallbackGuard_(int state, Object thisObjectValue) {
            if (((state & 0b1) == 0 /* is-not encoding(JSTextEncoderObject) */) && thisObjectValue instanceof JSTextEncoderObject) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static TextEncoderBuiltins.GetEncodingNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new GetEncodingNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Encodes an input with an encoder receiver: bit 0 takes a TruffleString input directly, bit 1
     * first converts any other input through a cached JSToStringNode, and bit 2 handles receivers
     * that are not text encoders.
     */
    @GeneratedBy(TextEncoderBuiltins.EncodeNode.class)
    public static final class EncodeNodeGen extends TextEncoderBuiltins.EncodeNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Null until doOther is first specialized; execute checks it for null because the field
         * and the state bit are written as separate steps.
         */
        @Child private JSToStringNode otherToStringNode_;

        private EncodeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.argument1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object thisObjectValue = argument0_.execute(frameValue);
            Object inputValue = argument1_.execute(frameValue);
            if (state_ != 0 /* is-active */) {
                // One receiver type check covers both encoder cases; masking with 0b11 tests
                // whether either bit is set.
                if ((state_ & 0b11) != 0 /* is-active doString or doOther */ && thisObjectValue instanceof JSTextEncoderObject) {
                    JSTextEncoderObject thisObj = (JSTextEncoderObject) thisObjectValue;
                    if ((state_ & 0b1) != 0 /* is-active doString(JSTextEncoderObject, TruffleString) */ && inputValue instanceof TruffleString) {
                        TruffleString input = (TruffleString) inputValue;
                        return doString(thisObj, input);
                    }
                    // doOther takes any input, so once this bit is set, encoder receivers no
                    // longer reach the slow path.
                    if ((state_ & 0b10) != 0 /* is-active doOther(JSTextEncoderObject, Object, JSToStringNode) */) {
                        JSToStringNode otherToStringNode = this.otherToStringNode_;
                        if (otherToStringNode != null) {
                            return doOther(thisObj, inputValue, otherToStringNode);
                        }
                    }
                }
                // Example: after one string call the state is 0b001; a number input on an encoder
                // fails the string check, the guard returns false because bit 1 is clear, and
                // executeAndSpecialize adds doOther to make 0b011.
                if ((state_ & 0b100) != 0 /* is-active incompatibleReceiver(Object, Object) */ && fallbackGuard_(state_, thisObjectValue, inputValue)) {
                    return incompatibleReceiver(thisObjectValue, inputValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisObjectValue, inputValue);
        }

        private Object executeAndSpecialize(Object thisObjectValue, Object inputValue) {
            int state_ = state_0_;
            if (thisObjectValue instanceof JSTextEncoderObject) {
                JSTextEncoderObject thisObj = (JSTextEncoderObject) thisObjectValue;
                if (inputValue instanceof TruffleString) {
                    TruffleString input = (TruffleString) inputValue;
                    this.state_0_ = state_ = state_ | 0b1 /* add doString(JSTextEncoderObject, TruffleString) */;
                    return doString(thisObj, input);
                }
                // This conversion node comes from createUndefinedToEmpty, unlike the
                // JSToStringNode.create() used by the encodeInto fallback.
                JSToStringNode otherToStringNode = this.insert(JSToStringNode.createUndefinedToEmpty());
                // A null node is refused, since null is what marks the cache as not yet created.
                Objects.requireNonNull(otherToStringNode,
                        "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the writes so the inserted node is fully built before the field that
                // refers to it is stored, and that field before the state bit; a thread that reads
                // the field as non-null sees a complete node.
                VarHandle.storeStoreFence();
                this.otherToStringNode_ = otherToStringNode;
                this.state_0_ = state_ = state_ | 0b10 /* add doOther(JSTextEncoderObject, Object, JSToStringNode) */;
                return doOther(thisObj, inputValue, otherToStringNode);
            }
            // Reached for every receiver that is not a JSTextEncoderObject, whatever the input is.
            this.state_0_ = state_ = state_ | 0b100 /* add incompatibleReceiver(Object, Object) */;
            return incompatibleReceiver(thisObjectValue, inputValue);
        }

        /**
         * Returns false only for an encoder receiver while doOther is inactive; doString alone
         * does not cover such a receiver, since it also needs a TruffleString input.
         */
        private boolean fallbackGuard_(int state, Object thisObjectValue, Object inputValue) {
            if (((state & 0b10) == 0 /* is-not doOther(JSTextEncoderObject, Object, JSToStringNode) */) && thisObjectValue instanceof JSTextEncoderObject) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static TextEncoderBuiltins.EncodeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new EncodeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Handles encodeInto with receiver, source and destination values. Bit 0 takes a TruffleString
     * into a Uint8Array typed array, bit 1 (doValidate) takes every other source and destination
     * for an encoder receiver, and bit 2 handles other receivers; both encoder cases share one
     * UTF8EncodeIntoNode.
     */
    @GeneratedBy(TextEncoderBuiltins.EncodeIntoNode.class)
    public static final class EncodeIntoNodeGen extends TextEncoderBuiltins.EncodeIntoNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;
        @Child private JavaScriptNode argument2_;
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Shared by encodeInto and doValidate; whichever case specializes first inserts it, and
         * the other reuses it.
         */
        @Child private TextEncoderBuiltins.UTF8EncodeIntoNode utf8EncodeInto;
        /**
         * Null until doValidate is specialized.
         */
        @Child private JSToStringNode validateToStringNode_;

        private EncodeIntoNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.argument1_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            this.argument2_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0_, argument1_, argument2_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state_0_;
            Object thisObjectValue = argument0_.execute(frameValue);
            Object inputValue = argument1_.execute(frameValue);
            Object outputValue = argument2_.execute(frameValue);
            if (state_ != 0 /* is-active */) {
                if ((state_ & 0b11) != 0 /* is-active encodeInto or doValidate */ && thisObjectValue instanceof JSTextEncoderObject) {
                    JSTextEncoderObject thisObj = (JSTextEncoderObject) thisObjectValue;
                    if ((state_ & 0b1) != 0 /* is-active encodeInto(JSTextEncoderObject, TruffleString, JSTypedArrayObject, UTF8EncodeIntoNode) */ && inputValue instanceof TruffleString && outputValue instanceof JSTypedArrayObject) {
                        TruffleString input = (TruffleString) inputValue;
                        JSTypedArrayObject typedArray = (JSTypedArrayObject) outputValue;
                        TextEncoderBuiltins.UTF8EncodeIntoNode utf8EncodeIntoNode = this.utf8EncodeInto;
                        // The Uint8Array check is repeated on each call because the destination's
                        // factory can differ between calls; any other element type falls through
                        // to doValidate if active, or else to the slow path.
                        if (utf8EncodeIntoNode != null && (typedArray.getArrayType().getFactory() == TypedArrayFactory.Uint8Array)) {
                            return encodeInto(thisObj, input, typedArray, utf8EncodeIntoNode);
                        }
                    }
                    // doValidate needs both its string node and the shared UTF-8 node; if either
                    // is still null, the call goes to the slow path.
                    if ((state_ & 0b10) != 0 /* is-active doValidate(JSTextEncoderObject, Object, Object, JSToStringNode, UTF8EncodeIntoNode) */) {
                        JSToStringNode validateToStringNode = this.validateToStringNode_;
                        if (validateToStringNode != null) {
                            TextEncoderBuiltins.UTF8EncodeIntoNode utf8EncodeIntoNode = this.utf8EncodeInto;
                            if (utf8EncodeIntoNode != null) {
                                return doValidate(thisObj, inputValue, outputValue, validateToStringNode, utf8EncodeIntoNode);
                            }
                        }
                    }
                }
                // The guard keeps an encoder receiver off this path until doValidate is active, so
                // such receivers always end in an encoder case.
                if ((state_ & 0b100) != 0 /* is-active incompatibleReceiver(Object, Object, Object) */ && fallbackGuard_(state_, thisObjectValue, inputValue, outputValue)) {
                    return incompatibleReceiver(thisObjectValue, inputValue, outputValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(thisObjectValue, inputValue, outputValue);
        }

        private Object executeAndSpecialize(Object thisObjectValue, Object inputValue, Object outputValue) {
            int state_ = state_0_;
            if (thisObjectValue instanceof JSTextEncoderObject) {
                JSTextEncoderObject thisObj = (JSTextEncoderObject) thisObjectValue;
                // Example: a TruffleString source with a Uint8Array destination sets bit 0; the
                // same source with an Int8Array, or a non-string source, goes on to doValidate and
                // sets bit 1.
                if (inputValue instanceof TruffleString && outputValue instanceof JSTypedArrayObject
                        && (((JSTypedArrayObject) outputValue).getArrayType().getFactory() == TypedArrayFactory.Uint8Array)) {
                    TruffleString input = (TruffleString) inputValue;
                    JSTypedArrayObject typedArray = (JSTypedArrayObject) outputValue;
                    TextEncoderBuiltins.UTF8EncodeIntoNode utf8EncodeIntoNode = this.utf8EncodeInto;
                    // The shared node may already exist from an earlier doValidate specialization,
                    // so it is created only while the field is null.
                    if (utf8EncodeIntoNode == null) {
                        utf8EncodeIntoNode = this.insert((UTF8EncodeIntoNodeGen.create()));
                        if (utf8EncodeIntoNode == null) {
                            // A null here would read as the not-yet-created state on the next
                            // call, so it is refused with an exception.
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                        VarHandle.storeStoreFence();
                        this.utf8EncodeInto = utf8EncodeIntoNode;
                    }
                    this.state_0_ = state_ = state_ | 0b1 /* add encodeInto(JSTextEncoderObject, TruffleString, JSTypedArrayObject, UTF8EncodeIntoNode) */;
                    return encodeInto(thisObj, input, typedArray, utf8EncodeIntoNode);
                }
                // Once bit 1 is set below, encoder receivers are served on the fast path and do
                // not come back to insert another conversion node.
                JSToStringNode validateToStringNode = this.insert((JSToStringNode.create()));
                Objects.requireNonNull(validateToStringNode,
                        "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.validateToStringNode_ = validateToStringNode;
                // Reuses the node encodeInto may already have inserted, so both cases write
                // through the same child.
                TextEncoderBuiltins.UTF8EncodeIntoNode validateUtf8EncodeIntoNode = this.utf8EncodeInto;
                if (validateUtf8EncodeIntoNode == null) {
                    validateUtf8EncodeIntoNode = this.insert((UTF8EncodeIntoNodeGen.create()));
                    if (validateUtf8EncodeIntoNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    VarHandle.storeStoreFence();
                    this.utf8EncodeInto = validateUtf8EncodeIntoNode;
                }
                this.state_0_ = state_ = state_ | 0b10 /* add doValidate(JSTextEncoderObject, Object, Object, JSToStringNode, UTF8EncodeIntoNode) */;
                return doValidate(thisObj, inputValue, outputValue, validateToStringNode, validateUtf8EncodeIntoNode);
            }
            // Reached for every receiver other than a JSTextEncoderObject, whatever the source and
            // destination values.
            this.state_0_ = state_ = state_ | 0b100 /* add incompatibleReceiver(Object, Object, Object) */;
            return incompatibleReceiver(thisObjectValue, inputValue, outputValue);
        }

        /**
         * Same rule as in the encode node: false only for an encoder receiver while doValidate is
         * inactive.
         */
        private boolean fallbackGuard_(int state, Object thisObjectValue, Object inputValue, Object outputValue) {
            if (((state & 0b10) == 0 /* is-not doValidate(JSTextEncoderObject, Object, Object, JSToStringNode, UTF8EncodeIntoNode) */) && thisObjectValue instanceof JSTextEncoderObject) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static TextEncoderBuiltins.EncodeIntoNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new EncodeIntoNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Writes the UTF-8 encoding of a string into a typed array's buffer and returns a long from
     * one of three cases, chosen by buffer kind: heap, direct or shared, and interop. All three
     * cases receive the same inlined node that reports the typed array's byte length.
     */
    @GeneratedBy(TextEncoderBuiltins.UTF8EncodeIntoNode.class)
    public static final class UTF8EncodeIntoNodeGen extends TextEncoderBuiltins.UTF8EncodeIntoNode {

        /**
         * Gives the inlined byte length node access by method handle to part of this node's
         * state_0_ field.
         */
        private static final InlineSupport.StateField STATE_0_UTF8EncodeIntoNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * The inlined node uses state bits from bit 3 up through subUpdater(3, 9) and keeps its
         * other data in the two fields below, so one static instance serves every
         * UTF8EncodeIntoNodeGen.
         */
        private static final ArrayBufferViewGetByteLengthNode INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE = ArrayBufferViewGetByteLengthNodeGen.inline(InlineSupport.InlineTarget.create(ArrayBufferViewGetByteLengthNode.class, UTF8EncodeIntoNodeGen.STATE_0_UTF8EncodeIntoNode_UPDATER.subUpdater(3, 9), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getTypedArrayByteLengthNode_field1_", Object.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getTypedArrayByteLengthNode_field2_", Node.class)));

        /**
         * Bits 0 to 2 select this node's cases; the higher bits belong to the inlined byte length
         * node.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Storage owned by the inlined byte length node, reached only through the field handles
         * above.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private Object getTypedArrayByteLengthNode_field1_;
        @Child @InlineSupport.UnsafeAccessedField private Node getTypedArrayByteLengthNode_field2_;
        /**
         * Both interop libraries are built on the first interop-buffer call, asByteBufferInterop_
         * with a dispatch limit of 1 and bufferInterop_ with a limit of 5.
         */
        @Child private InteropLibrary asByteBufferInterop_;
        @Child private InteropLibrary bufferInterop_;

        private UTF8EncodeIntoNodeGen() {
        }

        @Override
        public long execute(TruffleString string, JSTypedArrayObject typedArray, int sourceOffset, int capacity) {
            int state_ = state_0_;
            // Only the low three bits are tested, since bits set by the inlined byte length node
            // do not mean that any case here is active.
            if ((state_ & 0b111) != 0 /* is-active */) {
                // Checks run in heap, direct or shared, then interop order, and the buffer kind is
                // read again from the typed array on every call.
                if ((state_ & 0b1) != 0 /* is-active doHeapBuffer(TruffleString, JSTypedArrayObject, int, int, ArrayBufferViewGetByteLengthNode) */ && JSArrayBuffer.isJSHeapArrayBuffer(typedArray.getArrayBuffer())) {
                    return doHeapBuffer(string, typedArray, sourceOffset, capacity, INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE);
                }
                if ((state_ & 0b10) != 0 /* is-active doDirectBuffer(TruffleString, JSTypedArrayObject, int, int, ArrayBufferViewGetByteLengthNode) */ && JSArrayBuffer.isJSDirectOrSharedArrayBuffer(typedArray.getArrayBuffer())) {
                    return doDirectBuffer(string, typedArray, sourceOffset, capacity, INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE);
                }
                // Both libraries must be present; the slow path writes them one after the other
                // before setting the bit.
                if ((state_ & 0b100) != 0 /* is-active doInteropBuffer(TruffleString, JSTypedArrayObject, int, int, ArrayBufferViewGetByteLengthNode, InteropLibrary, InteropLibrary) */) {
                    InteropLibrary asByteBufferInteropLibrary_ = this.asByteBufferInterop_;
                    if (asByteBufferInteropLibrary_ != null) {
                        InteropLibrary bufferInteropLibrary_ = this.bufferInterop_;
                        if (bufferInteropLibrary_ != null && JSArrayBuffer.isJSInteropArrayBuffer(typedArray.getArrayBuffer())) {
                            return doInteropBuffer(string, typedArray, sourceOffset, capacity, INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE, asByteBufferInteropLibrary_, bufferInteropLibrary_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(string, typedArray, sourceOffset, capacity);
        }

        /**
         * Example: a first call on a heap buffer sets bit 0; a later call on a direct buffer fails
         * the heap guard, comes here and adds bit 1, so the low bits read 0b011.
         */
        private long executeAndSpecialize(TruffleString string, JSTypedArrayObject typedArray, int sourceOffset, int capacity) {
            int state_ = state_0_;
            if (JSArrayBuffer.isJSHeapArrayBuffer(typedArray.getArrayBuffer())) {
                // state_ includes the inlined node's bits; OR-ing in one low bit leaves those
                // upper bits as they were.
                this.state_0_ = state_ = state_ | 0b1 /* add doHeapBuffer(TruffleString, JSTypedArrayObject, int, int, ArrayBufferViewGetByteLengthNode) */;
                return doHeapBuffer(string, typedArray, sourceOffset, capacity, INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE);
            }
            if (JSArrayBuffer.isJSDirectOrSharedArrayBuffer(typedArray.getArrayBuffer())) {
                this.state_0_ = state_ = state_ | 0b10 /* add doDirectBuffer(TruffleString, JSTypedArrayObject, int, int, ArrayBufferViewGetByteLengthNode) */;
                return doDirectBuffer(string, typedArray, sourceOffset, capacity, INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE);
            }
            if (JSArrayBuffer.isJSInteropArrayBuffer(typedArray.getArrayBuffer())) {
                // The pair of libraries is inserted before bit 2 is set, so later interop buffers
                // use them on the fast path.
                InteropLibrary asByteBufferInteropLibrary_ = this.insert((TextEncoderBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(1)));
                Objects.requireNonNull(asByteBufferInteropLibrary_,
                        "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.asByteBufferInterop_ = asByteBufferInteropLibrary_;
                InteropLibrary bufferInteropLibrary_ = this.insert((TextEncoderBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(bufferInteropLibrary_,
                        "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.bufferInterop_ = bufferInteropLibrary_;
                this.state_0_ = state_ = state_ | 0b100 /* add doInteropBuffer(TruffleString, JSTypedArrayObject, int, int, ArrayBufferViewGetByteLengthNode, InteropLibrary, InteropLibrary) */;
                return doInteropBuffer(string, typedArray, sourceOffset, capacity, INLINED_GET_TYPED_ARRAY_BYTE_LENGTH_NODE, asByteBufferInteropLibrary_, bufferInteropLibrary_);
            }
            // A buffer of none of the three kinds throws; null is passed for the child nodes
            // because this node gets its values as parameters.
            throw new UnsupportedSpecializationException(this, null, string, typedArray, sourceOffset, capacity);
        }

        /**
         * Returns a node with all state clear; EncodeIntoNodeGen calls this when it creates its
         * shared child.
         */
        @NeverDefault
        public static TextEncoderBuiltins.UTF8EncodeIntoNode create() {
            return new UTF8EncodeIntoNodeGen();
        }

    }

}
