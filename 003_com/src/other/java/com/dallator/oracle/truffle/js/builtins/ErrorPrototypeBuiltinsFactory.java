/*
 * Provides the executable nodes for the Error.prototype builtins: toString for ordinary JavaScript
 * values, and message, name, stack and cause accessors that read from foreign interop error
 * objects. Every node class evaluates its single argument node and then reads a state bitmask to
 * find a specialization that is already set up. On a match it calls the parent class's method with
 * cached child nodes. Otherwise it deoptimizes and enters executeAndSpecialize, which creates and
 * inserts the needed child nodes, publishes each one behind a store-store fence, sets the state
 * bit last and runs the specialization. The public static create methods are the only way to build
 * nodes, because the constructors are private.
 */
package com.dallator.oracle.truffle.js.builtins;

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
import com.dallator.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.dallator.oracle.truffle.api.nodes.ExplodeLoop;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.IsObjectNode;
import com.dallator.oracle.truffle.js.nodes.access.PropertyGetNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.interop.ImportValueNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.Strings;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ErrorPrototypeBuiltins.class)
public final class ErrorPrototypeBuiltinsFactory {

    /**
     * Resolved once and shared by all four foreign-error nodes. createDispatched(5) yields a
     * library that caches up to five receiver kinds before going generic, create(value) yields one
     * bound to that value's kind, and getUncached yields one used without any node-level caching.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Splits on IsObjectNode. Non-objects go to toStringNonObject. Objects go to toStringObject,
     * which reads the name and message properties and converts them with JSToStringNode. Both
     * specializations can be active at once.
     */
    @GeneratedBy(ErrorPrototypeBuiltins.ErrorPrototypeToStringNode.class)
    public static final class ErrorPrototypeToStringNodeGen extends ErrorPrototypeBuiltins.ErrorPrototypeToStringNode {

        /**
         * Taken from the first element of argumentNodes, or null when that array is null or empty;
         * execute evaluates it on every call.
         */
        @Node.Child private JavaScriptNode argument_;

        /**
         * Bit 0 marks the non-object specialization as active and bit 1 the object specialization.
         * CompilationFinal lets compiled code treat the value as a constant, so changing it needs
         * the invalidation done in execute.
         */
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Shared by both specializations and published only when the first specialization that
         * uses it is activated, so a null here means neither has run.
         */
        @Node.Child private IsObjectNode isObjectNode_;
        /**
         * The cached children for the object case are stored only when bit 1 is set, and each is
         * null-checked on the fast path before use.
         */
        @Node.Child private PropertyGetNode toStringObjectGetNameNode_;
        @Node.Child private PropertyGetNode toStringObjectGetMessageNode_;
        @Node.Child private JSToStringNode toStringObjectToStringNode_;

        private ErrorPrototypeToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Only the first argument node is kept; any further elements of argumentNodes are
            // ignored.
            this.argument_ = (((argumentNodes != null && argumentNodes.length > 0) ? (argumentNodes[0]) : (null)));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returns a fresh one-element array on each call, holding the same node that execute
            // evaluates.
            return new JavaScriptNode[] { argument_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Reads the state once into a local so every check below works on one consistent
            // snapshot, even if another thread specializes meanwhile.
            int stateLocal = state_;
            Object argumentValue_ = this.argument_.execute(frameValue);
            // A state of zero means nothing is specialized yet, so control drops straight to the
            // slow path.
            if (stateLocal != 0) {
                if ((stateLocal & 0b1) != 0) {
                    IsObjectNode isObjectNodeLocal_ = this.isObjectNode_;
                    // The guard runs again on every call; an object fails it and falls through to
                    // the object specialization check below.
                    if (isObjectNodeLocal_ != null && !isObjectNodeLocal_.executeBoolean(argumentValue_)) {
                        return toStringNonObject(argumentValue_, isObjectNodeLocal_);
                    }
                }
                // For example, with state 0b01 an object argument fails the first guard and finds
                // bit 1 clear, so it reaches executeAndSpecialize, which adds bit 1 and leaves
                // state 0b11.
                if ((stateLocal & 0b10) != 0) {
                    IsObjectNode isObjectNodeLocal_ = this.isObjectNode_;
                    if (isObjectNodeLocal_ != null) {
                        PropertyGetNode toStringObjectGetNameNodeLocal_ = this.toStringObjectGetNameNode_;
                        if (toStringObjectGetNameNodeLocal_ != null) {
                            PropertyGetNode toStringObjectGetMessageNodeLocal_ = this.toStringObjectGetMessageNode_;
                            if (toStringObjectGetMessageNodeLocal_ != null) {
                                JSToStringNode toStringObjectToStringNodeLocal_1 = this.toStringObjectToStringNode_;
                                if (toStringObjectToStringNodeLocal_1 != null && isObjectNodeLocal_.executeBoolean(argumentValue_)) {
                                    return ErrorPrototypeBuiltins.ErrorPrototypeToStringNode.toStringObject(argumentValue_, isObjectNodeLocal_, toStringObjectGetNameNodeLocal_, toStringObjectGetMessageNodeLocal_, toStringObjectToStringNodeLocal_1);
                                }
                            }
                        }
                    }
                }
            }
            // Compiled code assumed the current state, so it must be invalidated before
            // executeAndSpecialize changes state_ or inserts children.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        /**
         * Tries the specializations in declaration order, non-object first and then object, and
         * each creates the shared IsObjectNode if the field is still empty.
         */
        private Object executeAndSpecialize(Object argumentValue) {
            int stateLocal = state_;
            IsObjectNode isObjectNodeLocal_ = this.isObjectNode_;
            if (isObjectNodeLocal_ == null) {
                // The node is adopted by this parent but not yet stored in the field, so it stays
                // unpublished if neither guard passes.
                isObjectNodeLocal_ = this.insert((IsObjectNode.create()));
                if (isObjectNodeLocal_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // Tests the guard on the local node before publishing it, which keeps the shared field
            // null when this specialization is not chosen.
            if (!isObjectNodeLocal_.executeBoolean(argumentValue)) {
                // the shared node is only published once a specialization using it is activated
                if (this.isObjectNode_ == null) {
                    // The fence makes the inserted node's own writes visible before other threads
                    // can read it through isObjectNode_.
                    VarHandle.storeStoreFence();
                    this.isObjectNode_ = isObjectNodeLocal_;
                }
                // OR-ing keeps bit 1 if the object specialization is already active.
                this.state_ = stateLocal | 0b1;
                return toStringNonObject(argumentValue, isObjectNodeLocal_);
            }
            // Re-reads the shared field. The node created above was not published when its guard
            // failed, so a new IsObjectNode may be created and inserted here.
            isObjectNodeLocal_ = this.isObjectNode_;
            if (isObjectNodeLocal_ == null) {
                isObjectNodeLocal_ = this.insert((IsObjectNode.create()));
                if (isObjectNodeLocal_ == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // The object case is taken only when the guard is true for this value.
            if (isObjectNodeLocal_.executeBoolean(argumentValue)) {
                if (this.isObjectNode_ == null) {
                    VarHandle.storeStoreFence();
                    this.isObjectNode_ = isObjectNodeLocal_;
                }
                // Caches one property-get node for the name key and one for the message key, both
                // built with the current context so lookups stay specialized per call site.
                PropertyGetNode toStringObjectGetNameNodeLocal_1 = super.insert((PropertyGetNode.create(Strings.NAME, false, getContext())));
                Objects.requireNonNull(toStringObjectGetNameNodeLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Each child is fenced before it is stored, so the fast path never sees a field
                // that points to a node whose setup is not yet visible.
                VarHandle.storeStoreFence();
                this.toStringObjectGetNameNode_ = toStringObjectGetNameNodeLocal_1;
                PropertyGetNode toStringObjectGetMessageNodeLocal_1 = super.insert((PropertyGetNode.create(Strings.MESSAGE, false, getContext())));
                Objects.requireNonNull(toStringObjectGetMessageNodeLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringObjectGetMessageNode_ = toStringObjectGetMessageNodeLocal_1;
                JSToStringNode toStringObjectToStringNodeLocal_2 = super.insert((JSToStringNode.create()));
                Objects.requireNonNull(toStringObjectToStringNodeLocal_2, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toStringObjectToStringNode_ = toStringObjectToStringNodeLocal_2;
                // The state bit is set only after all three children are stored, so the fast
                // path's null checks never fail once bit 1 is visible.
                this.state_ = stateLocal = stateLocal | 0b10;
                return ErrorPrototypeBuiltins.ErrorPrototypeToStringNode.toStringObject(argumentValue, isObjectNodeLocal_, toStringObjectGetNameNodeLocal_1, toStringObjectGetMessageNodeLocal_1, toStringObjectToStringNodeLocal_2);
            }
            // Reached only when neither guard accepted the value; the exception carries the
            // argument node and its value for error reporting.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument_ }, argumentValue);
        }

        @NeverDefault
        public static ErrorPrototypeBuiltins.ErrorPrototypeToStringNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ErrorPrototypeToStringNodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * The single specialization reads the message of a foreign error. It uses a dispatched interop
     * library limited to five receiver kinds, an ImportValueNode, and an inlined branch profile
     * kept in this node's own state_ field.
     */
    @GeneratedBy(ErrorPrototypeBuiltins.ForeignErrorPrototypeMessageNode.class)
    public static final class ForeignErrorPrototypeMessageNodeGen extends ErrorPrototypeBuiltins.ForeignErrorPrototypeMessageNode {

        /**
         * Gives the inlined profile atomic access to state_, which is why the field is marked as
         * accessed through an updater.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_");
        /**
         * subUpdater(1, 1) gives the profile one bit starting at bit 1 of state_, so bit 0 remains
         * the specialization flag; a state of 0b11 means the specialization is active and the
         * profiled branch has been entered.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));
        @Node.Child private JavaScriptNode argument_;

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_;
        @Node.Child private InteropLibrary interop_;
        @Node.Child private ImportValueNode importNode_;

        private ForeignErrorPrototypeMessageNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument_ = (((argumentNodes != null && argumentNodes.length > 0) ? (argumentNodes[0]) : (null)));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateLocal = state_;
            Object argumentValue_ = this.argument_.execute(frameValue);
            // Masks with bit 0 rather than testing the whole word, so the profile's bit 1 cannot
            // by itself count as the specialization being ready.
            if ((stateLocal & 0b1) != 0) {
                InteropLibrary getMessageInteropLocal_ = this.interop_;
                if (getMessageInteropLocal_ != null) {
                    ImportValueNode getMessageImportNodeLocal_ = this.importNode_;
                    if (getMessageImportNodeLocal_ != null) {
                        return getMessage(argumentValue_, getMessageInteropLocal_, getMessageImportNodeLocal_, INLINED_ERROR_BRANCH);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        private Object executeAndSpecialize(Object argumentValue) {
            int stateLocal = state_;
            // Each run creates fresh children and overwrites the fields. This path is reached only
            // while bit 0 is clear or a field read as null.
            InteropLibrary getMessageInteropLocal_1 = super.insert((INTEROP_LIBRARY.createDispatched(5)));
            Objects.requireNonNull(getMessageInteropLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.interop_ = getMessageInteropLocal_1;
            ImportValueNode getMessageImportNodeLocal_1 = super.insert((ImportValueNode.create()));
            Objects.requireNonNull(getMessageImportNodeLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.importNode_ = getMessageImportNodeLocal_1;
            // OR-ing keeps any profile bit that is already set.
            this.state_ = stateLocal = stateLocal | 0b1;
            return getMessage(argumentValue, getMessageInteropLocal_1, getMessageImportNodeLocal_1, INLINED_ERROR_BRANCH);
        }

        @NeverDefault
        public static ErrorPrototypeBuiltins.ForeignErrorPrototypeMessageNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ForeignErrorPrototypeMessageNodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * Reads the name of a foreign error through two specializations. Bit 0 is a linked cache of up
     * to five entries, each with a library bound to one receiver kind. Bit 1 is an uncached
     * fallback that replaces the list once a sixth kind appears.
     */
    @GeneratedBy(ErrorPrototypeBuiltins.ForeignErrorPrototypeNameNode.class)
    public static final class ForeignErrorPrototypeNameNodeGen extends ErrorPrototypeBuiltins.ForeignErrorPrototypeNameNode {

        /**
         * Gives volatile reads and compare-and-set on nameCache, so concurrent specializing
         * threads cannot lose each other's cache entries.
         */
        static final InlineSupport.ReferenceField<ForeignErrorPrototypeNameNodeGen.NameData> NAME_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "nameCache", ForeignErrorPrototypeNameNodeGen.NameData.class);

        @Node.Child private JavaScriptNode argument_;

        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Head of the entry list. New entries are prepended, so the most recently added kind is
         * checked first.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private ForeignErrorPrototypeNameNodeGen.NameData nameCache;
        /**
         * Used only by the uncached fallback, together with getNameImportNode_, and stored when
         * bit 1 is first set.
         */
        @Node.Child private InteropLibrary getNameInteropMeta_;
        @Node.Child private ImportValueNode getNameImportNode_;

        private ForeignErrorPrototypeNameNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument_ = (((argumentNodes != null && argumentNodes.length > 0) ? (argumentNodes[0]) : (null)));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument_ };
        }

        @Override
        @ExplodeLoop
        public Object execute(VirtualFrame frameValue) {
            int stateLocal = state_;
            Object argumentValue_ = this.argument_.execute(frameValue);
            if (stateLocal != 0) {
                if ((stateLocal & 0b1) != 0) {
                    for (ForeignErrorPrototypeNameNodeGen.NameData s0_ = this.nameCache; s0_ != null; s0_ = s0_.next) {
                        // Each entry's library accepts only values of the kind it was created for,
                        // and the first accepting entry is used.
                        if (s0_.interop.accepts(argumentValue_)) {
                            return getName(argumentValue_, s0_.interop, s0_.interopMeta, s0_.importNode);
                        }
                    }
                }
                if ((stateLocal & 0b10) != 0) {
                    InteropLibrary getNameInteropMetaLocal_ = this.getNameInteropMeta_;
                    if (getNameInteropMetaLocal_ != null) {
                        ImportValueNode getNameImportNodeLocal_ = this.getNameImportNode_;
                        if (getNameImportNodeLocal_ != null) {
                            // Fallback calls go through a boundary method, so the uncached library
                            // work is not compiled into this node.
                            return getNameBoundary(stateLocal, argumentValue_, getNameInteropMetaLocal_, getNameImportNodeLocal_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        @CompilerDirectives.TruffleBoundary
        private Object getNameBoundary(int stateLocal, Object argumentValue, InteropLibrary getNameInteropMetaLocal, ImportValueNode getNameImportNodeLocal) {
            EncapsulatingNodeReference encapsulatingNode = EncapsulatingNodeReference.getCurrent();
            Node encapsulating = encapsulatingNode.set(this);
            try {
                return getName(argumentValue, INTEROP_LIBRARY.getUncached(argumentValue), getNameInteropMetaLocal, getNameImportNodeLocal);
            } finally {
                encapsulatingNode.set(encapsulating);
            }
        }

        private Object executeAndSpecialize(Object argumentValue) {
            int stateLocal = state_;
            // The cached list is tried only while the fallback is inactive; once bit 1 is set,
            // this node never returns to per-kind caching.
            if ((stateLocal & 0b10) == 0) {
                // retry until the new cache entry is published without a concurrent change
                while (true) {
                    // Counts the entries scanned, which sets the limit on adding a new one.
                    int count0_ = 0;
                    ForeignErrorPrototypeNameNodeGen.NameData s0_ = NAME_CACHE_UPDATER.getVolatile(this);
                    ForeignErrorPrototypeNameNodeGen.NameData s0_original_ = s0_;
                    while (s0_ != null) {
                        if (s0_.interop.accepts(argumentValue)) {
                            break;
                        }
                        s0_ = s0_.next;
                        count0_++;
                    }
                    // A new entry is added only when nothing matched and fewer than five exist.
                    // For example, with five non-matching entries count0_ is 5, so s0_ stays null,
                    // the loop breaks, and control moves to the fallback.
                    if (s0_ == null && count0_ < (5)) {
                        // The new entry's next is the head read above, which prepends it. The
                        // entry is the parent of its own children through insertAccessor.
                        s0_ = super.insert(new ForeignErrorPrototypeNameNodeGen.NameData(s0_original_));
                        // Binds a library to this value's kind, which is what accepts tests on
                        // later calls.
                        InteropLibrary getNameInteropLocal_1 = s0_.insertAccessor((INTEROP_LIBRARY.create(argumentValue)));
                        Objects.requireNonNull(getNameInteropLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s0_.interop = getNameInteropLocal_1;
                        InteropLibrary getNameInteropMetaLocal_1 = s0_.insertAccessor((INTEROP_LIBRARY.createDispatched(5)));
                        Objects.requireNonNull(getNameInteropMetaLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s0_.interopMeta = getNameInteropMetaLocal_1;
                        ImportValueNode getNameImportNodeLocal_1 = s0_.insertAccessor((ImportValueNode.create()));
                        Objects.requireNonNull(getNameImportNodeLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                        s0_.importNode = getNameImportNodeLocal_1;
                        // Fails if another thread replaced the head after it was read above. The
                        // loop then rescans from the new head and may find that thread's entry
                        // instead of adding a duplicate.
                        if (!NAME_CACHE_UPDATER.compareAndSet(this, s0_original_, s0_)) {
                            continue;
                        }
                        // Bit 0 is set only after the entry is linked into the list.
                        this.state_ = stateLocal = stateLocal | 0b1;
                    }
                    // Non-null here means either an existing match or the entry just published.
                    if (s0_ != null) {
                        return getName(argumentValue, s0_.interop, s0_.interopMeta, s0_.importNode);
                    }
                    break;
                }
            }
            ForeignErrorPrototypeNameNodeGen.NameData s0_ = null;
            EncapsulatingNodeReference encapsulatingNode = EncapsulatingNodeReference.getCurrent();
            Node encapsulating = encapsulatingNode.set(this);
            try {
                // The uncached library serves only this call and is not stored; later calls get
                // their own from getNameBoundary.
                InteropLibrary getNameInteropLocal_ = INTEROP_LIBRARY.getUncached(argumentValue);
                InteropLibrary getNameInteropMetaLocal_2 = super.insert((INTEROP_LIBRARY.createDispatched(5)));
                Objects.requireNonNull(getNameInteropMetaLocal_2, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getNameInteropMeta_ = getNameInteropMetaLocal_2;
                ImportValueNode getNameImportNodeLocal_2 = super.insert((ImportValueNode.create()));
                Objects.requireNonNull(getNameImportNodeLocal_2, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getNameImportNode_ = getNameImportNodeLocal_2;
                // Dropping the list frees the per-kind entries, because from now on only the
                // fallback fields are read.
                this.nameCache = (null);
                // Clears bit 0 and sets bit 1, so 0b01 becomes 0b10 and execute skips the list
                // loop.
                this.state_ = stateLocal = stateLocal & 0xfffffffe | 0b10;
                return getName(argumentValue, getNameInteropLocal_, getNameInteropMetaLocal_2, getNameImportNodeLocal_2);
            } finally {
                encapsulatingNode.set(encapsulating);
            }
        }

        @NeverDefault
        public static ErrorPrototypeBuiltins.ForeignErrorPrototypeNameNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ForeignErrorPrototypeNameNodeGen(context, builtin, argumentNodes);
        }

        /**
         * One cache entry holding a receiver-bound library, a dispatched metadata library and an
         * import node. DenyReplace keeps the entry from being replaced in the tree.
         */
        @GeneratedBy(ErrorPrototypeBuiltins.ForeignErrorPrototypeNameNode.class)
        @DenyReplace
        private static final class NameData extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Older entry, or null at the end of the list; it is fixed when the entry is built.
             */
            @Node.Child ForeignErrorPrototypeNameNodeGen.NameData next;
            @Node.Child InteropLibrary interop;
            @Node.Child InteropLibrary interopMeta;
            @Node.Child ImportValueNode importNode;

            NameData(ForeignErrorPrototypeNameNodeGen.NameData next) {
                this.next = next;
            }

            <T extends Node> T insertAccessor(T node) {
                // Lets the outer node insert children whose parent is this entry rather than the
                // outer node.
                return super.insert(node);
            }

        }
    }
    /**
     * The single specialization reads a foreign error's stack. It uses two dispatched interop
     * libraries, one for the error value and one named for string conversion, plus a node that
     * turns Java strings into TruffleStrings.
     */
    @GeneratedBy(ErrorPrototypeBuiltins.ForeignErrorPrototypeStackNode.class)
    public static final class ForeignErrorPrototypeStackNodeGen extends ErrorPrototypeBuiltins.ForeignErrorPrototypeStackNode {

        @Node.Child private JavaScriptNode argument_;

        @CompilerDirectives.CompilationFinal private int state_;
        @Node.Child private InteropLibrary interop_;
        @Node.Child private InteropLibrary interopStr_;
        @Node.Child private TruffleString.FromJavaStringNode fromJavaStringNode_;

        private ForeignErrorPrototypeStackNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument_ = (((argumentNodes != null && argumentNodes.length > 0) ? (argumentNodes[0]) : (null)));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateLocal = state_;
            Object argumentValue_ = this.argument_.execute(frameValue);
            // state_ has only bit 0 in use here, so any nonzero value means the specialization is
            // active; the fields are still null-checked before use.
            if (stateLocal != 0) {
                InteropLibrary getStackInteropLocal_ = this.interop_;
                if (getStackInteropLocal_ != null) {
                    InteropLibrary getStackInteropStrLocal_ = this.interopStr_;
                    if (getStackInteropStrLocal_ != null) {
                        TruffleString.FromJavaStringNode getStackFromJavaStringNodeLocal_ = this.fromJavaStringNode_;
                        if (getStackFromJavaStringNodeLocal_ != null) {
                            return getStack(argumentValue_, getStackInteropLocal_, getStackInteropStrLocal_, getStackFromJavaStringNodeLocal_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        private Object executeAndSpecialize(Object argumentValue) {
            int stateLocal = state_;
            // Both libraries use the same five-kind dispatch limit but are separate children, so
            // their caches do not share capacity.
            InteropLibrary getStackInteropLocal_1 = super.insert((INTEROP_LIBRARY.createDispatched(5)));
            Objects.requireNonNull(getStackInteropLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.interop_ = getStackInteropLocal_1;
            InteropLibrary getStackInteropStrLocal_1 = super.insert((INTEROP_LIBRARY.createDispatched(5)));
            Objects.requireNonNull(getStackInteropStrLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.interopStr_ = getStackInteropStrLocal_1;
            TruffleString.FromJavaStringNode getStackFromJavaStringNodeLocal_1 = super.insert((TruffleString.FromJavaStringNode.create()));
            Objects.requireNonNull(getStackFromJavaStringNodeLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.fromJavaStringNode_ = getStackFromJavaStringNodeLocal_1;
            // Set after all three children are stored, so a nonzero state on the fast path finds
            // them present.
            this.state_ = stateLocal = stateLocal | 0b1;
            return getStack(argumentValue, getStackInteropLocal_1, getStackInteropStrLocal_1, getStackFromJavaStringNodeLocal_1);
        }

        @NeverDefault
        public static ErrorPrototypeBuiltins.ForeignErrorPrototypeStackNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ForeignErrorPrototypeStackNodeGen(context, builtin, argumentNodes);
        }

    }
    /**
     * The single specialization reads a foreign error's cause, with the same layout as the message
     * node: a dispatched interop library, an ImportValueNode, and a branch profile in bit 1 of
     * state_.
     */
    @GeneratedBy(ErrorPrototypeBuiltins.ForeignErrorPrototypeCauseNode.class)
    public static final class ForeignErrorPrototypeCauseNodeGen extends ErrorPrototypeBuiltins.ForeignErrorPrototypeCauseNode {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_");
        /**
         * As in the message node, the profile uses bit 1 and leaves bit 0 for the specialization
         * flag.
         */
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));
        @Node.Child private JavaScriptNode argument_;

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_;
        @Node.Child private InteropLibrary interop_;
        @Node.Child private ImportValueNode importNode_;

        private ForeignErrorPrototypeCauseNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument_ = (((argumentNodes != null && argumentNodes.length > 0) ? (argumentNodes[0]) : (null)));
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateLocal = state_;
            Object argumentValue_ = this.argument_.execute(frameValue);
            // Masks with bit 0 so that a set profile bit alone cannot send execution down the fast
            // path.
            if ((stateLocal & 0b1) != 0) {
                InteropLibrary getCauseInteropLocal_ = this.interop_;
                if (getCauseInteropLocal_ != null) {
                    ImportValueNode getCauseImportNodeLocal_ = this.importNode_;
                    if (getCauseImportNodeLocal_ != null) {
                        return getCause(argumentValue_, getCauseInteropLocal_, getCauseImportNodeLocal_, INLINED_ERROR_BRANCH);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        private Object executeAndSpecialize(Object argumentValue) {
            int stateLocal = state_;
            // Fresh children are created on each slow-path entry and replace any that were stored
            // before.
            InteropLibrary getCauseInteropLocal_1 = super.insert((INTEROP_LIBRARY.createDispatched(5)));
            Objects.requireNonNull(getCauseInteropLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.interop_ = getCauseInteropLocal_1;
            ImportValueNode getCauseImportNodeLocal_1 = super.insert((ImportValueNode.create()));
            Objects.requireNonNull(getCauseImportNodeLocal_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.importNode_ = getCauseImportNodeLocal_1;
            // OR-ing keeps the profile bit while marking the specialization as active.
            this.state_ = stateLocal = stateLocal | 0b1;
            return getCause(argumentValue, getCauseInteropLocal_1, getCauseImportNodeLocal_1, INLINED_ERROR_BRANCH);
        }

        @NeverDefault
        public static ErrorPrototypeBuiltins.ForeignErrorPrototypeCauseNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new ForeignErrorPrototypeCauseNodeGen(context, builtin, argumentNodes);
        }

    }
}
