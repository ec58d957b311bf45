/*
 * Reads a string-or-boolean option by creating its conversion child nodes on the first execution,
 * caching them, and then passing them to the inherited getOption along with one shared inlined
 * to-boolean node. Bit 0 of state_0_ records that the cached nodes are in place. executeValue uses
 * them directly when that bit and both child fields are set. Otherwise it leaves compiled code and
 * calls executeAndSpecialize, which fills the fields and then sets the bit. The inlined to-boolean
 * node keeps its own state in a slice of the same state_0_ field and its child in
 * toBooleanNode__field1_.
 */
package com.dallator.oracle.truffle.js.nodes.intl;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.dallator.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.Node.Child;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.api.strings.TruffleString.ToJavaStringNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNode;
import com.dallator.oracle.truffle.js.nodes.cast.JSToBooleanNodeGen;
import com.dallator.oracle.truffle.js.nodes.cast.JSToStringNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;

@GeneratedBy(GetStringOrBooleanOptionNode.class)
public final class GetStringOrBooleanOptionNodeGen extends GetStringOrBooleanOptionNode {

    /**
     * The state updater locates state_0_ by name. subUpdater(1, 15) gives the inlined node a part
     * of that int starting at bit 1, so its bits never overlap bit 0, which this class uses as its
     * own activation flag.
     */
    private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
    /**
     * One static instance serves every node of this class, because it holds no data itself. It
     * reads and writes its state through the updaters on whichever node is executing.
     */
    private static final JSToBooleanNode INLINED_TO_BOOLEAN_NODE = JSToBooleanNodeGen.inline(InlineTarget.create(JSToBooleanNode.class, STATE_UPDATER.subUpdater(1, 15), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "toBooleanNode__field1_", Node.class)));
    // field names are looked up reflectively by the inline support above
    @CompilationFinal @UnsafeAccessedField private int state_0_;
    @Child @UnsafeAccessedField private Node toBooleanNode__field1_;
    @Child private JSToStringNode toStringNode;
    @Child private ToJavaStringNode toJavaStringNode;

    private GetStringOrBooleanOptionNodeGen(JSContext context, TruffleString property, List<String> stringValues, Object boolValue, Object trueString, Object falseString) {
        super(context, property, stringValues, boolValue, trueString, falseString);
    }

    @Override
    public Object executeValue(Object options) {
        // Bit 0 is set only by executeAndSpecialize, and only after both child fields are stored.
        // The null checks below still guard the fast path before the nodes are used.
        if ((state_0_ & 0b1) != 0 /* is-active getOption(Object, JSToBooleanNode, JSToStringNode, ToJavaStringNode) */) {
            JSToStringNode toStringNodeCached = this.toStringNode;
            if (toStringNodeCached != null) {
                ToJavaStringNode toJavaStringNodeCached = this.toJavaStringNode;
                if (toJavaStringNodeCached != null) {
                    return getOption(options, INLINED_TO_BOOLEAN_NODE, toStringNodeCached, toJavaStringNodeCached);
                }
            }
        }
        // Invalidating before the state changes stops compiled code from keeping a stale constant
        // view of the @CompilationFinal state_0_ and child fields.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(options);
    }

    private Object executeAndSpecialize(Object options) {
        int state_ = state_0_;
        // insert adopts the new node as a child of this node before it is executed.
        JSToStringNode toStringNodeInt = this.insert(JSToStringNode.create());
        Objects.requireNonNull(toStringNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        // The fence orders the writes that build the node before the field write that publishes
        // it, so a thread that sees a non-null field also sees a fully built node.
        VarHandle.storeStoreFence();
        this.toStringNode = toStringNodeInt;
        ToJavaStringNode toJavaStringNodeInt = this.insert(TruffleString.ToJavaStringNode.create());
        Objects.requireNonNull(toJavaStringNodeInt, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
        VarHandle.storeStoreFence();
        this.toJavaStringNode = toJavaStringNodeInt;
        // OR keeps the inlined node's bits from 1 upward, which may already be set, and adds only
        // the activation bit.
        this.state_0_ = state_ | 0b1;
        // The first call uses the local references it just created, not a second read of the
        // fields.
        return getOption(options, INLINED_TO_BOOLEAN_NODE, toStringNodeInt, toJavaStringNodeInt);
    }

    @NeverDefault
    public static GetStringOrBooleanOptionNode create(JSContext context, TruffleString property, List<String> stringValues, Object boolValue, Object trueString, Object falseString) {
        return new GetStringOrBooleanOptionNodeGen(context, property, stringValues, boolValue, trueString, falseString);
    }

}
