package com.dallator.util;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.CssParser;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.util.NamedMutex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Cache for {@link CSSStyleSheetImpl}s.
 */
public class StyleSheetCache extends CachingLoader<CSSStyleSheetImpl> {
    
    // Shared default instance.
    private static final StyleSheetCache INSTANCE = new StyleSheetCache();

    /**
     * Works like {@link #load(URL, byte[])} without content bytes.
     * 
     * @param canonicalContentUrl url of the physical document (or canonical content)
     * @return instance representing the (parsed) content.
     * @throws IOException
     */
    public static final CSSStyleSheetImpl load(URL canonicalContentUrl) throws IOException {
        return load(canonicalContentUrl, null);
    }
    
    /**
     * Load (or get from the shared cache) a {@link CSSStyleSheetImpl} instance for the given URL.
     * 
     * @param canonicalDocumentUrl url of the physical document (or canonical content)
     * @param content the content bytes (may be {@code null})
     * @return instance representing the (parsed) content.
     * @throws IOException iff an I/O error occurs.
     */
    public static final CSSStyleSheetImpl load(URL canonicalDocumentUrl, byte[] content) throws IOException {
        // All callers share the single INSTANCE cache.
        return INSTANCE.getOrLoad(canonicalDocumentUrl, content);
    }

    private StyleSheetCache() {
        super(-1, new NamedMutex.StyleSheetPerThreadCacheMutex());
    }

    @Override
    protected CSSStyleSheetImpl parse(byte[] content) throws Exception {
        final CssParser parser = new CssParser();
        parser.setInternal(true);
        // Content is decoded as UTF-8 before parsing.
        CSSStyleSheetImpl cssStylesheet = (CSSStyleSheetImpl) parser.withValidation(CssPropertyValidator.ValidationMode.ALL).parseStyleSheet(new InputSource(new InputStreamReader(new ByteArrayInputStream(content), TextUtils.UTF_8)));
        // Marked as an internal user-agent style sheet.
        cssStylesheet.getSourceInfo().setOrigin(SourceInfo.SourceOrigin.USER_AGENT_INTERNAL);
        // Sealed before it is handed back to the loader.
        cssStylesheet.seal();
        return cssStylesheet;
    }

}
