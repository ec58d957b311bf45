/*
 * Builds java.nio Charset objects that the standard Charset lookup does not supply. It provides
 * one shared x-user-defined charset and, on each call, a single-byte charset backed by a table for
 * bytes 0x80..0xFF. Both kinds rest on two abstract coders that copy ASCII (below 128) through
 * unchanged. Only high bytes or chars go to a subclass hook, one unit in and one unit out. Each
 * Charset creates a new decoder or encoder on request, and the table coders share the array the
 * charset was given.
 */
package com.dallator.util.text.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

//
// Provides charset classes that are outside the Charset factories:
// the x-user-defined pseudo charset and single-byte table charsets.
//
class CharsetTables {
    
    //
    //----- X-user-defined Definitions -----------------------------------------
    //
    
    // x-user-defined maps bytes 0x80..0xFF to U+F780..U+F7FF
    public final static Charset userDefined = new UserDefinedCharset();
    
    //
    //----- Public Constructors for Special Charsets ---------------------------
    //
    
    // creates a single-byte charset whose bytes 0x80..0xFF map to the given table
    public final static Charset tableCharset( //
            final String charsetName, //
            final char[]  charsetTable) {
        // The table is stored by reference, not copied. It needs at least 128 entries, because
        // decoding indexes it by byte minus 128 and encoding scans indexes 0 to 127.
        return new TableCharset(charsetName, charsetTable);
    }
    
    //
    //----- Special Charset Implementations -------------------------------------
    //

    private static abstract class CharsetBase extends Charset {

        protected CharsetBase(final String charsetName) {
            // Passing null for the aliases gives the charset no alternative names; the Charset
            // constructor still validates the name itself.
            super(charsetName, null);
        }
        
        public boolean contains(Charset cs) {
            // Each charset here claims to contain only itself, so contains returns false for every
            // other charset, ASCII included.
            return (cs == this);
        }

    }
    
    private static final class UserDefinedCharset extends CharsetBase {

        protected UserDefinedCharset() {
            super("x-user-defined");
        }
        
        public CharsetDecoder newDecoder() {
            return new UserDefinedDecoder();
        }
        
        public CharsetEncoder newEncoder() {
            return new UserDefinedEncoder();
        }
        
    }
    
    private static final class UserDefinedDecoder extends ByteToCharDecoder {
        
        private UserDefinedDecoder() {
            super(userDefined);
        }
        
        @Override
        protected char mapHighByte(int nextByte) {
            // Adds 0xF700 to the unsigned byte, so 0x80 decodes to U+F780 and 0xFF to U+F7FF; only
            // bytes 128..255 reach this method.
            return (char)(nextByte + 0xf700);
        }
        
    }
    
    private static final class UserDefinedEncoder extends CharToByteEncoder {
        
        private UserDefinedEncoder() {
            super(userDefined);
        }
        
        @Override
        protected byte mapHighChar(int nextChar) {
            // Keeps only the low 8 bits, reversing the decoder: U+F780 encodes to 0x80 and U+F7E9
            // to 0xE9.
            return (byte)(nextChar & 0xff);
        }
        
    }
    
    //
    //----- Table Charset Implementation ---------------------------------------
    //
    
    private static final class TableCharset extends CharsetBase {

        /**
         * The chars for bytes 0x80..0xFF in order, shared with every decoder and encoder this
         * charset creates.
         */
        private final char [] table;
        
        protected TableCharset(String name, char[] table) {
            super(name);
            this.table = table;
        }
        
        public CharsetDecoder newDecoder() {
            return new TableDecoder(this, table);
        }
        
        public CharsetEncoder newEncoder() {
            return new TableEncoder(this, table);
        }
        
    }
    
    private static final class TableDecoder extends ByteToCharDecoder {
        
        private final char[] table;
        
        private TableDecoder(Charset csName, char[] table) {
            super(csName);
            this.table = table;
        }
        
        /**
         * Byte 0xA0 (160) reads table[32], and 0xFF reads table[127].
         */
        @Override
        protected char mapHighByte(int nextByte) {
            //bytes below 128 are converted directly, so
            //we subtract 128 from this index to get high
            //byte table offsets
            return table[nextByte - 128];
        }
        
    }
    
    private static final class TableEncoder extends CharToByteEncoder {
        
        private final char[] table;
        
        private TableEncoder(Charset csName, char[] table) {
            super(csName);
            this.table = table;
        }
        
        /**
         * Scans the table linearly, so with duplicate entries the lowest index wins; a char at
         * table[32] encodes to 0xA0. Throwing IndexOutOfBoundsException when nothing matches is
         * how encodeLoop learns to skip the char.
         */
        @Override
        protected byte mapHighChar(int nextChar) {
            //look up the char in the table and turn the offset back into a high byte
            for(int i = 0; i < 128; i++) {
                if(table[i] == nextChar) return (byte)(i + 128);
            }
            throw new IndexOutOfBoundsException("no byte found for char");
        }
        
        @Override
        public boolean canEncode(char c) {
            if(c < 127) return true;
            // Indexes here run from 0 to 127, as mapHighChar uses them for the same table.
            for(int i = 0; i < 128; i++) {
                if(table[i] == c) return true;
            }
            return false;
        }

        @Override
        public boolean canEncode(CharSequence cs) {
            // A sequence is encodable only if every char in it is; an empty sequence returns true.
            for(int i = 0; i < cs.length(); i++) {
                if(!canEncode(cs.charAt(i))) return false;
            }
            return true;
        }
        
    }
    
    //
    //----- Abstraction Bases for 1-to-1-char Decoders / Encoders --------------
    //
    
    private static abstract class ByteToCharDecoder extends CharsetDecoder {
        
        protected ByteToCharDecoder(Charset cs) {
            // Declares one char per byte, both on average and at most, matching the one-to-one
            // mapping.
            super(cs, 1, 1);
        }

        @Override
        protected CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb) {
            // Stops as soon as either buffer is exhausted, writing one char for each byte
            // consumed.
            while(bb.hasRemaining() && cb.hasRemaining()) {
                // Masking with 0xff turns the signed byte into 0..255, so the test against 128
                // separates ASCII from high bytes.
                int nextByte = bb.get() & 0xff;
                cb.put((nextByte < 128) ? (char)nextByte : mapHighByte(nextByte));
            }
            // Input left over means the char buffer filled first, so OVERFLOW asks the caller for
            // more room. Otherwise all bytes were consumed and UNDERFLOW asks for more input.
            if(bb.hasRemaining()) return CoderResult.OVERFLOW;
            return CoderResult.UNDERFLOW;
        }
        
        protected abstract char mapHighByte(int nextByte);
        
    }

    private static abstract class CharToByteEncoder extends CharsetEncoder {
        
        protected CharToByteEncoder(Charset cs) {
            super(cs, 1, 1);
        }
        
        @Override
        protected CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb) {
            // Takes one char per step. The try sits inside the loop, so an unmappable char is
            // consumed and encoding goes on with the next one.
            while(cb.hasRemaining() && bb.hasRemaining()) {
                try {
                    int nextChar = cb.get() & 0xffff;
                    bb.put((nextChar < 128) ? (byte)nextChar : mapHighChar(nextChar));
                } catch(IndexOutOfBoundsException ex) {
                    // chars without a matching byte are dropped
                }
            }
            if(cb.hasRemaining()) return CoderResult.OVERFLOW;
            return CoderResult.UNDERFLOW;
        }
        
        protected abstract byte mapHighChar(int nextChar);
        
    }
    
}
