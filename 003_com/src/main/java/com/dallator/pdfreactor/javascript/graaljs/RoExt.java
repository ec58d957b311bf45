/*
 * Extends the RO script object with a Pdf view of the conversion settings, created on demand. When
 * restricted, getPdf throws a DOMException, and neither sub providers nor afterProcessing touch
 * the Pdf. Otherwise sub providers share this provider's settings and Pdf, and afterProcessing
 * pushes the script's Pdf changes back into the settings.
 */
package com.dallator.pdfreactor.javascript.graaljs;

import com.dallator.pdfreactor.conversion.ConversionSettings;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.javascript.objects.ro.Ro;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.DOMException;

@JSName(name = "RO")
public class RoExt extends Ro {

  private Pdf pdf;
  private final boolean restricted;
  private ConversionSettings config;

    public RoExt(ViewRoot viewRoot, boolean restricted) {
        super(viewRoot);
        this.restricted = restricted;
    }

  public Pdf getPdf() throws DOMException {
        if (restricted) {
            throw new DOMException(DOMException.INVALID_ACCESS_ERR, "Access prevented by PDFreactor security settings");
        }
        if (pdf == null) {
            pdf = new Pdf(this);
        }

        return pdf;
    }

  @HideFromJs
  public void setPdfProvider(Pdf pdfProvider) {
        if (!restricted) {
            this.pdf = pdfProvider;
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

  @Override
  @HideFromJs
  public Ro createSubProvider(ViewRoot fakeRoot) {
      RoExt subProvider = new RoExt(fakeRoot, restricted);
      subProvider.setConfig(getConfig());
        if (!restricted) {
            // getPdf creates the Pdf here if it does not exist yet. The Pdf keeps this parent as
            // its RO, so the sub provider's scripts edit the same cached state.
            subProvider.setPdfProvider(getPdf());
        }
        return subProvider;
    }

    @HideFromJs
    @Override
    public void afterProcessing() {
        super.afterProcessing();
        if (!restricted) {
            getPdf().updateConfig();
        }
    }
}
