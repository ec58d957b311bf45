/*
 * Builds and registers, at class load, the dispatch machinery for ValueLibrary's six messages:
 * isProxy, isPromise, isArrayBuffer, toString, toNumber and toBoolean. A call site gets either a
 * cached dispatch chain or an uncached dispatch. The chain keeps per-receiver libraries up to a
 * limit and then falls back to lookup on every call; the uncached dispatch resolves a library for
 * each receiver on each call. Per-receiver libraries come from the Default export, which goes
 * through DynamicDispatchLibrary, so a library accepts a receiver only while that receiver's
 * dispatch target class equals the one seen at creation. Delegate forwards to a wrapped library,
 * Proxy sends messages reflectively, and genericDispatch maps message ids back to method calls, so
 * the six ids must agree everywhere they appear.
 */
package com.dallator.oracle.truffle.js.api;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.dallator.oracle.truffle.api.library.Library;
import com.dallator.oracle.truffle.api.library.LibraryExport;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.library.Message;
import com.dallator.oracle.truffle.api.library.ReflectionLibrary;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.dallator.oracle.truffle.api.nodes.ExplodeLoop;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.api.utilities.FinalBitSet;

import java.lang.invoke.MethodHandles;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(ValueLibrary.class)
@SuppressWarnings("unused")
final class ValueLibraryGen extends LibraryFactory<ValueLibrary> {

    /**
     * Loads the class by name without initializing it, through this class's own loader; a missing
     * class is treated as impossible. It must stay the first static field, because the MessageImpl
     * constructors below read LIBRARY_CLASS while the messages are built.
     */
    private static final Class<ValueLibrary> LIBRARY_CLASS = lazyLibraryClass();

    /**
     * The second argument is the message id. createMessageBitSet sets bits by this id, Delegate
     * passes the same literal to isDelegated, and genericDispatch switches on it. Ids 0 to 5 must
     * therefore stay consistent across all three.
     */
    private static final Message IS_PROXY = new MessageImpl("isProxy", 0, false, boolean.class, Object.class);
    private static final Message IS_PROMISE = new MessageImpl("isPromise", 1, false, boolean.class, Object.class);
    private static final Message IS_ARRAY_BUFFER = new MessageImpl("isArrayBuffer", 2, false, boolean.class, Object.class);
    private static final Message TO_STRING = new MessageImpl("toString", 3, false, TruffleString.class, Object.class);
    private static final Message TO_NUMBER = new MessageImpl("toNumber", 4, false, Number.class, Object.class);
    private static final Message TO_BOOLEAN = new MessageImpl("toBoolean", 5, false, boolean.class, Object.class);
    /**
     * The single factory instance; the dispatch nodes call INSTANCE.getUncached and
     * INSTANCE.create to obtain a library for a given receiver.
     */
    private static final ValueLibraryGen INSTANCE = new ValueLibraryGen();
    /**
     * Resolved once and shared by Cached and Uncached, which both consult it to find and check a
     * receiver's dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Static initializers run in textual order, so this block sees INSTANCE and all six
        // messages already built; placing it above those fields would register null values.
        LibraryExport.register(LIBRARY_CLASS, new Default());
        LibraryFactory.register(LIBRARY_CLASS, INSTANCE);
    }

    private ValueLibraryGen() {
        // The list order matches the ids 0 to 5 given to the messages above.
        super(LIBRARY_CLASS, List.of(IS_PROXY, IS_PROMISE, IS_ARRAY_BUFFER, TO_STRING, TO_NUMBER, TO_BOOLEAN));
    }

    @Override
    protected Class<?> getDefaultClass(Object receiver) {
        return ValueLibrary.class;
    }

    @Override
    protected MethodHandles.Lookup getLookup() {
        return MethodHandles.lookup();
    }

    @Override
    protected ValueLibrary createProxy(ReflectionLibrary reflectionLibrary) {
        return new Proxy(reflectionLibrary);
    }

    @Override
    protected FinalBitSet createMessageBitSet(Message... messages) {
        // The constructor argument only sizes the set initially; BitSet grows on demand, so ids up
        // to 5 still fit. For example, passing isPromise and toString sets bits 1 and 3.
        BitSet set = new BitSet(2);
        for (Message message : messages) {
            set.set(message.getId());
        }
        return FinalBitSet.valueOf(set);
    }

    @GeneratedBy(ValueLibrary.class)
    private static final class Delegate extends ValueLibrary {

        @Child
        private ValueLibrary delegateLibrary;

        Delegate(ValueLibrary delegateLibrary) {
            this.delegateLibrary = delegateLibrary;
        }

        @Override
        public boolean isProxy(Object receiver) {
            if (isDelegated(this.delegateLibrary, 0)) {
                // The delegate receiver replaces the original one, and the library is chosen for
                // that new receiver, not for the receiver passed in.
                Object delegateReceiver = readDelegate(this.delegateLibrary, receiver);
                Object delegateLibraryObject = getDelegateLibrary(this.delegateLibrary, delegateReceiver);
                ValueLibrary delegateLibraryCasted = (ValueLibrary) delegateLibraryObject;
                return delegateLibraryCasted.isProxy(delegateReceiver);
            }
            return this.delegateLibrary.isProxy(receiver);
        }

        @Override
        public boolean isPromise(Object receiver) {
            if (isDelegated(this.delegateLibrary, 1)) {
                Object delegateReceiver = readDelegate(this.delegateLibrary, receiver);
                Object delegateLibraryObject = getDelegateLibrary(this.delegateLibrary, delegateReceiver);
                ValueLibrary delegateLibraryCasted = (ValueLibrary) delegateLibraryObject;
                return delegateLibraryCasted.isPromise(delegateReceiver);
            }
            return this.delegateLibrary.isPromise(receiver);
        }

        @Override
        public boolean isArrayBuffer(Object receiver) {
            if (isDelegated(this.delegateLibrary, 2)) {
                Object delegateReceiver = readDelegate(this.delegateLibrary, receiver);
                Object delegateLibraryObject = getDelegateLibrary(this.delegateLibrary, delegateReceiver);
                ValueLibrary delegateLibraryCasted = (ValueLibrary) delegateLibraryObject;
                return delegateLibraryCasted.isArrayBuffer(delegateReceiver);
            }
            return this.delegateLibrary.isArrayBuffer(receiver);
        }

        @Override
        public TruffleString toString(Object receiver) {
            if (isDelegated(this.delegateLibrary, 3)) {
                Object delegateReceiver = readDelegate(this.delegateLibrary, receiver);
                Object delegateLibraryObject = getDelegateLibrary(this.delegateLibrary, delegateReceiver);
                ValueLibrary delegateLibraryCasted = (ValueLibrary) delegateLibraryObject;
                return delegateLibraryCasted.toString(delegateReceiver);
            }
            return this.delegateLibrary.toString(receiver);
        }

        @Override
        public Number toNumber(Object receiver) {
            if (isDelegated(this.delegateLibrary, 4)) {
                Object delegateReceiver = readDelegate(this.delegateLibrary, receiver);
                Object delegateLibraryObject = getDelegateLibrary(this.delegateLibrary, delegateReceiver);
                ValueLibrary delegateLibraryCasted = (ValueLibrary) delegateLibraryObject;
                return delegateLibraryCasted.toNumber(delegateReceiver);
            }
            return this.delegateLibrary.toNumber(receiver);
        }

        @Override
        public boolean toBoolean(Object receiver) {
            if (isDelegated(this.delegateLibrary, 5)) {
                Object delegateReceiver = readDelegate(this.delegateLibrary, receiver);
                Object delegateLibraryObject = getDelegateLibrary(this.delegateLibrary, delegateReceiver);
                ValueLibrary delegateLibraryCasted = (ValueLibrary) delegateLibraryObject;
                return delegateLibraryCasted.toBoolean(delegateReceiver);
            }
            return this.delegateLibrary.toBoolean(receiver);
        }

        @Override
        public boolean accepts(Object receiver) {
            return this.delegateLibrary.accepts(receiver);
        }

        @Override
        public boolean isAdoptable() {
            return this.delegateLibrary.isAdoptable();
        }

    }

    @GeneratedBy(ValueLibrary.class)
    @DenyReplace
    private static final class UncachedDispatch extends ValueLibrary implements UnadoptableNode {

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isProxy(Object receiver) {
            ValueLibrary dispatchLibrary = INSTANCE.getUncached(receiver);
            return dispatchLibrary.isProxy(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isPromise(Object receiver) {
            ValueLibrary dispatchLibrary = INSTANCE.getUncached(receiver);
            return dispatchLibrary.isPromise(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isArrayBuffer(Object receiver) {
            ValueLibrary dispatchLibrary = INSTANCE.getUncached(receiver);
            return dispatchLibrary.isArrayBuffer(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public TruffleString toString(Object receiver) {
            ValueLibrary dispatchLibrary = INSTANCE.getUncached(receiver);
            return dispatchLibrary.toString(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public Number toNumber(Object receiver) {
            ValueLibrary dispatchLibrary = INSTANCE.getUncached(receiver);
            return dispatchLibrary.toNumber(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean toBoolean(Object receiver) {
            ValueLibrary dispatchLibrary = INSTANCE.getUncached(receiver);
            return dispatchLibrary.toBoolean(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean accepts(Object receiver) {
            return true;
        }
    }

    @GeneratedBy(ValueLibrary.class)
    private static final class CachedDispatchFirst extends CachedDispatch {

        private final int limit_;

        CachedDispatchFirst(ValueLibrary library, CachedDispatch next, int limit) {
            super(library, next);
            this.limit_ = limit;
        }

        @Override
        int getLimit() {
            return this.limit_;
        }

    }

    @GeneratedBy(ValueLibrary.class)
    private static final class CachedToUncachedDispatch extends ValueLibrary {

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isProxy(Object receiver) {
            // The assertion is needed because getParent below only names a real node once this
            // node has been adopted into a tree.
            assert assertAdopted(this);
            // While the uncached library runs, the current encapsulating node is set to this
            // node's parent. The finally block restores the previous value even when the message
            // throws, so callers never see a stale node.
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                ValueLibrary lib = INSTANCE.getUncached(receiver);
                return lib.isProxy(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isPromise(Object receiver) {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                ValueLibrary lib = INSTANCE.getUncached(receiver);
                return lib.isPromise(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isArrayBuffer(Object receiver) {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                ValueLibrary lib = INSTANCE.getUncached(receiver);
                return lib.isArrayBuffer(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public TruffleString toString(Object receiver) {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                ValueLibrary lib = INSTANCE.getUncached(receiver);
                return lib.toString(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public Number toNumber(Object receiver) {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                ValueLibrary lib = INSTANCE.getUncached(receiver);
                return lib.toNumber(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean toBoolean(Object receiver) {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this.getParent());
            try {
                ValueLibrary lib = INSTANCE.getUncached(receiver);
                return lib.toBoolean(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }
    }

    @GeneratedBy(ValueLibrary.class)
    @DenyReplace
    private static final class Uncached extends ValueLibrary implements UnadoptableNode {

        @Child
        private DynamicDispatchLibrary dynamicDispatch_;
        private final Class<?> dynamicDispatchTarget_;

        protected Uncached(Object receiver) {
            this.dynamicDispatch_ = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver);
            this.dynamicDispatchTarget_ = this.dynamicDispatch_.dispatch(receiver);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean accepts(Object receiver) {
            // A receiver is accepted only if it dispatches to the same target class seen at
            // construction. For example, if this library was built for a receiver dispatching to
            // class A, a receiver dispatching to B is rejected, and the caller must obtain a
            // different library for it.
            return this.dynamicDispatch_.accepts(receiver) && this.dynamicDispatch_.dispatch(receiver) == this.dynamicDispatchTarget_;
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isProxy(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = receiver;
            return super.isProxy(receiver_);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isPromise(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = receiver;
            return super.isPromise(receiver_);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean isArrayBuffer(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = receiver;
            return super.isArrayBuffer(receiver_);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public TruffleString toString(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = receiver;
            return super.toString(receiver_);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public Number toNumber(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = receiver;
            return super.toNumber(receiver_);
        }

        @Override
        @CompilerDirectives.TruffleBoundary
        public boolean toBoolean(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = receiver;
            return super.toBoolean(receiver_);
        }

    }

    @GeneratedBy(ValueLibrary.class)
    private static final class Cached extends ValueLibrary {

        @Child
        private DynamicDispatchLibrary dynamicDispatch_;
        private final Class<?> dynamicDispatchTarget_;

        protected Cached(Object receiver) {
            // insert adopts the cached library as a child of this node. The target class is still
            // computed through an uncached library, because only the resulting class is stored.
            this.dynamicDispatch_ = insert(DYNAMIC_DISPATCH_LIBRARY_.create(receiver));
            this.dynamicDispatchTarget_ = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver).dispatch(receiver);
        }

        @Override
        public boolean accepts(Object receiver) {
            return this.dynamicDispatch_.accepts(receiver) && this.dynamicDispatch_.dispatch(receiver) == this.dynamicDispatchTarget_;
        }

        @Override
        public boolean isProxy(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = this.dynamicDispatch_.cast(receiver);
            return super.isProxy(receiver_);
        }

        @Override
        public boolean isPromise(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = this.dynamicDispatch_.cast(receiver);
            return super.isPromise(receiver_);
        }

        @Override
        public boolean isArrayBuffer(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = this.dynamicDispatch_.cast(receiver);
            return super.isArrayBuffer(receiver_);
        }

        @Override
        public TruffleString toString(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = this.dynamicDispatch_.cast(receiver);
            return super.toString(receiver_);
        }

        @Override
        public Number toNumber(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = this.dynamicDispatch_.cast(receiver);
            return super.toNumber(receiver_);
        }

        @Override
        public boolean toBoolean(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            Object receiver_ = this.dynamicDispatch_.cast(receiver);
            return super.toBoolean(receiver_);
        }

    }

    @GeneratedBy(ValueLibrary.class)
    private static final class Proxy extends ValueLibrary {

        @Child
        private ReflectionLibrary lib;

        Proxy(ReflectionLibrary lib) {
            this.lib = lib;
        }

        @Override
        public boolean isProxy(Object receiver) {
            try {
                return (boolean) lib.send(receiver, IS_PROXY);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public boolean isPromise(Object receiver) {
            try {
                return (boolean) lib.send(receiver, IS_PROMISE);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public boolean isArrayBuffer(Object receiver) {
            try {
                return (boolean) lib.send(receiver, IS_ARRAY_BUFFER);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public TruffleString toString(Object receiver) {
            try {
                return (TruffleString) lib.send(receiver, TO_STRING);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public Number toNumber(Object receiver) {
            try {
                return (Number) lib.send(receiver, TO_NUMBER);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public boolean toBoolean(Object receiver) {
            try {
                return (boolean) lib.send(receiver, TO_BOOLEAN);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return lib.accepts(receiver);
        }

    }

    @GeneratedBy(ValueLibrary.class)
    private static final class CachedDispatchNext extends CachedDispatch {

        CachedDispatchNext(ValueLibrary library, CachedDispatch next) {
            super(library, next);
        }

        @Override
        int getLimit() {
            throw CompilerDirectives.shouldNotReachHere();
        }

    }

    @GeneratedBy(ValueLibrary.class)
    private abstract static class CachedDispatch extends ValueLibrary {

        @Child
        ValueLibrary library;
        @Child
        CachedDispatch next;

        CachedDispatch(ValueLibrary library, CachedDispatch next) {
            this.library = library;
            this.next = next;
        }

        abstract int getLimit();

        @Override
        @ExplodeLoop
        public boolean isProxy(Object receiver) {
            // Worked example with limit 2. For receiver A, the head's library is null, so
            // specialize stores A's library in the head and the retry succeeds. For receiver B,
            // nothing accepts; the count is 1, which is below 2, so a new link holding B's library
            // is added after the head. For receiver C, the count is 2, which reaches the limit;
            // the head switches to CachedToUncachedDispatch, which accepts C on the retry.
            while (true) {
                CachedDispatch dispatch = this;
                do {
                    ValueLibrary libraryReceiver_ = dispatch.library;
                    // The null check covers a fresh head whose library slot has not been filled
                    // yet.
                    if (libraryReceiver_ != null && libraryReceiver_.accepts(receiver)) {
                        return libraryReceiver_.isProxy(receiver);
                    }
                    dispatch = dispatch.next;
                } while (dispatch != null);
                // Compiled code unrolled the walk over the old chain by ExplodeLoop, so it is
                // invalidated before specialize changes the chain.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        @ExplodeLoop
        public boolean isPromise(Object receiver) {
            while (true) {
                CachedDispatch dispatch = this;
                do {
                    ValueLibrary libraryReceiver_ = dispatch.library;
                    if (libraryReceiver_ != null && libraryReceiver_.accepts(receiver)) {
                        return libraryReceiver_.isPromise(receiver);
                    }
                    dispatch = dispatch.next;
                } while (dispatch != null);
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        @ExplodeLoop
        public boolean isArrayBuffer(Object receiver) {
            while (true) {
                CachedDispatch dispatch = this;
                do {
                    ValueLibrary libraryReceiver_ = dispatch.library;
                    if (libraryReceiver_ != null && libraryReceiver_.accepts(receiver)) {
                        return libraryReceiver_.isArrayBuffer(receiver);
                    }
                    dispatch = dispatch.next;
                } while (dispatch != null);
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        @ExplodeLoop
        public TruffleString toString(Object receiver) {
            while (true) {
                CachedDispatch dispatch = this;
                do {
                    ValueLibrary libraryReceiver_ = dispatch.library;
                    if (libraryReceiver_ != null && libraryReceiver_.accepts(receiver)) {
                        return libraryReceiver_.toString(receiver);
                    }
                    dispatch = dispatch.next;
                } while (dispatch != null);
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        @ExplodeLoop
        public Number toNumber(Object receiver) {
            while (true) {
                CachedDispatch dispatch = this;
                do {
                    ValueLibrary libraryReceiver_ = dispatch.library;
                    if (libraryReceiver_ != null && libraryReceiver_.accepts(receiver)) {
                        return libraryReceiver_.toNumber(receiver);
                    }
                    dispatch = dispatch.next;
                } while (dispatch != null);
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        @ExplodeLoop
        public boolean toBoolean(Object receiver) {
            while (true) {
                CachedDispatch dispatch = this;
                do {
                    ValueLibrary libraryReceiver_ = dispatch.library;
                    if (libraryReceiver_ != null && libraryReceiver_.accepts(receiver)) {
                        return libraryReceiver_.toBoolean(receiver);
                    }
                    dispatch = dispatch.next;
                } while (dispatch != null);
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        private void specialize(Object receiver) {
            // The node lock serializes concurrent specialization of the same chain.
            Lock lock = getLock();
            lock.lock();
            try {
                CachedDispatch current = this;
                // An empty head slot is filled first instead of adding a link, so the first
                // receiver costs no extra node.
                if (current.library == null) {
                    library = insert(INSTANCE.create(receiver));
                    return;
                }
                int cachedCount = 0;
                // This re-check runs under the lock: another thread may already have added a
                // library that accepts this receiver, in which case nothing is added. The loop
                // also counts the links for the limit test.
                do {
                    ValueLibrary currentLibrary = current.library;
                    if (currentLibrary != null && currentLibrary.accepts(receiver)) {
                        return;
                    }
                    cachedCount++;
                    current = current.next;
                } while (current != null);
                if (cachedCount >= getLimit()) {
                    // These assignments change this node's own fields. The head's library becomes
                    // the uncached fallback, and every earlier link is dropped by clearing next.
                    library = insert(new CachedToUncachedDispatch());
                    next = null;
                    return;
                }
                // The new link is placed directly after this node, and the old next becomes its
                // successor, so the newest receiver library is checked second.
                next = insert(new CachedDispatchNext(INSTANCE.create(receiver), next));
            } finally {
                lock.unlock();
            }
        }

    }

    @Override
    protected ValueLibrary createDelegate(ValueLibrary receiver) {
        return new Delegate(receiver);
    }

    @Override
    protected Object genericDispatch(Library internalLibrary, Object receiver, Message message, Object[] args, int offset) throws Exception {
        ValueLibrary lib = (ValueLibrary) internalLibrary;
        // The parameter count includes the receiver, and every message here has only the receiver,
        // so exactly zero extra arguments may follow offset. For example, args of length 3 with
        // offset 3 passes, while length 4 with offset 3 throws.
        if (message.getParameterCount() - 1 != (args.length - offset)) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            throw new IllegalArgumentException("Invalid number of arguments.");
        }
        // Each case calls the typed method, and boolean results come back boxed as Object.
        switch (message.getId()) {
            case 0:
                return lib.isProxy(receiver);
            case 1:
                return lib.isPromise(receiver);
            case 2:
                return lib.isArrayBuffer(receiver);
            case 3:
                return lib.toString(receiver);
            case 4:
                return lib.toNumber(receiver);
            case 5:
                return lib.toBoolean(receiver);
        }
        // An id outside 0 to 5 belongs to no message of this library and ends in an
        // AbstractMethodError.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        throw new AbstractMethodError(message.toString());
    }

    @Override
    protected ValueLibrary createDispatchImpl(int limit) {
        // The chain starts with an empty library slot and no next link; the first message call
        // fills the slot through specialize.
        return new CachedDispatchFirst(null, null, limit);
    }

    @Override
    protected ValueLibrary createUncachedDispatch() {
        return new UncachedDispatch();
    }

    @SuppressWarnings("unchecked")
    private static Class<ValueLibrary> lazyLibraryClass(){
        try {
            return (Class<ValueLibrary>)Class.forName("com.dallator.oracle.truffle.js.api.ValueLibrary", false, ValueLibraryGen.class.getClassLoader());
        } catch (ClassNotFoundException cfne) {
            throw CompilerDirectives.shouldNotReachHere(cfne);
        }
    }

    @GeneratedBy(ValueLibrary.class)
    private static final class Default extends LibraryExport<ValueLibrary> {

        private Default() {
            super(ValueLibrary.class, Object.class, false, false, 0);
        }

        @Override
        protected ValueLibrary createUncached(Object receiver) {
            return new Uncached(receiver);
        }

        @Override
        protected ValueLibrary createCached(Object receiver) {
            return new Cached(receiver);
        }

    }

    @GeneratedBy(ValueLibrary.class)
    private static class MessageImpl extends Message {

        MessageImpl(String name, int id, boolean pure, Class<?> returnType, Class<?>... parameterTypes) {
            super(LIBRARY_CLASS, name, id, pure, returnType, parameterTypes);
        }

    }
}
