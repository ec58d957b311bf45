/*
 * Builds the executable nodes for a set of polyglot built-ins. Each node evaluates its argument
 * child nodes and then sends the values to one case method of its base class, chosen by their
 * runtime types. Every node keeps a compilation-final bit set, state_, that records which cases it
 * has seen. execute tests those bits first; on a miss it drops to the interpreter and calls
 * executeAndSpecialize, which picks the case, creates any helper nodes, stores them and sets the
 * bit. Helpers such as interop libraries and value converters sit in child fields that several
 * cases may share, and most are published after a store-store fence. The static create methods are
 * the entry points, each taking the context, the built-in description and the argument nodes.
 */
package com.dallator.oracle.truffle.js.builtins.testing;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.interop.TruffleObject;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.dallator.oracle.truffle.api.nodes.ExplodeLoop;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnexpectedResultException;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.interop.ExportValueNode;
import com.dallator.oracle.truffle.js.nodes.interop.ImportValueNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Has no instance state of its own: only its static library factory and its nested node classes
 * are used, one nested class per built-in.
 */
@GeneratedBy(PolyglotInternalBuiltins.class)
public final class PolyglotInternalBuiltinsFactory {

    /**
     * Resolved once when the class loads and shared by every node below. Nodes use it to create
     * cached dispatched libraries and, in the boxed-primitive check, to fetch uncached libraries
     * once the receiver cache is full.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Node for a one-argument check that separates foreign objects, Java primitives and all other
     * values. Foreign objects go through an interop library taken from a linked list of at most
     * five receiver-specific entries. Once that list is full, they go through an uncached library
     * instead. State bits: 0b1 cached list, 0b10 uncached library, 0b100 primitive, 0b1000 any
     * other value.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotIsBoxedPrimitiveNode.class)
    static final class PolyglotIsBoxedPrimitiveNodeGen extends PolyglotInternalBuiltins.PolyglotIsBoxedPrimitiveNode {

        /**
         * Atomic handle on truffleObject0_cache. It lets concurrent specializations prepend to the
         * cache list with compareAndSet instead of overwriting each other's entries.
         */
        static final InlineSupport.ReferenceField<TruffleObject0Data> TRUFFLE_OBJECT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "truffleObject0_cache", TruffleObject0Data.class);

        /**
         * The single argument node. It is null when the constructor received a null or empty
         * argument array.
         */
        @Child private JavaScriptNode targetNode_;
        /**
         * Compilation-final, so compiled code treats the current bits as constants. Every write to
         * it happens after transferToInterpreterAndInvalidate in execute, so compiled code built
         * for the old bits is discarded.
         */
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Head of the receiver cache list, newest entry first. It is reset to null when the
         * uncached case takes over, and from then on it stays unused.
         */
        @Child @InlineSupport.UnsafeAccessedField private TruffleObject0Data truffleObject0_cache;

        /**
         * Only arguments[0] is read; extra entries are ignored and no length check throws.
         */
        private PolyglotIsBoxedPrimitiveNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        /**
         * The argument is evaluated exactly once, before any state test, so a new value type
         * changes only which case runs, never how often the child runs.
         */
        @Override
        @ExplodeLoop
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            // A zero state means no case has been seen yet, so the first execution always goes
            // straight to specialization.
            if (state != 0) {
                // 0b11 covers both foreign-object cases. Neither applies unless the value is a
                // TruffleObject, so the cast below is guarded.
                if ((state & 0b11) != 0 && arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        // Walks the list from the head; the first library whose accepts returns
                        // true handles the value. @ExplodeLoop unrolls this walk in compiled code,
                        // and executeAndSpecialize never lets the list grow past five entries, so
                        // the unrolled code stays bounded.
                        for (TruffleObject0Data cache = truffleObject0_cache; cache != null; cache = cache.next) {
                            if ((cache.interop.accepts(arg0Value__))) {
                                return truffleObject(arg0Value__, cache.interop);
                            }
                        }
                    }
                    // Reached when no cached entry accepted the value, or after the list was
                    // dropped. The uncached case accepts any TruffleObject, so a foreign value
                    // never falls past this point once the bit is set.
                    if ((state & 0b10) != 0) {
                        return truffleObject1Boundary(state, arg0Value__);
                    }
                }
                // The primitive and other-value guards are checked even when the value is a
                // TruffleObject. Their guards reject it again, so such a value still ends up in
                // specialization.
                if ((state & 0b1100) != 0) {
                    if ((state & 0b100) != 0 && (JSGuards.isJavaPrimitive(arg0Value_))) {
                        return primitive(arg0Value_);
                    }
                    if ((state & 0b1000) != 0 && (!JSGuards.isTruffleObject(arg0Value_)) && (!JSGuards.isJavaPrimitive(arg0Value_))) {
                        return unsupported(arg0Value_);
                    }
                }
            }
            // No active case matched. Compiled code is invalidated before executeAndSpecialize
            // changes state_ or the cached fields.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Runs behind a boundary so that the uncached library lookup and call are not partially
         * evaluated into compiled code. This node is set as the encapsulating node for the call,
         * and the previous one is restored in finally, even when the call throws.
         */
        @CompilerDirectives.TruffleBoundary
        private Object truffleObject1Boundary(int state, TruffleObject arg0Value_) {
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node prev_ = encapsulating_.set(this);
            try {
                return truffleObject(arg0Value_, INTEROP_LIBRARY_.getUncached(arg0Value_));
            } finally {
                encapsulating_.set(prev_);
            }
        }

        /**
         * Chooses and records a case for a value that missed the fast path. For a TruffleObject,
         * while the uncached bit is clear, it looks for a cached entry that accepts the value and
         * counts the entries that rejected it. If it finds none and has counted fewer than five,
         * it prepends a new entry. Example: three entries, none accepting, gives count0_ = 3, so a
         * fourth entry becomes the head. With five rejecting entries, count0_ = 5, nothing is
         * added, and the code falls through to the uncached case.
         */
        private boolean executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                if ((state & 0b10) == 0) {
                    // retry when another thread replaced the cache list concurrently
                    while (true) {
                        int count0_ = 0;
                        // Volatile read, so the head seen here is the same value that
                        // compareAndSet later compares against.
                        TruffleObject0Data cache = TRUFFLE_OBJECT0_CACHE_UPDATER.getVolatile(this);
                        TruffleObject0Data cacheOriginal = cache;
                        // When the loop ends, cache is either the first accepting entry or null,
                        // and count0_ is the number of entries passed over.
                        for (; cache != null && !cache.interop.accepts(arg0Value_); cache = cache.next) {
                            count0_++;
                        }
                        if (cache == null && count0_ < 5) {
                            // The new entry links to the list as read, so publishing it makes it
                            // the new head. It is adopted under this node before its library is
                            // created, so the library gets a parent.
                            cache = insert(new TruffleObject0Data(cacheOriginal));
                            // The library is created for this specific receiver and adopted under
                            // the entry, which puts it in the node tree.
                            InteropLibrary interop__ = cache.insert(INTEROP_LIBRARY_.create(arg0Value_));
                            Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                            cache.interop = interop__;
                            // If another thread changed the head after the volatile read, this
                            // entry is dropped and the search restarts on the newer list. Without
                            // the retry, one of two racing entries would be lost.
                            if (!(TRUFFLE_OBJECT0_CACHE_UPDATER.compareAndSet(this, cacheOriginal, cache))) {
                                continue;
                            }
                            // The cached bit is set only after a successful publish, so it never
                            // claims a list that other readers cannot see.
                            state |= 0b1 /* add truffleObject(TruffleObject, InteropLibrary) */;
                            state_ = state;
                        }
                        // Either an existing entry accepted the value, or a new one was just
                        // published; either way that entry's library serves this call.
                        if (cache != null) {
                            return truffleObject(arg0Value_, cache.interop);
                        }
                        // Five entries rejected the value, so the loop is left and the uncached
                        // library handles it.
                        break;
                    }
                }
                // Like truffleObject1Boundary, the uncached call runs with this node as the
                // encapsulating node, and the previous node is restored afterwards.
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    InteropLibrary interop__ = INTEROP_LIBRARY_.getUncached(arg0Value_);
                    // The list and bit 0b1 are dropped together with setting 0b10, so later
                    // executions skip the list walk and go straight to the boundary method.
                    // Example: state 0b101 (cached plus primitive) becomes 0b110.
                    truffleObject0_cache = null;
                    state_ = state & ~0b1 | 0b10 /* replace cached by uncached truffleObject(TruffleObject, InteropLibrary) */;
                    return truffleObject(arg0Value_, interop__);
                } finally {
                    encapsulating_.set(prev_);
                }
            }
            // Non-foreign values are tested for being a Java primitive before the catch-all case,
            // so a primitive never lands in unsupported.
            if (JSGuards.isJavaPrimitive(arg0Value)) {
                state_ = state = state | 0b100 /* add primitive(Object) */;
                return primitive(arg0Value);
            }
            // The guard negates both earlier tests, so any value that is neither foreign nor
            // primitive ends up here.
            if ((!JSGuards.isTruffleObject(arg0Value)) && (!JSGuards.isJavaPrimitive(arg0Value))) {
                state_ = state = state | 0b1000 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            // Reached only when no guard above accepted the value. The exception carries the
            // argument node and the offending value.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotIsBoxedPrimitiveNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotIsBoxedPrimitiveNodeGen(context, builtin, arguments);
        }

        @GeneratedBy(PolyglotInternalBuiltins.PolyglotIsBoxedPrimitiveNode.class)
        @DenyReplace
        private static final class TruffleObject0Data extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Older entry; null at the tail.
             */
            @Child TruffleObject0Data next;
            /**
             * Set once, right after the entry is built and before it is published with
             * compareAndSet.
             */
            @Child InteropLibrary interop;

            TruffleObject0Data(TruffleObject0Data next) {
                this.next = next;
            }
        }

    }

    /**
     * Node for a one-argument check with three cases: 0b1 for a foreign object, using one shared
     * dispatched library; 0b10 for a Java primitive; 0b100 for any other value. Unlike the
     * boxed-primitive check, it has no receiver list and no uncached switch. The dispatched
     * library, created with a limit of five, handles varying receivers itself.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotIsExecutableNode.class)
    static final class PolyglotIsExecutableNodeGen extends PolyglotInternalBuiltins.PolyglotIsExecutableNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Dispatched library shared by every foreign receiver this node sees. It stays null until
         * the first foreign value arrives.
         */
        @Child private InteropLibrary interop_;

        private PolyglotIsExecutableNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once into a local, so all tests in this call see the same bits even if another
            // thread specializes at the same time.
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            if ((state & 0b111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        // The null test covers a reader that sees the bit before the library
                        // reference; in that case the call falls through to specialization.
                        if (interop__ != null) {
                            return truffleObject(arg0Value__, interop__);
                        }
                    }
                }
                // Tested only after the foreign case; the primitive and other-value guards exclude
                // each other, so at most one of them returns.
                if ((state & 0b110) != 0) {
                    if ((state & 0b10) != 0 && (JSGuards.isJavaPrimitive(arg0Value_))) {
                        return primitive(arg0Value_);
                    }
                    if ((state & 0b100) != 0 && (!JSGuards.isTruffleObject(arg0Value_)) && (!JSGuards.isJavaPrimitive(arg0Value_))) {
                        return unsupported(arg0Value_);
                    }
                }
            }
            // A miss in every active case; compiled code is dropped before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Builds the shared library the first time a foreign value arrives. The fence keeps the
         * library's construction ordered before interop_ is published, and the bit is set last.
         * The boolean result is boxed on its way out of execute. Example: with state 0 and a
         * foreign value, state becomes 0b1 and later calls take the cached path.
         */
        private boolean executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                // A new dispatched library with a receiver limit of five, adopted under this node.
                // Each run of this branch replaces interop_ with a fresh one.
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add truffleObject(TruffleObject, InteropLibrary) */;
                return truffleObject(arg0Value_, interop__);
            }
            // A primitive only adds bit 0b10; the foreign-object setup is left as it is.
            if (JSGuards.isJavaPrimitive(arg0Value)) {
                state_ = state = state | 0b10 /* add primitive(Object) */;
                return primitive(arg0Value);
            }
            // Covers every value that is neither foreign nor primitive. The throw below is reached
            // only if both of these guards and the instanceof test fail.
            if ((!JSGuards.isTruffleObject(arg0Value)) && (!JSGuards.isJavaPrimitive(arg0Value))) {
                state_ = state = state | 0b100 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the executable-check node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotIsExecutableNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotIsExecutableNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Null check with the same layout as the executable check: one shared dispatched library for
     * foreign objects (0b1), a primitive case (0b10) and a case for all other values (0b100). Only
     * the case methods it calls differ.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotIsNullNode.class)
    static final class PolyglotIsNullNodeGen extends PolyglotInternalBuiltins.PolyglotIsNullNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Shared by all foreign receivers; written once per run of the foreign-object branch in
         * executeAndSpecialize, after a fence.
         */
        @Child private InteropLibrary interop_;

        private PolyglotIsNullNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // A local copy of the bits keeps this call consistent even if another thread rewrites
            // state_.
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            if ((state & 0b111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        // A null library here means it has not been published yet, so the call
                        // falls through to specialization.
                        if (interop__ != null) {
                            return truffleObject(arg0Value__, interop__);
                        }
                    }
                }
                // Reached for non-foreign values, and also for foreign values when the foreign
                // case is not active.
                if ((state & 0b110) != 0) {
                    if ((state & 0b10) != 0 && (JSGuards.isJavaPrimitive(arg0Value_))) {
                        return primitive(arg0Value_);
                    }
                    if ((state & 0b100) != 0 && (!JSGuards.isTruffleObject(arg0Value_)) && (!JSGuards.isJavaPrimitive(arg0Value_))) {
                        return unsupported(arg0Value_);
                    }
                }
            }
            // Invalidation must come before executeAndSpecialize, because state_ is
            // compilation-final.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Same order as the other one-argument checks: foreign object first, then primitive, then
         * everything else. Only a value that passes none of these tests reaches the exception.
         */
        private boolean executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Orders the library's construction before its publication, so a thread that reads
                // a non-null interop_ sees a complete node.
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add truffleObject(TruffleObject, InteropLibrary) */;
                return truffleObject(arg0Value_, interop__);
            }
            if (JSGuards.isJavaPrimitive(arg0Value)) {
                state_ = state = state | 0b10 /* add primitive(Object) */;
                return primitive(arg0Value);
            }
            if ((!JSGuards.isTruffleObject(arg0Value)) && (!JSGuards.isJavaPrimitive(arg0Value))) {
                state_ = state = state | 0b100 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the null-check node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotIsNullNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotIsNullNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Size check with the same three-case layout: shared dispatched library for foreign objects
     * (0b1), primitive (0b10), any other value (0b100).
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotHasSizeNode.class)
    static final class PolyglotHasSizeNodeGen extends PolyglotInternalBuiltins.PolyglotHasSizeNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Null until the first foreign argument; then shared by every later foreign receiver, up
         * to the library's own dispatch limit.
         */
        @Child private InteropLibrary interop_;

        private PolyglotHasSizeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // State is read before the child runs and is not read again during this call.
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            if ((state & 0b111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        // Guards against the library being published after the bit, as seen from
                        // another thread.
                        if (interop__ != null) {
                            return truffleObject(arg0Value__, interop__);
                        }
                    }
                }
                // Primitive values and other values are told apart only by
                // JSGuards.isJavaPrimitive.
                if ((state & 0b110) != 0) {
                    if ((state & 0b10) != 0 && (JSGuards.isJavaPrimitive(arg0Value_))) {
                        return primitive(arg0Value_);
                    }
                    if ((state & 0b100) != 0 && (!JSGuards.isTruffleObject(arg0Value_)) && (!JSGuards.isJavaPrimitive(arg0Value_))) {
                        return unsupported(arg0Value_);
                    }
                }
            }
            // Falling through means a new value kind; the compiled code for the old state is
            // dropped here.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * The case is chosen in a fixed order: TruffleObject, then primitive, then the catch-all.
         * Each branch sets its bit just before calling its case method, so the recorded state
         * matches the case that runs.
         */
        private boolean executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Store-store fence before publishing interop_, as in the other checks.
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add truffleObject(TruffleObject, InteropLibrary) */;
                return truffleObject(arg0Value_, interop__);
            }
            if (JSGuards.isJavaPrimitive(arg0Value)) {
                state_ = state = state | 0b10 /* add primitive(Object) */;
                return primitive(arg0Value);
            }
            if ((!JSGuards.isTruffleObject(arg0Value)) && (!JSGuards.isJavaPrimitive(arg0Value))) {
                state_ = state = state | 0b100 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the size-check node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotHasSizeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotHasSizeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for a two-argument read, with a target and a key. There are five cases: 0b1
     * TruffleString member key, 0b10 int index, 0b100 Number index, 0b1000 key that is neither
     * string nor number, and 0b10000 non-foreign target. The first four cases share
     * foreignConvert_ and interop_, which are built by whichever of them runs first.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotReadNode.class)
    static final class PolyglotReadNodeGen extends PolyglotInternalBuiltins.PolyglotReadNode {

        @Child private JavaScriptNode targetNode_;
        @Child private JavaScriptNode keyNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Converter shared by the member, both index cases and the unsupported-key case. The first
         * case to run creates it, and later cases reuse the same instance.
         */
        @Child private ImportValueNode foreignConvert_;
        /**
         * Dispatched library shared by the same four cases as foreignConvert_.
         */
        @Child private InteropLibrary interop_;
        /**
         * Helpers needed only by the unsupported-key case. The field becomes non-null when that
         * case is first chosen.
         */
        @Child private UnsupportedKeyData unsupportedKey_cache;

        private PolyglotReadNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            // The key comes from arguments[1]; if the array has fewer than two entries it stays
            // null.
            this.keyNode_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_,
                this.keyNode_};
        }

        /**
         * Picks how the key is read. The mask 0b11101 covers every case except arrayElementInt.
         * Example: state 0b10 gives 0b10 & 0b11101 = 0, so the int path runs. State 0b11 gives 1,
         * so the generic path runs. A zero state also takes the generic path, because nothing is
         * known yet.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            // only arrayElementInt is active: read the key as int
            if ((state & 0b11101) == 0b0 && state != 0) {
                return executeInt_(frameValue, state);
            } else {
                return execute_(frameValue, state);
            }
        }

        /**
         * Reads the key with executeInt, so an int key is not boxed. The target is always
         * evaluated first, and on an UnexpectedResultException the value already produced by the
         * key node is handed to specialization. That way neither child runs twice.
         */
        private Object executeInt_(VirtualFrame frameValue, int state) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            int arg1Value_;
            try {
                arg1Value_ = keyNode_.executeInt(frameValue);
            } catch (UnexpectedResultException ex) {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value_, ex.getResult());
            }
            // Even with an int key, the target must be foreign and both shared helpers must be
            // present. A non-foreign target goes to specialization.
            if ((state & 0b10) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    ImportValueNode arrayConvert__ = this.foreignConvert_;
                    if (arrayConvert__ != null) {
                        InteropLibrary arrayInterop__ = this.interop_;
                        if (arrayInterop__ != null) {
                            return arrayElementInt(arg0Value__, arg1Value_, arrayConvert__, arrayInterop__);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * The general path: both children are evaluated as objects, target first, and the active
         * cases are tried in the same order that executeAndSpecialize uses to pick them.
         */
        private Object execute_(VirtualFrame frameValue, int state) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            Object arg1Value_ = keyNode_.execute(frameValue);
            if ((state & 0b11111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    // TruffleString keys go to member. They are tried before the numeric cases, so
                    // a string key never reaches arrayElement.
                    if ((state & 0b1) != 0 && (arg1Value_ instanceof TruffleString)) {
                        TruffleString arg1Value__ = (TruffleString) arg1Value_;
                        ImportValueNode memberConvert__ = this.foreignConvert_;
                        if (memberConvert__ != null) {
                            InteropLibrary memberInterop__ = this.interop_;
                            if (memberInterop__ != null) {
                                return member(arg0Value__, arg1Value__, memberConvert__, memberInterop__);
                            }
                        }
                    }
                    // A boxed Integer key is served by the int case whenever its bit is active,
                    // even on this general path.
                    if ((state & 0b10) != 0 && (arg1Value_ instanceof Integer)) {
                        int arg1Value__ = (int) arg1Value_;
                        ImportValueNode arrayConvert__ = this.foreignConvert_;
                        if (arrayConvert__ != null) {
                            InteropLibrary arrayInterop__ = this.interop_;
                            if (arrayInterop__ != null) {
                                return arrayElementInt(arg0Value__, arg1Value__, arrayConvert__, arrayInterop__);
                            }
                        }
                    }
                    // Besides instanceof Number, the key must also pass JSGuards.isNumber (checked
                    // below). A Number that fails that guard falls through to the later tests.
                    if ((state & 0b100) != 0 && (arg1Value_ instanceof Number)) {
                        Number arg1Value__ = (Number) arg1Value_;
                        ImportValueNode arrayConvert__ = this.foreignConvert_;
                        if (arrayConvert__ != null) {
                            InteropLibrary arrayInterop__ = this.interop_;
                            if (arrayInterop__ != null && (JSGuards.isNumber(arg1Value__))) {
                                return arrayElement(arg0Value__, arg1Value__, arrayConvert__, arrayInterop__);
                            }
                        }
                    }
                    // The fallback needs its data node and both shared helpers. Its key guard is
                    // checked again, because the bit alone does not say anything about the current
                    // key.
                    if ((state & 0b1000) != 0) {
                        UnsupportedKeyData unsupportedKeyData = this.unsupportedKey_cache;
                        if (unsupportedKeyData != null) {
                            ImportValueNode fallbackConvert__ = this.foreignConvert_;
                            if (fallbackConvert__ != null) {
                                InteropLibrary fallbackInterop__ = this.interop_;
                                if (fallbackInterop__ != null && (!JSGuards.isString(arg1Value_)) && (!JSGuards.isNumber(arg1Value_))) {
                                    return unsupportedKey(arg0Value__, arg1Value_, fallbackConvert__, fallbackInterop__, unsupportedKeyData.keyInterop, unsupportedKeyData.switchEncoding);
                                }
                            }
                        }
                    }
                }
                // A non-foreign target is handled whatever the key is; this test sits outside the
                // TruffleObject block.
                if ((state & 0b10000) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_, arg1Value_);
                }
            }
            // No active case matched; compiled code is dropped before specialization.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Tests run in a fixed order: a TruffleString key, then an Integer key (only while the
         * Number case is inactive), then a Number that passes isNumber, then any other non-string,
         * non-number key. A non-foreign target is tested last. Each foreign branch reuses the
         * shared converter and library when they are already present, and creates them otherwise.
         */
        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                if (arg1Value instanceof TruffleString) {
                    TruffleString arg1Value_ = (TruffleString) arg1Value;
                    ImportValueNode memberConvert__ = this.foreignConvert_;
                    // The converter is reused if another case already created it; otherwise it is
                    // adopted under this node. A null result is refused, because null in a shared
                    // field means "not yet created".
                    if (memberConvert__ == null) {
                        memberConvert__ = this.insert((ImportValueNode.create()));
                        if (memberConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    // The shared field is written only while it is still null, so every case keeps
                    // using the instance that was published first.
                    if (this.foreignConvert_ == null) {
                        VarHandle.storeStoreFence();
                        this.foreignConvert_ = memberConvert__;
                    }
                    InteropLibrary memberInterop__ = this.interop_;
                    if (memberInterop__ == null) {
                        memberInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (memberInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    // Same publish-once rule for the shared library, with a fence so readers see a
                    // complete node.
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = memberInterop__;
                    }
                    // Member bit added; any index bits already set stay unchanged.
                    state_ = state = state | 0b1 /* add member(TruffleObject, TruffleString, ImportValueNode, InteropLibrary) */;
                    return member(arg0Value_, arg1Value_, memberConvert__, memberInterop__);
                }
                // Once the general Number case is active, an Integer key is no longer given the
                // int case. It falls to the Number test below instead, so the two index cases are
                // never active together after that.
                if ((state & 0b100) == 0 && (arg1Value instanceof Integer)) {
                    int arg1Value_ = (int) arg1Value;
                    ImportValueNode arrayConvert__ = this.foreignConvert_;
                    if (arrayConvert__ == null) {
                        arrayConvert__ = this.insert((ImportValueNode.create()));
                        if (arrayConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.foreignConvert_ == null) {
                        VarHandle.storeStoreFence();
                        this.foreignConvert_ = arrayConvert__;
                    }
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ == null) {
                        arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (arrayInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = arrayInterop__;
                    }
                    state_ = state = state | 0b10 /* add arrayElementInt(TruffleObject, int, ImportValueNode, InteropLibrary) */;
                    return arrayElementInt(arg0Value_, arg1Value_, arrayConvert__, arrayInterop__);
                }
                // Matches any Number that passes JSGuards.isNumber, including keys that the int
                // case would otherwise have taken.
                if ((arg1Value instanceof Number) && (JSGuards.isNumber((Number) arg1Value))) {
                    Number arg1Value_ = (Number) arg1Value;
                    ImportValueNode arrayConvert__ = this.foreignConvert_;
                    if (arrayConvert__ == null) {
                        arrayConvert__ = this.insert((ImportValueNode.create()));
                        if (arrayConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.foreignConvert_ == null) {
                        VarHandle.storeStoreFence();
                        this.foreignConvert_ = arrayConvert__;
                    }
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ == null) {
                        arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (arrayInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = arrayInterop__;
                    }
                    // Adding the Number case removes the int case: the mask 0xfffffffd clears bit
                    // 0b10. Example: state 0b11 (member plus int) becomes 0b101. After this,
                    // execute no longer takes the int path, because 0b101 & 0b11101 is not zero.
                    state_ = state = (state & 0xfffffffd /* remove arrayElementInt(TruffleObject, int, ImportValueNode, InteropLibrary) */) | 0b100 /* add arrayElement(TruffleObject, Number, ImportValueNode, InteropLibrary) */;
                    return arrayElement(arg0Value_, arg1Value_, arrayConvert__, arrayInterop__);
                }
                // Covers keys that are neither strings nor numbers. Such a key still needs a
                // foreign target, because this test sits inside the TruffleObject branch.
                if ((!JSGuards.isString(arg1Value)) && (!JSGuards.isNumber(arg1Value))) {
                    // The data node is adopted first, so the helpers created below have a parent.
                    UnsupportedKeyData unsupportedKeyData = this.insert(new UnsupportedKeyData());
                    ImportValueNode fallbackConvert__ = this.foreignConvert_;
                    if (fallbackConvert__ == null) {
                        // A missing shared converter is created under the data node, not under
                        // this node, and is then also stored in the shared field.
                        fallbackConvert__ = unsupportedKeyData.insert((ImportValueNode.create()));
                        if (fallbackConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    // Unlike the other cases, there is no fence before this shared-field write.
                    // The fence before unsupportedKey_cache below is the ordering point for this
                    // case.
                    if (this.foreignConvert_ == null) {
                        this.foreignConvert_ = fallbackConvert__;
                    }
                    InteropLibrary fallbackInterop__ = this.interop_;
                    if (fallbackInterop__ == null) {
                        fallbackInterop__ = unsupportedKeyData.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (fallbackInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        this.interop_ = fallbackInterop__;
                    }
                    // A key library used only by this case, created fresh each time the case is
                    // chosen and held in the data node.
                    InteropLibrary keyInterop__ = unsupportedKeyData.insert(INTEROP_LIBRARY_.createDispatched(5));
                    Objects.requireNonNull(keyInterop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    unsupportedKeyData.keyInterop = keyInterop__;
                    // The encoding node is also held only by the data node and is passed straight
                    // to unsupportedKey.
                    TruffleString.SwitchEncodingNode switchEncoding__ = unsupportedKeyData.insert(TruffleString.SwitchEncodingNode.create());
                    Objects.requireNonNull(switchEncoding__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    unsupportedKeyData.switchEncoding = switchEncoding__;
                    // The fence orders the data node's two fields before the node is published, so
                    // a reader that sees unsupportedKey_cache non-null sees both fields set.
                    VarHandle.storeStoreFence();
                    unsupportedKey_cache = unsupportedKeyData;
                    state_ = state = state | 0b1000 /* add unsupportedKey */;
                    return unsupportedKey(arg0Value_, arg1Value, fallbackConvert__, fallbackInterop__, keyInterop__, switchEncoding__);
                }
            }
            // Reached for a non-foreign target, and also for a foreign target whose key matched
            // none of the tests above; the second kind falls through to the throw.
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10000 /* add unsupported(Object, Object) */;
                return unsupported(arg0Value, arg1Value);
            }
            // Reached only when the target is foreign but the key fits no case. One example is a
            // key for which JSGuards.isString holds but which is not a TruffleString.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_, this.keyNode_}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotReadNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotReadNodeGen(context, builtin, arguments);
        }

        @GeneratedBy(PolyglotInternalBuiltins.PolyglotReadNode.class)
        @DenyReplace
        private static final class UnsupportedKeyData extends Node implements DSLSupport.SpecializationDataNode {

            @Child InteropLibrary keyInterop;
            @Child TruffleString.SwitchEncodingNode switchEncoding;

            UnsupportedKeyData() {
            }
        }

    }

    /**
     * Node for a three-argument write, with target, key and value. It has the same five cases and
     * bit numbering as the read. The member, index and unsupported-key cases share exportValue1_
     * and interop_, and the member and unsupported-key cases also share toJavaStringNode__.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotWriteNode.class)
    static final class PolyglotWriteNodeGen extends PolyglotInternalBuiltins.PolyglotWriteNode {

        @Child private JavaScriptNode targetNode_;
        @Child private JavaScriptNode keyNode_;
        @Child private JavaScriptNode jsValueNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Value converter shared by all foreign-target cases. The first case to run creates it,
         * and it is written only while it is still null.
         */
        @Child private ExportValueNode exportValue1_;
        @Child private InteropLibrary interop_;
        /**
         * String converter shared by the member and unsupported-key cases; the index cases do not
         * use it.
         */
        @Child private TruffleString.ToJavaStringNode toJavaStringNode__;
        @Child private UnsupportedKeyData unsupportedKey_cache;

        private PolyglotWriteNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.keyNode_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
            // The value node comes from arguments[2]; if the array is shorter it stays null.
            this.jsValueNode_ = arguments != null && arguments.length > 2 ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_,
                this.keyNode_,
                this.jsValueNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Same mask test as the read: only bit 0b10 set selects the int-key path. Example:
            // state 0b10010 (int plus non-foreign target) takes the general path, because 0b10010
            // & 0b11101 is 0b10000.
            int state = state_;
            // only arrayElementInt is active: read the key as int
            if ((state & 0b11101) == 0b0 && state != 0) {
                return executeInt_(frameValue, state);
            } else {
                return execute_(frameValue, state);
            }
        }

        /**
         * Children are evaluated in the order target, key, value. The key is read as an int to
         * avoid boxing, and the value is evaluated only after the key has produced its result.
         */
        private Object executeInt_(VirtualFrame frameValue, int state) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            int arg1Value_;
            try {
                arg1Value_ = keyNode_.executeInt(frameValue);
            } catch (UnexpectedResultException ex) {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                // When the key is not an int, the value child still runs before specialization, so
                // all three children run exactly once and in order.
                Object arg2Value = jsValueNode_.execute(frameValue);
                return executeAndSpecialize(arg0Value_, ex.getResult(), arg2Value);
            }
            Object arg2Value_ = jsValueNode_.execute(frameValue);
            // The int case needs a foreign target and both shared helpers; anything else goes to
            // specialization with the already evaluated values.
            if ((state & 0b10) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    ExportValueNode arrayConvert__ = this.exportValue1_;
                    if (arrayConvert__ != null) {
                        InteropLibrary arrayInterop__ = this.interop_;
                        if (arrayInterop__ != null) {
                            return arrayElementInt(arg0Value__, arg1Value_, arg2Value_, arrayConvert__, arrayInterop__);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        /**
         * The general path evaluates all three children up front, so specialization never has to
         * run any of them again.
         */
        private Object execute_(VirtualFrame frameValue, int state) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            Object arg1Value_ = keyNode_.execute(frameValue);
            Object arg2Value_ = jsValueNode_.execute(frameValue);
            if ((state & 0b11111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    // The member case needs three shared helpers, including the string converter.
                    // All three must be published before the fast path can use them.
                    if ((state & 0b1) != 0 && (arg1Value_ instanceof TruffleString)) {
                        TruffleString arg1Value__ = (TruffleString) arg1Value_;
                        ExportValueNode memberConvert__ = this.exportValue1_;
                        if (memberConvert__ != null) {
                            InteropLibrary memberInterop__ = this.interop_;
                            if (memberInterop__ != null) {
                                TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                                if (toJavaStringNode_ != null) {
                                    return member(arg0Value__, arg1Value__, arg2Value_, memberConvert__, memberInterop__, toJavaStringNode_);
                                }
                            }
                        }
                    }
                    if ((state & 0b10) != 0 && (arg1Value_ instanceof Integer)) {
                        int arg1Value__ = (int) arg1Value_;
                        ExportValueNode arrayConvert__ = this.exportValue1_;
                        if (arrayConvert__ != null) {
                            InteropLibrary arrayInterop__ = this.interop_;
                            if (arrayInterop__ != null) {
                                return arrayElementInt(arg0Value__, arg1Value__, arg2Value_, arrayConvert__, arrayInterop__);
                            }
                        }
                    }
                    // As in the read, a Number key must also pass JSGuards.isNumber, which is
                    // checked below.
                    if ((state & 0b100) != 0 && (arg1Value_ instanceof Number)) {
                        Number arg1Value__ = (Number) arg1Value_;
                        ExportValueNode arrayConvert__ = this.exportValue1_;
                        if (arrayConvert__ != null) {
                            InteropLibrary arrayInterop__ = this.interop_;
                            if (arrayInterop__ != null && (JSGuards.isNumber(arg1Value__))) {
                                return arrayElement(arg0Value__, arg1Value__, arg2Value_, arrayConvert__, arrayInterop__);
                            }
                        }
                    }
                    // The fallback needs its data node, the shared converter, the shared library
                    // and the shared string converter, and the key must be neither string nor
                    // number.
                    if ((state & 0b1000) != 0) {
                        UnsupportedKeyData unsupportedKeyData = this.unsupportedKey_cache;
                        if (unsupportedKeyData != null) {
                            ExportValueNode fallbackConvert__ = this.exportValue1_;
                            if (fallbackConvert__ != null) {
                                InteropLibrary fallbackInterop__ = this.interop_;
                                if (fallbackInterop__ != null) {
                                    TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                                    if (toJavaStringNode_ != null && (!JSGuards.isString(arg1Value_)) && (!JSGuards.isNumber(arg1Value_))) {
                                        return unsupportedKey(arg0Value__, arg1Value_, arg2Value_, fallbackConvert__, fallbackInterop__, unsupportedKeyData.keyInterop, toJavaStringNode_, unsupportedKeyData.switchEncoding);
                                    }
                                }
                            }
                        }
                    }
                }
                // A non-foreign target is handled for any key and value.
                if ((state & 0b10000) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            // No active case matched; compiled code is dropped before specialization.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        /**
         * Picks a case in the same order as the read: TruffleString key, then Integer (only while
         * the Number case is inactive), then a Number that passes isNumber, then other keys. A
         * non-foreign target comes last. Shared helpers are reused when present and created
         * otherwise.
         */
        private Object executeAndSpecialize(Object arg0Value, Object arg1Value, Object arg2Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                if (arg1Value instanceof TruffleString) {
                    TruffleString arg1Value_ = (TruffleString) arg1Value;
                    ExportValueNode memberConvert__ = this.exportValue1_;
                    // Reuses the shared converter when another case made it, and adopts a new one
                    // otherwise. A null result is refused, because null marks "not yet created".
                    if (memberConvert__ == null) {
                        memberConvert__ = this.insert((ExportValueNode.create()));
                        if (memberConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.exportValue1_ == null) {
                        VarHandle.storeStoreFence();
                        this.exportValue1_ = memberConvert__;
                    }
                    InteropLibrary memberInterop__ = this.interop_;
                    if (memberInterop__ == null) {
                        memberInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (memberInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = memberInterop__;
                    }
                    // The string converter is shared with the unsupported-key case; whichever case
                    // runs first creates it.
                    TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                    if (toJavaStringNode_ == null) {
                        toJavaStringNode_ = this.insert((TruffleString.ToJavaStringNode.create()));
                        if (toJavaStringNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.toJavaStringNode__ == null) {
                        VarHandle.storeStoreFence();
                        this.toJavaStringNode__ = toJavaStringNode_;
                    }
                    // Member bit added; other bits are kept.
                    state_ = state = state | 0b1 /* add member(TruffleObject, TruffleString, Object, ExportValueNode, InteropLibrary, TruffleString.ToJavaStringNode) */;
                    return member(arg0Value_, arg1Value_, arg2Value, memberConvert__, memberInterop__, toJavaStringNode_);
                }
                // Skipped once the Number case is active, so an Integer key then goes to the
                // Number test instead.
                if ((state & 0b100) == 0 && (arg1Value instanceof Integer)) {
                    int arg1Value_ = (int) arg1Value;
                    ExportValueNode arrayConvert__ = this.exportValue1_;
                    if (arrayConvert__ == null) {
                        arrayConvert__ = this.insert((ExportValueNode.create()));
                        if (arrayConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.exportValue1_ == null) {
                        VarHandle.storeStoreFence();
                        this.exportValue1_ = arrayConvert__;
                    }
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ == null) {
                        arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (arrayInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = arrayInterop__;
                    }
                    state_ = state = state | 0b10 /* add arrayElementInt(TruffleObject, int, Object, ExportValueNode, InteropLibrary) */;
                    return arrayElementInt(arg0Value_, arg1Value_, arg2Value, arrayConvert__, arrayInterop__);
                }
                if ((arg1Value instanceof Number) && (JSGuards.isNumber((Number) arg1Value))) {
                    Number arg1Value_ = (Number) arg1Value;
                    ExportValueNode arrayConvert__ = this.exportValue1_;
                    if (arrayConvert__ == null) {
                        arrayConvert__ = this.insert((ExportValueNode.create()));
                        if (arrayConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.exportValue1_ == null) {
                        VarHandle.storeStoreFence();
                        this.exportValue1_ = arrayConvert__;
                    }
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ == null) {
                        arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (arrayInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = arrayInterop__;
                    }
                    // Clears the int bit (mask 0xfffffffd) and adds 0b100. Example: state 0b10
                    // becomes 0b100, which moves execute off the int path for good.
                    state_ = state = (state & 0xfffffffd /* remove arrayElementInt(TruffleObject, int, Object, ExportValueNode, InteropLibrary) */) | 0b100 /* add arrayElement(TruffleObject, Number, Object, ExportValueNode, InteropLibrary) */;
                    return arrayElement(arg0Value_, arg1Value_, arg2Value, arrayConvert__, arrayInterop__);
                }
                // Other foreign-target keys: the data node is built first, and the shared helpers
                // that are missing are adopted under it.
                if ((!JSGuards.isString(arg1Value)) && (!JSGuards.isNumber(arg1Value))) {
                    UnsupportedKeyData unsupportedKeyData = this.insert(new UnsupportedKeyData());
                    ExportValueNode fallbackConvert__ = this.exportValue1_;
                    if (fallbackConvert__ == null) {
                        fallbackConvert__ = unsupportedKeyData.insert((ExportValueNode.create()));
                        if (fallbackConvert__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.exportValue1_ == null) {
                        this.exportValue1_ = fallbackConvert__;
                    }
                    InteropLibrary fallbackInterop__ = this.interop_;
                    if (fallbackInterop__ == null) {
                        fallbackInterop__ = unsupportedKeyData.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (fallbackInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        this.interop_ = fallbackInterop__;
                    }
                    // The key library is private to this case and is rebuilt each time the case is
                    // chosen.
                    InteropLibrary keyInterop__ = unsupportedKeyData.insert(INTEROP_LIBRARY_.createDispatched(5));
                    Objects.requireNonNull(keyInterop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    unsupportedKeyData.keyInterop = keyInterop__;
                    // Reuses the string converter shared with the member case, if present.
                    TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                    if (toJavaStringNode_ == null) {
                        toJavaStringNode_ = unsupportedKeyData.insert((TruffleString.ToJavaStringNode.create()));
                        if (toJavaStringNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.toJavaStringNode__ == null) {
                        this.toJavaStringNode__ = toJavaStringNode_;
                    }
                    TruffleString.SwitchEncodingNode switchEncoding__ = unsupportedKeyData.insert(TruffleString.SwitchEncodingNode.create());
                    Objects.requireNonNull(switchEncoding__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    unsupportedKeyData.switchEncoding = switchEncoding__;
                    // The fence orders the data node's fields before unsupportedKey_cache is
                    // published; the state bit is set after that.
                    VarHandle.storeStoreFence();
                    unsupportedKey_cache = unsupportedKeyData;
                    state_ = state = state | 0b1000 /* add unsupportedKey */;
                    return unsupportedKey(arg0Value_, arg1Value, arg2Value, fallbackConvert__, fallbackInterop__, keyInterop__, toJavaStringNode_, switchEncoding__);
                }
            }
            // A non-foreign target is handled here with any key and value.
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10000 /* add unsupported(Object, Object, Object) */;
                return unsupported(arg0Value, arg1Value, arg2Value);
            }
            // Reached only with a foreign target and a key that fits none of the four key tests.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_, this.keyNode_, this.jsValueNode_}, arg0Value, arg1Value, arg2Value);
        }

        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotWriteNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotWriteNodeGen(context, builtin, arguments);
        }

        /**
         * Holds the key library and the encoding node that only the unsupported-key case of the
         * write uses.
         */
        @GeneratedBy(PolyglotInternalBuiltins.PolyglotWriteNode.class)
        @DenyReplace
        private static final class UnsupportedKeyData extends Node implements DSLSupport.SpecializationDataNode {

            @Child InteropLibrary keyInterop;
            @Child TruffleString.SwitchEncodingNode switchEncoding;

            UnsupportedKeyData() {
            }
        }

    }

    /**
     * Node for a two-argument removal. It has the same five cases and bits as the read, but no
     * value converter. The foreign-target cases share interop_, and the member and unsupported-key
     * cases also share toJavaStringNode__.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotRemoveNode.class)
    static final class PolyglotRemoveNodeGen extends PolyglotInternalBuiltins.PolyglotRemoveNode {

        @Child private JavaScriptNode targetNode_;
        @Child private JavaScriptNode keyNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Dispatched library shared by all foreign-target cases; the first case to run publishes
         * it.
         */
        @Child private InteropLibrary interop_;
        /**
         * String converter used only by the member and unsupported-key cases.
         */
        @Child private TruffleString.ToJavaStringNode toJavaStringNode__;
        @Child private UnsupportedKeyData unsupportedKey_cache;

        private PolyglotRemoveNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.keyNode_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_,
                this.keyNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Only bit 0b10 set selects the int path. Example: state 0b10 gives 0b10 & 0b11101 =
            // 0, so the int path runs.
            int state = state_;
            // only arrayElementInt is active: read the key as int
            if ((state & 0b11101) == 0b0 && state != 0) {
                return executeInt_(frameValue, state);
            } else {
                return execute_(frameValue, state);
            }
        }

        /**
         * Target first, then the key as an int. A key of another type goes to specialization with
         * the value the key node already produced.
         */
        private Object executeInt_(VirtualFrame frameValue, int state) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            int arg1Value_;
            try {
                arg1Value_ = keyNode_.executeInt(frameValue);
            } catch (UnexpectedResultException ex) {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value_, ex.getResult());
            }
            // The int case needs only the shared library; there is no converter for removal.
            if ((state & 0b10) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ != null) {
                        return arrayElementInt(arg0Value__, arg1Value_, arrayInterop__);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Both children are evaluated as objects before any test, in argument order.
         */
        private Object execute_(VirtualFrame frameValue, int state) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            Object arg1Value_ = keyNode_.execute(frameValue);
            if ((state & 0b11111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    // The member case needs the shared library and the string converter.
                    if ((state & 0b1) != 0 && (arg1Value_ instanceof TruffleString)) {
                        TruffleString arg1Value__ = (TruffleString) arg1Value_;
                        InteropLibrary memberInterop__ = this.interop_;
                        if (memberInterop__ != null) {
                            TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                            if (toJavaStringNode_ != null) {
                                return member(arg0Value__, arg1Value__, memberInterop__, toJavaStringNode_);
                            }
                        }
                    }
                    if ((state & 0b10) != 0 && (arg1Value_ instanceof Integer)) {
                        int arg1Value__ = (int) arg1Value_;
                        InteropLibrary arrayInterop__ = this.interop_;
                        if (arrayInterop__ != null) {
                            return arrayElementInt(arg0Value__, arg1Value__, arrayInterop__);
                        }
                    }
                    // A Number key is used only if it also passes JSGuards.isNumber.
                    if ((state & 0b100) != 0 && (arg1Value_ instanceof Number)) {
                        Number arg1Value__ = (Number) arg1Value_;
                        InteropLibrary arrayInterop__ = this.interop_;
                        if (arrayInterop__ != null && (JSGuards.isNumber(arg1Value__))) {
                            return arrayElement(arg0Value__, arg1Value__, arrayInterop__);
                        }
                    }
                    // The fallback needs its data node, the library and the string converter, plus
                    // the key guard.
                    if ((state & 0b1000) != 0) {
                        UnsupportedKeyData unsupportedKeyData = this.unsupportedKey_cache;
                        if (unsupportedKeyData != null) {
                            InteropLibrary fallbackInterop__ = this.interop_;
                            if (fallbackInterop__ != null) {
                                TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                                if (toJavaStringNode_ != null && (!JSGuards.isString(arg1Value_)) && (!JSGuards.isNumber(arg1Value_))) {
                                    return unsupportedKey(arg0Value__, arg1Value_, fallbackInterop__, unsupportedKeyData.keyInterop, toJavaStringNode_, unsupportedKeyData.switchEncoding);
                                }
                            }
                        }
                    }
                }
                // A non-foreign target is handled regardless of the key.
                if ((state & 0b10000) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_, arg1Value_);
                }
            }
            // No active case matched; compiled code is dropped before specialization.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Same selection order as the read and the write. Here only the library and, for some
         * cases, the string converter have to be created or reused.
         */
        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                if (arg1Value instanceof TruffleString) {
                    TruffleString arg1Value_ = (TruffleString) arg1Value;
                    // Reuses the shared library when present. A null from createDispatched is
                    // refused.
                    InteropLibrary memberInterop__ = this.interop_;
                    if (memberInterop__ == null) {
                        memberInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (memberInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = memberInterop__;
                    }
                    TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                    if (toJavaStringNode_ == null) {
                        toJavaStringNode_ = this.insert((TruffleString.ToJavaStringNode.create()));
                        if (toJavaStringNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.toJavaStringNode__ == null) {
                        VarHandle.storeStoreFence();
                        this.toJavaStringNode__ = toJavaStringNode_;
                    }
                    state_ = state = state | 0b1 /* add member(TruffleObject, TruffleString, InteropLibrary, TruffleString.ToJavaStringNode) */;
                    return member(arg0Value_, arg1Value_, memberInterop__, toJavaStringNode_);
                }
                // Skipped after the Number case is added, leaving Integer keys to the Number test.
                if ((state & 0b100) == 0 && (arg1Value instanceof Integer)) {
                    int arg1Value_ = (int) arg1Value;
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ == null) {
                        arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (arrayInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = arrayInterop__;
                    }
                    state_ = state = state | 0b10 /* add arrayElementInt(TruffleObject, int, InteropLibrary) */;
                    return arrayElementInt(arg0Value_, arg1Value_, arrayInterop__);
                }
                if ((arg1Value instanceof Number) && (JSGuards.isNumber((Number) arg1Value))) {
                    Number arg1Value_ = (Number) arg1Value;
                    InteropLibrary arrayInterop__ = this.interop_;
                    if (arrayInterop__ == null) {
                        arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (arrayInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        VarHandle.storeStoreFence();
                        this.interop_ = arrayInterop__;
                    }
                    // Clears the int bit with 0xfffffffd and adds 0b100. Example: state 0b11010
                    // becomes 0b11100.
                    state_ = state = (state & 0xfffffffd /* remove arrayElementInt(TruffleObject, int, InteropLibrary) */) | 0b100 /* add arrayElement(TruffleObject, Number, InteropLibrary) */;
                    return arrayElement(arg0Value_, arg1Value_, arrayInterop__);
                }
                if ((!JSGuards.isString(arg1Value)) && (!JSGuards.isNumber(arg1Value))) {
                    // The data node is adopted first; a missing shared library is created under it
                    // and then stored in interop_ as well.
                    UnsupportedKeyData unsupportedKeyData = this.insert(new UnsupportedKeyData());
                    InteropLibrary fallbackInterop__ = this.interop_;
                    if (fallbackInterop__ == null) {
                        fallbackInterop__ = unsupportedKeyData.insert((INTEROP_LIBRARY_.createDispatched(5)));
                        if (fallbackInterop__ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.interop_ == null) {
                        this.interop_ = fallbackInterop__;
                    }
                    // The key library belongs to this case alone and is rebuilt each time the case
                    // is chosen.
                    InteropLibrary keyInterop__ = unsupportedKeyData.insert(INTEROP_LIBRARY_.createDispatched(5));
                    Objects.requireNonNull(keyInterop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    unsupportedKeyData.keyInterop = keyInterop__;
                    TruffleString.ToJavaStringNode toJavaStringNode_ = this.toJavaStringNode__;
                    if (toJavaStringNode_ == null) {
                        toJavaStringNode_ = unsupportedKeyData.insert((TruffleString.ToJavaStringNode.create()));
                        if (toJavaStringNode_ == null) {
                            throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.toJavaStringNode__ == null) {
                        this.toJavaStringNode__ = toJavaStringNode_;
                    }
                    TruffleString.SwitchEncodingNode switchEncoding__ = unsupportedKeyData.insert(TruffleString.SwitchEncodingNode.create());
                    Objects.requireNonNull(switchEncoding__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    unsupportedKeyData.switchEncoding = switchEncoding__;
                    // Publishes the data node only after its fields are set, then sets the bit.
                    VarHandle.storeStoreFence();
                    unsupportedKey_cache = unsupportedKeyData;
                    state_ = state = state | 0b1000 /* add unsupportedKey */;
                    return unsupportedKey(arg0Value_, arg1Value, fallbackInterop__, keyInterop__, toJavaStringNode_, switchEncoding__);
                }
            }
            // A non-foreign target falls to the catch-all case.
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10000 /* add unsupported(Object, Object) */;
                return unsupported(arg0Value, arg1Value);
            }
            // Only a foreign target with an unmatched key reaches this point.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_, this.keyNode_}, arg0Value, arg1Value);
        }

        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotRemoveNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotRemoveNodeGen(context, builtin, arguments);
        }

        /**
         * Holds the key library and encoding node used only by the unsupported-key case of the
         * removal.
         */
        @GeneratedBy(PolyglotInternalBuiltins.PolyglotRemoveNode.class)
        @DenyReplace
        private static final class UnsupportedKeyData extends Node implements DSLSupport.SpecializationDataNode {

            @Child InteropLibrary keyInterop;
            @Child TruffleString.SwitchEncodingNode switchEncoding;

            UnsupportedKeyData() {
            }
        }

    }

    /**
     * Unboxing node with the three-case layout of the executable check: a shared dispatched
     * library for foreign objects (0b1), a primitive case (0b10) and a case for any other value
     * (0b100).
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotUnboxValueNode.class)
    static final class PolyglotUnboxValueNodeGen extends PolyglotInternalBuiltins.PolyglotUnboxValueNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Shared by every foreign receiver; replaced each time the foreign branch in
         * executeAndSpecialize runs.
         */
        @Child private InteropLibrary interop_;

        private PolyglotUnboxValueNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Local copy of the bits; the child runs after this read and before the tests.
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            if ((state & 0b111) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        if (interop__ != null) {
                            return truffleObject(arg0Value__, interop__);
                        }
                    }
                }
                // Reached for non-foreign values, and for foreign values while the foreign case is
                // not active.
                if ((state & 0b110) != 0) {
                    if ((state & 0b10) != 0 && (JSGuards.isJavaPrimitive(arg0Value_))) {
                        return primitive(arg0Value_);
                    }
                    if ((state & 0b100) != 0 && (!JSGuards.isTruffleObject(arg0Value_)) && (!JSGuards.isJavaPrimitive(arg0Value_))) {
                        return unsupported(arg0Value_);
                    }
                }
            }
            // New value kind; compiled code is invalidated before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Fixed order: TruffleObject, then primitive, then everything else. The result is returned
         * as Object, so the case methods' results are passed through unchanged.
         */
        private Object executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the library's construction before it is published in interop_.
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add truffleObject(TruffleObject, InteropLibrary) */;
                return truffleObject(arg0Value_, interop__);
            }
            if (JSGuards.isJavaPrimitive(arg0Value)) {
                state_ = state = state | 0b10 /* add primitive(Object) */;
                return primitive(arg0Value);
            }
            if ((!JSGuards.isTruffleObject(arg0Value)) && (!JSGuards.isJavaPrimitive(arg0Value))) {
                state_ = state = state | 0b100 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the unboxing node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotUnboxValueNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotUnboxValueNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for invoking a foreign target with an argument array. The second child must produce an
     * Object[]: a foreign target takes the doExecute case (0b1), a non-foreign one the unsupported
     * case (0b10). Any other second value is rejected with an exception.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotExecuteNode.class)
    static final class PolyglotExecuteNodeGen extends PolyglotInternalBuiltins.PolyglotExecuteNode {

        @Child private JavaScriptNode targetNode_;
        @Child private JavaScriptNode argsNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Converter for the call arguments, passed to doExecute together with interop_.
         */
        @Child private ExportValueNode exportValue1_;
        @Child private InteropLibrary interop_;

        private PolyglotExecuteNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.argsNode_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_,
                this.argsNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            Object arg1Value_ = argsNode_.execute(frameValue);
            // Both cases need an Object[] second argument. If it is anything else, even with cases
            // active, the call goes to specialization, which throws.
            if ((state != 0) && (arg1Value_ instanceof Object[])) {
                Object[] arg1Value__ = (Object[]) arg1Value_;
                // 0b11 is every case this node has, so this test only repeats the nonzero check
                // made above.
                if ((state & 0b11) != 0) {
                    if (arg0Value_ instanceof TruffleObject) {
                        TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                        if ((state & 0b1) != 0) {
                            ExportValueNode arrayConvert__ = this.exportValue1_;
                            if (arrayConvert__ != null) {
                                InteropLibrary arrayInterop__ = this.interop_;
                                if (arrayInterop__ != null) {
                                    // The converter and the library must both be published before
                                    // the fast path uses them.
                                    return doExecute(arg0Value__, arg1Value__, arrayConvert__, arrayInterop__);
                                }
                            }
                        }
                    }
                    // A non-foreign target is handled with the array, whatever it holds.
                    if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                        return unsupported(arg0Value_, arg1Value__);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * The array check comes first, because both cases need it. For a foreign target, both
         * helpers are created, adopted under this node and published with a fence, then the bit is
         * set. Example: a foreign target with an Object[] of two values moves state from 0 to 0b1.
         */
        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state = state_;
            if (arg1Value instanceof Object[]) {
                Object[] arg1Value_ = (Object[]) arg1Value;
                if (arg0Value instanceof TruffleObject) {
                    TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                    // A new converter each time this branch runs, replacing exportValue1_.
                    ExportValueNode arrayConvert__ = this.insert((ExportValueNode.create()));
                    Objects.requireNonNull(arrayConvert__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    exportValue1_ = arrayConvert__;
                    // A dispatched library with a receiver limit of five; it replaces interop_.
                    InteropLibrary arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                    Objects.requireNonNull(arrayInterop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    interop_ = arrayInterop__;
                    state_ = state = state | 0b1 /* add doExecute(TruffleObject, Object[], ExportValueNode, InteropLibrary) */;
                    return doExecute(arg0Value_, arg1Value_, arrayConvert__, arrayInterop__);
                }
                if (!JSGuards.isTruffleObject(arg0Value)) {
                    state_ = state = state | 0b10 /* add unsupported(Object, Object[]) */;
                    return unsupported(arg0Value, arg1Value_);
                }
            }
            // Reached when the second value is not an Object[], or when neither target test
            // matched.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_, this.argsNode_}, arg0Value, arg1Value);
        }

        /**
         * Factory for the execute node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotExecuteNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotExecuteNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for constructing through a foreign target with an argument array. It mirrors the
     * execute node: an Object[] second argument is required, a foreign target takes doNew (0b1),
     * and a non-foreign target takes unsupported (0b10).
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotConstructNode.class)
    static final class PolyglotConstructNodeGen extends PolyglotInternalBuiltins.PolyglotConstructNode {

        @Child private JavaScriptNode targetNode_;
        @Child private JavaScriptNode argsNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Converter for the constructor arguments, handed to doNew with interop_.
         */
        @Child private ExportValueNode exportValue1_;
        @Child private InteropLibrary interop_;

        private PolyglotConstructNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
            this.argsNode_ = arguments != null && arguments.length > 1 ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_,
                this.argsNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            Object arg1Value_ = argsNode_.execute(frameValue);
            // Without an Object[] second argument no case can apply, so execution goes to
            // specialization.
            if ((state != 0) && (arg1Value_ instanceof Object[])) {
                Object[] arg1Value__ = (Object[]) arg1Value_;
                if ((state & 0b11) != 0) {
                    if (arg0Value_ instanceof TruffleObject) {
                        TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                        if ((state & 0b1) != 0) {
                            ExportValueNode arrayConvert__ = this.exportValue1_;
                            if (arrayConvert__ != null) {
                                InteropLibrary arrayInterop__ = this.interop_;
                                if (arrayInterop__ != null) {
                                    // The shared converter and library are both required; if
                                    // either is null the call falls through to specialization.
                                    return doNew(arg0Value__, arg1Value__, arrayConvert__, arrayInterop__);
                                }
                            }
                        }
                    }
                    // A non-foreign target is handled along with the array.
                    if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                        return unsupported(arg0Value_, arg1Value__);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Checks the array first, then the target. A foreign target gets a fresh converter and
         * library, each published after a fence, before bit 0b1 is set.
         */
        private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
            int state = state_;
            if (arg1Value instanceof Object[]) {
                Object[] arg1Value_ = (Object[]) arg1Value;
                if (arg0Value instanceof TruffleObject) {
                    TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                    // Replaces any earlier converter.
                    ExportValueNode arrayConvert__ = this.insert((ExportValueNode.create()));
                    Objects.requireNonNull(arrayConvert__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    exportValue1_ = arrayConvert__;
                    InteropLibrary arrayInterop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                    Objects.requireNonNull(arrayInterop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    interop_ = arrayInterop__;
                    state_ = state = state | 0b1 /* add doNew(TruffleObject, Object[], ExportValueNode, InteropLibrary) */;
                    return doNew(arg0Value_, arg1Value_, arrayConvert__, arrayInterop__);
                }
                if (!JSGuards.isTruffleObject(arg0Value)) {
                    state_ = state = state | 0b10 /* add unsupported(Object, Object[]) */;
                    return unsupported(arg0Value, arg1Value_);
                }
            }
            // Thrown when the second value is not an Object[], or when no target test matched.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_, this.argsNode_}, arg0Value, arg1Value);
        }

        /**
         * Factory for the construct node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotConstructNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotConstructNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node for reading the size of a foreign value. There are two cases: 0b1 for a foreign object,
     * through a shared dispatched library, and 0b10 for any non-foreign value.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotGetSizeNode.class)
    static final class PolyglotGetSizeNodeGen extends PolyglotInternalBuiltins.PolyglotGetSizeNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Dispatched library for getSize; null until the first foreign argument.
         */
        @Child private InteropLibrary interop_;

        private PolyglotGetSizeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            // 0b11 covers both cases, so a nonzero masked state means some case is active.
            if ((state & 0b11) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        // A null library means it has not been published yet, so the call goes to
                        // specialization.
                        if (interop__ != null) {
                            return getSize(arg0Value__, interop__);
                        }
                    }
                }
                // Non-foreign values go to unsupported; JSGuards.isTruffleObject is the guard
                // here, not the instanceof test.
                if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_);
                }
            }
            // New value kind; compiled code is dropped before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * A foreign value gets a fresh library, published after a fence, and then bit 0b1. A
         * non-foreign value only adds bit 0b10.
         */
        private Object executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add getSize(TruffleObject, InteropLibrary) */;
                return getSize(arg0Value_, interop__);
            }
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            // Reached only if the value fails both instanceof TruffleObject and the negated
            // JSGuards.isTruffleObject test.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the size node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotGetSizeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotGetSizeNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node that asks whether a foreign value has keys. It has the two-case layout of the size
     * node: a shared dispatched library for foreign objects (0b1) and a non-foreign case (0b10).
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotHasKeysNode.class)
    static final class PolyglotHasKeysNodeGen extends PolyglotInternalBuiltins.PolyglotHasKeysNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Library passed to hasKeys; created when the first foreign value arrives.
         */
        @Child private InteropLibrary interop_;

        private PolyglotHasKeysNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            // Both bits are tested against a state read once, before the child is evaluated.
            if ((state & 0b11) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        if (interop__ != null) {
                            return hasKeys(arg0Value__, interop__);
                        }
                    }
                }
                // Non-foreign values are sent to unsupported whenever bit 0b10 is set.
                if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_);
                }
            }
            // Invalidation before specialization keeps compiled code from running on the stale
            // bits.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * The boolean result is boxed by execute. Each foreign-value branch run creates and
         * publishes a new library.
         */
        private boolean executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add hasKeys(TruffleObject, InteropLibrary) */;
                return hasKeys(arg0Value_, interop__);
            }
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the has-keys node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotHasKeysNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotHasKeysNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node that lists the keys of a foreign value. It has two cases, foreign object (0b1) and
     * non-foreign value (0b10), and no cached library: keys takes only the object.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotKeysNode.class)
    static final class PolyglotKeysNodeGen extends PolyglotInternalBuiltins.PolyglotKeysNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;

        private PolyglotKeysNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            // With no helper to wait for, the foreign case runs as soon as its bit is set.
            if ((state & 0b11) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        return keys(arg0Value__);
                    }
                }
                // Non-foreign values go to unsupported.
                if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Only the state changes here, since this node has no helper to create or publish.
         */
        private Object executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                state_ = state = state | 0b1 /* add keys(TruffleObject) */;
                return keys(arg0Value_);
            }
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            // Reached only if the value fails both the instanceof test and the negated
            // JSGuards.isTruffleObject guard.
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the keys node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotKeysNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotKeysNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node that asks whether a foreign value can be instantiated. It has the two-case layout:
     * shared dispatched library for foreign objects (0b1), non-foreign values (0b10).
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotIsInstantiableNode.class)
    static final class PolyglotIsInstantiableNodeGen extends PolyglotInternalBuiltins.PolyglotIsInstantiableNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Library passed to isInstantiable; null until first needed.
         */
        @Child private InteropLibrary interop_;

        private PolyglotIsInstantiableNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            // Both cases are tested only when at least one bit is set; a zero state goes straight
            // to specialization.
            if ((state & 0b11) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        if (interop__ != null) {
                            return isInstantiable(arg0Value__, interop__);
                        }
                    }
                }
                // The non-foreign case uses JSGuards.isTruffleObject as its guard.
                if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return unsupported(arg0Value_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * Returns boolean, boxed by execute. A foreign value gets a fresh library, published after
         * a fence; then bit 0b1 is set.
         */
        private boolean executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add isInstantiable(TruffleObject, InteropLibrary) */;
                return isInstantiable(arg0Value_, interop__);
            }
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10 /* add unsupported(Object) */;
                return unsupported(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the instantiable check; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotIsInstantiableNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotIsInstantiableNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node that converts a value for use on the JavaScript side. Foreign objects go through a
     * shared dispatched library to toJSValue(TruffleObject, InteropLibrary) (0b1). Non-foreign
     * values go to the one-argument toJSValue (0b10) rather than to an unsupported case.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotToJSValueNode.class)
    static final class PolyglotToJSValueNodeGen extends PolyglotInternalBuiltins.PolyglotToJSValueNode {

        @Child private JavaScriptNode targetNode_;
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Library for the foreign-object overload; the other overload does not need it.
         */
        @Child private InteropLibrary interop_;

        private PolyglotToJSValueNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arg0Value_ = targetNode_.execute(frameValue);
            // The two bits select between the two toJSValue overloads.
            if ((state & 0b11) != 0) {
                if (arg0Value_ instanceof TruffleObject) {
                    TruffleObject arg0Value__ = (TruffleObject) arg0Value_;
                    if ((state & 0b1) != 0) {
                        InteropLibrary interop__ = this.interop_;
                        if (interop__ != null) {
                            return toJSValue(arg0Value__, interop__);
                        }
                    }
                }
                // The one-argument overload takes any value that JSGuards.isTruffleObject rejects.
                if ((state & 0b10) != 0 && (!JSGuards.isTruffleObject(arg0Value_))) {
                    return toJSValue(arg0Value_);
                }
            }
            // New value kind; compiled code is invalidated before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_);
        }

        /**
         * A foreign value gets a freshly created and published library, then bit 0b1. Every other
         * value that fails JSGuards.isTruffleObject adds bit 0b10.
         */
        private Object executeAndSpecialize(Object arg0Value) {
            int state = state_;
            if (arg0Value instanceof TruffleObject) {
                TruffleObject arg0Value_ = (TruffleObject) arg0Value;
                InteropLibrary interop__ = this.insert((INTEROP_LIBRARY_.createDispatched(5)));
                Objects.requireNonNull(interop__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                interop_ = interop__;
                state_ = state = state | 0b1 /* add toJSValue(TruffleObject, InteropLibrary) */;
                return toJSValue(arg0Value_, interop__);
            }
            if (!JSGuards.isTruffleObject(arg0Value)) {
                state_ = state = state | 0b10 /* add toJSValue(Object) */;
                return toJSValue(arg0Value);
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.targetNode_}, arg0Value);
        }

        /**
         * Factory for the conversion node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotToJSValueNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotToJSValueNodeGen(context, builtin, arguments);
        }

    }

    /**
     * Node that converts any value for the polyglot side. It has no state and no helpers: it
     * evaluates its single child and always calls toPolyglotValue.
     */
    @GeneratedBy(PolyglotInternalBuiltins.PolyglotToPolyglotValueNode.class)
    static final class PolyglotToPolyglotValueNodeGen extends PolyglotInternalBuiltins.PolyglotToPolyglotValueNode {

        @Child private JavaScriptNode targetNode_;

        private PolyglotToPolyglotValueNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.targetNode_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {
                this.targetNode_};
        }

        /**
         * No specialization step exists here, so compiled code never has to be invalidated for a
         * new value type.
         */
        @Override
        public Object execute(VirtualFrame frameValue) {
            Object arg0Value_ = targetNode_.execute(frameValue);
            return toPolyglotValue(arg0Value_);
        }

        /**
         * Factory for the polyglot conversion node; it never returns null.
         */
        @NeverDefault
        public static PolyglotInternalBuiltins.PolyglotToPolyglotValueNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new PolyglotToPolyglotValueNodeGen(context, builtin, arguments);
        }

    }

}
