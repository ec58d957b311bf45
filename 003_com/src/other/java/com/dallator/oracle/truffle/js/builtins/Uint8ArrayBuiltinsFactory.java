/*
 * Builds the execution nodes for six builtins declared in Uint8ArrayBuiltins. Each node evaluates
 * its argument nodes, chooses a path from the runtime types of the values and calls the matching
 * method of its superclass. Each node keeps a state int whose bits record which paths have been
 * used. execute tries only the recorded paths; any other value drops to the interpreter and calls
 * executeAndSpecialize, which creates and inserts the helper nodes that path needs, stores them in
 * child fields, sets the bit and runs the path. Helpers are therefore built once per node, on the
 * first call that takes their path, and reused afterwards.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.PropertyGetNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.intl.GetBooleanOptionNode;
import com.dallator.oracle.truffle.js.nodes.intl.GetOptionsObjectNode;
import com.dallator.oracle.truffle.js.nodes.intl.GetOptionsObjectNodeGen;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.Strings;
import com.dallator.oracle.truffle.js.runtime.builtins.JSTypedArrayObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds one node class per builtin plus one InteropLibrary factory that the ToBase64 and ToHex
 * nodes both draw from; it has no instance state of its own, and nodes are built only through each
 * nested class's static create method.
 */
@GeneratedBy(Uint8ArrayBuiltins.class)
public final class Uint8ArrayBuiltinsFactory {

    /**
     * Resolved once when the class is loaded. ToBase64NodeGen and ToHexNodeGen call
     * createDispatched(5) on it during specialization to obtain the InteropLibrary child they
     * insert, so the lookup by class is not repeated for each node.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Dispatches on a single argument. A TruffleString goes to doString with two cached helper
     * nodes, and any other value goes to the static doNotString. Both paths can be active at once,
     * for example state 3 after one string call and one non-string call, and execute then chooses
     * per call by type alone.
     */
    @GeneratedBy(Uint8ArrayBuiltins.Uint8ArrayFromHexNode.class)
    public static final class Uint8ArrayFromHexNodeGen extends Uint8ArrayBuiltins.Uint8ArrayFromHexNode {

        @Child private JavaScriptNode arguments0_;
        // bit 1: string specialization active, bit 2: fallback active
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Helper nodes of the string path. Both stay null until the first string argument reaches
         * executeAndSpecialize, and from then on every string call reuses the same pair.
         */
        @Child private ArrayPrototypeBuiltins.ArraySpeciesConstructorNode string_constructTypedArrayNode_;
        @Child private TruffleString.ReadCharUTF16Node string_charAtNode_;

        /**
         * Keeps at most the first argument node. A null or empty array leaves arguments0_ null,
         * and any further entries are ignored.
         */
        private Uint8ArrayFromHexNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        /**
         * Returns a fresh array on each call, holding the stored argument node, which is null when
         * the constructor received none.
         */
        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        /**
         * Tells execute whether the fallback path may take this value. It returns false only when
         * bit 1 is still clear and the value is a TruffleString. Worked example: with state 2 a
         * string argument is refused here, so it goes to executeAndSpecialize, which adds bit 1
         * and leaves state 3.
         */
        private boolean fallbackGuard_(int state_0, Object value0Value0) {
            if ((state_0 & 1) == 0 && value0Value0 instanceof TruffleString) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // State is read once into a local so that every check below tests the same snapshot;
            // since state_0_ is CompilationFinal, compiled code treats the snapshot as a constant
            // and can drop branches for paths that were never taken.
            int state_0 = this.state_0_;
            // The argument is evaluated before any dispatch, so its side effects happen exactly
            // once per call whichever path runs, including respecialization, which receives the
            // value already computed here.
            Object value0Value0_ = this.arguments0_.execute(frameValue);
            // State 0 means no call has run yet, so the first call always falls through to
            // executeAndSpecialize.
            if (state_0 != 0) {
                if ((state_0 & 1) != 0 && value0Value0_ instanceof TruffleString) {
                    TruffleString value0Value0 = (TruffleString) value0Value0_;
                    ArrayPrototypeBuiltins.ArraySpeciesConstructorNode constructTypedArrayNode = this.string_constructTypedArrayNode_;
                    TruffleString.ReadCharUTF16Node charAtNode = this.string_charAtNode_;
                    // Both cached nodes are checked for null again; if either reads as null the
                    // string path is skipped, and control reaches the fallback check or
                    // respecialization rather than calling doString with a missing helper.
                    if (constructTypedArrayNode != null && charAtNode != null) {
                        return doString(value0Value0, constructTypedArrayNode, charAtNode);
                    }
                }
                // Reached by values the string path did not take; because fallbackGuard_ refuses
                // strings while bit 1 is clear, a string here is served by doNotString only when
                // bit 1 is set.
                if ((state_0 & 2) != 0 && fallbackGuard_(state_0, value0Value0_)) {
                    return Uint8ArrayBuiltins.Uint8ArrayFromHexNode.doNotString(value0Value0_);
                }
            }
            // No recorded path matched this value. Compiled code for this node is invalidated and
            // execution continues in the interpreter, because executeAndSpecialize writes the
            // state and child fields that compiled code has folded as constants.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value0Value0_);
        }

        private Object executeAndSpecialize(Object value0Value) {
            // New bits are only ORed into the current value, so paths enabled earlier stay active;
            // no code here ever clears a bit.
            int state_0 = this.state_0_;
            if (value0Value instanceof TruffleString) {
                TruffleString value0Value0 = (TruffleString) value0Value;
                // insert adopts the new node as a child of this node before it is first used.
                // requireNonNull stops a null helper from being stored, because execute treats a
                // null field as a path that is not ready.
                ArrayPrototypeBuiltins.ArraySpeciesConstructorNode constructTypedArrayNode = insert(ArrayPrototypeBuiltins.ArraySpeciesConstructorNode.create(getContext(), true));
                Objects.requireNonNull(constructTypedArrayNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the stores made while building and inserting the node before
                // the store that publishes it, so a thread that reads the field finds a fully
                // built node.
                VarHandle.storeStoreFence();
                this.string_constructTypedArrayNode_ = constructTypedArrayNode;
                TruffleString.ReadCharUTF16Node charAtNode = insert(TruffleString.ReadCharUTF16Node.create());
                Objects.requireNonNull(charAtNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_charAtNode_ = charAtNode;
                // The bit is set only after both helper fields are stored; the current call is
                // then served directly with the local references.
                this.state_0_ = state_0 | 1;
                return doString(value0Value0, constructTypedArrayNode, charAtNode);
            }
            // Every value that is not a TruffleString enables the fallback here, and no helper
            // nodes are created for it.
            this.state_0_ = state_0 | 2;
            return Uint8ArrayBuiltins.Uint8ArrayFromHexNode.doNotString(value0Value);
        }

        @NeverDefault
        public static Uint8ArrayBuiltins.Uint8ArrayFromHexNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new Uint8ArrayFromHexNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Same dispatch as the hex node but with two arguments. The first decides the path and the
     * second is passed unchanged to whichever path runs. The string path needs six helpers: an
     * options-object reader, two property readers keyed by Strings.ALPHABET and
     * Strings.LAST_CHUNK_HANDLING, a constructor node, a character reader and a string comparer.
     */
    @GeneratedBy(Uint8ArrayBuiltins.Uint8ArrayFromBase64Node.class)
    public static final class Uint8ArrayFromBase64NodeGen extends Uint8ArrayBuiltins.Uint8ArrayFromBase64Node {

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        // bit 1: string specialization active, bit 2: fallback active
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Six helper nodes of the string path, all created together in executeAndSpecialize; the
         * string fast path runs only while all six read as non-null.
         */
        @Child private GetOptionsObjectNode string_getOptionsObjectNode_;
        @Child private PropertyGetNode string_getAlphabetNode_;
        @Child private PropertyGetNode string_getLastChunkHandlingNode_;
        @Child private ArrayPrototypeBuiltins.ArraySpeciesConstructorNode string_constructTypedArrayNode_;
        @Child private TruffleString.ReadCharUTF16Node string_charAtNode_;
        @Child private TruffleString.EqualNode string_equalNode_;

        /**
         * Keeps the first two argument nodes; each one absent from argumentNodes is left null, and
         * any further entries are ignored.
         */
        private Uint8ArrayFromBase64NodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.arguments1_ = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        /**
         * Returns false only when bit 1 is clear and the first value is a TruffleString. Worked
         * example: with state 2 and a string first argument, the call is routed to
         * executeAndSpecialize, which creates the six helpers and leaves state 3.
         */
        private boolean fallbackGuard_(int state_0, Object value0Value0, Object value1Value0) {
            if ((state_0 & 1) == 0 && value0Value0 instanceof TruffleString) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            // The first argument and then the second are evaluated, so their side effects keep
            // left-to-right order and both happen before any path is chosen.
            Object value0Value0_ = this.arguments0_.execute(frameValue);
            Object value1Value0_ = this.arguments1_.execute(frameValue);
            if (state_0 != 0) {
                if ((state_0 & 1) != 0 && value0Value0_ instanceof TruffleString) {
                    TruffleString value0Value0 = (TruffleString) value0Value0_;
                    GetOptionsObjectNode getOptionsObjectNode = this.string_getOptionsObjectNode_;
                    PropertyGetNode getAlphabetNode = this.string_getAlphabetNode_;
                    PropertyGetNode getLastChunkHandlingNode = this.string_getLastChunkHandlingNode_;
                    ArrayPrototypeBuiltins.ArraySpeciesConstructorNode constructTypedArrayNode = this.string_constructTypedArrayNode_;
                    TruffleString.ReadCharUTF16Node charAtNode = this.string_charAtNode_;
                    TruffleString.EqualNode equalNode = this.string_equalNode_;
                    // All six cached helpers must be non-null; a single null skips the string path
                    // for this call.
                    if (getOptionsObjectNode != null && getAlphabetNode != null && getLastChunkHandlingNode != null && constructTypedArrayNode != null && charAtNode != null && equalNode != null) {
                        return doString(value0Value0, value1Value0_, getOptionsObjectNode, getAlphabetNode, getLastChunkHandlingNode, constructTypedArrayNode, charAtNode, equalNode);
                    }
                }
                if ((state_0 & 2) != 0 && fallbackGuard_(state_0, value0Value0_, value1Value0_)) {
                    return Uint8ArrayBuiltins.Uint8ArrayFromBase64Node.doNotString(value0Value0_, value1Value0_);
                }
            }
            // Reached when no recorded path accepts the first value. The interpreter takes over so
            // that the state and child writes below do not conflict with compiled code that has
            // folded them as constants.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value0Value0_, value1Value0_);
        }

        private Object executeAndSpecialize(Object value0Value, Object value1Value) {
            int state_0 = this.state_0_;
            if (value0Value instanceof TruffleString) {
                TruffleString value0Value0 = (TruffleString) value0Value;
                // Helpers are created in the same order in which execute reads them. Each one is
                // inserted, null-checked and fenced before its field is written.
                GetOptionsObjectNode getOptionsObjectNode = insert(GetOptionsObjectNodeGen.create(getContext()));
                Objects.requireNonNull(getOptionsObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_getOptionsObjectNode_ = getOptionsObjectNode;
                // One PropertyGetNode per key. Each is bound to its key when created, so the key
                // is not passed at call time.
                PropertyGetNode getAlphabetNode = insert(PropertyGetNode.create(Strings.ALPHABET, getContext()));
                Objects.requireNonNull(getAlphabetNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_getAlphabetNode_ = getAlphabetNode;
                PropertyGetNode getLastChunkHandlingNode = insert(PropertyGetNode.create(Strings.LAST_CHUNK_HANDLING, getContext()));
                Objects.requireNonNull(getLastChunkHandlingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_getLastChunkHandlingNode_ = getLastChunkHandlingNode;
                // The boolean passed to create here is the same one the hex node passes, so both
                // nodes build their constructor helper the same way.
                ArrayPrototypeBuiltins.ArraySpeciesConstructorNode constructTypedArrayNode = insert(ArrayPrototypeBuiltins.ArraySpeciesConstructorNode.create(getContext(), true));
                Objects.requireNonNull(constructTypedArrayNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_constructTypedArrayNode_ = constructTypedArrayNode;
                TruffleString.ReadCharUTF16Node charAtNode = insert(TruffleString.ReadCharUTF16Node.create());
                Objects.requireNonNull(charAtNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_charAtNode_ = charAtNode;
                TruffleString.EqualNode equalNode = insert(TruffleString.EqualNode.create());
                Objects.requireNonNull(equalNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_equalNode_ = equalNode;
                // Bit 1 is ORed in only after the last helper field is written; a concurrent
                // execute that sees the bit still null-checks every field before using them.
                this.state_0_ = state_0 | 1;
                return doString(value0Value0, value1Value, getOptionsObjectNode, getAlphabetNode, getLastChunkHandlingNode, constructTypedArrayNode, charAtNode, equalNode);
            }
            // Any first value that is not a TruffleString enables the fallback; the second value
            // is forwarded without being inspected.
            this.state_0_ = state_0 | 2;
            return Uint8ArrayBuiltins.Uint8ArrayFromBase64Node.doNotString(value0Value, value1Value);
        }

        @NeverDefault
        public static Uint8ArrayBuiltins.Uint8ArrayFromBase64Node create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new Uint8ArrayFromBase64NodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Three arguments. The first must be a JSTypedArrayObject passing isUint8Array. The second
     * then chooses doUint8Array for a TruffleString or doNotString for a value that isString
     * rejects. The third is passed along untouched. Every other combination, including a first
     * value that is not a typed array, goes to doNotUint8Array, so the state can hold any mix of
     * the three bits.
     */
    @GeneratedBy(Uint8ArrayBuiltins.SetFromBase64Node.class)
    public static final class SetFromBase64NodeGen extends Uint8ArrayBuiltins.SetFromBase64Node {

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        @Child private JavaScriptNode arguments2_;
        // bit 1: Uint8Array with string, bit 2: Uint8Array with non-string, bit 4: fallback
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Helper nodes used only by the string-source path; the non-string path and the fallback
         * need none.
         */
        @Child private GetOptionsObjectNode uint8Array_getOptionsObjectNode_;
        @Child private PropertyGetNode uint8Array_getAlphabetNode_;
        @Child private PropertyGetNode uint8Array_getLastChunkHandlingNode_;
        @Child private TruffleString.ReadCharUTF16Node uint8Array_charAtNode_;
        @Child private TruffleString.EqualNode uint8Array_equalNode_;

        /**
         * Keeps the first three argument nodes; each one absent from argumentNodes is left null.
         */
        private SetFromBase64NodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.arguments1_ = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
            this.arguments2_ = argumentNodes != null && argumentNodes.length > 2 ? argumentNodes[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_, arguments2_};
        }

        /**
         * Returns false exactly when the first value is a typed array passing isUint8Array and the
         * second is either a TruffleString or a value isString rejects. It does not read the
         * state, so even after bit 4 is set such a pair never reaches doNotUint8Array. A second
         * value that is not a TruffleString but for which isString holds makes it return true.
         */
        private boolean fallbackGuard_(Object arg0Value0, Object arg1Value0, Object arg2Value0) {
            if (arg0Value0 instanceof JSTypedArrayObject) {
                JSTypedArrayObject arg0Value0_ = (JSTypedArrayObject) arg0Value0;
                if (arg1Value0 instanceof TruffleString && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array((JSTypedArrayObject) arg0Value0_)) {
                    return false;
                }
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array((JSTypedArrayObject) arg0Value0_) && !(JSGuards.isString(arg1Value0))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            // All three arguments are evaluated in order before any type test, so each call runs
            // every argument expression exactly once.
            Object arg0Value0_ = this.arguments0_.execute(frameValue);
            Object arg1Value0_ = this.arguments1_.execute(frameValue);
            Object arg2Value0_ = this.arguments2_.execute(frameValue);
            if (state_0 != 0) {
                // Mask 3 tests bits 1 and 2 together, so the cast to JSTypedArrayObject is done
                // once for both typed-array paths; with state 4 alone this block is skipped.
                if ((state_0 & 3) != 0 && arg0Value0_ instanceof JSTypedArrayObject) {
                    JSTypedArrayObject arg0Value0 = (JSTypedArrayObject) arg0Value0_;
                    if ((state_0 & 1) != 0 && arg1Value0_ instanceof TruffleString) {
                        TruffleString arg1Value0 = (TruffleString) arg1Value0_;
                        GetOptionsObjectNode getOptionsObjectNode = this.uint8Array_getOptionsObjectNode_;
                        PropertyGetNode getAlphabetNode = this.uint8Array_getAlphabetNode_;
                        PropertyGetNode getLastChunkHandlingNode = this.uint8Array_getLastChunkHandlingNode_;
                        TruffleString.ReadCharUTF16Node charAtNode = this.uint8Array_charAtNode_;
                        TruffleString.EqualNode equalNode = this.uint8Array_equalNode_;
                        // isUint8Array is tested on every call because the instanceof check above
                        // admits any typed array; a target that fails it drops to the later
                        // checks.
                        if (getOptionsObjectNode != null && getAlphabetNode != null && getLastChunkHandlingNode != null && charAtNode != null && equalNode != null && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0)) {
                            return doUint8Array(arg0Value0, arg1Value0, arg2Value0_, getOptionsObjectNode, getAlphabetNode, getLastChunkHandlingNode, charAtNode, equalNode);
                        }
                    }
                    // The non-string path needs no helpers, so it is guarded only by bit 2, the
                    // element-type check and isString rejecting the source.
                    if ((state_0 & 2) != 0 && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0) && !(JSGuards.isString(arg1Value0_))) {
                        return Uint8ArrayBuiltins.SetFromBase64Node.doNotString(arg0Value0, arg1Value0_, arg2Value0_);
                    }
                }
                // Worked example: with state 5, a typed array that fails isUint8Array skips both
                // branches above, and because fallbackGuard_ returns true, doNotUint8Array is
                // called.
                if ((state_0 & 4) != 0 && fallbackGuard_(arg0Value0_, arg1Value0_, arg2Value0_)) {
                    return Uint8ArrayBuiltins.SetFromBase64Node.doNotUint8Array(arg0Value0_, arg1Value0_, arg2Value0_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value0_, arg1Value0_, arg2Value0_);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int state_0 = this.state_0_;
            if (arg0Value instanceof JSTypedArrayObject) {
                JSTypedArrayObject arg0Value0 = (JSTypedArrayObject) arg0Value;
                // Values are tested in the same order as in execute and fallbackGuard_, so each
                // one is routed to the same path it would take once that path's bit is set.
                if (arg1Value instanceof TruffleString && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0)) {
                    TruffleString arg1Value0 = (TruffleString) arg1Value;
                    GetOptionsObjectNode getOptionsObjectNode = insert(GetOptionsObjectNodeGen.create(getContext()));
                    Objects.requireNonNull(getOptionsObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_getOptionsObjectNode_ = getOptionsObjectNode;
                    PropertyGetNode getAlphabetNode = insert(PropertyGetNode.create(Strings.ALPHABET, getContext()));
                    Objects.requireNonNull(getAlphabetNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_getAlphabetNode_ = getAlphabetNode;
                    PropertyGetNode getLastChunkHandlingNode = insert(PropertyGetNode.create(Strings.LAST_CHUNK_HANDLING, getContext()));
                    Objects.requireNonNull(getLastChunkHandlingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_getLastChunkHandlingNode_ = getLastChunkHandlingNode;
                    TruffleString.ReadCharUTF16Node charAtNode = insert(TruffleString.ReadCharUTF16Node.create());
                    Objects.requireNonNull(charAtNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_charAtNode_ = charAtNode;
                    TruffleString.EqualNode equalNode = insert(TruffleString.EqualNode.create());
                    Objects.requireNonNull(equalNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_equalNode_ = equalNode;
                    // Bit 1 is written only after all five helper fields are stored, and the
                    // current call uses the local references directly.
                    this.state_0_ = state_0 | 1;
                    return doUint8Array(arg0Value0, arg1Value0, arg2Value, getOptionsObjectNode, getAlphabetNode, getLastChunkHandlingNode, charAtNode, equalNode);
                }
                // A source for which isString holds but that is not a TruffleString matches
                // neither typed-array case and reaches the fallback below.
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0) && !(JSGuards.isString(arg1Value))) {
                    this.state_0_ = state_0 | 2;
                    return Uint8ArrayBuiltins.SetFromBase64Node.doNotString(arg0Value0, arg1Value, arg2Value);
                }
            }
            // Reached by a first value that is not a JSTypedArrayObject, by one that fails
            // isUint8Array, or by the string-like case above; the fallback bit is set without
            // creating any helper.
            this.state_0_ = state_0 | 4;
            return Uint8ArrayBuiltins.SetFromBase64Node.doNotUint8Array(arg0Value, arg1Value, arg2Value);
        }

        @NeverDefault
        public static Uint8ArrayBuiltins.SetFromBase64Node create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new SetFromBase64NodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Two-argument form of the SetFromBase64NodeGen dispatch. A typed array passing isUint8Array
     * together with a TruffleString goes to doUint8Array with one cached character reader. The
     * same target with a source that isString rejects goes to doNotString. Anything else goes to
     * doNotUint8Array.
     */
    @GeneratedBy(Uint8ArrayBuiltins.SetFromHexNode.class)
    public static final class SetFromHexNodeGen extends Uint8ArrayBuiltins.SetFromHexNode {

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        // bit 1: Uint8Array with string, bit 2: Uint8Array with non-string, bit 4: fallback
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * The only helper node; it stays null until the first call that pairs a valid target with
         * a TruffleString source is specialized.
         */
        @Child private TruffleString.ReadCharUTF16Node uint8Array_charAtNode_;

        /**
         * Keeps the first two argument nodes; each one absent from argumentNodes is left null.
         */
        private SetFromHexNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.arguments1_ = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        /**
         * Same rule as in SetFromBase64NodeGen: false only for a target passing isUint8Array
         * paired with a TruffleString or with a value isString rejects, whatever the state holds.
         */
        private boolean fallbackGuard_(Object arg0Value0, Object arg1Value0) {
            if (arg0Value0 instanceof JSTypedArrayObject) {
                JSTypedArrayObject arg0Value0_ = (JSTypedArrayObject) arg0Value0;
                if (arg1Value0 instanceof TruffleString && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array((JSTypedArrayObject) arg0Value0_)) {
                    return false;
                }
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array((JSTypedArrayObject) arg0Value0_) && !(JSGuards.isString(arg1Value0))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            Object arg0Value0_ = this.arguments0_.execute(frameValue);
            Object arg1Value0_ = this.arguments1_.execute(frameValue);
            if (state_0 != 0) {
                // Bits 1 and 2 both need a typed-array target, so one instanceof test and cast
                // serves both checks below.
                if ((state_0 & 3) != 0 && arg0Value0_ instanceof JSTypedArrayObject) {
                    JSTypedArrayObject arg0Value0 = (JSTypedArrayObject) arg0Value0_;
                    if ((state_0 & 1) != 0 && arg1Value0_ instanceof TruffleString) {
                        TruffleString arg1Value0 = (TruffleString) arg1Value0_;
                        TruffleString.ReadCharUTF16Node charAtNode = this.uint8Array_charAtNode_;
                        // The cached reader and the element type are rechecked on every call;
                        // failing either moves on to the non-string and fallback checks.
                        if (charAtNode != null && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0)) {
                            return doUint8Array(arg0Value0, arg1Value0, charAtNode);
                        }
                    }
                    // Only a source that isString rejects may take this path, so a string-like
                    // value that is not a TruffleString never reaches doNotString here.
                    if ((state_0 & 2) != 0 && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0) && !(JSGuards.isString(arg1Value0_))) {
                        return Uint8ArrayBuiltins.SetFromHexNode.doNotString(arg0Value0, arg1Value0_);
                    }
                }
                // Worked example: with state 4 and a plain object as the first argument, the
                // typed-array block is skipped and fallbackGuard_ returns true, so doNotUint8Array
                // runs without respecializing.
                if ((state_0 & 4) != 0 && fallbackGuard_(arg0Value0_, arg1Value0_)) {
                    return Uint8ArrayBuiltins.SetFromHexNode.doNotUint8Array(arg0Value0_, arg1Value0_);
                }
            }
            // None of the enabled paths accepted these values, so compiled code is invalidated
            // before the state and child field are changed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value0_, arg1Value0_);
        }

        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state_0 = this.state_0_;
            if (arg0Value instanceof JSTypedArrayObject) {
                JSTypedArrayObject arg0Value0 = (JSTypedArrayObject) arg0Value;
                // The string case is tested first, so a valid target with a TruffleString source
                // always gets bit 1 rather than the fallback.
                if (arg1Value instanceof TruffleString && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0)) {
                    TruffleString arg1Value0 = (TruffleString) arg1Value;
                    TruffleString.ReadCharUTF16Node charAtNode = insert(TruffleString.ReadCharUTF16Node.create());
                    Objects.requireNonNull(charAtNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_charAtNode_ = charAtNode;
                    this.state_0_ = state_0 | 1;
                    return doUint8Array(arg0Value0, arg1Value0, charAtNode);
                }
                // Needs no helper, so only bit 2 is ORed in before the call.
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arg0Value0) && !(JSGuards.isString(arg1Value))) {
                    this.state_0_ = state_0 | 2;
                    return Uint8ArrayBuiltins.SetFromHexNode.doNotString(arg0Value0, arg1Value);
                }
            }
            // Everything not matched above enables the fallback; later calls with those shapes
            // then stay on the fast path.
            this.state_0_ = state_0 | 4;
            return Uint8ArrayBuiltins.SetFromHexNode.doNotUint8Array(arg0Value, arg1Value);
        }

        @NeverDefault
        public static Uint8ArrayBuiltins.SetFromHexNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new SetFromHexNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * The first argument chooses the path: a JSTypedArrayObject passing isUint8Array goes to
     * doUint8Array with six cached helpers, and any other value goes to doNotUint8Array. The
     * second argument is handed to both paths without being inspected here.
     */
    @GeneratedBy(Uint8ArrayBuiltins.ToBase64Node.class)
    public static final class ToBase64NodeGen extends Uint8ArrayBuiltins.ToBase64Node {

        @Child private JavaScriptNode arguments0_;
        @Child private JavaScriptNode arguments1_;
        // bit 1: Uint8Array specialization active, bit 2: fallback active
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Helpers of the typed-array path: an options-object reader, a property reader for
         * Strings.ALPHABET, a boolean option reader for Strings.OMIT_PADDING, a dispatched
         * InteropLibrary, a string comparer and a Java-string converter.
         */
        @Child private GetOptionsObjectNode uint8Array_getOptionsObjectNode_;
        @Child private PropertyGetNode uint8Array_getAlphabetNode_;
        @Child private GetBooleanOptionNode uint8Array_getOmitPaddingOptionNode_;
        @Child private InteropLibrary uint8Array_interop_;
        @Child private TruffleString.EqualNode uint8Array_equalNode_;
        @Child private TruffleString.FromJavaStringNode uint8Array_fromJavaStringNode_;

        /**
         * Keeps the first two argument nodes; each one absent from argumentNodes is left null.
         */
        private ToBase64NodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
            this.arguments1_ = argumentNodes != null && argumentNodes.length > 1 ? argumentNodes[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_, arguments1_};
        }

        /**
         * Returns false only for a typed array passing isUint8Array, whatever the state and the
         * second value are, so such a target never takes the fallback and instead uses the
         * typed-array path or triggers respecialization.
         */
        private boolean fallbackGuard_(Object arrayValue0, Object optionsValue) {
            if (arrayValue0 instanceof JSTypedArrayObject) {
                JSTypedArrayObject arrayValue0_ = (JSTypedArrayObject) arrayValue0;
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array((JSTypedArrayObject) arrayValue0_)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            Object arrayValue0_ = this.arguments0_.execute(frameValue);
            // The second value is evaluated on every call, even when the first value will end up
            // on the fallback path.
            Object optionsValue = this.arguments1_.execute(frameValue);
            if (state_0 != 0) {
                if ((state_0 & 1) != 0 && arrayValue0_ instanceof JSTypedArrayObject) {
                    JSTypedArrayObject arrayValue0 = (JSTypedArrayObject) arrayValue0_;
                    GetOptionsObjectNode getOptionsObjectNode = this.uint8Array_getOptionsObjectNode_;
                    PropertyGetNode getAlphabetNode = this.uint8Array_getAlphabetNode_;
                    GetBooleanOptionNode getOmitPaddingOptionNode = this.uint8Array_getOmitPaddingOptionNode_;
                    InteropLibrary interop = this.uint8Array_interop_;
                    TruffleString.EqualNode equalNode = this.uint8Array_equalNode_;
                    TruffleString.FromJavaStringNode fromJavaStringNode = this.uint8Array_fromJavaStringNode_;
                    // All six helpers must be non-null, and the element type is rechecked because
                    // the instanceof test above admits any typed array.
                    if (getOptionsObjectNode != null && getAlphabetNode != null && getOmitPaddingOptionNode != null && interop != null && equalNode != null && fromJavaStringNode != null && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arrayValue0)) {
                        return doUint8Array(arrayValue0, optionsValue, getOptionsObjectNode, getAlphabetNode, getOmitPaddingOptionNode, interop, equalNode, fromJavaStringNode);
                    }
                }
                // Worked example: with state 3 and a typed array that fails isUint8Array, the
                // check above fails, this guard returns true, and doNotUint8Array serves the call.
                if ((state_0 & 2) != 0 && fallbackGuard_(arrayValue0_, optionsValue)) {
                    return Uint8ArrayBuiltins.ToBase64Node.doNotUint8Array(arrayValue0_, optionsValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Reached on the first call, or when a valid typed array arrives while only bit 2 is
            // set; bit 1 is then added.
            return executeAndSpecialize(arrayValue0_, optionsValue);
        }

        private Object executeAndSpecialize(Object arrayValue0Value, Object optionsValueValue) {
            int state_0 = this.state_0_;
            if (arrayValue0Value instanceof JSTypedArrayObject) {
                JSTypedArrayObject arrayValue0 = (JSTypedArrayObject) arrayValue0Value;
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(arrayValue0)) {
                    GetOptionsObjectNode getOptionsObjectNode = insert(GetOptionsObjectNodeGen.create(getContext()));
                    Objects.requireNonNull(getOptionsObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_getOptionsObjectNode_ = getOptionsObjectNode;
                    PropertyGetNode getAlphabetNode = insert(PropertyGetNode.create(Strings.ALPHABET, getContext()));
                    Objects.requireNonNull(getAlphabetNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_getAlphabetNode_ = getAlphabetNode;
                    // The boolean option reader is built with the Strings.OMIT_PADDING key and
                    // Boolean.FALSE.
                    GetBooleanOptionNode getOmitPaddingOptionNode = insert(GetBooleanOptionNode.create(getContext(), Strings.OMIT_PADDING, Boolean.FALSE));
                    Objects.requireNonNull(getOmitPaddingOptionNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_getOmitPaddingOptionNode_ = getOmitPaddingOptionNode;
                    // Draws the library from the shared factory resolved at class load, using the
                    // same argument 5 as the hex node.
                    InteropLibrary interop = insert(Uint8ArrayBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(5));
                    Objects.requireNonNull(interop, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_interop_ = interop;
                    TruffleString.EqualNode equalNode = insert(TruffleString.EqualNode.create());
                    Objects.requireNonNull(equalNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_equalNode_ = equalNode;
                    TruffleString.FromJavaStringNode fromJavaStringNode = insert(TruffleString.FromJavaStringNode.create());
                    Objects.requireNonNull(fromJavaStringNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_fromJavaStringNode_ = fromJavaStringNode;
                    // Bit 1 is written only after all six helper fields are stored.
                    this.state_0_ = state_0 | 1;
                    return doUint8Array(arrayValue0, optionsValueValue, getOptionsObjectNode, getAlphabetNode, getOmitPaddingOptionNode, interop, equalNode, fromJavaStringNode);
                }
            }
            // A first value that is not a JSTypedArrayObject, or one failing isUint8Array, enables
            // the fallback without creating helpers.
            this.state_0_ = state_0 | 2;
            return Uint8ArrayBuiltins.ToBase64Node.doNotUint8Array(arrayValue0Value, optionsValueValue);
        }

        @NeverDefault
        public static Uint8ArrayBuiltins.ToBase64Node create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ToBase64NodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Single-argument dispatch. A JSTypedArrayObject passing isUint8Array goes to doUint8Array
     * with an InteropLibrary and two TruffleString conversion nodes, and any other value goes to
     * doNotUint8Array.
     */
    @GeneratedBy(Uint8ArrayBuiltins.ToHexNode.class)
    public static final class ToHexNodeGen extends Uint8ArrayBuiltins.ToHexNode {

        @Child private JavaScriptNode arguments0_;
        // bit 1: Uint8Array specialization active, bit 2: fallback active
        @CompilerDirectives.CompilationFinal private int state_0_;
        /**
         * Helpers of the typed-array path; all three stay null until the first valid typed array
         * is specialized.
         */
        @Child private InteropLibrary uint8Array_interop_;
        @Child private TruffleString.FromByteArrayNode uint8Array_fromByteArrayNode_;
        @Child private TruffleString.SwitchEncodingNode uint8Array_switchEncodingNode_;

        /**
         * Keeps at most the first argument node; a null or empty array leaves arguments0_ null.
         */
        private ToHexNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.arguments0_ = argumentNodes != null && argumentNodes.length > 0 ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {arguments0_};
        }

        /**
         * Returns false only for a typed array passing isUint8Array and ignores the state, so such
         * a value always takes the typed-array path or triggers respecialization.
         */
        private boolean fallbackGuard_(Object value0Value0) {
            if (value0Value0 instanceof JSTypedArrayObject) {
                JSTypedArrayObject value0Value0_ = (JSTypedArrayObject) value0Value0;
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array((JSTypedArrayObject) value0Value0_)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            Object value0Value0_ = this.arguments0_.execute(frameValue);
            if (state_0 != 0) {
                // Only bit 1 is tested before the cast; the element-type check comes with the null
                // checks below.
                if ((state_0 & 1) != 0 && value0Value0_ instanceof JSTypedArrayObject) {
                    JSTypedArrayObject value0Value0 = (JSTypedArrayObject) value0Value0_;
                    InteropLibrary interop = this.uint8Array_interop_;
                    TruffleString.FromByteArrayNode fromByteArrayNode = this.uint8Array_fromByteArrayNode_;
                    TruffleString.SwitchEncodingNode switchEncodingNode = this.uint8Array_switchEncodingNode_;
                    // All three helpers must be non-null and the element type must match;
                    // otherwise the call moves on to the fallback check.
                    if (interop != null && fromByteArrayNode != null && switchEncodingNode != null && Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(value0Value0)) {
                        return doUint8Array(value0Value0, interop, fromByteArrayNode, switchEncodingNode);
                    }
                }
                // Worked example: with state 2 and a number argument, the typed-array block is
                // skipped and the guard returns true, so doNotUint8Array runs without leaving
                // compiled code.
                if ((state_0 & 2) != 0 && fallbackGuard_(value0Value0_)) {
                    return Uint8ArrayBuiltins.ToHexNode.doNotUint8Array(value0Value0_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Reached on the first call or by a value no enabled path accepts;
            // executeAndSpecialize then adds the matching bit.
            return executeAndSpecialize(value0Value0_);
        }

        private Object executeAndSpecialize(Object value0Value) {
            int state_0 = this.state_0_;
            if (value0Value instanceof JSTypedArrayObject) {
                JSTypedArrayObject value0Value0 = (JSTypedArrayObject) value0Value;
                if (Uint8ArrayBuiltins.Uint8ArrayBaseNode.isUint8Array(value0Value0)) {
                    // Each helper is inserted, null-checked and fenced before its field is
                    // written, in the same order execute reads them.
                    InteropLibrary interop = insert(Uint8ArrayBuiltinsFactory.INTEROP_LIBRARY_.createDispatched(5));
                    Objects.requireNonNull(interop, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_interop_ = interop;
                    TruffleString.FromByteArrayNode fromByteArrayNode = insert(TruffleString.FromByteArrayNode.create());
                    Objects.requireNonNull(fromByteArrayNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_fromByteArrayNode_ = fromByteArrayNode;
                    TruffleString.SwitchEncodingNode switchEncodingNode = insert(TruffleString.SwitchEncodingNode.create());
                    Objects.requireNonNull(switchEncodingNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.uint8Array_switchEncodingNode_ = switchEncodingNode;
                    // Bit 1 is ORed in only after the third helper field is stored; the current
                    // call uses the local references.
                    this.state_0_ = state_0 | 1;
                    return doUint8Array(value0Value0, interop, fromByteArrayNode, switchEncodingNode);
                }
            }
            // Any value that is not a typed array passing isUint8Array enables the fallback, with
            // no helper nodes created.
            this.state_0_ = state_0 | 2;
            return Uint8ArrayBuiltins.ToHexNode.doNotUint8Array(value0Value);
        }

        @NeverDefault
        public static Uint8ArrayBuiltins.ToHexNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ToHexNodeGen(context, builtin, argumentNodes);
        }

    }
}
