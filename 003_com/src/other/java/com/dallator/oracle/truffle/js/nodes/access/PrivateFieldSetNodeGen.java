/*
 * Performs a private-field store by looking at the runtime types of the target and key, then
 * choosing one of several write strategies. A JSObject target with a HiddenKey key goes to
 * doField, first through a chain of at most three cached DynamicObjectLibrary entries and later
 * through a library fetched on each call. A JSObject target with an Accessor key goes to
 * doAccessor, which uses a call node created on first use. Any other input goes to missing. The
 * bits of state_0_ record which strategies are enabled, and any input that no enabled strategy
 * takes drops into executeAndSpecialize, which enables one and runs it.
 */
package com.dallator.oracle.truffle.js.nodes.access;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.library.LibraryFactory;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.ExplodeLoop;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.object.DynamicObjectLibrary;
import com.dallator.oracle.truffle.api.object.HiddenKey;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSFunctionCallNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.Accessor;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(PrivateFieldSetNode.class)
public final class PrivateFieldSetNodeGen extends PrivateFieldSetNode {

    /**
     * Bit 0 enables the cached doField chain, bit 1 the uncached doField strategy, bit 2
     * doAccessor and bit 3 missing; bit 4 is lent to the error branch profile below.
     */
    private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
    /**
     * One profile instance serves every call; it keeps its entered flag in bit 4 of this node's
     * state_0_, so it needs no field of its own.
     */
    private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_0_UPDATER.subUpdater(4, 1)));
    /**
     * Lets executeAndSpecialize read and compare-and-set the head of the field0_cache chain
     * atomically, so threads specializing at the same time do not lose each other's entries.
     */
    static final InlineSupport.ReferenceField<PrivateFieldSetNodeGen.Field0Data> FIELD0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "field0_cache", PrivateFieldSetNodeGen.Field0Data.class);
    /**
     * Used both to create libraries cached for an accepted object and to fetch uncached libraries
     * per call.
     */
    private static final LibraryFactory<DynamicObjectLibrary> DYNAMIC_OBJECT_LIBRARY_ = LibraryFactory.resolve(DynamicObjectLibrary.class);

    /**
     * Compiled code treats these bits as constants, so every change must come with an
     * invalidation, which is why the fast paths call transferToInterpreterAndInvalidate before
     * specializing.
     */
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
    /**
     * Head of the cached doField chain, newest entry first, holding at most three entries; set to
     * null once the uncached strategy takes over.
     */
    @Node.Child @InlineSupport.UnsafeAccessedField private PrivateFieldSetNodeGen.Field0Data field0_cache;
    /**
     * Stays null until the first Accessor key arrives; the fast path tests for null because this
     * field and the doAccessor bit are written separately.
     */
    @Node.Child private JSFunctionCallNode accessor_callNode_;

    private PrivateFieldSetNodeGen(JavaScriptNode targetNode, JavaScriptNode keyNode, JavaScriptNode valueNode, JSContext context) {
        super(targetNode, keyNode, valueNode, context);
    }

    /**
     * Same dispatch as execute, except the caller supplies the target, so only the key and then
     * the value are evaluated here; both are evaluated before any type test, so their side effects
     * happen even when the call ends in specialization.
     */
    @Override
    @ExplodeLoop
    public Object executeWithTarget(VirtualFrame frameValue, Object targetArgumentValue) {
        int state_0 = state_0_;
        Object keyArgumentValue = this.keyNode.execute(frameValue);
        Object valueArgumentValue = this.valueNode.execute(frameValue);
        // A zero state means nothing is enabled yet, so the very first call always goes to
        // executeAndSpecialize.
        if ((state_0 & 0b1111) != 0 /* is-active */) {
            // Mask 0b111 covers both doField strategies and doAccessor, all of which require a
            // JSObject target.
            if ((state_0 & 0b111) != 0 /* is-active doField || doAccessor(JSObject, Accessor, Object, JSFunctionCallNode, InlinedBranchProfile) */ && targetArgumentValue instanceof JSObject) {
                JSObject targetArgumentValue1_ = (JSObject) targetArgumentValue;
                if ((state_0 & 0b11) != 0 /* is-active doField */ && keyArgumentValue instanceof HiddenKey) {
                    HiddenKey keyArgumentValue1_ = (HiddenKey) keyArgumentValue;
                    if ((state_0 & 0b1) != 0 /* is-active doField */) {
                        // The first entry whose library accepts the target wins; if none does,
                        // control falls through to the uncached strategy when bit 1 is set, and
                        // otherwise on to specialization.
                        for (PrivateFieldSetNodeGen.Field0Data cache0_cache = field0_cache; cache0_cache != null; cache0_cache = cache0_cache.next_) {
                            if ((cache0_cache.access_.accepts(targetArgumentValue1_))) {
                                return doField(targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue, this, cache0_cache.access_, INLINED_ERROR_BRANCH);
                            }
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active doField */) {
                        return field1Boundary(state_0, targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue);
                    }
                }
                if ((state_0 & 0b100) != 0 /* is-active doAccessor(JSObject, Accessor, Object, JSFunctionCallNode, InlinedBranchProfile) */ && keyArgumentValue instanceof Accessor) {
                    Accessor keyArgumentValue2_ = (Accessor) keyArgumentValue;
                    JSFunctionCallNode callNode = this.accessor_callNode_;
                    if (callNode != null) {
                        return doAccessor(targetArgumentValue1_, keyArgumentValue2_, valueArgumentValue, callNode, INLINED_ERROR_BRANCH);
                    }
                }
            }
            // fallbackGuard_ rechecks the input so that missing only handles values that no
            // specialization still waiting to be enabled could take.
            if ((state_0 & 0b1000) != 0 /* is-active missing(Object, Object, Object) */ && fallbackGuard_(state_0, targetArgumentValue, keyArgumentValue, valueArgumentValue)) {
                return missing(targetArgumentValue, keyArgumentValue, valueArgumentValue);
            }
        }
        // Reached when no enabled strategy fits: compiled code is discarded so the new state bits
        // take effect, then specialization runs in the interpreter.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(targetArgumentValue, keyArgumentValue, valueArgumentValue);
    }

    /**
     * Evaluates target, key and value in that order, then dispatches exactly as executeWithTarget
     * does.
     */
    @Override
    @ExplodeLoop
    public Object execute(VirtualFrame frameValue) {
        int state_0 = this.state_0_;
        Object targetArgumentValue_ = this.targetNode.execute(frameValue);
        Object keyArgumentValue = this.keyNode.execute(frameValue);
        Object valueArgumentValue_ = this.valueNode.execute(frameValue);
        if ((state_0 & 0b1111) != 0 /* is-active */) {
            if ((state_0 & 0b111) != 0 /* is-active doField || doAccessor(JSObject, Accessor, Object, JSFunctionCallNode, InlinedBranchProfile) */ && targetArgumentValue_ instanceof JSObject) {
                JSObject targetArgumentValue1_ = (JSObject) targetArgumentValue_;
                if ((state_0 & 0b11) != 0 /* is-active doField */ && keyArgumentValue instanceof HiddenKey) {
                    HiddenKey keyArgumentValue1_ = (HiddenKey) keyArgumentValue;
                    if ((state_0 & 0b1) != 0 /* is-active doField */) {
                        for (PrivateFieldSetNodeGen.Field0Data cache0_cache = field0_cache; cache0_cache != null; cache0_cache = cache0_cache.next_) {
                            if ((cache0_cache.access_.accepts(targetArgumentValue1_))) {
                                return doField(targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue_, this, cache0_cache.access_, INLINED_ERROR_BRANCH);
                            }
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active doField */) {
                        return field1Boundary0(state_0, targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue_);
                    }
                }
                if ((state_0 & 0b100) != 0 /* is-active doAccessor(JSObject, Accessor, Object, JSFunctionCallNode, InlinedBranchProfile) */ && keyArgumentValue instanceof Accessor) {
                    Accessor keyArgumentValue2_ = (Accessor) keyArgumentValue;
                    JSFunctionCallNode callNode = this.accessor_callNode_;
                    if (callNode != null) {
                        return doAccessor(targetArgumentValue1_, keyArgumentValue2_, valueArgumentValue_, callNode, INLINED_ERROR_BRANCH);
                    }
                }
            }
            if ((state_0 & 0b1000) != 0 /* is-active missing(Object, Object, Object) */ && fallbackGuard_(state_0, targetArgumentValue_, keyArgumentValue, valueArgumentValue_)) {
                return missing(targetArgumentValue_, keyArgumentValue, valueArgumentValue_);
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(targetArgumentValue_, keyArgumentValue, valueArgumentValue_);
    }

    /**
     * Runs the full store and discards the value it returns.
     */
    @Override
    public void executeVoid(VirtualFrame frameValue) {
        this.execute(frameValue);
        return;
    }

    /**
     * Executes, specializes and rewrites the node.
     */
    private Object executeAndSpecialize(Object targetArgumentValue, Object keyArgumentValue, Object valueArgumentValue) {
        // Picks the first strategy that matches the argument types, records it in state_0_ and
        // runs it once; later calls with similar input then take the fast path.
        int state_0 = this.state_0_;
        if (targetArgumentValue instanceof JSObject) {
            JSObject targetArgumentValue1_ = (JSObject) targetArgumentValue;
            if (keyArgumentValue instanceof HiddenKey) {
                HiddenKey keyArgumentValue1_ = (HiddenKey) keyArgumentValue;
                PrivateFieldSetNodeGen doParsedNode_ = null;
                // Once the uncached strategy is enabled, the chain is no longer searched or grown.
                if ((state_0 & 0b10) == 0 /* is-not-active doField */) {
                    // Retried when another thread replaced the cache list head concurrently.
                    while (true) {
                        int count0_ = 0;
                        PrivateFieldSetNodeGen.Field0Data oldHead_ = FIELD0_CACHE_UPDATER.getVolatile(this);
                        PrivateFieldSetNodeGen.Field0Data cache0_cache__ = oldHead_;
                        // Walks the chain looking for an accepting library and counts the entries
                        // it passes.
                        while (cache0_cache__ != null) {
                            if ((cache0_cache__.access_.accepts(targetArgumentValue1_))) {
                                doParsedNode_ = this;
                                break;
                            }
                            count0_++;
                            cache0_cache__ = cache0_cache__.next_;
                        }
                        // A new entry is added only when no entry accepts and fewer than three
                        // exist; for example, with three non-accepting entries count0_ ends at 3,
                        // nothing is added, and the loop breaks to the uncached strategy below.
                        if (cache0_cache__ == null && count0_ < 3) {
                            // The new entry links the old head as its next entry, so it becomes
                            // the new head; insert adopts it into the node tree.
                            cache0_cache__ = insert(new PrivateFieldSetNodeGen.Field0Data(oldHead_));
                            doParsedNode_ = this;
                            com.dallator.oracle.truffle.api.object.DynamicObjectLibrary access__ = (cache0_cache__.insert((DYNAMIC_OBJECT_LIBRARY_.create(targetArgumentValue1_))));
                            Objects.requireNonNull(access__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                            cache0_cache__.access_ = access__;
                            // The compare-and-set fails if another thread changed the head since
                            // oldHead_ was read; the new entry is then dropped and the search
                            // restarts against the current chain.
                            if (!FIELD0_CACHE_UPDATER.compareAndSet(this, oldHead_, cache0_cache__)) {
                                continue;
                            }
                            state_0 = state_0 | 0b1 /* add-active doField */;
                            this.state_0_ = state_0;
                        }
                        // Non-null here either because an existing entry accepted the target or
                        // because a new entry was just published.
                        if (cache0_cache__ != null) {
                            return doField(targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue, doParsedNode_, cache0_cache__.access_, INLINED_ERROR_BRANCH);
                        }
                        break;
                    }
                }
                DynamicObjectLibrary access__ = null;
                HiddenKey keyArgumentValue1__shared = null;
                doParsedNode_ = this;
                com.dallator.oracle.truffle.api.object.DynamicObjectLibrary access_1 = (DYNAMIC_OBJECT_LIBRARY_.getUncached(targetArgumentValue1_));
                // The chain is discarded and bit 0 cleared, so from now on every HiddenKey store
                // on a JSObject uses a library fetched on each call.
                this.field0_cache = null;
                state_0 = state_0 & 0xfffffffe /* remove-not-active doField */;
                state_0 = state_0 | 0b10 /* add-active doField */;
                this.state_0_ = state_0;
                return doField(targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue, doParsedNode_, access_1, INLINED_ERROR_BRANCH);
            }
            if (keyArgumentValue instanceof Accessor) {
                Accessor keyArgumentValue2_ = (Accessor) keyArgumentValue;
                // The call node is created once, adopted as a child, and reused for every later
                // accessor store.
                JSFunctionCallNode doAccessor__callNode_1 = (insert(JSFunctionCallNode.createCall()));
                Objects.requireNonNull(doAccessor__callNode_1, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence makes the inserted node's construction visible before other threads
                // can read it through accessor_callNode_.
                VarHandle.storeStoreFence();
                this.accessor_callNode_ = doAccessor__callNode_1;
                state_0 = state_0 | 0b100 /* add-active doAccessor(JSObject, Accessor, Object, JSFunctionCallNode, InlinedBranchProfile) */;
                this.state_0_ = state_0;
                return doAccessor(targetArgumentValue1_, keyArgumentValue2_, valueArgumentValue, doAccessor__callNode_1, INLINED_ERROR_BRANCH);
            }
        }
        // Any other input, for example a non-JSObject target or a key that is neither a HiddenKey
        // nor an Accessor, enables missing.
        state_0 = state_0 | 0b1000 /* add-active missing(Object, Object, Object) */;
        this.state_0_ = state_0;
        return missing(targetArgumentValue, keyArgumentValue, valueArgumentValue);
    }

    /**
     * One link of the cached doField chain: it holds a library created for an accepted target and
     * the next, older link. Both are child nodes, so they are adopted into the tree, and
     * DenyReplace keeps this node from being replaced.
     */
    @GeneratedBy(PrivateFieldSetNode.class)
    @DenyReplace
    private static final class Field0Data extends Node implements DSLSupport.SpecializationDataNode {

        @Node.Child PrivateFieldSetNodeGen.Field0Data next_;
        @Node.Child DynamicObjectLibrary access_;

        Field0Data(PrivateFieldSetNodeGen.Field0Data next_) {
            this.next_ = next_;
        }

    }

    /**
     * TruffleBoundary keeps the uncached library lookup and the doField call out of compiled code;
     * this variant serves executeWithTarget.
     */
    @CompilerDirectives.TruffleBoundary
    private Object field1Boundary(int state_0, JSObject targetArgumentValue1_, HiddenKey keyArgumentValue1_, Object valueArgumentValue) {
        return doField(targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue, this, (DYNAMIC_OBJECT_LIBRARY_.getUncached(targetArgumentValue1_)), INLINED_ERROR_BRANCH);
    }

    /**
     * Identical to field1Boundary, but serves execute.
     */
    @CompilerDirectives.TruffleBoundary
    private Object field1Boundary0(int state_0, JSObject targetArgumentValue1_, HiddenKey keyArgumentValue1_, Object valueArgumentValue_) {
        return doField(targetArgumentValue1_, keyArgumentValue1_, valueArgumentValue_, this, (DYNAMIC_OBJECT_LIBRARY_.getUncached(targetArgumentValue1_)), INLINED_ERROR_BRANCH);
    }

    /**
     * Returns true when missing may take the input. A non-JSObject target always qualifies. A
     * HiddenKey key gives false while the uncached doField strategy is off, and an Accessor key
     * gives false while doAccessor is off, so those inputs reach executeAndSpecialize instead. For
     * example, state 0b1000 with a JSObject target and an Accessor key gives false.
     */
    private boolean fallbackGuard_(int state_0, Object targetArgumentValue, Object keyArgumentValue, Object valueArgumentValue) {
        if ((!(targetArgumentValue instanceof JSObject))) {
            return true;
        }
        if ((state_0 & 0b10) == 0 /* is-not-active doField */) {
            if ((keyArgumentValue instanceof HiddenKey)) {
                return false;
            }
        }
        if ((state_0 & 0b100) == 0 /* is-not-active doAccessor(JSObject, Accessor, Object, JSFunctionCallNode, InlinedBranchProfile) */) {
            if ((keyArgumentValue instanceof Accessor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Factory that creates a new node with no strategy enabled, so its first execution always
     * specializes.
     */
    @NeverDefault
    public static PrivateFieldSetNode create(JavaScriptNode targetNode, JavaScriptNode keyNode, JavaScriptNode valueNode, JSContext context) {
        return new PrivateFieldSetNodeGen(targetNode, keyNode, valueNode, context);
    }

}
