/*
 * Makes TruffleReadOnlyMap usable through InteropLibrary by registering an export for it when this
 * class is loaded. The export hands out either a Cached or an Uncached library, and both extend
 * the AbstractRegexObjectGen exports and override the same four member messages. Each override
 * casts the receiver and forwards to the matching method of TruffleReadOnlyMap, so the map itself
 * decides which members exist and what reading them returns. Messages not overridden here fall
 * back to the inherited implementations.
 */
package com.dallator.oracle.truffle.regex.util;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.interop.InteropLibrary;
import com.dallator.oracle.truffle.api.interop.UnknownIdentifierException;
import com.dallator.oracle.truffle.api.interop.UnsupportedMessageException;
import com.dallator.oracle.truffle.api.library.LibraryExport;
import com.dallator.oracle.truffle.api.nodes.DenyReplace;
import com.dallator.oracle.truffle.regex.AbstractRegexObjectGen;

@GeneratedBy(TruffleReadOnlyMap.class)
final class TruffleReadOnlyMapGen {

    static {
        // Registration happens in the static initializer, so the export becomes known only once
        // this class has been loaded.
        LibraryExport.register(TruffleReadOnlyMap.class, new InteropLibraryExports());
    }

    /**
     * No instances are created; the class exists only for its static registration.
     */
    private TruffleReadOnlyMapGen() {
    }

    @GeneratedBy(TruffleReadOnlyMap.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds the export to InteropLibrary with TruffleReadOnlyMap as the receiver class.
            super(InteropLibrary.class, TruffleReadOnlyMap.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The assert checks the receiver type only when assertions are enabled, and the
            // receiver is passed on unchanged.
            assert receiver instanceof TruffleReadOnlyMap;
            return new Uncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof TruffleReadOnlyMap;
            // Same check as above, but returns the cached variant.
            return new Cached(receiver);
        }

        @GeneratedBy(TruffleReadOnlyMap.class)
        private static final class Cached extends AbstractRegexObjectGen.InteropLibraryExports.Cached {

            protected Cached(Object receiver) {
                super(receiver);
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).hasMembers();
            }

            /**
             * In the cached variant only getMembers is a Truffle boundary, so the compiler stops
             * there rather than compiling into the map's method. The other three messages forward
             * directly.
             */
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiver, String symbolName) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).isMemberReadable(symbolName);
            }

            @Override
            public Object readMember(Object receiver, String symbolName) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).readMember(symbolName);
            }

        }

        @GeneratedBy(TruffleReadOnlyMap.class)
        @DenyReplace()
        private static final class Uncached extends AbstractRegexObjectGen.InteropLibraryExports.Uncached {

            protected Uncached(Object receiver) {
                super(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Defers entirely to the inherited check and only adds the boundary.
                return super.accepts(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).getMembers(includeInternal);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String symbolName) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).isMemberReadable(symbolName);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String symbolName) throws UnsupportedMessageException, UnknownIdentifierException {
                // A failed read surfaces as the declared UnsupportedMessageException or
                // UnknownIdentifierException thrown by the map.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((TruffleReadOnlyMap) receiver).readMember(symbolName);
            }

        }
    }
}
