/*
 * Turns a calendar-like value into a TruffleString calendar identifier, using three
 * specializations chosen by the runtime type of the value: calendar holders, TruffleStrings, and
 * all other values. executeString tries the specializations already enabled in state. When none
 * matches, it invalidates compiled code and calls executeAndSpecialize, which enables the first
 * matching case and runs it. A shared Uncached instance makes the same choice without state or
 * cached children.
 */
package com.dallator.oracle.truffle.js.nodes.temporal;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.UnadoptableNode;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.runtime.builtins.temporal.JSTemporalCalendarHolder;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(ToTemporalCalendarIdentifierNode.class)
public final class ToTemporalCalendarIdentifierNodeGen extends ToTemporalCalendarIdentifierNode {

    /**
     * Singleton returned by getUncached; it keeps no per-call state, so one instance can be
     * shared.
     */
    private static final ToTemporalCalendarIdentifierNodeGen.Uncached UNCACHED = new ToTemporalCalendarIdentifierNodeGen.Uncached();

    /**
     * Bit flags: 0b1 holder case, 0b10 string case, 0b100 other case. Bits only accumulate: a
     * TruffleString call gives 0b10, and a later holder call makes it 0b11.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Cached only for the string case and set only when bit 0b10 is added; both stay null until
     * then.
     */
    @Node.Child private TruffleString.ToJavaStringNode stringToJavaString;
    @Node.Child private TruffleString.FromJavaStringNode stringFromJavaString;

    private ToTemporalCalendarIdentifierNodeGen() {
    }

    @Override
    public TruffleString executeString(Object calendarLike) {
        int state = this.state;
        // Zero means nothing is specialized yet, so all checks are skipped and the call goes
        // straight to specialization.
        if (state != 0 /* is-active */) {
            if ((state & 0b1) != 0 /* is-active doJSTemporalCalendarHolder(JSTemporalCalendarHolder) */ && (calendarLike instanceof JSTemporalCalendarHolder)) {
                JSTemporalCalendarHolder calendarLike_ = (JSTemporalCalendarHolder) calendarLike;
                return doJSTemporalCalendarHolder(calendarLike_);
            }
            // The null checks on the cached string nodes make the call fall back to specialization
            // if either one is not yet visible.
            if ((state & 0b10) != 0 /* is-active doString(TruffleString, ToJavaStringNode, FromJavaStringNode) */ && (calendarLike instanceof TruffleString) && stringToJavaString != null && stringFromJavaString != null) {
                TruffleString calendarLike_ = (TruffleString) calendarLike;
                return doString(calendarLike_, stringToJavaString, stringFromJavaString);
            }
            // The guard excludes values that JSGuards treats as strings or calendar holders, so
            // this case never overlaps the two above.
            if ((state & 0b100) != 0 /* is-active doOther(Object) */ && !JSGuards.isString(calendarLike) && !JSGuards.isJSTemporalCalendarHolder(calendarLike)) {
                return doOther(calendarLike);
            }
        }
        // Reached on the first call or when the value's type matches no enabled case. Compiled
        // code is dropped because state will change.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(calendarLike);
    }

    private TruffleString executeAndSpecialize(Object calendarLike) {
        int state = this.state;
        // Checked in the same order as executeString, so a holder always takes the holder case.
        if (calendarLike instanceof JSTemporalCalendarHolder) {
            JSTemporalCalendarHolder calendarLike_ = (JSTemporalCalendarHolder) calendarLike;
            this.state = state |= 0b1 /* add-active doJSTemporalCalendarHolder(JSTemporalCalendarHolder) */;
            return doJSTemporalCalendarHolder(calendarLike_);
        }
        if ((calendarLike instanceof TruffleString)) {
            TruffleString calendarLike_ = (TruffleString) calendarLike;
            TruffleString.ToJavaStringNode toJavaStringNode__ = (insert(TruffleString.ToJavaStringNode.create()));
            Objects.requireNonNull(toJavaStringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence publishes each string node only after it is fully built, matching the null
            // checks in executeString.
            VarHandle.storeStoreFence();
            this.stringToJavaString = toJavaStringNode__;
            TruffleString.FromJavaStringNode fromJavaStringNode__ = (insert(TruffleString.FromJavaStringNode.create()));
            Objects.requireNonNull(fromJavaStringNode__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            VarHandle.storeStoreFence();
            this.stringFromJavaString = fromJavaStringNode__;
            // The bit is set after both nodes are stored, so a set bit never comes before the
            // nodes it needs.
            this.state = state |= 0b10 /* add-active doString(TruffleString, ToJavaStringNode, FromJavaStringNode) */;
            return doString(calendarLike_, toJavaStringNode__, fromJavaStringNode__);
        }
        if (!JSGuards.isString(calendarLike) && !JSGuards.isJSTemporalCalendarHolder(calendarLike)) {
            this.state = state |= 0b100 /* add-active doOther(Object) */;
            return doOther(calendarLike);
        }
        // Reached only for a value that is neither a JSTemporalCalendarHolder nor a TruffleString,
        // yet passes JSGuards.isString or JSGuards.isJSTemporalCalendarHolder.
        throw new UnsupportedSpecializationException(this, null, calendarLike);
    }

    /**
     * Builds the exception outside compiled code; only the uncached path calls it.
     */
    @CompilerDirectives.TruffleBoundary
    private static UnsupportedSpecializationException newUnsupportedSpecializationException1(Node node, Object calendarLike) {
        return new UnsupportedSpecializationException(node, null, calendarLike);
    }

    @NeverDefault
    public static ToTemporalCalendarIdentifierNode create() {
        return new ToTemporalCalendarIdentifierNodeGen();
    }

    @NeverDefault
    public static ToTemporalCalendarIdentifierNode getUncached() {
        return ToTemporalCalendarIdentifierNodeGen.UNCACHED;
    }

    /**
     * DenyReplace and UnadoptableNode keep this shared instance out of any AST, since it cannot
     * hold a single parent or be rewritten.
     */
    @GeneratedBy(ToTemporalCalendarIdentifierNode.class)
    @DenyReplace
    private static final class Uncached extends ToTemporalCalendarIdentifierNode implements UnadoptableNode {

        @Override
        @CompilerDirectives.TruffleBoundary
        public TruffleString executeString(Object calendarLike) {
            // Rechecks the type on every call instead of using state bits, using the same order
            // and guards as the cached path.
            if ((calendarLike instanceof JSTemporalCalendarHolder)) {
                JSTemporalCalendarHolder calendarLike_ = (JSTemporalCalendarHolder) calendarLike;
                return doJSTemporalCalendarHolder(calendarLike_);
            }
            if ((calendarLike instanceof TruffleString)) {
                TruffleString calendarLike_ = (TruffleString) calendarLike;
                // Uses the uncached TruffleString conversion nodes instead of adopted children.
                return doString(calendarLike_, TruffleString.ToJavaStringNode.getUncached(), TruffleString.FromJavaStringNode.getUncached());
            }
            if (!JSGuards.isString(calendarLike) && !JSGuards.isJSTemporalCalendarHolder(calendarLike)) {
                return doOther(calendarLike);
            }
            throw ToTemporalCalendarIdentifierNodeGen.newUnsupportedSpecializationException1(this, calendarLike);
        }
    }
}
