/*
 * Groups the values of an iterable by the key a callback returns, by handing a set of cached
 * helper nodes to the static GroupByNode.groupBy. It has a single specialization, shown by bit 0
 * of state_0_. The first execute finds that bit clear, drops to the interpreter, and builds a
 * GroupByData holder of child nodes. It then publishes that holder, sets the bit and runs groupBy.
 * Later calls read the bit and the holder and call groupBy directly. Three inlined nodes keep
 * their state as bit slices of the holder's groupBy_state_0_ field.
 */
package com.dallator.oracle.truffle.js.nodes.access;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.DSLSupport;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.js.builtins.helper.JSCollectionsNormalizeNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToPropertyKeyNode;
import com.dallator.oracle.truffle.js.nodes.cast.LongToIntOrDoubleNode;
import com.dallator.oracle.truffle.js.nodes.cast.LongToIntOrDoubleNodeGen;
import com.dallator.oracle.truffle.js.nodes.function.JSFunctionCallNode;
import com.dallator.oracle.truffle.js.nodes.unary.IsCallableNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@GeneratedBy(GroupByNode.class)
public final class GroupByNodeGen extends GroupByNode {

    /**
     * Describes the holder's private groupBy_state_0_ int. The sub-updaters below split its bits
     * among the inlined nodes so that their slices never overlap.
     */
    private static final InlineSupport.StateField GROUP_BY_GROUP_BY_NODE_GROUP_BY_STATE_0_UPDATER = InlineSupport.StateField
            .create(GroupByData.lookup_(), "groupBy_state_0_");
    /**
     * One shared instance for every GroupByNodeGen. Per-use state lives in the GroupByData passed
     * to groupBy: bits 0 to 5 of its state field plus its five getIteratorNode__field slots.
     */
    private static final GetIteratorNode INLINED_GET_ITERATOR_NODE_ = GetIteratorNodeGen
            .inline(InlineSupport.InlineTarget.create(GetIteratorNode.class, GROUP_BY_GROUP_BY_NODE_GROUP_BY_STATE_0_UPDATER
                    .subUpdater(0, 6),
                    InlineSupport.ReferenceField.create(GroupByData.lookup_(), "getIteratorNode__field1_", Node.class),
                    InlineSupport.ReferenceField.create(GroupByData.lookup_(), "getIteratorNode__field2_", Node.class),
                    InlineSupport.ReferenceField.create(GroupByData.lookup_(), "getIteratorNode__field3_", Node.class),
                    InlineSupport.ReferenceField.create(GroupByData.lookup_(), "getIteratorNode__field4_", Node.class),
                    InlineSupport.ReferenceField.create(GroupByData.lookup_(), "getIteratorNode__field5_", Node.class)));
    /**
     * Takes bit 6 of the holder's state field, just after the iterator getter's six bits.
     */
    private static final LongToIntOrDoubleNode INLINED_TO_INT_OR_DOUBLE_NODE_ = LongToIntOrDoubleNodeGen
            .inline(InlineSupport.InlineTarget.create(LongToIntOrDoubleNode.class,
                    GROUP_BY_GROUP_BY_NODE_GROUP_BY_STATE_0_UPDATER.subUpdater(6, 1)));
    /**
     * Takes bit 7, the last slice, so the three inlined nodes use bits 0 through 7 between them.
     */
    private static final InlinedBranchProfile INLINED_ERROR_BRANCH_ = InlinedBranchProfile
            .inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class,
                    GROUP_BY_GROUP_BY_NODE_GROUP_BY_STATE_0_UPDATER.subUpdater(7, 1)));

    /**
     * Bit 0 set means the holder is ready. Being compilation-final, compiled code treats it as a
     * constant and must be invalidated when it changes.
     */
    @CompilerDirectives.CompilationFinal private int state_0_;
    /**
     * Stays null until the first executeAndSpecialize, and holds every cached child the
     * specialization needs.
     */
    @Child private GroupByData groupBy_cache;

    private GroupByNodeGen(JSContext context, boolean toPropertyKeyCoercion) {
        super(context, toPropertyKeyCoercion);
    }

    @Override
    public Map<Object, List<Object>> execute(Object items, Object callback) {
        {
            // The field and the holder are read once into locals, so the check and the call below
            // both use the same snapshot.
            int state_0 = state_0_;
            GroupByData groupBy__cache = this.groupBy_cache;
            // Both the bit and a non-null holder are needed, because the holder is published just
            // before the bit is set.
            if ((state_0 & 0b1) != 0 /* is-active groupBy(Object, Object, GroupByData, RequireObjectCoercibleNode, IsCallableNode, GetIteratorNode, IteratorStepNode, IteratorValueNode, IteratorCloseNode, JSFunctionCallNode, LongToIntOrDoubleNode, JSToPropertyKeyNode, JSCollectionsNormalizeNode, InlinedBranchProfile) */ && groupBy__cache != null) {
                // The holder is passed as the node for the inlined nodes, which find their state
                // and child slots in its fields.
                return GroupByNode.groupBy(items, callback, groupBy__cache, groupBy__cache.requireObjectCoercibleNode_, groupBy__cache.isCallableNode_, INLINED_GET_ITERATOR_NODE_, groupBy__cache.iteratorStepNode_, groupBy__cache.iteratorValueNode_, groupBy__cache.iteratorCloseNode_, groupBy__cache.callNode_, INLINED_TO_INT_OR_DOUBLE_NODE_, groupBy__cache.toPropertyKeyNode_, groupBy__cache.normalizeKeyNode_, INLINED_ERROR_BRANCH_);
            }
        }
        // Any compiled code relying on the old state is discarded before the state is changed.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(items, callback);
    }

    private Map<Object, List<Object>> executeAndSpecialize(Object items, Object callback) {
        int state_0 = state_0_;
        // Inserting adopts the new holder as a child of this node. Its own children are then
        // inserted under the holder.
        GroupByData groupBy__cache = insert(new GroupByData());
        GroupByData thisData_ = groupBy__cache;
        RequireObjectCoercibleNode requireObjectCoercibleNode__ = groupBy__cache.insert((RequireObjectCoercibleNode.create()));
        // A null from the factory fails here with NullPointerException, so the fast path never
        // sees an unset child. The same check follows each factory below.
        Objects.requireNonNull(requireObjectCoercibleNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        groupBy__cache.requireObjectCoercibleNode_ = requireObjectCoercibleNode__;
        IsCallableNode isCallableNode__ = groupBy__cache.insert((IsCallableNode.create()));
        Objects.requireNonNull(isCallableNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        groupBy__cache.isCallableNode_ = isCallableNode__;
        IteratorStepNode iteratorStepNode__ = groupBy__cache.insert((IteratorStepNode.create()));
        Objects.requireNonNull(iteratorStepNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        groupBy__cache.iteratorStepNode_ = iteratorStepNode__;
        IteratorValueNode iteratorValueNode__ = groupBy__cache.insert((IteratorValueNode.create()));
        Objects.requireNonNull(iteratorValueNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        groupBy__cache.iteratorValueNode_ = iteratorValueNode__;
        IteratorCloseNode iteratorCloseNode__ = groupBy__cache.insert((IteratorCloseNode.create(context)));
        Objects.requireNonNull(iteratorCloseNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        groupBy__cache.iteratorCloseNode_ = iteratorCloseNode__;
        JSFunctionCallNode callNode__ = groupBy__cache.insert((JSFunctionCallNode.createCall()));
        Objects.requireNonNull(callNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        groupBy__cache.callNode_ = callNode__;
        // These two children come from factories that take toPropertyKeyCoercion, and unlike the
        // ones above they are stored without a null check.
        groupBy__cache.toPropertyKeyNode_ = groupBy__cache.insert((GroupByNode.maybeCreateToPropertyKeyNode(toPropertyKeyCoercion)));
        groupBy__cache.normalizeKeyNode_ = groupBy__cache.insert((GroupByNode.maybeCreateNormalizeKeyNode(toPropertyKeyCoercion)));
        // Orders all writes to the holder's fields before the write that publishes it. A thread
        // that sees groupBy_cache therefore also sees its filled-in children.
        VarHandle.storeStoreFence();
        groupBy_cache = groupBy__cache;
        state_0_ = state_0 = state_0 | 0b1 /* add-group-id groupBy(Object, Object, GroupByData, RequireObjectCoercibleNode, IsCallableNode, GetIteratorNode, IteratorStepNode, IteratorValueNode, IteratorCloseNode, JSFunctionCallNode, LongToIntOrDoubleNode, JSToPropertyKeyNode, JSCollectionsNormalizeNode, InlinedBranchProfile) */;
        state_0_ = state_0;
        // The first call uses the freshly created locals instead of re-reading the fields it has
        // just written.
        return GroupByNode.groupBy(items, callback, thisData_, requireObjectCoercibleNode__, isCallableNode__, INLINED_GET_ITERATOR_NODE_, iteratorStepNode__, iteratorValueNode__, iteratorCloseNode__, callNode__, INLINED_TO_INT_OR_DOUBLE_NODE_, groupBy__cache.toPropertyKeyNode_, groupBy__cache.normalizeKeyNode_, INLINED_ERROR_BRANCH_);
    }

    @NeverDefault
    public static GroupByNode create(JSContext context, boolean toPropertyKeyCoercion) {
        // Starts with state 0 and no holder, so the first execute always goes through
        // executeAndSpecialize.
        return new GroupByNodeGen(context, toPropertyKeyCoercion);
    }

    @DenyReplace
    @GeneratedBy(GroupByNode.class)
    private static final class GroupByData extends Node implements DSLSupport.SpecializationDataNode {

        /**
         * Holds the bit slices for the three inlined nodes. It is written through the StateField
         * updater, not by plain field access.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int groupBy_state_0_;

        @Child RequireObjectCoercibleNode requireObjectCoercibleNode_;
        @Child IsCallableNode isCallableNode_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNode__field1_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNode__field2_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNode__field3_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNode__field4_;
        @Child @InlineSupport.UnsafeAccessedField private Node getIteratorNode__field5_;
        @Child IteratorStepNode iteratorStepNode_;
        @Child IteratorValueNode iteratorValueNode_;
        @Child IteratorCloseNode iteratorCloseNode_;
        @Child JSFunctionCallNode callNode_;
        @Child JSToPropertyKeyNode toPropertyKeyNode_;
        @Child JSCollectionsNormalizeNode normalizeKeyNode_;

        GroupByData() {
            super();
        }

        /**
         * Gives the InlineSupport field descriptors a Lookup with access to this class's private
         * fields.
         */
        private static MethodHandles.Lookup lookup_() {
            return MethodHandles.lookup();
        }
    }

}
