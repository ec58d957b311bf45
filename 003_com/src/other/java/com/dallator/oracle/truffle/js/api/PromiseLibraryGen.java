/*
 * Supplies the dispatch machinery behind the PromiseLibrary messages isPromise, getState and
 * markHandled: a factory that registers itself, and a fallback export for Object receivers, when
 * the class loads. The factory builds cached, uncached, delegating and reflective library
 * instances on request. Cached dispatch keeps a linked chain of receiver-specific libraries and
 * grows it under a lock until a limit is reached, after which every call does an uncached lookup
 * instead. The message ids 0, 1 and 2 link the message constants to the switch in genericDispatch
 * and to the indices passed to isDelegated, so they must stay in step.
 */
package com.dallator.oracle.truffle.js.api;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.interop.UnsupportedMessageException;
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
import com.dallator.oracle.truffle.api.utilities.FinalBitSet;

import java.lang.invoke.MethodHandles;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(PromiseLibrary.class)
final class PromiseLibraryGen extends LibraryFactory<PromiseLibrary> {
    /**
     * Loaded with initialize set to false, so resolving the class does not run its static
     * initializer. It is declared first because static fields initialize in text order and each
     * MessageImpl constructor below reads LIBRARY_CLASS.
     */
    private static final Class<PromiseLibrary> LIBRARY_CLASS = lazyLibraryClass();
    /**
     * Each message's parameter list holds only the receiver, so getParameterCount is 1 for all
     * three. The ids 0..2 are also the bit indices used by createMessageBitSet.
     */
    private static final Message IS_PROMISE = new MessageImpl("isPromise", 0, false, boolean.class, Object.class);
    private static final Message GET_STATE = new MessageImpl("getState", 1, false, PromiseLibrary.State.class, Object.class);
    private static final Message MARK_HANDLED = new MessageImpl("markHandled", 2, false, void.class, Object.class);
    /**
     * Must follow the three messages because the constructor passes them to List.of. List.of
     * rejects null elements, so an earlier position would make class initialization fail.
     */
    private static final PromiseLibraryGen INSTANCE = new PromiseLibraryGen();
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registers the Default export for Object receivers first, then the factory. Any receiver
        // without its own export therefore gets the Uncached or Cached implementation below.
        LibraryExport.register(LIBRARY_CLASS, new Default());
        LibraryFactory.register(LIBRARY_CLASS, INSTANCE);
    }

    private PromiseLibraryGen() {
        super(LIBRARY_CLASS, List.of(IS_PROMISE, GET_STATE, MARK_HANDLED));
    }

    @Override
    protected Class<?> getDefaultClass(Object receiver) {
        // Returns the library class itself for every receiver, whatever its type.
        return PromiseLibrary.class;
    }

    @Override
    protected MethodHandles.Lookup getLookup() {
        // The lookup is taken from this class, so it carries this class's access rights.
        return MethodHandles.lookup();
    }

    @Override
    protected PromiseLibrary createProxy(ReflectionLibrary library) {
        // Wraps a reflective library so each PromiseLibrary message becomes a
        // ReflectionLibrary.send call.
        return new Proxy(library);
    }

    @Override
    protected FinalBitSet createMessageBitSet(Message... messages) {
        // The 2 is only an initial size hint. Setting bit 2 grows the set, so all three ids fit;
        // for example, GET_STATE and MARK_HANDLED yield bits 1 and 2.
        BitSet set = new BitSet(2);
        for (Message message : messages) {
            set.set(message.getId());
        }
        return FinalBitSet.valueOf(set);
    }

    @Override
    protected PromiseLibrary createDelegate(PromiseLibrary library) {
        // The wrapper decides per message whether to forward to the receiver or to its delegate.
        return new Delegate(library);
    }

    @Override
    protected Object genericDispatch(Library library, Object receiver, Message message, Object[] args, int argOffset) throws Exception {
        PromiseLibrary promiseLibrary = (PromiseLibrary) library;
        // The count includes the receiver, so exactly count minus one arguments must follow
        // argOffset. For these messages that is zero: args.length 3 with argOffset 3 passes, while
        // argOffset 2 throws.
        if (message.getParameterCount() - 1 != args.length - argOffset) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            throw new IllegalArgumentException("Invalid number of arguments.");
        }
        switch (message.getId()) {
            case 0 -> {
                return promiseLibrary.isPromise(receiver);
            }
            case 1 -> {
                return promiseLibrary.getState(receiver);
            }
            case 2 -> {
                promiseLibrary.markHandled(receiver);
                // markHandled returns nothing, so null stands in as the reflective result.
                return null;
            }
        }
        // Reached only for an id outside 0..2.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        throw new AbstractMethodError(message.toString());
    }

    @Override
    protected PromiseLibrary createDispatchImpl(int limit) {
        // Starts as an empty head with no library and no next link. The first call of any message
        // therefore finds nothing that accepts the receiver and specializes the head.
        return new CachedDispatch.CachedDispatchFirst(null, null, limit);
    }

    @Override
    protected PromiseLibrary createUncachedDispatch() {
        return new CachedDispatch.UncachedDispatch();
    }

    private static Class<PromiseLibrary> lazyLibraryClass() {
        try {
            // A missing class surfaces through shouldNotReachHere while this class is
            // initializing.
            return (Class<PromiseLibrary>) Class.forName("com.dallator.oracle.truffle.js.api.PromiseLibrary", false, PromiseLibraryGen.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw CompilerDirectives.shouldNotReachHere(e);
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    private static abstract class CachedDispatch extends PromiseLibrary {
        @Child PromiseLibrary library;
        @Child CachedDispatch next;

        CachedDispatch(PromiseLibrary library, CachedDispatch next) {
            this.library = library;
            this.next = next;
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        /**
         * Runs in the interpreter under the node lock. The chain is re-walked first because
         * another thread may already have added an accepting library, in which case nothing
         * changes. count tallies the links that reject the receiver. For example, with limit 2, if
         * the head and one link both reject, the count is 2, so the head switches to uncached
         * dispatch and drops its links; if only the head rejects, the count is 1 and a new link is
         * added.
         */
        private void specialize(Object receiver) {
            Lock lock = getLock();
            lock.lock();
            try {
                if (library == null) {
                    // A fresh head keeps the first receiver-specific library itself instead of
                    // creating a link.
                    library = insert(INSTANCE.create(receiver));
                } else {
                    int count = 0;
                    CachedDispatch currentNext = this;
                    while (currentNext != null) {
                        PromiseLibrary dispatchLibrary = currentNext.library;
                        if (dispatchLibrary != null && dispatchLibrary.accepts(receiver)) {
                            return;
                        } else {
                            count++;
                        }
                        currentNext = currentNext.next;
                    }
                    if (count >= getLimit()) {
                        // The replacement accepts every receiver, so from now on each call stops
                        // at the head's first check.
                        library = insert(new CachedToUncachedDispatch());
                        // Dropping the links frees the cached libraries that are no longer
                        // consulted.
                        next = null;
                    } else {
                        // The new link goes directly behind the head, ahead of older links, so the
                        // newest specialization is checked second.
                        next = insert(new CachedDispatchNext(INSTANCE.create(receiver), next));
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * ExplodeLoop unrolls the walk over the chain in compiled code. When no link accepts the
         * receiver, compiled code is invalidated, the chain is specialized, and the outer loop
         * walks it again.
         */
        @ExplodeLoop
        @Override
        public boolean isPromise(Object receiver) {
            while (true) {
                CachedDispatch currentNext = this;
                do {
                    PromiseLibrary dispatchLibrary = currentNext.library;
                    if (dispatchLibrary != null && dispatchLibrary.accepts(receiver)) {
                        return dispatchLibrary.isPromise(receiver);
                    }
                    currentNext = currentNext.next;
                } while (currentNext != null);

                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @ExplodeLoop
        @Override
        public State getState(Object receiver) throws UnsupportedMessageException {
            while (true) {
                CachedDispatch currentNext = this;
                do {
                    PromiseLibrary dispatchLibrary = currentNext.library;
                    if (dispatchLibrary != null && dispatchLibrary.accepts(receiver)) {
                        return dispatchLibrary.getState(receiver);
                    }
                    currentNext = currentNext.next;
                } while (currentNext != null);

                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @ExplodeLoop
        @Override
        public void markHandled(Object receiver) throws UnsupportedMessageException {
            while (true) {
                CachedDispatch currentNext = this;
                do {
                    PromiseLibrary dispatchLibrary = currentNext.library;
                    if (dispatchLibrary != null && dispatchLibrary.accepts(receiver)) {
                        dispatchLibrary.markHandled(receiver);
                        return;
                    }
                    currentNext = currentNext.next;
                } while (currentNext != null);

                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        /**
         * Only the head answers this; specialize consults it when the chain must decide whether to
         * grow or give up caching.
         */
        abstract int getLimit();

        @GeneratedBy(PromiseLibrary.class)
        private static final class CachedDispatchNext extends CachedDispatch {
            CachedDispatchNext(PromiseLibrary library, CachedDispatch current) {
                super(library, current);
            }

            @Override
            int getLimit() {
                // Links are only reached by walking from the head and are never specialized
                // themselves, so they carry no limit.
                throw CompilerDirectives.shouldNotReachHere();
            }
        }

        @GeneratedBy(PromiseLibrary.class)
        @DenyReplace
        private static final class UncachedDispatch extends PromiseLibrary implements UnadoptableNode {
            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver) {
                return true;
            }

            @Override
            @TruffleBoundary
            public boolean isPromise(Object receiver) {
                return INSTANCE.getUncached(receiver).isPromise(receiver);
            }

            @Override
            @TruffleBoundary
            public State getState(Object receiver) throws UnsupportedMessageException {
                return INSTANCE.getUncached(receiver).getState(receiver);
            }

            @Override
            @TruffleBoundary
            public void markHandled(Object receiver) throws UnsupportedMessageException {
                INSTANCE.getUncached(receiver).markHandled(receiver);
            }
        }

        @GeneratedBy(PromiseLibrary.class)
        private static final class CachedDispatchFirst extends CachedDispatch {
            private final int limit_;

            CachedDispatchFirst(PromiseLibrary library, CachedDispatch current, int limit_) {
                super(library, current);
                this.limit_ = limit_;
            }

            @Override
            int getLimit() {
                return this.limit_;
            }
        }

        @GeneratedBy(PromiseLibrary.class)
        private static final class CachedToUncachedDispatch extends PromiseLibrary {

            @Override
            public boolean accepts(Object receiver) {
                return true;
            }

            @TruffleBoundary
            @Override
            public boolean isPromise(Object receiver) {
                // getParent must return this node's place in the tree, which the assertion checks
                // before it is used.
                assert assertAdopted(this);
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(getParent());
                try {
                    return INSTANCE.getUncached(receiver).isPromise(receiver);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            @TruffleBoundary
            @Override
            public State getState(Object receiver) throws UnsupportedMessageException {
                assert assertAdopted(this);
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(getParent());
                try {
                    return INSTANCE.getUncached(receiver).getState(receiver);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            @TruffleBoundary
            @Override
            public void markHandled(Object receiver) throws UnsupportedMessageException {
                assert assertAdopted(this);
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(getParent());
                try {
                    INSTANCE.getUncached(receiver).markHandled(receiver);
                } finally {
                    encapsulating_.set(prev_);
                }
            }
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    private static final class Delegate extends PromiseLibrary {
        @Child private PromiseLibrary delegateLibrary;

        Delegate(PromiseLibrary delegateLibrary) {
            this.delegateLibrary = delegateLibrary;
        }

        @Override
        public boolean accepts(Object receiver) {
            return this.delegateLibrary.accepts(receiver);
        }

        @Override
        public boolean isPromise(Object receiver) {
            Object delegate_;
            // Index 0 is IS_PROMISE's id; getState and markHandled use 1 and 2 in the same way.
            if (isDelegated(this.delegateLibrary, 0)) {
                delegate_ = readDelegate(this.delegateLibrary, receiver);
                PromiseLibrary delegateDelegateLibrary_ = (PromiseLibrary) getDelegateLibrary(this.delegateLibrary, delegate_);
                return delegateDelegateLibrary_.isPromise(delegate_);
            } else {
                return this.delegateLibrary.isPromise(receiver);
            }
        }

        @Override
        public State getState(Object receiver) throws UnsupportedMessageException {
            Object delegate_;
            if (isDelegated(this.delegateLibrary, 1)) {
                delegate_ = readDelegate(this.delegateLibrary, receiver);
                PromiseLibrary delegateDelegateLibrary_ = (PromiseLibrary) getDelegateLibrary(this.delegateLibrary, delegate_);
                return delegateDelegateLibrary_.getState(delegate_);
            } else {
                return this.delegateLibrary.getState(receiver);
            }
        }

        @Override
        public void markHandled(Object receiver) throws UnsupportedMessageException {
            Object delegate_;
            if (isDelegated(this.delegateLibrary, 2)) {
                delegate_ = readDelegate(this.delegateLibrary, receiver);
                PromiseLibrary delegateDelegateLibrary_ = (PromiseLibrary) getDelegateLibrary(this.delegateLibrary, delegate_);
                delegateDelegateLibrary_.markHandled(delegate_);
            } else {
                this.delegateLibrary.markHandled(receiver);
            }
        }

        @Override
        public boolean isAdoptable() {
            // Adoptability follows the wrapped library, so wrapping does not change whether the
            // node may join a tree.
            return this.delegateLibrary.isAdoptable();
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    @DenyReplace
    private static final class Uncached extends PromiseLibrary implements UnadoptableNode {
        @Child private DynamicDispatchLibrary dynamicDispatch_;
        private final Class<?> dynamicDispatchTarget_;

        protected Uncached(Object receiver) {
            this.dynamicDispatch_ = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver);
            this.dynamicDispatchTarget_ = this.dynamicDispatch_.dispatch(receiver);
        }

        @TruffleBoundary
        @Override
        public boolean accepts(Object receiver) {
            // Both checks are needed: the dispatch library must accept the receiver, and its
            // dispatch target must equal the recorded class.
            return this.dynamicDispatch_.accepts(receiver) && this.dynamicDispatch_.dispatch(receiver) == this.dynamicDispatchTarget_;
        }

        @TruffleBoundary
        @Override
        public boolean isPromise(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            return super.isPromise(receiver);
        }

        @TruffleBoundary
        @Override
        public State getState(Object receiver) throws UnsupportedMessageException {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            return super.getState(receiver);
        }

        @TruffleBoundary
        @Override
        public void markHandled(Object receiver) throws UnsupportedMessageException {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            super.markHandled(receiver);
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    private static final class Cached extends PromiseLibrary {
        @Child private DynamicDispatchLibrary dynamicDispatch_;
        private final Class<?> dynamicDispatchTarget_;

        protected Cached(Object receiver) {
            this.dynamicDispatch_ = insert(DYNAMIC_DISPATCH_LIBRARY_.create(receiver));
            this.dynamicDispatchTarget_ = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver).dispatch(receiver);
        }

        @Override
        public boolean accepts(Object receiver) {
            return this.dynamicDispatch_.accepts(receiver) && this.dynamicDispatch_.dispatch(receiver) == this.dynamicDispatchTarget_;
        }

        @Override
        public boolean isPromise(Object receiver) {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            // Acceptance is only asserted here, so a caller that skips accepts gets no check when
            // assertions are disabled.
            return super.isPromise(this.dynamicDispatch_.cast(receiver));
        }

        @Override
        public State getState(Object receiver) throws UnsupportedMessageException {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            return super.getState(this.dynamicDispatch_.cast(receiver));
        }

        @Override
        public void markHandled(Object receiver) throws UnsupportedMessageException {
            assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
            super.markHandled(this.dynamicDispatch_.cast(receiver));
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    private static final class Proxy extends PromiseLibrary {
        @Child private ReflectionLibrary lib;

        Proxy(ReflectionLibrary lib) {
            this.lib = lib;
        }

        @Override
        public boolean isPromise(Object receiver) {
            try {
                // isPromise declares no checked exception, so only runtime exceptions are
                // rethrown. Any checked exception from send is treated as impossible.
                return (boolean) lib.send(receiver, IS_PROMISE);
            } catch (RuntimeException r) {
                throw r;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public State getState(Object receiver) throws UnsupportedMessageException {
            try {
                return (State) lib.send(receiver, GET_STATE);
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public void markHandled(Object receiver) throws UnsupportedMessageException {
            try {
                lib.send(receiver, MARK_HANDLED);
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            // Acceptance is decided by the reflective library.
            return lib.accepts(receiver);
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    private static final class Default extends LibraryExport<PromiseLibrary> {
        private Default() {
            super(PromiseLibrary.class, Object.class, false, false, 0);
        }

        @Override
        protected PromiseLibrary createUncached(Object value) {
            return new Uncached(value);
        }

        @Override
        protected PromiseLibrary createCached(Object value) {
            return new Cached(value);
        }
    }

    @GeneratedBy(PromiseLibrary.class)
    private static class MessageImpl extends Message {
        MessageImpl(String name, int id, boolean resolveLibrary, Class<?> returnClass, Class<?>... parameters) {
            super(PromiseLibraryGen.LIBRARY_CLASS, name, id, resolveLibrary, returnClass, parameters);
        }
    }
}
