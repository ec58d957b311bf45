/*
 * Signs an existing PDF with a key from a JKS, PKCS12 or platform-default keystore and returns the
 * signed bytes. sign first requires a non-empty keystore URL, keystore password and key alias,
 * then opens and loads the keystore, reads the private key and certificate chain for the alias,
 * and writes a signature in append mode with the chosen signature kind, the current date and
 * certification level 1. Missing values, load errors, wrong passwords, a missing chain and other
 * checked failures all surface as PdfSignException.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfSignatureAppearance;
import com.dallator.lowagie.text.pdf.PdfStamper;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.PdfSignException;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;

public class PdfSigner {

  private static final String JKS_TYPE = "jks";
  private static final String PKCS12_TYPE = "pkcs12";

  private static final String WINDOWS_ISSUER = "Windows";
  private static final String VERISIGN_ISSUER = "VeriSign";
  private static final String SELF_SIGNED_ISSUER = "self-signed";

  private static final String KEY_ALIAS_LABEL = "key alias";
  private static final String KEYSTORE_PASSWORD_LABEL = "keystore password";
  private static final String KEYSTORE_URL_LABEL = "keystore URL";

  private static final String NO_VALUE_MESSAGE = "No %s was specified";
  private static final String KEY_PASSWORD_MESSAGE = "%s. Verify key alias and key password";
  private static final String KEYSTORE_MISMATCH_MESSAGE = "Possible keystore type mismatch";
  private static final String KEYSTORE_LOAD_MESSAGE = "Unable to load keystore";
  private static final String CERTIFICATE_NOT_FOUND_MESSAGE = "Unable to locate certificate with alias '%s' in keystore";
  private static final String SIGNING_MESSAGE = "Signing PDF with %s certificate '%s' from %s keystore";

  //Required values
  private final String keystoreUrl;
  private final String keystorePassword;

  //Optional value
  private final String keystoreType;

  //Required value
  private final String keyAlias;

  //Optional value
  private final String keyPassword;
  /**
   * 1 selects self-signed, 2 VeriSign and any other value the Windows certificate kind, both for
   * signing and in the log message.
   */
  private final int signatureType;

  private final PdfReader pdfReader;
  private final Log log;

  private final URLStreamHandler urlStreamHandler;

  public PdfSigner(final String keystoreUrl, final String keyAlias, final String keyPassword,
            final String keystorePassword, final String keystoreType, final int signatureType,
            PdfReader pdfReader, URLStreamHandler urlStreamHandler, Log log){
    this.keystoreUrl = keystoreUrl;
    this.keystorePassword = keystorePassword;
    this.keystoreType = keystoreType;
    this.keyAlias = keyAlias;
    this.keyPassword = keyPassword;
    this.signatureType = signatureType;
    this.pdfReader = pdfReader;
    this.log = log;
    this.urlStreamHandler = urlStreamHandler;
  }

  /**
   * The stream is opened through an untrusted security context with the given handler; sign closes
   * it with try-with-resources.
   */
  public InputStream openKeystoreStream() throws IOException {
    return SecurityContext.untrusted().newURL(keystoreUrl, urlStreamHandler).openStream();
  }

  public byte[] sign() throws PdfSignException {

    try {
      // A failed check is turned into a PdfSignException with the same message, before the
      // keystore is opened.
      Diagnostics.requireNonEmpty(keystoreUrl, String.format(NO_VALUE_MESSAGE, KEYSTORE_URL_LABEL));
      Diagnostics.requireNonEmpty(keystorePassword, String.format(NO_VALUE_MESSAGE, KEYSTORE_PASSWORD_LABEL));
      Diagnostics.requireNonEmpty(keyAlias, String.format(NO_VALUE_MESSAGE, KEY_ALIAS_LABEL));
    } catch (PDFreactorException e){
      throw new PdfSignException(e.getMessage());
    }

    try (final ByteArrayOutputStream pdfOutput = new ByteArrayOutputStream()){

      // Append mode keeps the original bytes and adds the signature after them; createSignature
      // below also gets true as its last argument.
      pdfReader.setAppendable(true);

      //Initialize keystore
      final KeyStore keyStore;
      // Types are matched ignoring case; null or any other type falls back to
      // KeyStore.getDefaultType().
      if (keystoreType != null && keystoreType.equalsIgnoreCase(PKCS12_TYPE))
        keyStore = KeyStore.getInstance(PKCS12_TYPE);
      else if (keystoreType != null && keystoreType.equalsIgnoreCase(JKS_TYPE))
        keyStore = KeyStore.getInstance(JKS_TYPE);
      else
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

      //Log it!
      log.info(String.format(SIGNING_MESSAGE, signatureTypeName(signatureType), keyAlias, keyStore.getType()));

      //Load keystore
      try (final InputStream keystoreStream = openKeystoreStream()){

        keyStore.load(keystoreStream, keystorePassword.toCharArray());
      } catch (IOException e){
        // The URL is added only when the described exception does not already contain it; a plain
        // IOException with no cause also gets a type mismatch hint, giving "Possible keystore type
        // mismatch, Unable to load keystore from ..." followed by the description.
        String exceptionMessage = KEYSTORE_LOAD_MESSAGE;

        String describedException = ": " + TextUtils.describeExceptionWith(e, true, ": ");
        if (!describedException.contains(keystoreUrl)){
          exceptionMessage += " from " + keystoreUrl + " ";
        }
        exceptionMessage += describedException;

        if (e.getCause() == null && e.getClass() == IOException.class){
          exceptionMessage = KEYSTORE_MISMATCH_MESSAGE + ", " + exceptionMessage;
        }

        throw new PdfSignException(exceptionMessage);
      }

      // A wrong key password raises UnrecoverableKeyException, reported below as a request to
      // verify alias and key password; an unknown alias gives a null chain and the
      // certificate-not-found error.
      final PrivateKey pk = (PrivateKey) keyStore.getKey(keyAlias, resolveKeyPassword().toCharArray());
      final Certificate[] chain = keyStore.getCertificateChain(keyAlias);

      if (chain == null)
        throw new PdfSignException(String.format(CERTIFICATE_NOT_FOUND_MESSAGE, keyAlias));

      // The stamper writes into pdfOutput; the signed document is only complete after close, so
      // the bytes are taken after it.
      final PdfStamper stamper = PdfStamper.createSignature(pdfReader, pdfOutput, '\0', null, true);
      final PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
      switch (signatureType) {
        case 1:
          appearance.setCrypto(pk, chain, null, PdfSignatureAppearance.SELF_SIGNED);
          break;
        case 2:
          appearance.setCrypto(pk, chain, null, PdfSignatureAppearance.VERISIGN_SIGNED);
          break;
        case 3:
          appearance.setCrypto(pk, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
          break;
        default:
          appearance.setCrypto(pk, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
          break;
      }
      appearance.setSignDate(Calendar.getInstance());
      appearance.setCertificationLevel(1);
      stamper.close();
      return pdfOutput.toByteArray();
    } catch (UnrecoverableKeyException e){
      throw new PdfSignException(String.format(KEY_PASSWORD_MESSAGE, e.getMessage()));
    } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | DocumentException | IOException e){
      throw new PdfSignException(TextUtils.describeExceptionWith(e, false, ": "));
    }
  }

  private String resolveKeyPassword() {
    // An empty key password means the keystore password also unlocks the key.
    return TextUtils.isNotEmpty(keyPassword) ? keyPassword : keystorePassword;
  }

  private String signatureTypeName(int signatureType){
    final String signType;
    switch (signatureType) {
      case 1:
        signType = SELF_SIGNED_ISSUER;
        break;
      case 2:
        signType = VERISIGN_ISSUER;
        break;
      default:
        signType = WINDOWS_ISSUER;
        break;
    }

    return signType;
  }
}
