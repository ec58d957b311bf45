/*
 * Carries out keyed element writes of the form target[index] = value, first choosing a handler by
 * the kind of target and then, for JS objects, a second handler by the kind of backing array. Each
 * node class keeps an int state word whose low bits record which specializations it has seen; its
 * execute method tests those bits and calls the matching handler, and a miss leaves compiled code
 * and runs executeAndSpecialize, which sets a bit, creates any cached child nodes and then
 * performs the write. Profiles live in spare bit ranges of the same word, or of a second word,
 * instead of in separate fields. The two dispatchers keep linked lists of cache entries, newest
 * first, that grow by compare-and-set so that concurrent specialization cannot drop an entry. The
 * array handlers pass back the boolean returned by the WriteElementNode do-methods they call.
 */
package com.dallator.oracle.truffle.js.nodes.access;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.ExplodeLoop;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedExactClassProfile;
import com.dallator.oracle.truffle.js.nodes.cast.JSToDoubleNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToInt32Node;
import com.dallator.oracle.truffle.js.nodes.cast.JSToPropertyKeyNode;
import com.dallator.oracle.truffle.js.nodes.cast.ToArrayIndexNoToPropertyKeyNode;
import com.dallator.oracle.truffle.js.nodes.cast.ToArrayIndexNoToPropertyKeyNodeGen;
import com.dallator.oracle.truffle.js.runtime.array.ScriptArray;
import com.dallator.oracle.truffle.js.runtime.array.TypedArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.AbstractConstantArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.AbstractDoubleArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.AbstractIntArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.AbstractJSObjectArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.AbstractObjectArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.AbstractWritableArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.HolesDoubleArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.HolesIntArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.HolesJSObjectArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.HolesObjectArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.LazyRegexResultArray;
import com.dallator.oracle.truffle.js.runtime.array.dyn.LazyRegexResultIndicesArray;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holds one final node class for each abstract node declared in WriteElementNode. Every
 * constructor is private, so callers get instances only through each nested class's static create,
 * or inline, method.
 */
@GeneratedBy(WriteElementNode.class)
public final class WriteElementNodeFactory {

    /**
     * Picks a write handler by the kind of target. State bit 0b1 sends a JS dynamic object with a
     * long index to doJSObjectLongIndex, 0b10 sends a JS dynamic object with any index to
     * doJSObject, and 0b100 walks a list of handlers from makeHandler for all other targets. In
     * that list each handler decides through its guard method whether it accepts a target.
     */
    @GeneratedBy(WriteElementNode.WriteElementTypeCacheDispatchNode.class)
    static final class WriteElementTypeCacheDispatchNodeGen extends WriteElementNode.WriteElementTypeCacheDispatchNode {

        /**
         * Shared by both JS object cases. It is created on first use and written only while null,
         * so after that one child serves both 0b1 and 0b10.
         */
        @Node.Child private IsJSDynamicObjectNode isObjectNode;
        /**
         * Performs the JS object write for both 0b1 and 0b10. Like isObjectNode, it is shared and
         * published once.
         */
        @Node.Child private WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler;
        /**
         * Head of a singly linked list of OtherData entries, newest first. It is read with
         * getVolatile and swapped with compare-and-set through OTHER_CACHE_UPDATER, and entries
         * are only ever added, never removed.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private OtherData other_cache;
        /**
         * Atomic accessor for other_cache. It is built from this class's own lookup because the
         * field is private.
         */
        static final InlineSupport.ReferenceField<OtherData> OTHER_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "other_cache", OtherData.class);
        /**
         * Bit 0b1 means the JS object long-index case is on, 0b10 the generic JS object case, and
         * 0b100 that the other-target list has entries. Zero means nothing is specialized yet, so
         * every call goes to executeAndSpecialize.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private WriteElementTypeCacheDispatchNodeGen() {
        }

        /**
         * Fast path for a boxed index. The cases are tried in a fixed order: long-index object,
         * then generic object, then the other-target list, and the first match writes and returns.
         * The null checks on the shared children keep this path from calling a child that is not
         * yet set. Anything that matches nothing invalidates compiled code and specializes.
         */
        @Override
        @ExplodeLoop
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                // This case needs a boxed Long. An index of Long 3 unboxes to 3 and goes to
                // doJSObjectLongIndex, while a String index skips on to the 0b10 test.
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    IsJSDynamicObjectNode isObjectNode_ = this.isObjectNode;
                    if (isObjectNode_ != null) {
                        WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler_ = this.objectHandler;
                        if (objectHandler_ != null) {
                            if (isObjectNode_.executeBoolean(target)) {
                                WriteElementNode.WriteElementTypeCacheDispatchNode.doJSObjectLongIndex(target, indexLong_, value, receiver, node, isObjectNode_, objectHandler_);
                                return;
                            }
                        }
                    }
                }
                // One mask test skips both remaining cases when neither bit is set, so a node with
                // only 0b1 on goes straight to specialization for anything that case rejects.
                if ((state_0 & 0b110) != 0) {
                    if ((state_0 & 0b10) != 0) {
                        IsJSDynamicObjectNode isObjectNode__ = this.isObjectNode;
                        if (isObjectNode__ != null) {
                            WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler__ = this.objectHandler;
                            if (objectHandler__ != null) {
                                if (isObjectNode__.executeBoolean(target)) {
                                    WriteElementNode.WriteElementTypeCacheDispatchNode.doJSObject(target, index, value, receiver, node, isObjectNode__, objectHandler__);
                                    return;
                                }
                            }
                        }
                    }
                    if ((state_0 & 0b100) != 0) {
                        // @ExplodeLoop unrolls this loop in compiled code. Entries are asked
                        // newest first, and the first handler whose guard accepts the target does
                        // the write.
                        for (OtherData s2_ = this.other_cache; s2_ != null; s2_ = s2_.next_) {
                            if (s2_.otherHandler_.guard(target)) {
                                WriteElementNode.WriteElementTypeCacheDispatchNode.doOther(target, index, value, receiver, node, s2_.otherHandler_);
                                return;
                            }
                        }
                    }
                }
            }
            // Reached when no active case fits the arguments. Compiled code is discarded before
            // the state word is changed, so recompilation sees the new bits.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        /**
         * Same dispatch for an unboxed long index, so the 0b1 case needs no instanceof test. The
         * later cases receive the long exactly as the Object overload would pass its index.
         */
        @Override
        @ExplodeLoop
        protected void executeWithTargetAndIndexUnguarded(Object target, long index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                if ((state_0 & 0b1) != 0) {
                    IsJSDynamicObjectNode isObjectNode_ = this.isObjectNode;
                    if (isObjectNode_ != null) {
                        WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler_ = this.objectHandler;
                        if (objectHandler_ != null) {
                            if (isObjectNode_.executeBoolean(target)) {
                                WriteElementNode.WriteElementTypeCacheDispatchNode.doJSObjectLongIndex(target, index, value, receiver, node, isObjectNode_, objectHandler_);
                                return;
                            }
                        }
                    }
                }
                if ((state_0 & 0b110) != 0) {
                    if ((state_0 & 0b10) != 0) {
                        IsJSDynamicObjectNode isObjectNode__ = this.isObjectNode;
                        if (isObjectNode__ != null) {
                            WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler__ = this.objectHandler;
                            if (objectHandler__ != null) {
                                if (isObjectNode__.executeBoolean(target)) {
                                    WriteElementNode.WriteElementTypeCacheDispatchNode.doJSObject(target, index, value, receiver, node, isObjectNode__, objectHandler__);
                                    return;
                                }
                            }
                        }
                    }
                    if ((state_0 & 0b100) != 0) {
                        for (OtherData s2_ = this.other_cache; s2_ != null; s2_ = s2_.next_) {
                            if (s2_.otherHandler_.guard(target)) {
                                WriteElementNode.WriteElementTypeCacheDispatchNode.doOther(target, index, value, receiver, node, s2_.otherHandler_);
                                return;
                            }
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // The long is boxed to a Long here. executeAndSpecialize then sees a Long index and
            // can still choose the 0b1 case.
            executeAndSpecialize(target, index, value, receiver, node);
        }

        /**
         * Chooses a case, records it and performs the write with it. The long-index object case is
         * tried only while 0b10 is clear, then the generic object case, then the other-target
         * list. A target that no list entry and no new handler accepts ends in
         * UnsupportedSpecializationException.
         */
        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            // Once the generic object case is on, a Long index no longer gets the narrow case,
            // because the generic case already covers it.
            if (((state_0 & 0b10) == 0) && index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                IsJSDynamicObjectNode isObjectNode_ = this.isObjectNode;
                // Reuses the child if an earlier specialization made it, otherwise creates and
                // adopts a new one. The field is written only after the object test below
                // succeeds.
                IsJSDynamicObjectNode isObjectNode__shared = isObjectNode_ != null ? isObjectNode_ : insert(IsJSDynamicObjectNodeGen.create());
                // create must never return null. A null would look the same as the uninitialized
                // field, so it is rejected outright.
                if (isObjectNode__shared == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
                if (isObjectNode__shared.executeBoolean(target)) {
                    if (this.isObjectNode == null) {
                        // The fence orders the child's construction and adoption before the field
                        // write. Another thread that reads a non-null field therefore sees a
                        // complete node.
                        VarHandle.storeStoreFence();
                        this.isObjectNode = isObjectNode__shared;
                    }
                    WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler_ = this.objectHandler;
                    WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler__shared = objectHandler_ != null ? objectHandler_ : insert(JSObjectWriteElementTypeCacheNodeGen.create());
                    if (objectHandler__shared == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                    if (this.objectHandler == null) {
                        VarHandle.storeStoreFence();
                        this.objectHandler = objectHandler__shared;
                    }
                    // The bit is set only after both children are stored, which is what the fast
                    // path relies on when it finds the bit on.
                    this.state_0_ = state_0 = state_0 | 0b1;
                    WriteElementNode.WriteElementTypeCacheDispatchNode.doJSObjectLongIndex(target, indexLong_, value, receiver, node, isObjectNode__shared, objectHandler__shared);
                    return;
                }
            }
            // Reached when the index is not a Long, when 0b10 is already on, or when the target
            // failed the object test. In the last case the test below fails again and control goes
            // on to the other-target list.
            IsJSDynamicObjectNode isObjectNode_ = this.isObjectNode;
            IsJSDynamicObjectNode isObjectNode__shared = isObjectNode_ != null ? isObjectNode_ : insert(IsJSDynamicObjectNodeGen.create());
            if (isObjectNode__shared == null) {
                throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
            }
            if (isObjectNode__shared.executeBoolean(target)) {
                if (this.isObjectNode == null) {
                    VarHandle.storeStoreFence();
                    this.isObjectNode = isObjectNode__shared;
                }
                WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler_ = this.objectHandler;
                WriteElementNode.JSObjectWriteElementTypeCacheNode objectHandler__shared = objectHandler_ != null ? objectHandler_ : insert(JSObjectWriteElementTypeCacheNodeGen.create());
                if (objectHandler__shared == null) {
                    throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
                if (this.objectHandler == null) {
                    VarHandle.storeStoreFence();
                    this.objectHandler = objectHandler__shared;
                }
                // Turning on the generic case clears 0b1, so afterwards every JS object write goes
                // through doJSObject. For example, state 0b101 becomes 0b100 | 0b10 = 0b110.
                this.state_0_ = state_0 = state_0 & 0xfffffffe | 0b10;
                WriteElementNode.WriteElementTypeCacheDispatchNode.doJSObject(target, index, value, receiver, node, isObjectNode__shared, objectHandler__shared);
                return;
            }
            OtherData s2_;
            // retry until the new cache entry is published or an existing one matches
            while (true) {
                // count0_ counts the entries passed during the search. The comparison with
                // Integer.MAX_VALUE is the only bound, so the list can keep growing.
                int count0_ = 0;
                s2_ = OTHER_CACHE_UPDATER.getVolatile(this);
                // The head read here is the expected value for the compare-and-set below. If
                // another thread prepends first, the swap fails and the loop searches the new
                // list, which may now hold a match.
                OtherData s2__shared = s2_;
                while (s2_ != null) {
                    if (s2_.otherHandler_.guard(target)) {
                        break;
                    }
                    s2_ = s2_.next_;
                    count0_++;
                }
                if (s2_ != null) {
                    break;
                }
                // makeHandler builds a handler for this target, and this node adopts it before its
                // guard is asked.
                WriteElementNode.GuardedWriteElementTypeCacheNode node0__ = insert(WriteElementNode.WriteElementTypeCacheDispatchNode.makeHandler(target));
                // If the new handler rejects the very target it was built for, s2_ is still null
                // here and the method ends by throwing.
                if (!node0__.guard(target) || count0_ >= Integer.MAX_VALUE) {
                    break;
                }
                // The new entry points at the head that was read, so on a successful swap it
                // becomes the head with every older entry behind it.
                s2_ = insert(new OtherData(s2__shared));
                s2_.otherHandler_ = s2_.insert(node0__);
                if (OTHER_CACHE_UPDATER.compareAndSet(this, s2__shared, s2_)) {
                    // Marks the list as in use so the fast path starts walking it. The bit is set
                    // only after the swap succeeds.
                    this.state_0_ = state_0 | 0b100;
                    break;
                }
            }
            // s2_ is either an existing entry whose guard matched or the entry just published.
            if (s2_ != null) {
                WriteElementNode.WriteElementTypeCacheDispatchNode.doOther(target, index, value, receiver, node, s2_.otherHandler_);
                return;
            }
            throw new UnsupportedSpecializationException(this, null, target, index, value, receiver, node);
        }

        /**
         * Returns a node with state 0, so its first write always specializes.
         */
        @NeverDefault
        public static WriteElementNode.WriteElementTypeCacheDispatchNode create() {
            return new WriteElementTypeCacheDispatchNodeGen();
        }

        @GeneratedBy(WriteElementNode.WriteElementTypeCacheDispatchNode.class)
        @DenyReplace
        private static final class OtherData extends Node implements DSLSupport.SpecializationDataNode {

            /**
             * Older entry, or null at the tail. It is set once, in the constructor.
             */
            @Node.Child OtherData next_;
            /**
             * Handler whose guard decides whether this entry applies. It is set right after
             * construction and before the entry is published.
             */
            @Node.Child WriteElementNode.GuardedWriteElementTypeCacheNode otherHandler_;

            OtherData(OtherData next_) {
                this.next_ = next_;
            }

        }
    }

    /**
     * Writes into a JS dynamic object. Bit 0b1 handles a Long index through
     * doJSObjectIntegerIndex, and bit 0b10 handles any index through doJSObject. Both bits can be
     * on together, and then a Long index takes the first. The same three inlined helpers, which
     * keep their state in bits of state_0_, are passed to either method.
     */
    @GeneratedBy(WriteElementNode.JSObjectWriteElementTypeCacheNode.class)
    static final class JSObjectWriteElementTypeCacheNodeGen extends WriteElementNode.JSObjectWriteElementTypeCacheNode {

        /**
         * Reference slot owned by the inlined array dispatcher. It holds the head of that
         * dispatcher's cache list even though it is declared here.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Node arrayDispatch_field1_;
        /**
         * Bits 0-1 hold the two cases, bits 2-3 INLINED_ARRAY_IF, bits 4-5
         * INLINED_INT_OR_STRING_INDEX_IF and bit 6 the array dispatcher's state bit. That is seven
         * bits in use.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * subUpdater(2, 2) gives this profile two bits starting at bit 2, so its updates never
         * touch bits 0-1.
         */
        private static final InlinedConditionProfile INLINED_ARRAY_IF = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(2, 2)));
        private static final InlinedConditionProfile INLINED_INT_OR_STRING_INDEX_IF = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(4, 2)));
        /**
         * The inlined dispatcher needs one state bit, here bit 6, and one Node reference field.
         * This matches the RequiredField declarations on
         * ArrayWriteElementCacheDispatchNodeGen.inline. Being static, one instance serves every
         * node of this class, and each node's own fields hold the state.
         */
        private static final WriteElementNode.ArrayWriteElementCacheDispatchNode INLINED_ARRAY_DISPATCH = ArrayWriteElementCacheDispatchNodeGen.inline(InlineSupport.InlineTarget.create(WriteElementNode.ArrayWriteElementCacheDispatchNode.class, STATE_0_UPDATER.subUpdater(6, 1), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "arrayDispatch_field1_", Node.class)));

        private JSObjectWriteElementTypeCacheNodeGen() {
        }

        /**
         * With only 0b10 on, a Long index still writes through doJSObject. With only 0b1 on, a
         * String index falls to specialization, which then adds 0b10.
         */
        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    doJSObjectIntegerIndex(target, indexLong_, value, receiver, node, INLINED_ARRAY_IF, INLINED_INT_OR_STRING_INDEX_IF, INLINED_ARRAY_DISPATCH);
                    return;
                }
                if ((state_0 & 0b10) != 0) {
                    doJSObject(target, index, value, receiver, node, INLINED_ARRAY_IF, INLINED_INT_OR_STRING_INDEX_IF, INLINED_ARRAY_DISPATCH);
                    return;
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        /**
         * Long overload. When 0b1 is on, no type test is needed at all.
         */
        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, long index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0) {
                    doJSObjectIntegerIndex(target, index, value, receiver, node, INLINED_ARRAY_IF, INLINED_INT_OR_STRING_INDEX_IF, INLINED_ARRAY_DISPATCH);
                    return;
                }
                if ((state_0 & 0b10) != 0) {
                    doJSObject(target, index, value, receiver, node, INLINED_ARRAY_IF, INLINED_INT_OR_STRING_INDEX_IF, INLINED_ARRAY_DISPATCH);
                    return;
                }
            }
            // Boxing the long lets executeAndSpecialize send it to the 0b1 case.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        /**
         * Never throws, because an index either is a Long or is not. Each choice ORs in its bit
         * without clearing the other.
         */
        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                this.state_0_ = state_0 = state_0 | 0b1;
                doJSObjectIntegerIndex(target, indexLong_, value, receiver, node, INLINED_ARRAY_IF, INLINED_INT_OR_STRING_INDEX_IF, INLINED_ARRAY_DISPATCH);
                return;
            } else {
                this.state_0_ = state_0 = state_0 | 0b10;
                doJSObject(target, index, value, receiver, node, INLINED_ARRAY_IF, INLINED_INT_OR_STRING_INDEX_IF, INLINED_ARRAY_DISPATCH);
                return;
            }
        }

        @NeverDefault
        public static WriteElementNode.JSObjectWriteElementTypeCacheNode create() {
            return new JSObjectWriteElementTypeCacheNodeGen();
        }
    }

    /**
     * Maps each distinct ScriptArray seen to a handler from makeHandler and returns what
     * doDispatch returns. It exists as a standalone node with its own fields and as Inlined, which
     * keeps the same state in fields of an owner node.
     */
    @GeneratedBy(WriteElementNode.ArrayWriteElementCacheDispatchNode.class)
    static final class ArrayWriteElementCacheDispatchNodeGen extends WriteElementNode.ArrayWriteElementCacheDispatchNode {

        /**
         * Head of the entry list, newest first. It grows by compare-and-set and is never pruned.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private DispatchData dispatch_cache;
        static final InlineSupport.ReferenceField<DispatchData> DISPATCH_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "dispatch_cache", DispatchData.class);
        /**
         * Only bit 0b1 is used. It is set once an entry has been published, and while it is clear
         * the fast path skips the list.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private ArrayWriteElementCacheDispatchNodeGen() {
        }

        /**
         * Looks for an entry whose cached array is this exact instance. The test is ==, so two
         * different array objects each get their own entry even if they are of the same class.
         * owner is not read on this path.
         */
        @Override
        @ExplodeLoop
        protected boolean executeSetArray(Node owner, JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                for (DispatchData s1_ = this.dispatch_cache; s1_ != null; s1_ = s1_.next_) {
                    if ((array == s1_.cachedArrayType_)) {
                        return WriteElementNode.ArrayWriteElementCacheDispatchNode.doDispatch(object, array, index, value, node, s1_.cachedArrayType_, s1_.handler_);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(owner, object, array, index, value, node);
        }

        /**
         * Adds an entry for the array if none matches. There is no guard that can refuse a new
         * entry, so the exception is reached only when the search has counted Integer.MAX_VALUE
         * entries.
         */
        private boolean executeAndSpecialize(Node owner, JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            DispatchData s1_;
            // retry until the new cache entry is published or an existing one matches
            while (true) {
                int count1_ = 0;
                s1_ = DISPATCH_CACHE_UPDATER.getVolatile(this);
                DispatchData s1__shared = s1_;
                while (s1_ != null) {
                    if ((array == s1_.cachedArrayType_)) {
                        break;
                    }
                    s1_ = s1_.next_;
                    count1_++;
                }
                if (s1_ != null || count1_ >= Integer.MAX_VALUE) {
                    break;
                }
                s1_ = insert(new DispatchData(s1__shared));
                // cachedArrayType_ is written first so that makeHandler receives it. Both fields
                // are set before the compare-and-set makes the entry visible.
                s1_.cachedArrayType_ = array;
                s1_.handler_ = s1_.insert(WriteElementNode.ArrayWriteElementCacheDispatchNode.makeHandler(object, s1_.cachedArrayType_));
                if (DISPATCH_CACHE_UPDATER.compareAndSet(this, s1__shared, s1_)) {
                    // Set after a successful swap, so the fast path never starts walking an empty
                    // list.
                    this.state_0_ = state_0 | 0b1;
                    break;
                }
            }
            if (s1_ != null) {
                return WriteElementNode.ArrayWriteElementCacheDispatchNode.doDispatch(object, array, index, value, node, s1_.cachedArrayType_, s1_.handler_);
            }
            throw new UnsupportedSpecializationException(this, null, owner, object, array, index, value, node);
        }

        /**
         * Standalone form with its own fields. inline is the form for an owner that reserves the
         * fields.
         */
        @NeverDefault
        public static WriteElementNode.ArrayWriteElementCacheDispatchNode create() {
            return new ArrayWriteElementCacheDispatchNodeGen();
        }

        /**
         * Returns a form that keeps its one state bit and its cache head in the owner fields
         * described by target. The annotations state that exactly one state bit and one Node
         * reference field are needed.
         */
        @NeverDefault
        public static WriteElementNode.ArrayWriteElementCacheDispatchNode inline(@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 1) @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class) InlineSupport.InlineTarget target) {
            return new Inlined(target);
        }

        /**
         * One cache entry: an array instance and the handler built for it.
         */
        @GeneratedBy(WriteElementNode.ArrayWriteElementCacheDispatchNode.class)
        @DenyReplace
        private static final class DispatchData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child DispatchData next_;
            @CompilerDirectives.CompilationFinal ScriptArray cachedArrayType_;
            @Node.Child WriteElementNode.ArrayWriteElementCacheNode handler_;

            DispatchData(DispatchData next_) {
                this.next_ = next_;
            }

        }

        /**
         * Holds only two field accessors; all changing state lives in the owner passed to each
         * call, so one instance can serve many owners. It cannot be adopted, which is why new
         * entries are inserted through owner.insert.
         */
        @GeneratedBy(WriteElementNode.ArrayWriteElementCacheDispatchNode.class)
        @DenyReplace
        private static final class Inlined extends WriteElementNode.ArrayWriteElementCacheDispatchNode implements UnadoptableNode {

            private final InlineSupport.StateField state_0_;
            private final InlineSupport.ReferenceField<DispatchData> dispatch_cache;

            private Inlined(InlineSupport.InlineTarget target) {
                // Checks, when assertions are on, that target was made for this node type.
                assert target.getTargetClass().isAssignableFrom(WriteElementNode.ArrayWriteElementCacheDispatchNode.class);
                // getState(0, 1) takes the first required field with one bit, and getReference(1,
                // ...) takes the second. This follows the order of the RequiredField annotations
                // on inline.
                this.state_0_ = target.getState(0, 1);
                this.dispatch_cache = target.getReference(1, DispatchData.class);
            }

            @Override
            @ExplodeLoop
            protected boolean executeSetArray(Node owner, JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
                // Every read goes through owner, since the fields belong to it.
                int state_0 = this.state_0_.get(owner);
                if ((state_0) != 0) {
                    for (DispatchData s1_ = this.dispatch_cache.get(owner); s1_ != null; s1_ = s1_.next_) {
                        if ((array == s1_.cachedArrayType_)) {
                            return WriteElementNode.ArrayWriteElementCacheDispatchNode.doDispatch(object, array, index, value, node, s1_.cachedArrayType_, s1_.handler_);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(owner, object, array, index, value, node);
            }

            private boolean executeAndSpecialize(Node owner, JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
                int state_0 = this.state_0_.get(owner);
                DispatchData s1_;
                // retry until the new cache entry is published or an existing one matches
                while (true) {
                    int count1_ = 0;
                    s1_ = this.dispatch_cache.getVolatile(owner);
                    DispatchData s1__shared = s1_;
                    while (s1_ != null) {
                        if ((array == s1_.cachedArrayType_)) {
                            break;
                        }
                        s1_ = s1_.next_;
                        count1_++;
                    }
                    if (s1_ != null || count1_ >= Integer.MAX_VALUE) {
                        break;
                    }
                    // The entry is adopted by owner, since this object is not part of the node
                    // tree.
                    s1_ = owner.insert(new DispatchData(s1__shared));
                    s1_.cachedArrayType_ = array;
                    s1_.handler_ = s1_.insert(WriteElementNode.ArrayWriteElementCacheDispatchNode.makeHandler(object, s1_.cachedArrayType_));
                    if (this.dispatch_cache.compareAndSet(owner, s1__shared, s1_)) {
                        // Sets the bit in the owner's state word. With
                        // JSObjectWriteElementTypeCacheNodeGen as owner this is its bit 6, which
                        // the sub-updater presents here as bit 0.
                        this.state_0_.set(owner, state_0 | 0b1);
                        break;
                    }
                }
                if (s1_ != null) {
                    return WriteElementNode.ArrayWriteElementCacheDispatchNode.doDispatch(object, array, index, value, node, s1_.cachedArrayType_, s1_.handler_);
                }
                throw new UnsupportedSpecializationException(this, null, owner, object, array, index, value, node);
            }
        }
    }

    /**
     * Handles only LazyRegexResultArray. Bit 0 marks the single case and bits 1-2 hold
     * INLINED_IN_BOUNDS_IF_. Any other array kind throws UnsupportedSpecializationException from
     * executeAndSpecialize.
     */
    @GeneratedBy(WriteElementNode.LazyRegexResultArrayWriteElementCacheNode.class)
    static final class LazyRegexResultArrayWriteElementCacheNodeGen extends WriteElementNode.LazyRegexResultArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Starts at bit 1 so the profile's two bits sit just above the case bit.
         */
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));

        private LazyRegexResultArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doLazyRegexResultArray returns. The instanceof test stays on the fast path,
         * so a different array kind reaches executeAndSpecialize and is rejected there.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof LazyRegexResultArray) {
                    LazyRegexResultArray lazyRegexResultArray = (LazyRegexResultArray) array;
                    return doLazyRegexResultArray(object, lazyRegexResultArray, index, value, node, INLINED_IN_BOUNDS_IF_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        /**
         * Sets the bit and writes. The bit is never cleared afterwards.
         */
        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof LazyRegexResultArray) {
                LazyRegexResultArray lazyRegexResultArray = (LazyRegexResultArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doLazyRegexResultArray(object, lazyRegexResultArray, index, value, node, INLINED_IN_BOUNDS_IF_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.LazyRegexResultArrayWriteElementCacheNode create() {
            return new LazyRegexResultArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Same shape as the LazyRegexResultArray node, for LazyRegexResultIndicesArray, with the
     * in-bounds profile again in bits 1-2.
     */
    @GeneratedBy(WriteElementNode.LazyRegexResultIndicesArrayWriteElementCacheNode.class)
    static final class LazyRegexResultIndicesArrayWriteElementCacheNodeGen extends WriteElementNode.LazyRegexResultIndicesArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));

        private LazyRegexResultIndicesArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doLazyRegexResultIndicesArray returns. Any other array kind goes to
         * executeAndSpecialize, which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof LazyRegexResultIndicesArray) {
                    LazyRegexResultIndicesArray lazyRegexResultIndicesArray = (LazyRegexResultIndicesArray) array;
                    return doLazyRegexResultIndicesArray(object, lazyRegexResultIndicesArray, index, value, node, INLINED_IN_BOUNDS_IF_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof LazyRegexResultIndicesArray) {
                LazyRegexResultIndicesArray lazyRegexResultIndicesArray = (LazyRegexResultIndicesArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doLazyRegexResultIndicesArray(object, lazyRegexResultIndicesArray, index, value, node, INLINED_IN_BOUNDS_IF_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.LazyRegexResultIndicesArrayWriteElementCacheNode create() {
            return new LazyRegexResultIndicesArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles AbstractConstantArray targets. Bit 0 is the case, bits 1-4 are four branch profiles,
     * bits 5-6 the in-bounds profile and bits 7-14 the eight-bit
     * ScriptArray.CreateWritableProfileAccess profile, fifteen bits in all.
     */
    @GeneratedBy(WriteElementNode.ConstantArrayWriteElementCacheNode.class)
    static final class ConstantArrayWriteElementCacheNodeGen extends WriteElementNode.ConstantArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_INT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_DOUBLE_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedBranchProfile INLINED_JS_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(3, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(4, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(5, 2)));
        /**
         * Gets eight bits starting at bit 7, so it ends at bit 14, well inside one int.
         */
        private static final ScriptArray.CreateWritableProfileAccess INLINED_CREATE_WRITABLE_PROFILE_ = ScriptArray.CreateWritableProfileAccess.inline(InlineSupport.InlineTarget.create(ScriptArray.CreateWritableProfileAccess.class, STATE_0_UPDATER.subUpdater(7, 8)));

        private ConstantArrayWriteElementCacheNodeGen() {
        }

        /**
         * All six profiles go to doConstantArray, whose boolean result is passed back unchanged.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof AbstractConstantArray) {
                    AbstractConstantArray constantArray = (AbstractConstantArray) array;
                    return doConstantArray(object, constantArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_JS_OBJECT_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_IF_, INLINED_CREATE_WRITABLE_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof AbstractConstantArray) {
                AbstractConstantArray constantArray = (AbstractConstantArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doConstantArray(object, constantArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_JS_OBJECT_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_IF_, INLINED_CREATE_WRITABLE_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.ConstantArrayWriteElementCacheNode create() {
            return new ConstantArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles any AbstractWritableArray, with one in-bounds condition profile in bits 1-2.
     */
    @GeneratedBy(WriteElementNode.WritableArrayWriteElementCacheNode.class)
    static final class WritableArrayWriteElementCacheNodeGen extends WriteElementNode.WritableArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));

        private WritableArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doWritableArray returns. Any other array kind goes to executeAndSpecialize,
         * which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof AbstractWritableArray) {
                    AbstractWritableArray writableArray = (AbstractWritableArray) array;
                    return doWritableArray(object, writableArray, index, value, node, INLINED_IN_BOUNDS_IF_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof AbstractWritableArray) {
                AbstractWritableArray writableArray = (AbstractWritableArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doWritableArray(object, writableArray, index, value, node, INLINED_IN_BOUNDS_IF_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.WritableArrayWriteElementCacheNode create() {
            return new WritableArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles AbstractIntArray. state_0_ holds bit 0 for the case, three branch profiles in bits
     * 1-3, six two-bit condition profiles in bits 4-15 and INLINED_NEED_PROTOTYPE_BRANCH_ at bit
     * 16. The 21-bit set-supported profile would need bits 17-37, past the 32 of an int, so it
     * lives in state_1_.
     */
    @GeneratedBy(WriteElementNode.IntArrayWriteElementCacheNode.class)
    static final class IntArrayWriteElementCacheNodeGen extends WriteElementNode.IntArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Second state word, used only by INLINED_SET_SUPPORTED_PROFILE_, in bits 0-20.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_INT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_DOUBLE_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(3, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(4, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(6, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NON_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(8, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(10, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTIGUOUS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(12, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(14, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(16, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        /**
         * Width 21 from offset 0. A wider profile would have to be checked again against the 32
         * bits of state_1_.
         */
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private IntArrayWriteElementCacheNodeGen() {
        }

        /**
         * All eleven profiles go to doIntArray, which decides how the value is stored. Its result
         * is returned unchanged.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof AbstractIntArray) {
                    AbstractIntArray intArray = (AbstractIntArray) array;
                    return doIntArray(object, intArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        /**
         * Sets bit 0 and writes. Any array that is not an AbstractIntArray throws here.
         */
        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof AbstractIntArray) {
                AbstractIntArray intArray = (AbstractIntArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doIntArray(object, intArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.IntArrayWriteElementCacheNode create() {
            return new IntArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles AbstractDoubleArray with the same bit layout as the int-array node: case at bit 0,
     * branch profiles 1-3, condition profiles 4-15, prototype branch at 16, and the set-supported
     * profile in state_1_ bits 0-20.
     */
    @GeneratedBy(WriteElementNode.DoubleArrayWriteElementCacheNode.class)
    static final class DoubleArrayWriteElementCacheNodeGen extends WriteElementNode.DoubleArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_INT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_DOUBLE_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(3, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(4, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(6, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NON_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(8, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(10, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTIGUOUS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(12, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(14, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(16, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private DoubleArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doDoubleArray returns. Any other array kind goes to executeAndSpecialize,
         * which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof AbstractDoubleArray) {
                    AbstractDoubleArray doubleArray = (AbstractDoubleArray) array;
                    return doDoubleArray(object, doubleArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof AbstractDoubleArray) {
                AbstractDoubleArray doubleArray = (AbstractDoubleArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doDoubleArray(object, doubleArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.DoubleArrayWriteElementCacheNode create() {
            return new DoubleArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles AbstractObjectArray. With no value-kind branch profiles, the six condition profiles
     * start at bit 1 (bits 1-12), the prototype branch is bit 13, and the set-supported profile
     * again sits in state_1_.
     */
    @GeneratedBy(WriteElementNode.ObjectArrayWriteElementCacheNode.class)
    static final class ObjectArrayWriteElementCacheNodeGen extends WriteElementNode.ObjectArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NON_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(5, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(7, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTIGUOUS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(9, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(11, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(13, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private ObjectArrayWriteElementCacheNodeGen() {
        }

        /**
         * Eight profiles go to doObjectArray, and its result is passed back unchanged.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof AbstractObjectArray) {
                    AbstractObjectArray objectArray = (AbstractObjectArray) array;
                    return doObjectArray(object, objectArray, index, value, node, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof AbstractObjectArray) {
                AbstractObjectArray objectArray = (AbstractObjectArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doObjectArray(object, objectArray, index, value, node, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.ObjectArrayWriteElementCacheNode create() {
            return new ObjectArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles AbstractJSObjectArray. Two branch profiles use bits 1-2, six condition profiles bits
     * 3-14 and the prototype branch bit 15, with the set-supported profile in state_1_.
     */
    @GeneratedBy(WriteElementNode.JSObjectArrayWriteElementCacheNode.class)
    static final class JSObjectArrayWriteElementCacheNodeGen extends WriteElementNode.JSObjectArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_JS_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(5, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NON_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(7, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_ZERO_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(9, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTIGUOUS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(11, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(13, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(15, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private JSObjectArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doJSObjectArray returns. Any other array kind goes to executeAndSpecialize,
         * which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof AbstractJSObjectArray) {
                    AbstractJSObjectArray jSObjectArray = (AbstractJSObjectArray) array;
                    return doJSObjectArray(object, jSObjectArray, index, value, node, INLINED_JS_OBJECT_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof AbstractJSObjectArray) {
                AbstractJSObjectArray jSObjectArray = (AbstractJSObjectArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doJSObjectArray(object, jSObjectArray, index, value, node, INLINED_JS_OBJECT_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_SUPPORTED_NON_ZERO_IF_, INLINED_SUPPORTED_ZERO_IF_, INLINED_SUPPORTED_CONTIGUOUS_IF_, INLINED_SUPPORTED_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.JSObjectArrayWriteElementCacheNode create() {
            return new JSObjectArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles HolesIntArray. Three branch profiles use bits 1-3, seven condition profiles bits
     * 4-17, including three about holes, and the prototype branch bit 18. The set-supported
     * profile is in state_1_.
     */
    @GeneratedBy(WriteElementNode.HolesIntArrayWriteElementCacheNode.class)
    static final class HolesIntArrayWriteElementCacheNodeGen extends WriteElementNode.HolesIntArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_INT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_DOUBLE_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(3, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(4, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(6, 2)));
        private static final InlinedConditionProfile INLINED_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(8, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_HOLE_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(10, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(12, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(14, 2)));
        private static final InlinedConditionProfile INLINED_HAS_EXPLICIT_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(16, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(18, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private HolesIntArrayWriteElementCacheNodeGen() {
        }

        /**
         * Twelve profiles go to doHolesIntArray, and its result is passed back unchanged.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof HolesIntArray) {
                    HolesIntArray holesIntArray = (HolesIntArray) array;
                    return doHolesIntArray(object, holesIntArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_CONTAINS_HOLES_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_CONTAINS_HOLES_IF_, INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_, INLINED_HAS_EXPLICIT_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof HolesIntArray) {
                HolesIntArray holesIntArray = (HolesIntArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doHolesIntArray(object, holesIntArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_CONTAINS_HOLES_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_CONTAINS_HOLES_IF_, INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_, INLINED_HAS_EXPLICIT_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.HolesIntArrayWriteElementCacheNode create() {
            return new HolesIntArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles HolesDoubleArray with exactly the bit layout of the holes int-array node: branch
     * profiles 1-3, condition profiles 4-17, prototype branch 18 and set-supported in state_1_.
     */
    @GeneratedBy(WriteElementNode.HolesDoubleArrayWriteElementCacheNode.class)
    static final class HolesDoubleArrayWriteElementCacheNodeGen extends WriteElementNode.HolesDoubleArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_INT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_DOUBLE_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(3, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(4, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(6, 2)));
        private static final InlinedConditionProfile INLINED_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(8, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_HOLE_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(10, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(12, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(14, 2)));
        private static final InlinedConditionProfile INLINED_HAS_EXPLICIT_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(16, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(18, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private HolesDoubleArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doHolesDoubleArray returns. Any other array kind goes to
         * executeAndSpecialize, which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof HolesDoubleArray) {
                    HolesDoubleArray holesDoubleArray = (HolesDoubleArray) array;
                    return doHolesDoubleArray(object, holesDoubleArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_CONTAINS_HOLES_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_CONTAINS_HOLES_IF_, INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_, INLINED_HAS_EXPLICIT_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof HolesDoubleArray) {
                HolesDoubleArray holesDoubleArray = (HolesDoubleArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doHolesDoubleArray(object, holesDoubleArray, index, value, node, INLINED_INT_VALUE_BRANCH_, INLINED_DOUBLE_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_CONTAINS_HOLES_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_CONTAINS_HOLES_IF_, INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_, INLINED_HAS_EXPLICIT_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.HolesDoubleArrayWriteElementCacheNode create() {
            return new HolesDoubleArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles HolesJSObjectArray. Two branch profiles use bits 1-2, seven condition profiles bits
     * 3-16 and the prototype branch bit 17. It calls the doJSObjectArray variant that takes the
     * hole-related profiles.
     */
    @GeneratedBy(WriteElementNode.HolesJSObjectArrayWriteElementCacheNode.class)
    static final class HolesJSObjectArrayWriteElementCacheNodeGen extends WriteElementNode.HolesJSObjectArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedBranchProfile INLINED_JS_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(1, 1)));
        private static final InlinedBranchProfile INLINED_OBJECT_VALUE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(5, 2)));
        private static final InlinedConditionProfile INLINED_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(7, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_HOLE_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(9, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(11, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(13, 2)));
        private static final InlinedConditionProfile INLINED_HAS_EXPLICIT_HOLES_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(15, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(17, 1)));
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_1_UPDATER.subUpdater(0, 21)));

        private HolesJSObjectArrayWriteElementCacheNodeGen() {
        }

        /**
         * Eleven profiles go to doJSObjectArray, and its result is passed back unchanged.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof HolesJSObjectArray) {
                    HolesJSObjectArray holesJSObjectArray = (HolesJSObjectArray) array;
                    return doJSObjectArray(object, holesJSObjectArray, index, value, node, INLINED_JS_OBJECT_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_CONTAINS_HOLES_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_CONTAINS_HOLES_IF_, INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_, INLINED_HAS_EXPLICIT_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof HolesJSObjectArray) {
                HolesJSObjectArray holesJSObjectArray = (HolesJSObjectArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doJSObjectArray(object, holesJSObjectArray, index, value, node, INLINED_JS_OBJECT_VALUE_BRANCH_, INLINED_OBJECT_VALUE_BRANCH_, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_CONTAINS_HOLES_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_CONTAINS_HOLES_IF_, INLINED_SUPPORTED_NOT_CONTAINS_HOLES_IF_, INLINED_HAS_EXPLICIT_HOLES_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.HolesJSObjectArrayWriteElementCacheNode create() {
            return new HolesJSObjectArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Handles HolesObjectArray. Four condition profiles use bits 1-8 and the prototype branch bit
     * 9. The set-supported profile takes bits 10-30 of the same word, since 10 + 21 = 31 bits fits
     * in a 32-bit int, so no second state word is needed.
     */
    @GeneratedBy(WriteElementNode.HolesObjectArrayWriteElementCacheNode.class)
    static final class HolesObjectArrayWriteElementCacheNodeGen extends WriteElementNode.HolesObjectArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_FAST_HOLE_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(5, 2)));
        private static final InlinedConditionProfile INLINED_SUPPORTED_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(7, 2)));
        private static final InlinedBranchProfile INLINED_NEED_PROTOTYPE_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(9, 1)));
        private static final AbstractWritableArray.SetSupportedProfileAccess INLINED_SET_SUPPORTED_PROFILE_ = AbstractWritableArray.SetSupportedProfileAccess.inline(InlineSupport.InlineTarget.create(AbstractWritableArray.SetSupportedProfileAccess.class, STATE_0_UPDATER.subUpdater(10, 21)));

        private HolesObjectArrayWriteElementCacheNodeGen() {
        }

        /**
         * Returns what doHolesObjectArray returns. Any other array kind goes to
         * executeAndSpecialize, which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof HolesObjectArray) {
                    HolesObjectArray holesObjectArray = (HolesObjectArray) array;
                    return doHolesObjectArray(object, holesObjectArray, index, value, node, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof HolesObjectArray) {
                HolesObjectArray holesObjectArray = (HolesObjectArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doHolesObjectArray(object, holesObjectArray, index, value, node, INLINED_IN_BOUNDS_FAST_IF_, INLINED_IN_BOUNDS_IF_, INLINED_IN_BOUNDS_FAST_HOLE_IF_, INLINED_SUPPORTED_IF_, INLINED_NEED_PROTOTYPE_BRANCH_, INLINED_SET_SUPPORTED_PROFILE_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.HolesObjectArrayWriteElementCacheNode create() {
            return new HolesObjectArrayWriteElementCacheNodeGen();
        }
    }

    /**
     * Writes into integer typed arrays. Bit 0b1 writes an Integer value directly with
     * doTypedIntArrayIntValue. Bit 0b10 converts any value with a cached JSToInt32Node for a
     * TypedIntArray that isSpecial rejects. Bit 0b100 converts with a cached JSToDoubleNode for an
     * AbstractUint8ClampedArray. The in-bounds profile sits in bits 3-4, above these three bits.
     */
    @GeneratedBy(WriteElementNode.TypedIntArrayWriteElementCacheNode.class)
    static final class TypedIntArrayWriteElementCacheNodeGen extends WriteElementNode.TypedIntArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Created when 0b10 is first enabled. The fast path checks it for null before use.
         */
        @Node.Child private JSToInt32Node typedIntArray0_toIntNode_;
        /**
         * Created when 0b100 is first enabled. The fast path checks it for null before use.
         */
        @Node.Child private JSToDoubleNode typedIntArray1_toDoubleNode_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(3, 2)));

        /**
         * The array given to create is passed on to the superclass constructor.
         */
        private TypedIntArrayWriteElementCacheNodeGen(TypedArray array) {
            super(array);
        }

        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            // One test skips every case while the node is unspecialized.
            if ((state_0 & 0b111) != 0) {
                if ((state_0 & 0b11) != 0) {
                    if (array instanceof TypedArray.TypedIntArray) {
                        TypedArray.TypedIntArray typedIntArray = (TypedArray.TypedIntArray) array;
                        // Integer values take the conversion-free path only while 0b1 is on. Once
                        // 0b10 has replaced it, Integers also go through JSToInt32Node.
                        if ((state_0 & 0b1) != 0) {
                            if (value instanceof Integer) {
                                int valueInt_ = (int) (Integer) value;
                                return doTypedIntArrayIntValue(object, typedIntArray, index, valueInt_, node, INLINED_IN_BOUNDS_IF_);
                            }
                        }
                        if ((state_0 & 0b10) != 0) {
                            JSToInt32Node typedIntArray0_toIntNode__ = this.typedIntArray0_toIntNode_;
                            if (typedIntArray0_toIntNode__ != null) {
                                // isSpecial is asked on every call. An array it accepts is not
                                // handled by 0b10 and goes on to the clamped case or to
                                // specialization.
                                if (!WriteElementNode.TypedIntArrayWriteElementCacheNode.isSpecial(typedIntArray)) {
                                    return doTypedIntArray(object, typedIntArray, index, value, node, typedIntArray0_toIntNode__, INLINED_IN_BOUNDS_IF_);
                                }
                            }
                        }
                    }
                }
                // Reached when the array is not a TypedIntArray or none of the earlier cases
                // applied.
                if ((state_0 & 0b100) != 0) {
                    if (array instanceof TypedArray.AbstractUint8ClampedArray) {
                        TypedArray.AbstractUint8ClampedArray uint8ClampedArray = (TypedArray.AbstractUint8ClampedArray) array;
                        JSToDoubleNode typedIntArray1_toDoubleNode__ = this.typedIntArray1_toDoubleNode_;
                        if (typedIntArray1_toDoubleNode__ != null) {
                            return doTypedIntArray(object, uint8ClampedArray, index, value, node, typedIntArray1_toDoubleNode__, INLINED_IN_BOUNDS_IF_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof TypedArray.TypedIntArray) {
                TypedArray.TypedIntArray typedIntArray = (TypedArray.TypedIntArray) array;
                // The Integer shortcut is added only while neither converting case is on. Both
                // converting cases clear 0b1, and this check keeps it from being turned back on
                // afterwards.
                if (((state_0 & 0b110) == 0) && (value instanceof Integer)) {
                    int valueInt_ = (int) (Integer) value;
                    this.state_0_ = state_0 = state_0 | 0b1;
                    return doTypedIntArrayIntValue(object, typedIntArray, index, valueInt_, node, INLINED_IN_BOUNDS_IF_);
                }
                if (!WriteElementNode.TypedIntArrayWriteElementCacheNode.isSpecial(typedIntArray)) {
                    // Adopted and fenced before the field write, so a thread that sees the field
                    // sees a complete node.
                    JSToInt32Node toInt32Node_ = this.insert(JSToInt32Node.create());
                    toInt32Node_ = Objects.requireNonNull(toInt32Node_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.typedIntArray0_toIntNode_ = toInt32Node_;
                    // Clears 0b1 while adding 0b10. For example, state 0b001 becomes 0b010, so
                    // Integer values now use the converting path too.
                    this.state_0_ = state_0 = state_0 & 0xfffffffe | 0b10;
                    return doTypedIntArray(object, typedIntArray, index, value, node, toInt32Node_, INLINED_IN_BOUNDS_IF_);
                }
            }
            // A TypedIntArray that isSpecial accepts reaches here. If it is not an
            // AbstractUint8ClampedArray either, the method throws.
            if (array instanceof TypedArray.AbstractUint8ClampedArray) {
                TypedArray.AbstractUint8ClampedArray uint8ClampedArray = (TypedArray.AbstractUint8ClampedArray) array;
                JSToDoubleNode toDoubleNode_ = this.insert(JSToDoubleNode.create());
                toDoubleNode_ = Objects.requireNonNull(toDoubleNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.typedIntArray1_toDoubleNode_ = toDoubleNode_;
                // Also clears 0b1: state 0b001 becomes 0b100, and state 0b010 becomes 0b110.
                this.state_0_ = state_0 = state_0 & 0xfffffffe | 0b100;
                return doTypedIntArray(object, uint8ClampedArray, index, value, node, toDoubleNode_, INLINED_IN_BOUNDS_IF_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        /**
         * Takes the typed array at creation, unlike the dynamic-array nodes, whose create has no
         * arguments.
         */
        @NeverDefault
        public static WriteElementNode.TypedIntArrayWriteElementCacheNode create(TypedArray array) {
            return new TypedIntArrayWriteElementCacheNodeGen(array);
        }
    }

    /**
     * Single case for TypedArray.TypedBigIntArray, with the in-bounds profile in bits 1-2. The
     * value goes to doBigIntArray as given.
     */
    @GeneratedBy(WriteElementNode.TypedBigIntArrayWriteElementCacheNode.class)
    static final class TypedBigIntArrayWriteElementCacheNodeGen extends WriteElementNode.TypedBigIntArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));

        private TypedBigIntArrayWriteElementCacheNodeGen(TypedArray array) {
            super(array);
        }

        /**
         * Returns what doBigIntArray returns. Any other array kind goes to executeAndSpecialize,
         * which throws.
         */
        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof TypedArray.TypedBigIntArray) {
                    TypedArray.TypedBigIntArray bigIntArray = (TypedArray.TypedBigIntArray) array;
                    return doBigIntArray(object, bigIntArray, index, value, node, INLINED_IN_BOUNDS_IF_);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof TypedArray.TypedBigIntArray) {
                TypedArray.TypedBigIntArray bigIntArray = (TypedArray.TypedBigIntArray) array;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doBigIntArray(object, bigIntArray, index, value, node, INLINED_IN_BOUNDS_IF_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.TypedBigIntArrayWriteElementCacheNode create(TypedArray array) {
            return new TypedBigIntArrayWriteElementCacheNodeGen(array);
        }
    }

    /**
     * Float typed arrays. The first call creates the JSToDoubleNode, and the fast path needs both
     * bit 0 and that child.
     */
    @GeneratedBy(WriteElementNode.TypedFloatArrayWriteElementCacheNode.class)
    static final class TypedFloatArrayWriteElementCacheNodeGen extends WriteElementNode.TypedFloatArrayWriteElementCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * Converter passed to doTypedFloatArray. It is published before bit 0 is set.
         */
        @Node.Child private JSToDoubleNode toDouble_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IN_BOUNDS_IF_ = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(1, 2)));

        private TypedFloatArrayWriteElementCacheNodeGen(TypedArray array) {
            super(array);
        }

        @Override
        protected boolean executeSetArray(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b1) != 0) {
                if (array instanceof TypedArray.TypedFloatArray) {
                    TypedArray.TypedFloatArray floatArray = (TypedArray.TypedFloatArray) array;
                    JSToDoubleNode toDouble__ = this.toDouble_;
                    if (toDouble__ != null) {
                        return doTypedFloatArray(object, floatArray, index, value, node, INLINED_IN_BOUNDS_IF_, toDouble__);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(object, array, index, value, node);
        }

        private boolean executeAndSpecialize(JSDynamicObject object, ScriptArray array, long index, Object value, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (array instanceof TypedArray.TypedFloatArray) {
                TypedArray.TypedFloatArray floatArray = (TypedArray.TypedFloatArray) array;
                // Created and adopted here, then fenced and stored before the state bit is set, so
                // the fast path never sees the bit without the child.
                JSToDoubleNode toDoubleNode_ = this.insert(JSToDoubleNode.create());
                toDoubleNode_ = Objects.requireNonNull(toDoubleNode_, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.toDouble_ = toDoubleNode_;
                this.state_0_ = state_0 = state_0 | 0b1;
                return doTypedFloatArray(object, floatArray, index, value, node, INLINED_IN_BOUNDS_IF_, toDoubleNode_);
            }
            throw new UnsupportedSpecializationException(this, null, object, array, index, value, node);
        }

        @NeverDefault
        public static WriteElementNode.TypedFloatArrayWriteElementCacheNode create(TypedArray array) {
            return new TypedFloatArrayWriteElementCacheNodeGen(array);
        }
    }

    /**
     * Writes where the target is a string. Bit 0b1 sends a Long index to doStringIntegerIndex, and
     * 0b10 sends any index to doString with an inlined index converter and a cached
     * JSToPropertyKeyNode. INLINED_IS_IMMUTABLE takes bits 2-3, and the inlined
     * ToArrayIndexNoToPropertyKeyNode takes 19 bits from bit 4 (bits 4-22) plus two reference
     * fields.
     */
    @GeneratedBy(WriteElementNode.StringWriteElementTypeCacheNode.class)
    static final class StringWriteElementTypeCacheNodeGen extends WriteElementNode.StringWriteElementTypeCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        /**
         * This slot and the next belong to INLINED_STRING_TO_ARRAY_INDEX_NODE_. Nothing else in
         * this class writes them.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Node string_toArrayIndexNode__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node string_toArrayIndexNode__field2_;
        /**
         * Created when 0b10 is first enabled. The fast path checks it for null before use.
         */
        @Node.Child private JSToPropertyKeyNode string_indexToPropertyKeyNode_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_IS_IMMUTABLE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_0_UPDATER.subUpdater(2, 2)));
        /**
         * A second updater over the same state_0_ field. The range it hands out, from bit 4, does
         * not overlap bits 0-3, which are used by the case bits and INLINED_IS_IMMUTABLE.
         */
        private static final InlineSupport.StateField STATE_0_UPDATER1 = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final ToArrayIndexNoToPropertyKeyNode INLINED_STRING_TO_ARRAY_INDEX_NODE_ = ToArrayIndexNoToPropertyKeyNodeGen.inline(InlineSupport.InlineTarget.create(ToArrayIndexNoToPropertyKeyNode.class, STATE_0_UPDATER1.subUpdater(4, 19), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "string_toArrayIndexNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "string_toArrayIndexNode__field2_", Node.class)));

        private StringWriteElementTypeCacheNodeGen() {
        }

        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0 & 0b11) != 0) {
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    doStringIntegerIndex(target, indexLong_, value, receiver, node, INLINED_IS_IMMUTABLE);
                    return;
                }
                if ((state_0 & 0b10) != 0) {
                    JSToPropertyKeyNode indexToPropertyKeyNode__ = this.string_indexToPropertyKeyNode_;
                    if (indexToPropertyKeyNode__ != null) {
                        doString(target, index, value, receiver, node, INLINED_IS_IMMUTABLE, INLINED_STRING_TO_ARRAY_INDEX_NODE_, indexToPropertyKeyNode__);
                        return;
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            // A Long index gets the narrow case only until the generic case is on. Enabling the
            // generic case below clears 0b1, so after that every index goes to doString.
            if (((state_0 & 0b10) == 0) && index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                this.state_0_ = state_0 = state_0 | 0b1;
                doStringIntegerIndex(target, indexLong_, value, receiver, node, INLINED_IS_IMMUTABLE);
                return;
            } else {
                // Any non-Long index, or any index once 0b10 is on, lands here. Example: state
                // 0b01 becomes 0b10.
                JSToPropertyKeyNode indexToPropertyKeyNode__ = this.insert(JSToPropertyKeyNode.create());
                indexToPropertyKeyNode__ = Objects.requireNonNull(indexToPropertyKeyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.string_indexToPropertyKeyNode_ = indexToPropertyKeyNode__;
                this.state_0_ = state_0 = state_0 & 0xfffffffe | 0b10;
                doString(target, index, value, receiver, node, INLINED_IS_IMMUTABLE, INLINED_STRING_TO_ARRAY_INDEX_NODE_, indexToPropertyKeyNode__);
                return;
            }
        }

        @NeverDefault
        public static WriteElementNode.StringWriteElementTypeCacheNode create() {
            return new StringWriteElementTypeCacheNodeGen();
        }
    }

    /**
     * Number targets. Bit 0b1 handles a Long index, and 0b10 any other index with a cached
     * JSToPropertyKeyNode. Here the generic case does not clear 0b1, so both can be on and Long
     * indices keep the direct path.
     */
    @GeneratedBy(WriteElementNode.NumberWriteElementTypeCacheNode.class)
    static final class NumberWriteElementTypeCacheNodeGen extends WriteElementNode.NumberWriteElementTypeCacheNode {

        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child private JSToPropertyKeyNode number1_indexToPropertyKeyNode_;

        /**
         * The target class given to create is passed on to the superclass constructor.
         */
        private NumberWriteElementTypeCacheNodeGen(Class<?> targetClass) {
            super(targetClass);
        }

        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    doNumber(target, indexLong_, value, receiver, node);
                    return;
                }
                // Reached for a non-Long index, or for any index while 0b1 is off.
                if ((state_0 & 0b10) != 0) {
                    JSToPropertyKeyNode indexToPropertyKeyNode__ = this.number1_indexToPropertyKeyNode_;
                    if (indexToPropertyKeyNode__ != null) {
                        doNumber(target, index, value, receiver, node, indexToPropertyKeyNode__);
                        return;
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                this.state_0_ = state_0 = state_0 | 0b1;
                doNumber(target, indexLong_, value, receiver, node);
                return;
            } else {
                // The key converter is made once, on the first non-Long index. Later non-Long
                // indices find 0b10 on and skip this.
                JSToPropertyKeyNode indexToPropertyKeyNode__ = this.insert(JSToPropertyKeyNode.create());
                indexToPropertyKeyNode__ = Objects.requireNonNull(indexToPropertyKeyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.number1_indexToPropertyKeyNode_ = indexToPropertyKeyNode__;
                this.state_0_ = state_0 = state_0 | 0b10;
                doNumber(target, index, value, receiver, node, indexToPropertyKeyNode__);
                return;
            }
        }

        @NeverDefault
        public static WriteElementNode.NumberWriteElementTypeCacheNode create(Class<?> targetClass) {
            return new NumberWriteElementTypeCacheNodeGen(targetClass);
        }
    }

    /**
     * Boolean targets, with the same two cases as the number node. 0b1 is for a Long index, and
     * 0b10 is for any index with a cached JSToPropertyKeyNode; both can be on together.
     */
    @GeneratedBy(WriteElementNode.BooleanWriteElementTypeCacheNode.class)
    static final class BooleanWriteElementTypeCacheNodeGen extends WriteElementNode.BooleanWriteElementTypeCacheNode {

        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child private JSToPropertyKeyNode boolean1_indexToPropertyKeyNode_;

        private BooleanWriteElementTypeCacheNodeGen() {
        }

        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    doBoolean(target, indexLong_, value, receiver, node);
                    return;
                }
                // Used for non-Long indices. The null check covers the converter field before it
                // is set.
                if ((state_0 & 0b10) != 0) {
                    JSToPropertyKeyNode indexToPropertyKeyNode__ = this.boolean1_indexToPropertyKeyNode_;
                    if (indexToPropertyKeyNode__ != null) {
                        doBoolean(target, index, value, receiver, node, indexToPropertyKeyNode__);
                        return;
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                this.state_0_ = state_0 = state_0 | 0b1;
                doBoolean(target, indexLong_, value, receiver, node);
                return;
            } else {
                // Created once on the first non-Long index, then published behind a fence before
                // 0b10 is set.
                JSToPropertyKeyNode indexToPropertyKeyNode__ = this.insert(JSToPropertyKeyNode.create());
                indexToPropertyKeyNode__ = Objects.requireNonNull(indexToPropertyKeyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.boolean1_indexToPropertyKeyNode_ = indexToPropertyKeyNode__;
                this.state_0_ = state_0 = state_0 | 0b10;
                doBoolean(target, index, value, receiver, node, indexToPropertyKeyNode__);
                return;
            }
        }

        @NeverDefault
        public static WriteElementNode.BooleanWriteElementTypeCacheNode create() {
            return new BooleanWriteElementTypeCacheNodeGen();
        }
    }

    /**
     * Symbol targets, with the same two cases as the number and boolean nodes. Adding 0b10 leaves
     * 0b1 intact.
     */
    @GeneratedBy(WriteElementNode.SymbolWriteElementTypeCacheNode.class)
    static final class SymbolWriteElementTypeCacheNodeGen extends WriteElementNode.SymbolWriteElementTypeCacheNode {

        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child private JSToPropertyKeyNode symbol1_indexToPropertyKeyNode_;

        private SymbolWriteElementTypeCacheNodeGen() {
        }

        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    doSymbol(target, indexLong_, value, receiver, node);
                    return;
                }
                // Used for non-Long indices. The null check covers the converter field before it
                // is set.
                if ((state_0 & 0b10) != 0) {
                    JSToPropertyKeyNode indexToPropertyKeyNode__ = this.symbol1_indexToPropertyKeyNode_;
                    if (indexToPropertyKeyNode__ != null) {
                        doSymbol(target, index, value, receiver, node, indexToPropertyKeyNode__);
                        return;
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                this.state_0_ = state_0 = state_0 | 0b1;
                doSymbol(target, indexLong_, value, receiver, node);
                return;
            } else {
                // Created once on the first non-Long index, then published behind a fence before
                // 0b10 is set.
                JSToPropertyKeyNode indexToPropertyKeyNode__ = this.insert(JSToPropertyKeyNode.create());
                indexToPropertyKeyNode__ = Objects.requireNonNull(indexToPropertyKeyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.symbol1_indexToPropertyKeyNode_ = indexToPropertyKeyNode__;
                this.state_0_ = state_0 = state_0 | 0b10;
                doSymbol(target, index, value, receiver, node, indexToPropertyKeyNode__);
                return;
            }
        }

        @NeverDefault
        public static WriteElementNode.SymbolWriteElementTypeCacheNode create() {
            return new SymbolWriteElementTypeCacheNodeGen();
        }
    }

    /**
     * BigInt targets. A Long index goes to doBigIntIntegerIndex under 0b1, and any other index to
     * doBigInt with a cached JSToPropertyKeyNode under 0b10. Both bits can be on together.
     */
    @GeneratedBy(WriteElementNode.BigIntWriteElementTypeCacheNode.class)
    static final class BigIntWriteElementTypeCacheNodeGen extends WriteElementNode.BigIntWriteElementTypeCacheNode {

        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child private JSToPropertyKeyNode bigInt_indexToPropertyKeyNode_;

        private BigIntWriteElementTypeCacheNodeGen() {
        }

        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if ((state_0) != 0) {
                if ((state_0 & 0b1) != 0 && index instanceof Long) {
                    long indexLong_ = (long) (Long) index;
                    doBigIntIntegerIndex(target, indexLong_, value, receiver, node);
                    return;
                }
                // Used for non-Long indices. The null check covers the converter field before it
                // is set.
                if ((state_0 & 0b10) != 0) {
                    JSToPropertyKeyNode indexToPropertyKeyNode__ = this.bigInt_indexToPropertyKeyNode_;
                    if (indexToPropertyKeyNode__ != null) {
                        doBigInt(target, index, value, receiver, node, indexToPropertyKeyNode__);
                        return;
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(target, index, value, receiver, node);
        }

        private void executeAndSpecialize(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            int state_0 = this.state_0_;
            if (index instanceof Long) {
                long indexLong_ = (long) (Long) index;
                this.state_0_ = state_0 = state_0 | 0b1;
                doBigIntIntegerIndex(target, indexLong_, value, receiver, node);
                return;
            } else {
                // Created once on the first non-Long index, then published behind a fence before
                // 0b10 is set.
                JSToPropertyKeyNode indexToPropertyKeyNode__ = this.insert(JSToPropertyKeyNode.create());
                indexToPropertyKeyNode__ = Objects.requireNonNull(indexToPropertyKeyNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.bigInt_indexToPropertyKeyNode_ = indexToPropertyKeyNode__;
                this.state_0_ = state_0 = state_0 | 0b10;
                doBigInt(target, index, value, receiver, node, indexToPropertyKeyNode__);
                return;
            }
        }

        @NeverDefault
        public static WriteElementNode.BigIntWriteElementTypeCacheNode create() {
            return new BigIntWriteElementTypeCacheNodeGen();
        }
    }

    /**
     * Has no case bits; every call goes straight to doForeignObject. state_0_ holds only profiles:
     * the exact-class profile in bits 0-1, whose class is stored in classProfile__field1_, and the
     * error branch at bit 2.
     */
    @GeneratedBy(WriteElementNode.ForeignObjectWriteElementTypeCacheNode.class)
    static final class ForeignObjectWriteElementTypeCacheNodeGen extends WriteElementNode.ForeignObjectWriteElementTypeCacheNode {

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private Class<?> classProfile__field1_;
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedExactClassProfile INLINED_CLASS_PROFILE_ = InlinedExactClassProfile.inline(InlineSupport.InlineTarget.create(InlinedExactClassProfile.class, STATE_0_UPDATER.subUpdater(0, 2), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "classProfile__field1_", Class.class)));
        private static final InlinedBranchProfile INLINED_ERROR_BRANCH_ = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(2, 1)));

        private ForeignObjectWriteElementTypeCacheNodeGen() {
        }

        @Override
        protected void executeWithTargetAndIndexUnguarded(Object target, Object index, Object value, Object receiver, WriteElementNode node) {
            // There is no executeAndSpecialize step here, because the single case accepts every
            // argument.
            doForeignObject(target, index, value, receiver, node, INLINED_CLASS_PROFILE_, INLINED_ERROR_BRANCH_);
        }

        @NeverDefault
        public static WriteElementNode.ForeignObjectWriteElementTypeCacheNode create() {
            return new ForeignObjectWriteElementTypeCacheNodeGen();
        }
    }
}
