/*
 * Runs four byte-sequence operations on a polyglot receiver: length, byte at, to byte array and
 * subsequence. Each node class picks an InteropLibrary for the receiver argument and hands it to
 * the matching static doCached method. Each node keeps an int state word and a linked list of at
 * most five cached libraries. executeImpl is the fast path: it walks that list or makes an
 * uncached call behind a boundary. When neither fits, it drops to the interpreter, and
 * executeAndSpecialize either grows the list with a compare-and-set or switches the node to
 * uncached mode. All four classes follow this same scheme and differ only in which doCached they
 * call.
 */
package com.dallator.oracle.truffle.polyglot;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.dallator.oracle.truffle.api.nodes.ExplodeLoop;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

/**
 * Holds the node classes and the one library factory they all share; the outer class has no
 * instance members.
 */
@GeneratedBy(PolyglotByteSequence.class)
final class PolyglotByteSequenceFactory {
    /**
     * Resolved once when the class loads; every node below uses it both to create
     * receiver-specific libraries (create) and to fetch libraries that work for any receiver
     * (getUncached).
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Groups the four node classes; each has a public create method that takes the
     * PolyglotByteSequence.Cache its superclass receives.
     */
    @GeneratedBy(PolyglotByteSequence.Cache.class)
    static final class CacheFactory {

        /**
         * Runs the length operation by choosing an InteropLibrary for arg1Value and passing it to
         * LengthNode.doCached; arg0Value and arg2Value go through unchanged, and only arg1Value
         * decides which library is used.
         */
        @GeneratedBy(PolyglotByteSequence.Cache.LengthNode.class)
        static final class LengthNodeGen extends PolyglotByteSequence.Cache.LengthNode {
            /**
             * Field handle on Cached0Data.cached0_state_0_; it is built with Cached0Data's own
             * lookup because that field is private to the nested class.
             */
            private static final InlineSupport.StateField CACHED0_LENGTH_NODE_CACHED0_STATE_0_UPDATER = InlineSupport.StateField.create(Cached0Data.lookup_(), "cached0_state_0_");
            /**
             * Branch profile for the cached path, stored in bit 0 of each list entry's
             * cached0_state_0_, so every entry profiles on its own; for this reason doCached
             * receives the entry s0_ as the node that owns the bit.
             */
            private static final InlinedBranchProfile INLINED_CACHED0_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CACHED0_LENGTH_NODE_CACHED0_STATE_0_UPDATER.subUpdater(0, 1)));
            /**
             * Handle on this node's own state_0_ word, which holds both the specialization flags
             * and the uncached-path profile.
             */
            private static final InlineSupport.StateField STATE_0_LengthNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Profile for the uncached path, kept at bit 2 of state_0_ so it stays clear of the
             * two mode flags in bits 0 and 1 and survives the switch to uncached mode.
             */
            private static final InlinedBranchProfile INLINED_CACHED1_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_LengthNode_UPDATER.subUpdater(2, 1)));
            /* Updater for the cached0_cache field. */
            static final InlineSupport.ReferenceField<Cached0Data> CACHED0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "cached0_cache", Cached0Data.class);
            /**
             * Bit 0 means the cached list is in use, bit 1 means uncached mode, and bit 2 is the
             * uncached profile. It starts at zero, so the first call always specializes.
             * CompilationFinal lets compiled code treat the value as a constant, which is why
             * executeImpl invalidates before executeAndSpecialize writes it.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Head of a singly linked list of at most five entries, newest first; it is read and
             * replaced through CACHED0_CACHE_UPDATER so concurrent specializations do not
             * overwrite each other, and it is set to null when the node goes uncached.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Cached0Data cached0_cache;

            /**
             * Private; instances come from create.
             */
            private LengthNodeGen(PolyglotByteSequence.Cache cache) {
                super(cache);
            }

            /**
             * Fast path: it tests the flags and runs the matching specialization without changing
             * any state, and anything not covered falls to executeAndSpecialize. ExplodeLoop
             * unrolls the list walk in compiled code, and that stays finite because the list never
             * holds more than five entries.
             */
            @Override
            @ExplodeLoop
            protected Object executeImpl(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                // Read once, so every check below uses one snapshot of the flags.
                int state_0 = this.state_0_;
                // Zero here means unspecialized, as on the first call, and leads straight to the
                // slow path.
                if ((state_0 & 0b11) != 0 /* is-state_0 cached || uncached library */) {
                    if ((state_0 & 0b1) != 0 /* is-state_0 cached library */) {
                        Cached0Data s0_ = this.cached0_cache;
                        if (s0_ != null) {
                            do {
                                // accepts checks that a library created for an earlier receiver
                                // also handles this one; the first entry that accepts is used.
                                if (s0_.interop_.accepts(arg1Value)) {
                                    return PolyglotByteSequence.Cache.LengthNode.doCached(arg0Value, arg1Value, arg2Value, s0_, s0_.interop_, INLINED_CACHED0_ERROR_);
                                }
                                // No match here, so it tries the next older entry. If no entry
                                // matches and bit 1 is clear, control reaches the slow path, which
                                // may add an entry.
                                s0_ = s0_.next_;
                            } while (s0_ != null);
                        }
                    }
                    // In uncached mode the list has been dropped, so the boundary call handles
                    // every receiver.
                    if ((state_0 & 0b10) != 0 /* is-state_0 uncached library */) {
                        return cached1Boundary(state_0, arg0Value, arg1Value, arg2Value);
                    }
                }
                // Discards compiled code that relied on the current flags before the slow path
                // changes state_0_ and the list.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            /**
             * Runs doCached with an uncached library outside compiled code, so the library lookup
             * is not inlined. The node registers itself as the encapsulating node for the call, so
             * code running under the uncached library can tell which node it runs for. The finally
             * block restores the previous node even if doCached throws.
             */
            @CompilerDirectives.TruffleBoundary
            private Object cached1Boundary(int state_0, PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    // Passes this node as the profile owner because INLINED_CACHED1_ERROR_ lives
                    // in this node's state_0_, not in a list entry.
                    return PolyglotByteSequence.Cache.LengthNode.doCached(arg0Value, arg1Value, arg2Value, this, INTEROP_LIBRARY_.getUncached(arg1Value), INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Slow path, run in the interpreter. It reuses an accepting entry, or adds one while
             * the list has room; otherwise it switches the node to uncached mode. In every case it
             * then executes the operation for the current arguments.
             */
            private Object executeAndSpecialize(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                Cached0Data s0_ = null;
                // Skips the list entirely when the snapshot already shows uncached mode.
                if ((state_0 & 0b10) == 0 /* is-not-state_0 uncached library */) {
                    // up to 5 cached libraries, retried if another thread changed the cache
                    while (true) {
                        int count0_ = 0;
                        // The volatile read sees the latest head published by other threads; p0_
                        // keeps that head for the compare-and-set.
                        Cached0Data c0_ = CACHED0_CACHE_UPDATER.getVolatile(this);
                        Cached0Data p0_ = c0_;
                        // count0_ ends as the number of entries checked without a match; for
                        // example, it is 3 when the list holds three entries and none accepts
                        // arg1Value.
                        for (; c0_ != null; c0_ = c0_.next_) {
                            if (c0_.interop_.accepts(arg1Value)) {
                                s0_ = c0_;
                                break;
                            }
                            count0_++;
                        }
                        // An entry is added only when nothing matched and fewer than five exist:
                        // with count0_ = 4 a fifth entry is added, and with count0_ = 5 the code
                        // falls through to uncached mode.
                        if (c0_ == null && count0_ < 5) {
                            // The new entry links to the old head, so the fast path tries it
                            // first; insert adopts it as a child of this node.
                            c0_ = this.insert(new Cached0Data(p0_));
                            s0_ = c0_;
                            // Creates a library specialized for this receiver and adopts it under
                            // the new entry.
                            InteropLibrary interop__1 = c0_.insert(INTEROP_LIBRARY_.create(arg1Value));
                            // create must yield a library; a null result fails here before the
                            // entry can be published.
                            Objects.requireNonNull(interop__1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                            c0_.interop_ = interop__1;
                            // Publishes the entry only if the head is still p0_. If another thread
                            // changed the head, the loop reads the list again and repeats the
                            // search, which may now find a matching entry.
                            if (!CACHED0_CACHE_UPDATER.compareAndSet(this, p0_, c0_)) {
                                continue;
                            }
                            // The cached flag is set only after publishing, so the fast path only
                            // walks a list that has at least one entry.
                            state_0 |= 0b1;
                            this.state_0_ = state_0;
                        }
                        // c0_ is non-null both when an existing entry matched and when one was
                        // just added, and s0_ is that same entry in both cases.
                        if (c0_ != null) {
                            return PolyglotByteSequence.Cache.LengthNode.doCached(arg0Value, arg1Value, arg2Value, s0_, c0_.interop_, INLINED_CACHED0_ERROR_);
                        }
                        // Reached when the list is full and no entry accepted; the loop ends and
                        // the node switches to uncached mode.
                        break;
                    }
                }
                // Uncached path, reached when five entries all reject the receiver or when the
                // snapshot already had bit 1 set.
                Node prev_ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                prev_ = encapsulating_.set(this);
                try {
                    // This library serves any receiver and is fetched for each call instead of
                    // being cached.
                    InteropLibrary uncached = INTEROP_LIBRARY_.getUncached(arg1Value);
                    // Drops the list so this node no longer references its entries.
                    this.cached0_cache = null;
                    // Clears bit 0, sets bit 1 and keeps bit 2. Because & binds tighter than |, a
                    // state of 0b101 becomes (0b101 & ~0b1) | 0b10 = 0b110. Later calls then go
                    // straight to cached1Boundary.
                    this.state_0_ = state_0 & ~0b1 | 0b10;
                    return PolyglotByteSequence.Cache.LengthNode.doCached(arg0Value, arg1Value, arg2Value, this, uncached, INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Entry point for building the node; NeverDefault marks that it does not return null.
             */
            @NeverDefault
            public static PolyglotByteSequence.Cache.LengthNode create(PolyglotByteSequence.Cache cache) {
                return new LengthNodeGen(cache);
            }

            /**
             * One list entry: a library specialized for the receivers it accepts, a link to the
             * next older entry, and its own profile word. DenyReplace forbids replacing this node
             * in the tree.
             */
            @GeneratedBy(PolyglotByteSequence.Cache.LengthNode.class)
            @DenyReplace
            private static final class Cached0Data extends Node implements DSLSupport.SpecializationDataNode {
                /**
                 * Gives StateField access to the private cached0_state_0_ below.
                 */
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                /**
                 * Next older entry, or null at the tail.
                 */
                @Node.Child Cached0Data next_;
                /**
                 * Only bit 0 is used, by INLINED_CACHED0_ERROR_.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int cached0_state_0_;
                /**
                 * Set in executeAndSpecialize after the entry is built but before it is published,
                 * so a reader that finds the entry sees a library here.
                 */
                @Node.Child InteropLibrary interop_;

                Cached0Data(Cached0Data next_) {
                    this.next_ = next_;
                }
            }
        }

        /**
         * Follows the same scheme as the length node but calls ByteAtNode.doCached; the flag bits,
         * the five-entry limit and the uncached switch are identical.
         */
        @GeneratedBy(PolyglotByteSequence.Cache.ByteAtNode.class)
        static final class ByteAtNodeGen extends PolyglotByteSequence.Cache.ByteAtNode {
            private static final InlineSupport.StateField CACHED0_BYTE_AT_NODE_CACHED0_STATE_0_UPDATER = InlineSupport.StateField.create(Cached0Data.lookup_(), "cached0_state_0_");
            /**
             * Cached-path profile in bit 0 of each entry's own state word.
             */
            private static final InlinedBranchProfile INLINED_CACHED0_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CACHED0_BYTE_AT_NODE_CACHED0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlineSupport.StateField STATE_0_ByteAtNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Uncached-path profile at bit 2 of state_0_, above the two mode flags.
             */
            private static final InlinedBranchProfile INLINED_CACHED1_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ByteAtNode_UPDATER.subUpdater(2, 1)));
            /* Updater for the cached0_cache field. */
            static final InlineSupport.ReferenceField<Cached0Data> CACHED0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "cached0_cache", Cached0Data.class);
            /**
             * Same layout as in the length node: bit 0 for cached, bit 1 for uncached, bit 2 for
             * the profile.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Newest-first list of at most five entries; it becomes null in uncached mode.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Cached0Data cached0_cache;

            private ByteAtNodeGen(PolyglotByteSequence.Cache cache) {
                super(cache);
            }

            /**
             * Dispatches on the flags without side effects; an empty state, or a list with no
             * accepting entry while bit 1 is clear, leads to respecialization.
             */
            @Override
            @ExplodeLoop
            protected Object executeImpl(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b11) != 0 /* is-state_0 cached || uncached library */) {
                    if ((state_0 & 0b1) != 0 /* is-state_0 cached library */) {
                        Cached0Data s0_ = this.cached0_cache;
                        if (s0_ != null) {
                            do {
                                // With two entries, A (newest) and B, a receiver accepted only by
                                // B is tried against A first and then runs with B.
                                if (s0_.interop_.accepts(arg1Value)) {
                                    return PolyglotByteSequence.Cache.ByteAtNode.doCached(arg0Value, arg1Value, arg2Value, s0_, s0_.interop_, INLINED_CACHED0_ERROR_);
                                }
                                s0_ = s0_.next_;
                            } while (s0_ != null);
                        }
                    }
                    // Uncached mode: the boundary call handles the receiver with a library fetched
                    // per call.
                    if ((state_0 & 0b10) != 0 /* is-state_0 uncached library */) {
                        return cached1Boundary(state_0, arg0Value, arg1Value, arg2Value);
                    }
                }
                // Invalidation comes before executeAndSpecialize so no compiled code keeps relying
                // on the old flags.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            /**
             * Uncached call kept out of compiled code, with this node set as the encapsulating
             * node for the call's duration.
             */
            @CompilerDirectives.TruffleBoundary
            private Object cached1Boundary(int state_0, PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    return PolyglotByteSequence.Cache.ByteAtNode.doCached(arg0Value, arg1Value, arg2Value, this, INTEROP_LIBRARY_.getUncached(arg1Value), INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Adds a cached entry while the list has room, or moves the node to uncached mode once
             * it is full, then executes for these arguments.
             */
            private Object executeAndSpecialize(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                Cached0Data s0_ = null;
                if ((state_0 & 0b10) == 0 /* is-not-state_0 uncached library */) {
                    // up to 5 cached libraries, retried if another thread changed the cache
                    while (true) {
                        int count0_ = 0;
                        Cached0Data c0_ = CACHED0_CACHE_UPDATER.getVolatile(this);
                        Cached0Data p0_ = c0_;
                        for (; c0_ != null; c0_ = c0_.next_) {
                            if (c0_.interop_.accepts(arg1Value)) {
                                s0_ = c0_;
                                break;
                            }
                            count0_++;
                        }
                        // For example, after four distinct receivers that no existing entry
                        // accepts, count0_ is 4 for the fifth and a new entry is added; a sixth
                        // receiver finds count0_ = 5 and switches the node to uncached.
                        if (c0_ == null && count0_ < 5) {
                            c0_ = this.insert(new Cached0Data(p0_));
                            s0_ = c0_;
                            InteropLibrary interop__1 = c0_.insert(INTEROP_LIBRARY_.create(arg1Value));
                            Objects.requireNonNull(interop__1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                            c0_.interop_ = interop__1;
                            // A lost race starts over from a fresh volatile read instead of
                            // linking to the stale head.
                            if (!CACHED0_CACHE_UPDATER.compareAndSet(this, p0_, c0_)) {
                                continue;
                            }
                            state_0 |= 0b1;
                            this.state_0_ = state_0;
                        }
                        if (c0_ != null) {
                            // Runs with the matching or newly added entry, which also owns the
                            // cached-path profile bit.
                            return PolyglotByteSequence.Cache.ByteAtNode.doCached(arg0Value, arg1Value, arg2Value, s0_, c0_.interop_, INLINED_CACHED0_ERROR_);
                        }
                        break;
                    }
                }
                Node prev_ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                prev_ = encapsulating_.set(this);
                try {
                    InteropLibrary uncached = INTEROP_LIBRARY_.getUncached(arg1Value);
                    // The list is dropped once the node goes uncached.
                    this.cached0_cache = null;
                    // Same bit arithmetic as in the length node: bit 0 cleared, bit 1 set, bit 2
                    // kept.
                    this.state_0_ = state_0 & ~0b1 | 0b10;
                    return PolyglotByteSequence.Cache.ByteAtNode.doCached(arg0Value, arg1Value, arg2Value, this, uncached, INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Builds a node in its unspecialized state, with state_0_ zero and no list.
             */
            @NeverDefault
            public static PolyglotByteSequence.Cache.ByteAtNode create(PolyglotByteSequence.Cache cache) {
                return new ByteAtNodeGen(cache);
            }

            /**
             * List entry for this node: a receiver-specific library, a link to the next older
             * entry, and a one-bit profile word.
             */
            @GeneratedBy(PolyglotByteSequence.Cache.ByteAtNode.class)
            @DenyReplace
            private static final class Cached0Data extends Node implements DSLSupport.SpecializationDataNode {
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                @Node.Child Cached0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int cached0_state_0_;
                @Node.Child InteropLibrary interop_;

                Cached0Data(Cached0Data next_) {
                    this.next_ = next_;
                }
            }
        }

        /**
         * Same scheme again, dispatching to ToByteArrayNode.doCached with the same flags and cache
         * limit.
         */
        @GeneratedBy(PolyglotByteSequence.Cache.ToByteArrayNode.class)
        static final class ToByteArrayNodeGen extends PolyglotByteSequence.Cache.ToByteArrayNode {
            /**
             * Handle on the entries' private profile word, obtained through Cached0Data's own
             * lookup.
             */
            private static final InlineSupport.StateField CACHED0_TO_BYTE_ARRAY_NODE_CACHED0_STATE_0_UPDATER = InlineSupport.StateField.create(Cached0Data.lookup_(), "cached0_state_0_");
            private static final InlinedBranchProfile INLINED_CACHED0_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CACHED0_TO_BYTE_ARRAY_NODE_CACHED0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlineSupport.StateField STATE_0_ToByteArrayNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Uncached-path profile bit, position 2 of state_0_.
             */
            private static final InlinedBranchProfile INLINED_CACHED1_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_ToByteArrayNode_UPDATER.subUpdater(2, 1)));
            /* Updater for the cached0_cache field. */
            static final InlineSupport.ReferenceField<Cached0Data> CACHED0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "cached0_cache", Cached0Data.class);
            /**
             * Bit 0 cached, bit 1 uncached, bit 2 uncached profile; zero until the first call.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Cached0Data cached0_cache;

            private ToByteArrayNodeGen(PolyglotByteSequence.Cache cache) {
                super(cache);
            }

            /**
             * Fast path with no state changes; a state with neither mode bit set always goes to
             * executeAndSpecialize.
             */
            @Override
            @ExplodeLoop
            protected Object executeImpl(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b11) != 0 /* is-state_0 cached || uncached library */) {
                    if ((state_0 & 0b1) != 0 /* is-state_0 cached library */) {
                        Cached0Data s0_ = this.cached0_cache;
                        if (s0_ != null) {
                            do {
                                if (s0_.interop_.accepts(arg1Value)) {
                                    // The entry s0_ goes to doCached both as the profile owner and
                                    // as the holder of the library used.
                                    return PolyglotByteSequence.Cache.ToByteArrayNode.doCached(arg0Value, arg1Value, arg2Value, s0_, s0_.interop_, INLINED_CACHED0_ERROR_);
                                }
                                s0_ = s0_.next_;
                            } while (s0_ != null);
                        }
                    }
                    // The list is skipped in favour of the per-call library.
                    if ((state_0 & 0b10) != 0 /* is-state_0 uncached library */) {
                        return cached1Boundary(state_0, arg0Value, arg1Value, arg2Value);
                    }
                }
                // Leaves compiled code before the state and list are changed.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            /**
             * Uncached execution behind a boundary; the previous encapsulating node is restored in
             * finally.
             */
            @CompilerDirectives.TruffleBoundary
            private Object cached1Boundary(int state_0, PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    return PolyglotByteSequence.Cache.ToByteArrayNode.doCached(arg0Value, arg1Value, arg2Value, this, INTEROP_LIBRARY_.getUncached(arg1Value), INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Same specialization steps as in the other nodes; the result always comes from one
             * doCached call.
             */
            private Object executeAndSpecialize(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                Cached0Data s0_ = null;
                if ((state_0 & 0b10) == 0 /* is-not-state_0 uncached library */) {
                    // up to 5 cached libraries, retried if another thread changed the cache
                    while (true) {
                        int count0_ = 0;
                        Cached0Data c0_ = CACHED0_CACHE_UPDATER.getVolatile(this);
                        Cached0Data p0_ = c0_;
                        for (; c0_ != null; c0_ = c0_.next_) {
                            if (c0_.interop_.accepts(arg1Value)) {
                                s0_ = c0_;
                                break;
                            }
                            count0_++;
                        }
                        // The limit of five applies to the whole list, counted from the head read
                        // at the start of this pass.
                        if (c0_ == null && count0_ < 5) {
                            c0_ = this.insert(new Cached0Data(p0_));
                            s0_ = c0_;
                            InteropLibrary interop__1 = c0_.insert(INTEROP_LIBRARY_.create(arg1Value));
                            Objects.requireNonNull(interop__1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                            c0_.interop_ = interop__1;
                            // On failure the entry built in this pass is not linked into the list
                            // and the search repeats.
                            if (!CACHED0_CACHE_UPDATER.compareAndSet(this, p0_, c0_)) {
                                continue;
                            }
                            state_0 |= 0b1;
                            this.state_0_ = state_0;
                        }
                        if (c0_ != null) {
                            return PolyglotByteSequence.Cache.ToByteArrayNode.doCached(arg0Value, arg1Value, arg2Value, s0_, c0_.interop_, INLINED_CACHED0_ERROR_);
                        }
                        break;
                    }
                }
                Node prev_ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                prev_ = encapsulating_.set(this);
                try {
                    // Fetched for this receiver before the flags change, so the call below uses it
                    // directly.
                    InteropLibrary uncached = INTEROP_LIBRARY_.getUncached(arg1Value);
                    this.cached0_cache = null;
                    // Switches to uncached mode while the profile bit at position 2 is left as it
                    // was.
                    this.state_0_ = state_0 & ~0b1 | 0b10;
                    return PolyglotByteSequence.Cache.ToByteArrayNode.doCached(arg0Value, arg1Value, arg2Value, this, uncached, INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Factory for this node; it does not return null.
             */
            @NeverDefault
            public static PolyglotByteSequence.Cache.ToByteArrayNode create(PolyglotByteSequence.Cache cache) {
                return new ToByteArrayNodeGen(cache);
            }

            /**
             * List entry holding one receiver-specific library and its own profile bit.
             */
            @GeneratedBy(PolyglotByteSequence.Cache.ToByteArrayNode.class)
            @DenyReplace
            private static final class Cached0Data extends Node implements DSLSupport.SpecializationDataNode {
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                @Node.Child Cached0Data next_;
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int cached0_state_0_;
                @Node.Child InteropLibrary interop_;

                Cached0Data(Cached0Data next_) {
                    this.next_ = next_;
                }
            }
        }

        /**
         * Last of the four nodes, dispatching to SubSequenceNode.doCached with the same state
         * handling as the others.
         */
        @GeneratedBy(PolyglotByteSequence.Cache.SubSequenceNode.class)
        static final class SubSequenceNodeGen extends PolyglotByteSequence.Cache.SubSequenceNode {
            /**
             * StateField for the per-entry profile word, created through the entry class's own
             * lookup.
             */
            private static final InlineSupport.StateField CACHED0_SUB_SEQUENCE_NODE_CACHED0_STATE_0_UPDATER = InlineSupport.StateField.create(Cached0Data.lookup_(), "cached0_state_0_");
            private static final InlinedBranchProfile INLINED_CACHED0_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, CACHED0_SUB_SEQUENCE_NODE_CACHED0_STATE_0_UPDATER.subUpdater(0, 1)));
            private static final InlineSupport.StateField STATE_0_SubSequenceNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * The uncached profile occupies bit 2 of state_0_, so the mode changes in
             * executeAndSpecialize mask only bits 0 and 1.
             */
            private static final InlinedBranchProfile INLINED_CACHED1_ERROR_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_SubSequenceNode_UPDATER.subUpdater(2, 1)));
            /* Updater for the cached0_cache field. */
            static final InlineSupport.ReferenceField<Cached0Data> CACHED0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "cached0_cache", Cached0Data.class);
            /**
             * Mode flags in bits 0 and 1, profile in bit 2; zero sends the first call to
             * executeAndSpecialize.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * At most five entries, newest first; cleared when the node moves to uncached mode.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Cached0Data cached0_cache;

            private SubSequenceNodeGen(PolyglotByteSequence.Cache cache) {
                super(cache);
            }

            /**
             * Tries the cached entries, then uncached mode, and otherwise respecializes; both fast
             * branches return without writing any state.
             */
            @Override
            @ExplodeLoop
            protected Object executeImpl(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b11) != 0 /* is-state_0 cached || uncached library */) {
                    if ((state_0 & 0b1) != 0 /* is-state_0 cached library */) {
                        Cached0Data s0_ = this.cached0_cache;
                        if (s0_ != null) {
                            do {
                                if (s0_.interop_.accepts(arg1Value)) {
                                    // The first accepting entry wins, so an entry added later
                                    // shadows older ones for receivers they both accept.
                                    return PolyglotByteSequence.Cache.SubSequenceNode.doCached(arg0Value, arg1Value, arg2Value, s0_, s0_.interop_, INLINED_CACHED0_ERROR_);
                                }
                                s0_ = s0_.next_;
                            } while (s0_ != null);
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-state_0 uncached library */) {
                        // Once in uncached mode, every receiver takes the boundary path.
                        return cached1Boundary(state_0, arg0Value, arg1Value, arg2Value);
                    }
                }
                // Drops compiled code before the slow path changes state_0_ or the list.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            /**
             * Runs the operation with a per-call library outside compiled code, with this node
             * registered as the encapsulating node.
             */
            @CompilerDirectives.TruffleBoundary
            private Object cached1Boundary(int state_0, PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    return PolyglotByteSequence.Cache.SubSequenceNode.doCached(arg0Value, arg1Value, arg2Value, this, INTEROP_LIBRARY_.getUncached(arg1Value), INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Reuses or adds a cached entry while fewer than five exist; otherwise switches to
             * uncached mode, and in both cases returns the doCached result.
             */
            private Object executeAndSpecialize(PolyglotLanguageContext arg0Value, Object arg1Value, Object[] arg2Value) {
                int state_0 = this.state_0_;
                Cached0Data s0_ = null;
                if ((state_0 & 0b10) == 0 /* is-not-state_0 uncached library */) {
                    // up to 5 cached libraries, retried if another thread changed the cache
                    while (true) {
                        int count0_ = 0;
                        // The head is read afresh on every pass, including retries after a lost
                        // compare-and-set.
                        Cached0Data c0_ = CACHED0_CACHE_UPDATER.getVolatile(this);
                        Cached0Data p0_ = c0_;
                        for (; c0_ != null; c0_ = c0_.next_) {
                            if (c0_.interop_.accepts(arg1Value)) {
                                s0_ = c0_;
                                break;
                            }
                            count0_++;
                        }
                        // Adds a new entry only when no entry accepted the receiver and the list
                        // is not yet full.
                        if (c0_ == null && count0_ < 5) {
                            c0_ = this.insert(new Cached0Data(p0_));
                            s0_ = c0_;
                            InteropLibrary interop__1 = c0_.insert(INTEROP_LIBRARY_.create(arg1Value));
                            Objects.requireNonNull(interop__1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                            c0_.interop_ = interop__1;
                            // Another thread changed the head, so this pass is repeated against
                            // the current list.
                            if (!CACHED0_CACHE_UPDATER.compareAndSet(this, p0_, c0_)) {
                                continue;
                            }
                            state_0 |= 0b1;
                            this.state_0_ = state_0;
                        }
                        if (c0_ != null) {
                            // Runs with the accepting or newly published entry.
                            return PolyglotByteSequence.Cache.SubSequenceNode.doCached(arg0Value, arg1Value, arg2Value, s0_, c0_.interop_, INLINED_CACHED0_ERROR_);
                        }
                        break;
                    }
                }
                Node prev_ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                prev_ = encapsulating_.set(this);
                try {
                    InteropLibrary uncached = INTEROP_LIBRARY_.getUncached(arg1Value);
                    // The list is dropped, and the state write that follows disables the cached
                    // path.
                    this.cached0_cache = null;
                    // 0b001 becomes 0b010 here; bit 2 keeps whatever the profile recorded.
                    this.state_0_ = state_0 & ~0b1 | 0b10;
                    return PolyglotByteSequence.Cache.SubSequenceNode.doCached(arg0Value, arg1Value, arg2Value, this, uncached, INLINED_CACHED1_ERROR_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Creates the node with no flags set and an empty list.
             */
            @NeverDefault
            public static PolyglotByteSequence.Cache.SubSequenceNode create(PolyglotByteSequence.Cache cache) {
                return new SubSequenceNodeGen(cache);
            }

            /**
             * Entry in the list: one receiver-specific library, a link to the next older entry,
             * and a profile word.
             */
            @GeneratedBy(PolyglotByteSequence.Cache.SubSequenceNode.class)
            @DenyReplace
            private static final class Cached0Data extends Node implements DSLSupport.SpecializationDataNode {
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                /**
                 * Next older entry; null marks the tail.
                 */
                @Node.Child Cached0Data next_;
                /**
                 * Bit 0 records the cached-path profile for this entry.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int cached0_state_0_;
                /**
                 * Library for the receivers this entry accepts, set before the entry is published.
                 */
                @Node.Child InteropLibrary interop_;

                Cached0Data(Cached0Data next_) {
                    this.next_ = next_;
                }
            }
        }
    }
}
