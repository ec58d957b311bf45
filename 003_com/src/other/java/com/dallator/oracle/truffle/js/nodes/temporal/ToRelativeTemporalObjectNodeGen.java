/*
 * Converts a JS dynamic object into a ToRelativeTemporalObjectNode.Result by delegating to
 * toRelativeTemporalObject, handing it seven profiles and six child nodes. The profiles keep their
 * counters in bit ranges of the single int state, and bit 0 marks that the child nodes have been
 * created. The first execute call, or any call that finds bit 0 clear or a child missing, leaves
 * compiled code and runs executeAndSpecialize. That method creates and adopts all six children,
 * sets bit 0, and then takes the same delegation path the fast path uses.
 */
package com.dallator.oracle.truffle.js.nodes.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.access.IsObjectNode;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ToRelativeTemporalObjectNode.class)
public final class ToRelativeTemporalObjectNodeGen extends ToRelativeTemporalObjectNode {

    /**
     * Hands out sub-ranges of the state field to the inlined profiles below, so all their counters
     * live in this node's one int instead of in separate objects.
     */
    private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
    /**
     * Bit 1 of state: a branch profile needs only one bit to record that the branch was ever
     * taken.
     */
    private static final InlinedBranchProfile INLINED_ERROR_BRANCH = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(1, 1)));
    /**
     * Condition profiles take two bits each, one per outcome seen, so the ranges are 2-3 here, 4-5
     * for undefined, 8-9 for plain date-time and 10-11 for time zone availability; branch profiles
     * take single bits 6 and 7. Ranges must not overlap bit 0 or each other.
     */
    private static final InlinedConditionProfile INLINED_VALUE_IS_OBJECT = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(2, 2)));
    private static final InlinedConditionProfile INLINED_VALUE_IS_UNDEFINED = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(4, 2)));
    private static final InlinedBranchProfile INLINED_VALUE_IS_PLAIN_DATE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(6, 1)));
    private static final InlinedBranchProfile INLINED_VALUE_IS_ZONED_DATE_TIME = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, STATE_UPDATER.subUpdater(7, 1)));
    private static final InlinedConditionProfile INLINED_VALUE_IS_PLAIN_DATE_TIME = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(8, 2)));
    private static final InlinedConditionProfile INLINED_TIME_ZONE_AVAILABLE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, STATE_UPDATER.subUpdater(10, 2)));

    /**
     * Bit 0 means the specialization is active, and bits 1 to 11 belong to the profiles above. It
     * is compilation-final, so compiled code treats its current value as a constant and must be
     * invalidated before it changes.
     */
    @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;
    @Node.Child private IsObjectNode isObjectNode;
    @Node.Child private TemporalCalendarDateFromFieldsNode dateFromFieldsNode;
    @Node.Child private ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifier;
    @Node.Child private GetTemporalCalendarIdentifierWithISODefaultNode getTemporalCalendarWithISODefaultNode;
    @Node.Child private TruffleString.ToJavaStringNode toJavaString;
    @Node.Child private TruffleString.FromJavaStringNode fromJavaString;

    private ToRelativeTemporalObjectNodeGen() {
    }

    @Override
    public ToRelativeTemporalObjectNode.Result execute(JSDynamicObject value) {
        // The null checks send the call back to specialization whenever any child is not yet
        // visible, even when bit 0 is already set.
        if ((state & 0b1) != 0 /* is-active toRelativeTemporalObject */ && isObjectNode != null && dateFromFieldsNode != null && toTimeZoneIdentifier != null && getTemporalCalendarWithISODefaultNode != null && toJavaString != null && fromJavaString != null) {
            return toRelativeTemporalObject(value, INLINED_ERROR_BRANCH, INLINED_VALUE_IS_OBJECT, INLINED_VALUE_IS_UNDEFINED, INLINED_VALUE_IS_PLAIN_DATE, INLINED_VALUE_IS_ZONED_DATE_TIME, INLINED_VALUE_IS_PLAIN_DATE_TIME, INLINED_TIME_ZONE_AVAILABLE, isObjectNode, dateFromFieldsNode, toTimeZoneIdentifier, getTemporalCalendarWithISODefaultNode, toJavaString, fromJavaString);
        }
        // Discards compiled code that assumed the old state, because executeAndSpecialize is about
        // to change it.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(value);
    }

    private ToRelativeTemporalObjectNode.Result executeAndSpecialize(JSDynamicObject value) {
        // Works on a local copy and writes it back once, after every child is stored.
        int state = this.state;
        // insert adopts the new node as a child of this node, so it gets a parent before being
        // stored.
        IsObjectNode isObjectNode = insert(IsObjectNode.create());
        // Each create call must return a real node; a null here would make the fast path's null
        // checks fail forever.
        Objects.requireNonNull(isObjectNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        // The fence orders the child's construction before the field write, so a thread that sees
        // the field non-null also sees a fully built node.
        VarHandle.storeStoreFence();
        this.isObjectNode = isObjectNode;
        TemporalCalendarDateFromFieldsNode dateFromFieldsNode = insert(TemporalCalendarDateFromFieldsNodeGen.create());
        Objects.requireNonNull(dateFromFieldsNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        VarHandle.storeStoreFence();
        this.dateFromFieldsNode = dateFromFieldsNode;
        ToTemporalTimeZoneIdentifierNode toTimeZoneIdentifier = insert(ToTemporalTimeZoneIdentifierNodeGen.create());
        Objects.requireNonNull(toTimeZoneIdentifier, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        VarHandle.storeStoreFence();
        this.toTimeZoneIdentifier = toTimeZoneIdentifier;
        GetTemporalCalendarIdentifierWithISODefaultNode getTemporalCalendarWithISODefaultNode = insert(GetTemporalCalendarIdentifierWithISODefaultNode.create());
        Objects.requireNonNull(getTemporalCalendarWithISODefaultNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        VarHandle.storeStoreFence();
        this.getTemporalCalendarWithISODefaultNode = getTemporalCalendarWithISODefaultNode;
        TruffleString.ToJavaStringNode toJavaString = insert(TruffleString.ToJavaStringNode.create());
        Objects.requireNonNull(toJavaString, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        VarHandle.storeStoreFence();
        this.toJavaString = toJavaString;
        TruffleString.FromJavaStringNode fromJavaString = insert(TruffleString.FromJavaStringNode.create());
        Objects.requireNonNull(fromJavaString, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        VarHandle.storeStoreFence();
        this.fromJavaString = fromJavaString;
        // Bit 0 is set only after all six children are stored, so a set bit implies the children
        // were published first. For example, state 0 becomes 1, and the profile bits keep whatever
        // they already held.
        this.state = state |= 0b1 /* add-active toRelativeTemporalObject */;
        return toRelativeTemporalObject(value, INLINED_ERROR_BRANCH, INLINED_VALUE_IS_OBJECT, INLINED_VALUE_IS_UNDEFINED, INLINED_VALUE_IS_PLAIN_DATE, INLINED_VALUE_IS_ZONED_DATE_TIME, INLINED_VALUE_IS_PLAIN_DATE_TIME, INLINED_TIME_ZONE_AVAILABLE, isObjectNode, dateFromFieldsNode, toTimeZoneIdentifier, getTemporalCalendarWithISODefaultNode, toJavaString, fromJavaString);
    }

    /**
     * The constructor is private, so this factory is the only way to obtain the node, and it never
     * returns null.
     */
    @NeverDefault
    public static ToRelativeTemporalObjectNode create() {
        return new ToRelativeTemporalObjectNodeGen();
    }

}
