/*
 * Serves as the script provider that holds the conversion settings and hands out a single shared
 * PdfProvider, which it creates on first access. When securityRestricted is set, reading the pdf
 * object throws a DOMException, and refresh and setPdfProvider do nothing. Sub-providers inherit
 * the context, the settings and the same PdfProvider, so edits made by any script land in one set
 * of caches.
 */
package com.dallator.pdfreactor.javascript;

import com.dallator.pdfreactor.conversion.ConversionSettings;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.DOMException;

public class RoPDFreactorProvider extends RoProvider {
    private ConversionSettings config;
    private PdfProvider pdfProvider;

    private final boolean securityRestricted;

    public RoPDFreactorProvider(ViewRoot root, boolean securityRestricted) {
        super(root);
        this.securityRestricted = securityRestricted;
    }

    /**
     * Creates the PdfProvider on first call and returns that same instance from then on.
     */
    public PdfProvider getPdf() {
        if (securityRestricted) {
            throw new DOMException(DOMException.INVALID_ACCESS_ERR, "Access prevented by PDFreactor security settings");
        } else {
            if (pdfProvider == null) {
                pdfProvider = new PdfProvider(this);
            }
            return pdfProvider;
        }
    }

    @HideFromJs
    public void setPdfProvider(PdfProvider pdfProvider) {
        if (!securityRestricted) {
            this.pdfProvider = pdfProvider;
        }
    }

    @HideFromJs
    public void setConfig(ConversionSettings config) {
        this.config = config;
    }

    @HideFromJs
    public ConversionSettings getConfig() {
        return config;
    }

    /**
     * Triggers updateConfig, which copies the script-side caches into the settings.
     */
    @HideFromJs
    public void refresh() {
        if (!securityRestricted) {
            getPdf().updateConfig();
        }
    }

    @Override
    @HideFromJs
    public RoProvider createSubProvider(ViewRoot root) {
        // The restriction carries over, so sub-providers cannot reach the pdf object either.
        RoPDFreactorProvider subProvider = new RoPDFreactorProvider(root, securityRestricted);
        subProvider.setContext(getContext());
        subProvider.setConfig(getConfig());
        if (!securityRestricted) {
            // Sharing the parent's PdfProvider means one refresh applies edits from every
            // sub-provider.
            subProvider.setPdfProvider(getPdf());
        }
        return subProvider;
    }

}
