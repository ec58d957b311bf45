/*
 * Signs an existing PDF. The constructor only stores the keystore location, alias, password,
 * keystore type, signature type and reader, and sign() does all the work. sign() loads the
 * keystore, reads the private key and certificate chain stored under the alias, and writes the
 * signed PDF into a memory buffer whose bytes it returns. The keyStore and privateKey fields are
 * filled only during sign().
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfSignatureAppearance;
import com.dallator.lowagie.text.pdf.PdfStamper;
import com.dallator.util.urlhandler.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;

public class PdfSigner {

  KeyStore keyStore = null;

  String keystorePath = null;

  PrivateKey privateKey = null;

  String alias = null;

  String password = null;

  String keystoreType = null;

  int signatureType = 0;

  PdfReader reader = null;

  public PdfSigner(String keystorePath, String alias, String password, String keystoreType, int signatureType, PdfReader reader) {
    this.keystorePath = keystorePath;
    this.alias = alias;
    this.password = password;
    this.keystoreType = keystoreType;
    this.signatureType = signatureType;
    this.reader = reader;
  }

  public InputStream openKeystoreStream() throws IOException {
    return UrlUtil.openStream(keystorePath);
  }

  /**
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws FileNotFoundException
   * @throws IOException
   * @throws UnrecoverableKeyException
   * @throws DocumentException
   *
   */
  public byte[] sign() throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyStoreException, DocumentException {
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    // Appendable mode, together with the append flag passed to createSignature, adds the signature
    // as an incremental update instead of rewriting the document.
    reader.setAppendable(true);

    // The type is matched case-insensitively. A null type, or any value other than pkcs12 or jks,
    // falls back to the JVM default keystore type.
    if (keystoreType != null && keystoreType.equalsIgnoreCase("pkcs12")) {
      keyStore = KeyStore.getInstance("pkcs12");
    }
    else if (keystoreType != null && keystoreType.equalsIgnoreCase("jks")) {
      keyStore = KeyStore.getInstance("jks");
    }
    else {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    }

    // The same password unlocks both the keystore and the key entry; a null password throws a
    // NullPointerException at toCharArray.
    keyStore.load(openKeystoreStream(), password.toCharArray());
    privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
    Certificate[] chain = keyStore.getCertificateChain(alias);

    // '\0' keeps the PDF version of the input, and a null temporary file keeps the whole output in
    // the memory buffer.
    PdfStamper stp = PdfStamper.createSignature(reader, boas, '\0', null, true);
    PdfSignatureAppearance sap = stp.getSignatureAppearance();

    // A value of 1 selects SELF_SIGNED and 2 selects VERISIGN_SIGNED; 3 and every other value,
    // including the field default 0, select WINCER_SIGNED.
    switch (signatureType) {
      case 1:
        sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.SELF_SIGNED);
        break;
      case 2:
        sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.VERISIGN_SIGNED);
        break;
      case 3:
        sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        break;
      default:
        sap.setCrypto(privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        break;

    }

    sap.setSignDate(Calendar.getInstance());
    // Level 1 certifies the document with no further changes allowed.
    sap.setCertificationLevel(1);
    // Closing the stamper completes the signature and the output, so it has to happen before the
    // buffer is read.
    stp.close();

    return boas.toByteArray();
  }
}
