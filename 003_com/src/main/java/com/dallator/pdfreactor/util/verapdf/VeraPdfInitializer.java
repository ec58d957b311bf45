package com.dallator.pdfreactor.util.verapdf;

import java.lang.reflect.Method;

import javax.activation.DataSource;
import javax.xml.bind.JAXBContext;

import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

/**
 * Holds the direct references to veraPDF classes, so that {@link VeraPdfSupport}
 * does not reference them itself.
 */
class VeraPdfInitializer {

  // Returns true on success.
  public static boolean tryInitialise() throws LinkageError, Exception {
    // Any LinkageError or Exception from the class checks, JAXB setup, provider lookup or
    // initialise call returns false. True means initialise ran without throwing.
    try {
      // Touch the required classes so that missing ones fail here.
      Foundries.class.getCanonicalName();
      PDFAParser.class.getCanonicalName();
      PDFAValidator.class.getCanonicalName();
      TestAssertion.class.getCanonicalName();
      ValidationResult.class.getCanonicalName();
      // Building a real JAXB context means a missing JAXB runtime counts as unavailable too, not
      // just a missing class.
      JAXBContext javaxBindJAXBContext = JAXBContext.newInstance(Integer.class);
      DataSource.class.getCanonicalName();
      @SuppressWarnings("unused")
      Object foundryProvider = null;
      Class<?> greenfieldFoundryProviderClass;
      try {
        // Any failure in the first package falls back to the second, not only a missing class.
        greenfieldFoundryProviderClass = Class
            .forName("org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider");
      } catch (LinkageError | Exception e) {
        // Fall back to the provider class in the other package.
        greenfieldFoundryProviderClass = Class
            .forName("org.verapdf.pdfa.VeraGreenfieldFoundryProvider");
      }
      Method initialiseMethod = greenfieldFoundryProviderClass.getMethod("initialise");
      // initialise is static, hence the null receiver.
      initialiseMethod.invoke(null);
      return true;
    } catch (LinkageError | Exception e) {
      return false;
    }
  }
}
