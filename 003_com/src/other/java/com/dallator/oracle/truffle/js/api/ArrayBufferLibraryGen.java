/*
 * Builds and registers the implementations of ArrayBufferLibrary, a node library with three
 * messages: isArrayBuffer, getContents and getByteLength. A default export covers any receiver
 * type. It asks the dynamic dispatch library for the receiver's target class and calls the
 * library's own default bodies. Callers get a dispatch node whose head keeps a chain of cached
 * libraries, one per accepted receiver kind. A miss grows the chain under a lock until a limit is
 * reached, and then all calls fall back to a per-call uncached lookup. Proxy and Delegate wrappers
 * forward the same three messages by reflection or through a delegate library. Message ids 0, 1
 * and 2 tie together the message constants, the genericDispatch switch and the Delegate indices.
 */
package com.dallator.oracle.truffle.js.api;

import com.dallator.oracle.truffle.api.CompilerDirectives;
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
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(ArrayBufferLibrary.class)
final class ArrayBufferLibraryGen extends LibraryFactory<ArrayBufferLibrary> {

    /**
     * Static fields initialize in textual order, so this must stay first: MessageImpl passes
     * LIBRARY_CLASS to its super constructor when the message constants further down are created.
     */
    private static final Class<ArrayBufferLibrary> LIBRARY_CLASS = lazyLibraryClass();

    /**
     * Fallback export registered for Object.class, so it serves any receiver that has no more
     * specific export.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private static final class Default extends LibraryExport<ArrayBufferLibrary> {

        private Default() {
            super(ArrayBufferLibrary.class, Object.class, false, false, 0);
        }

        @Override
        protected ArrayBufferLibrary createUncached(Object $receiver) {
            return new Uncached($receiver);
        }

        @Override
        protected ArrayBufferLibrary createCached(Object $receiver) {
            return new Cached($receiver);
        }

        /**
         * Cached form. It records the receiver's dispatch target class once, at creation, and
         * afterwards serves only receivers that map to that same class.
         */
        @GeneratedBy(ArrayBufferLibrary.class)
        private static final class Cached extends ArrayBufferLibrary {

            @Node.Child private DynamicDispatchLibrary dynamicDispatch_;
            private final Class<?> dynamicDispatchTarget_;

            protected Cached(Object $receiver) {
                // Inserted as a child so the dispatch library is adopted under this node. The
                // target class is only needed once, so it is computed through the uncached
                // library.
                dynamicDispatch_ = insert(DYNAMIC_DISPATCH_LIBRARY_.create($receiver));
                dynamicDispatchTarget_ = DYNAMIC_DISPATCH_LIBRARY_.getUncached($receiver).dispatch($receiver);
            }

            @Override
            public boolean accepts(Object $receiver) {
                // Classes are compared by identity. Two receivers share this cached instance only
                // when both are accepted and both dispatch to the very same Class object.
                return dynamicDispatch_.accepts($receiver) && (dynamicDispatch_.dispatch($receiver) == dynamicDispatchTarget_);
            }

            @Override
            public boolean isArrayBuffer(Object $receiver) {
                // Runs only with assertions enabled. Callers must check accepts first, because the
                // receiver's type is not checked again in normal runs.
                assert accepts($receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver is cast through the dispatch library, and then the default body
                // declared in ArrayBufferLibrary runs on it.
                return super.isArrayBuffer(dynamicDispatch_.cast($receiver));
            }

            @Override
            public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
                assert accepts($receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getContents(dynamicDispatch_.cast($receiver));
            }

            @Override
            public int getByteLength(Object $receiver) throws UnsupportedMessageException {
                assert accepts($receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getByteLength(dynamicDispatch_.cast($receiver));
            }
        }

        /**
         * Uncached form. It can't be adopted or replaced, and each method sits behind a
         * TruffleBoundary, so compiled code calls it out of line. Unlike Cached, it passes the
         * receiver on without casting it.
         */
        @GeneratedBy(ArrayBufferLibrary.class)
        @DenyReplace
        private static final class Uncached extends ArrayBufferLibrary implements UnadoptableNode {

            @Node.Child private DynamicDispatchLibrary dynamicDispatch_;
            private final Class<?> dynamicDispatchTarget_;

            protected Uncached(Object $receiver) {
                dynamicDispatch_ = DYNAMIC_DISPATCH_LIBRARY_.getUncached($receiver);
                // The target class is fixed from the creating receiver. accepts then rejects any
                // receiver whose dispatch target differs.
                dynamicDispatchTarget_ = dynamicDispatch_.dispatch($receiver);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object $receiver) {
                return dynamicDispatch_.accepts($receiver) && (dynamicDispatch_.dispatch($receiver) == dynamicDispatchTarget_);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isArrayBuffer(Object $receiver) {
                assert accepts($receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.isArrayBuffer($receiver);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
                assert accepts($receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getContents($receiver);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public int getByteLength(Object $receiver) throws UnsupportedMessageException {
                assert accepts($receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getByteLength($receiver);
            }
        }
    }

    /**
     * Binds every message it creates to LIBRARY_CLASS.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private static class MessageImpl extends Message {

        MessageImpl(String name, int id, boolean broadcast, Class<?> returnType, Class<?>... types) {
            super(LIBRARY_CLASS, name, id, broadcast, returnType, types);
        }
    }

    /**
     * Routes each message through ReflectionLibrary.send with the matching Message constant and
     * casts the Object result back to that message's return type.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private static final class Proxy extends ArrayBufferLibrary {

        @Node.Child private ReflectionLibrary lib;

        Proxy(ReflectionLibrary lib) {
            this.lib = lib;
        }

        @Override
        public boolean isArrayBuffer(Object $receiver) {
            try {
                return (boolean) lib.send($receiver, IS_ARRAY_BUFFER);
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged. Any other checked exception, which
                // the method can't declare, is treated as impossible.
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
            try {
                return (ByteBuffer) lib.send($receiver, GET_CONTENTS);
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        @Override
        public int getByteLength(Object $receiver) throws UnsupportedMessageException {
            try {
                return (int) lib.send($receiver, GET_BYTE_LENGTH);
            } catch (UnsupportedMessageException | RuntimeException e) {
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

    /**
     * Wraps another library. For each message, isDelegated decides whether the call goes to an
     * unwrapped receiver or straight to the wrapped library.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private static final class Delegate extends ArrayBufferLibrary {

        @Node.Child private ArrayBufferLibrary delegateLibrary;

        Delegate(ArrayBufferLibrary delegateLibrary) {
            this.delegateLibrary = delegateLibrary;
        }

        @Override
        public boolean isArrayBuffer(Object $receiver) {
            // The index passed to isDelegated is the message id (0, 1 or 2). It must stay in step
            // with the Message constants.
            if (isDelegated(delegateLibrary, 0)) {
                // readDelegate yields the receiver to forward to, and getDelegateLibrary picks the
                // library for that value. The result is cast because that library is typed
                // generically.
                Object receiver_ = readDelegate(delegateLibrary, $receiver);
                ArrayBufferLibrary delegate_ = (ArrayBufferLibrary) getDelegateLibrary(delegateLibrary, receiver_);
                return delegate_.isArrayBuffer(receiver_);
            } else {
                return delegateLibrary.isArrayBuffer($receiver);
            }
        }

        @Override
        public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
            if (isDelegated(delegateLibrary, 1)) {
                Object receiver_ = readDelegate(delegateLibrary, $receiver);
                ArrayBufferLibrary delegate_ = (ArrayBufferLibrary) getDelegateLibrary(delegateLibrary, receiver_);
                return delegate_.getContents(receiver_);
            } else {
                return delegateLibrary.getContents($receiver);
            }
        }

        @Override
        public int getByteLength(Object $receiver) throws UnsupportedMessageException {
            if (isDelegated(delegateLibrary, 2)) {
                Object receiver_ = readDelegate(delegateLibrary, $receiver);
                ArrayBufferLibrary delegate_ = (ArrayBufferLibrary) getDelegateLibrary(delegateLibrary, receiver_);
                return delegate_.getByteLength(receiver_);
            } else {
                return delegateLibrary.getByteLength($receiver);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return delegateLibrary.accepts(receiver);
        }

        @Override
        public boolean isAdoptable() {
            // Adoptability follows the wrapped library, so wrapping an unadoptable library does
            // not make it adoptable.
            return delegateLibrary.isAdoptable();
        }
    }

    /**
     * Installed by specialize once the cached chain is full. It accepts every receiver and looks
     * up the uncached library on each call.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private static final class CachedToUncachedDispatch extends ArrayBufferLibrary {

        @CompilerDirectives.TruffleBoundary
        @Override
        public boolean isArrayBuffer(Object $receiver) {
            // The assertion requires that this node has a parent, since that parent is installed
            // as the encapsulating node below.
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            // The parent is set as the current encapsulating node while the parentless uncached
            // library runs, so the call is attributed to the enclosing node. set returns the
            // previous value so that it can be restored.
            Node encapsulatingNode_ = encapsulating_.set(getParent());
            try {
                return INSTANCE.getUncached($receiver).isArrayBuffer($receiver);
            } finally {
                // Restored in finally, so the previous encapsulating node comes back even when the
                // message throws.
                encapsulating_.set(encapsulatingNode_);
            }
        }

        @CompilerDirectives.TruffleBoundary
        @Override
        public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(getParent());
            try {
                return INSTANCE.getUncached($receiver).getContents($receiver);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        @CompilerDirectives.TruffleBoundary
        @Override
        public int getByteLength(Object $receiver) throws UnsupportedMessageException {
            assert assertAdopted(this);
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(getParent());
            try {
                return INSTANCE.getUncached($receiver).getByteLength($receiver);
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }
    }

    /**
     * Fully uncached dispatch. It can't be adopted, so unlike CachedToUncachedDispatch it does not
     * touch the encapsulating node. It looks up the uncached library for every receiver on every
     * call.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    @DenyReplace
    private static final class UncachedDispatch extends ArrayBufferLibrary implements UnadoptableNode {

        @CompilerDirectives.TruffleBoundary
        @Override
        public boolean isArrayBuffer(Object $receiver) {
            return INSTANCE.getUncached($receiver).isArrayBuffer($receiver);
        }

        @CompilerDirectives.TruffleBoundary
        @Override
        public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
            return INSTANCE.getUncached($receiver).getContents($receiver);
        }

        @CompilerDirectives.TruffleBoundary
        @Override
        public int getByteLength(Object $receiver) throws UnsupportedMessageException {
            return INSTANCE.getUncached($receiver).getByteLength($receiver);
        }

        @CompilerDirectives.TruffleBoundary
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }
    }

    /**
     * Later links in the chain. Only the head's message methods run, and specialize reads the
     * limit from the head, so reading a limit here means a broken invariant.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private static final class CachedDispatchNext extends CachedDispatch {

        CachedDispatchNext(ArrayBufferLibrary library, CachedDispatch next) {
            super(library, next);
        }

        @Override
        int getLimit() {
            throw CompilerDirectives.shouldNotReachHere();
        }
    }

    @GeneratedBy(ArrayBufferLibrary.class)
    private static final class CachedDispatchFirst extends CachedDispatch {

        /**
         * The maximum number of cached libraries before the chain collapses to the generic node.
         */
        private final int limit_;

        CachedDispatchFirst(ArrayBufferLibrary library, CachedDispatch next, int limit) {
            super(library, next);
            this.limit_ = limit;
        }

        @Override
        int getLimit() {
            return limit_;
        }
    }

    /**
     * A polymorphic inline cache. The head node holds one library, and next links further nodes
     * that each hold one more library.
     */
    @GeneratedBy(ArrayBufferLibrary.class)
    private abstract static class CachedDispatch extends ArrayBufferLibrary {

        @Node.Child ArrayBufferLibrary library;
        @Node.Child CachedDispatch next;

        CachedDispatch(ArrayBufferLibrary library, CachedDispatch next) {
            this.library = library;
            this.next = next;
        }

        abstract int getLimit();

        @ExplodeLoop
        @Override
        public boolean isArrayBuffer(Object $receiver) {
            // The outer loop retries after specialization. Each pass either finds an accepting
            // library or changes the chain. The retry always ends, because the head library is
            // filled, a new accepting link is added, or the accept-all generic node replaces the
            // chain.
            while (true) {
                CachedDispatch current_ = this;
                do {
                    ArrayBufferLibrary cachedLibrary_ = current_.library;
                    // The first accepting library wins. library is null only in a fresh head,
                    // before its first specialization.
                    if (cachedLibrary_ != null && cachedLibrary_.accepts($receiver)) {
                        return cachedLibrary_.isArrayBuffer($receiver);
                    }
                    current_ = current_.next;
                } while (current_ != null);

                // A miss invalidates compiled code, because specialize changes the node tree that
                // the unrolled loop was compiled against.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize($receiver);
            }
        }

        @ExplodeLoop
        @Override
        public ByteBuffer getContents(Object $receiver) throws UnsupportedMessageException {
            while (true) {
                CachedDispatch current_ = this;
                do {
                    ArrayBufferLibrary cachedLibrary_ = current_.library;
                    if (cachedLibrary_ != null && cachedLibrary_.accepts($receiver)) {
                        return cachedLibrary_.getContents($receiver);
                    }
                    current_ = current_.next;
                } while (current_ != null);

                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize($receiver);
            }
        }

        @ExplodeLoop
        @Override
        public int getByteLength(Object $receiver) throws UnsupportedMessageException {
            while (true) {
                CachedDispatch current_ = this;
                do {
                    ArrayBufferLibrary cachedLibrary_ = current_.library;
                    if (cachedLibrary_ != null && cachedLibrary_.accepts($receiver)) {
                        return cachedLibrary_.getByteLength($receiver);
                    }
                    current_ = current_.next;
                } while (current_ != null);

                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize($receiver);
            }
        }

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        /**
         * Runs under the node's lock, because concurrent misses may try to grow the same chain.
         */
        private void specialize(Object $receiver) {
            Lock lock = getLock();
            lock.lock();
            try {
                CachedDispatch current_ = this;
                {
                    ArrayBufferLibrary cachedLibrary_ = current_.library;
                    // Fresh head: the first receiver fills the head slot without counting toward
                    // the limit. So even with a limit of 0, one library gets cached before the
                    // chain collapses.
                    if (cachedLibrary_ == null) {
                        library = insert(INSTANCE.create($receiver));
                        return;
                    }
                }

                int count_ = 0;
                do {
                    ArrayBufferLibrary cachedLibrary_ = current_.library;
                    // Another thread may already have added a library for this receiver while this
                    // one waited for the lock, so the chain is scanned again.
                    if (cachedLibrary_ != null && cachedLibrary_.accepts($receiver)) {
                        return;
                    }
                    count_++;
                    current_ = current_.next;
                } while (current_ != null);

                // Example with limit 3: the head holds A. Receiver B gives count 1, so the chain
                // becomes A, B. Receiver C gives count 2, so it becomes A, C, B. Receiver D gives
                // count 3, which reaches the limit, so the chain collapses to the generic node.
                if (count_ >= this.getLimit()) {
                    library = insert(new CachedToUncachedDispatch());
                    // The cached links are dropped because the accept-all generic node in the head
                    // now answers every receiver first.
                    next = null;
                    return;
                }

                // The new link is spliced right after the head, ahead of older links. The head
                // itself keeps its library.
                next = insert(new CachedDispatchNext(INSTANCE.create($receiver), next));
                return;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Each message lists only the receiver as a parameter, so getParameterCount() is 1. Ids 0, 1
     * and 2 are also used by the genericDispatch switch and the Delegate indices.
     */
    private static final Message IS_ARRAY_BUFFER = new MessageImpl("isArrayBuffer", 0, false, boolean.class, Object.class);
    private static final Message GET_CONTENTS = new MessageImpl("getContents", 1, false, ByteBuffer.class, Object.class);
    private static final Message GET_BYTE_LENGTH = new MessageImpl("getByteLength", 2, false, int.class, Object.class);
    /**
     * Declared after the messages and LIBRARY_CLASS because its constructor reads both.
     */
    private static final ArrayBufferLibraryGen INSTANCE = new ArrayBufferLibraryGen();
    /**
     * Resolved once and shared by the Default export's Cached and Uncached constructors.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);


    static {
        // Runs after every static field above is set. It registers the Object-wide export and this
        // factory for the library class.
        LibraryExport.register(LIBRARY_CLASS, new Default());
        LibraryFactory.register(LIBRARY_CLASS, INSTANCE);
    }


    private ArrayBufferLibraryGen() {
        super(LIBRARY_CLASS, List.of(IS_ARRAY_BUFFER, GET_CONTENTS, GET_BYTE_LENGTH));
    }

    @Override
    protected Class<?> getDefaultClass(Object receiver) {
        // Every receiver maps to the same class, whatever its runtime type.
        return ArrayBufferLibrary.class;
    }

    @Override
    protected MethodHandles.Lookup getLookup() {
        // The lookup is created inside this class, so it carries this class's access.
        return MethodHandles.lookup();
    }

    @Override
    protected ArrayBufferLibrary createProxy(ReflectionLibrary lib) {
        return new Proxy(lib);
    }

    @Override
    protected FinalBitSet createMessageBitSet(Message... messages) {
        // The size passed is only a hint, and BitSet grows as needed, so id 2 still fits. Passing
        // getContents and getByteLength sets bits 1 and 2.
        BitSet bitset = new BitSet(2);
        for (Message message : messages) {
            bitset.set(message.getId());
        }
        return FinalBitSet.valueOf(bitset);
    }

    @Override
    protected ArrayBufferLibrary createDelegate(ArrayBufferLibrary delegateLibrary) {
        return new Delegate(delegateLibrary);
    }

    @Override
    protected Object genericDispatch(Library lib, Object $receiver, Message message, Object[] args, int offset) throws Exception {
        ArrayBufferLibrary receiverLib = (ArrayBufferLibrary) lib;
        // args holds only the arguments after the receiver, starting at offset. Every message here
        // has parameter count 1, so exactly zero must remain. For example, length 2 with offset 2
        // passes, while offset 1 throws.
        if (message.getParameterCount() - 1 != args.length - offset) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            throw new IllegalArgumentException("Invalid number of arguments.");
        }
        // The boolean and int results are boxed to Object. An unknown id invalidates compiled code
        // and throws AbstractMethodError.
        switch (message.getId()) {
            case 0: return receiverLib.isArrayBuffer($receiver);
            case 1: return receiverLib.getContents($receiver);
            case 2: return receiverLib.getByteLength($receiver);
            default:
                CompilerDirectives.transferToInterpreterAndInvalidate();
                throw new AbstractMethodError(message.toString());
        }
    }

    @Override
    protected ArrayBufferLibrary createDispatchImpl(int dispatchLimit) {
        // The dispatch head starts empty, with no library and no next link. The first message call
        // misses and fills it through specialize.
        return new CachedDispatchFirst(null, null, dispatchLimit);
    }

    @Override
    protected ArrayBufferLibrary createUncachedDispatch() {
        return new UncachedDispatch();
    }

    @SuppressWarnings("unchecked")
    private static Class<ArrayBufferLibrary> lazyLibraryClass() {
        try {
            // Passing false loads the class without initializing it. A missing class is reported
            // as an impossible state.
            return (Class<ArrayBufferLibrary>) Class.forName("com.dallator.oracle.truffle.js.api.ArrayBufferLibrary", false, ArrayBufferLibraryGen.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw CompilerDirectives.shouldNotReachHere(e);
        }
    }

}
