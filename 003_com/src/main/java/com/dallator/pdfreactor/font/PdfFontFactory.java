/*
 * Turns raw font bytes or a registered font name into PDF-capable RenderableFont instances, and
 * installs this factory into a font context. register chains it between the OpenType and AWT
 * factories inside a FallbackFontLoader. Both createFont methods wrap the bytes in a
 * ReplacedElementFont.FontSource. That source builds its fonts through createBaseFont, which uses
 * findTtcIndex to pick the face in a collection file. The subsetting flag is read once per factory
 * from the context's font registry.
 */
package com.dallator.pdfreactor.font;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.conversion.FontRegistry;
import com.dallator.util.font.AwtFontFactory;
import com.dallator.util.font.FallbackFontLoader;
import com.dallator.util.font.FontFactory2;
import com.dallator.util.font.OpenTypeFactory;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.font.RenderableFont.FontSubsetting;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontWeight;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.FontMapper2;

import java.awt.FontFormatException;
import java.io.IOException;

public class PdfFontFactory implements FontFactory2 {

    /**
     * Context the factory belongs to; it supplies the font source, and the log that is handed to
     * every created font.
     */
    private final FontContext host;
    /**
     * Embedding setting captured at construction; later registry changes do not affect this
     * factory.
     */
    private final boolean subsetFonts;

    private PdfFontFactory(FontContext host) {
        this.host = host;
        this.subsetFonts = shouldSubset(host);
    }

    /**
     * Only the registry behind the pdfreactor FontMapper2 can turn subsetting off; any other
     * source, or a missing registry, yields true.
     */
    private static boolean shouldSubset(FontContext host) {
        final FontMapper2 source = host.getFontSource();
        if (source instanceof com.dallator.pdfreactor.conversion.FontMapper2) {
            final FontRegistry fr = ((com.dallator.pdfreactor.conversion.FontMapper2) source).getDelegate();
            if (fr != null) {
                return fr.getEmbedFonts();
            }
        }
        return true;
    }

    @Override
    public RenderableFont createFont(byte[] binaries, int fontIndex, String name, FontSubsetting subsetting) throws IOException, FontFormatException, FontLoadError {
        // The font is built with size 1, weight 0 and a null width, so the constructor reads
        // weight and width from the font itself.
        try {
            final ReplacedElementFont.FontSource fontSource = new ReplacedElementFont.FontSource(binaries, fontIndex, name, this.subsetFonts, subsetting);
            RenderableFont result = new ReplacedElementFont(fontSource, 1, 0, false, false, FontStretch.NORMAL, 0f, true, this.host.getContext().getLog());
            return result;
        } catch (Exception e) {
            // Second attempt with the single-byte, unsubsetted encoding, only to learn whether the
            // bytes are a readable font at all.
            try {
                BaseFont font = createBaseFont(binaries, fontIndex, false, false);
                // The bytes parse but the first attempt failed, so the caller gets the font's full
                // name instead of the original exception.
                throw new FontLoadError(LibraryAccess.getFullFontNameEngl(font));
            } catch (Exception e2) {
                // This FontLoadError was thrown inside the inner try and caught by its own
                // handler, so it must be rethrown here or it would be lost.
                if (e2 instanceof FontLoadError) {
                    throw (FontLoadError) e2;
                }
                // The probe failed too, so the original exception is rethrown with its checked
                // type kept; other checked exceptions are wrapped.
                if (e instanceof FontFormatException) {
                    throw (FontFormatException) e;
                }
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public RenderableFont createFont(String name, float weight, boolean italic, FontStretch width, float size) {
        try {
            final FontMapper2 source = this.host.getFontSource();
            if (source instanceof com.dallator.pdfreactor.conversion.FontMapper2) {
                // Bytes come from the registry by name; a null result falls through to the
                // exception below.
                byte[] data = ((com.dallator.pdfreactor.conversion.FontMapper2) source).getDelegate().getFontBytes(name);
                if (data != null) {
                    final ReplacedElementFont.FontSource fontSource = new ReplacedElementFont.FontSource(data, -1, "name://" + name, this.subsetFonts, null);
                    return new ReplacedElementFont(fontSource, size, weight, FontWeight.isBoldValue(weight), italic, width, 0, true, this.host.getContext().getLog());
                }
            }
            throw new RuntimeException("Could not create PDF font by name: " + name);
        } catch (Exception e) {
            // Checked exceptions from FontSource are wrapped, because this overload declares none.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    public static void register(FontContext host) {
        OpenTypeFactory openTypeFactory = new OpenTypeFactory(host.getContext());
        // Order of the chain: OpenType first, then this PDF factory, then AWT.
        FallbackFontLoader fontFactory = new FallbackFontLoader(openTypeFactory, new PdfFontFactory(host), new AwtFontFactory());
        host.setFontLoader(fontFactory);
    }

    /**
     * Builds a synthetic file name so BaseFont treats the bytes as a single TrueType file or as a
     * face of a collection. For example, index 2 gives "fontname.ttc,2" and a negative index gives
     * "fontname.ttf". With unicode true the encoding is Identity-H; otherwise it is Cp1252.
     */
    static BaseFont createBaseFont(byte[] binaries, int fontIndex, boolean unicode, boolean subset) throws DocumentException, IOException {

        final int ttcIndex = findTtcIndex(fontIndex, binaries);
        final String fontName = "fontname." + (ttcIndex < 0 ? "ttf" : "ttc," + ttcIndex);
        final String encoding = unicode ? "Identity-H" : "Cp1252";

        final BaseFont basefont = BaseFont.createFont(fontName, encoding, subset, false, binaries, null, false, false);
        return basefont;
    }

    /**
     * Checks a positive face index against the names BaseFont finds in the collection. For
     * example, index 3 in a two-face file becomes 0. If the bytes cannot be enumerated, the index
     * is kept as is. Zero and negative values pass through untouched.
     */
    public static int findTtcIndex(int fontIndex, byte[] binaries) {
        int ttcIndex = FontLoader.resolveFaceIndex(fontIndex, binaries);
        if (ttcIndex > 0) {
            try {
                String[] ttcNames = BaseFont.enumerateTTCNames(binaries);
                if (ttcIndex < ttcNames.length) {
                    return ttcIndex;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return ttcIndex;
            }
        }
        return ttcIndex;
    }

}
