/*
 * Signs a PDF in append mode with a private key and certificate chain taken from a keystore, and
 * returns the signed bytes. The caller supplies the keystore location, passwords, type, key alias,
 * a numeric signature type and an already opened PdfReader; sign() uses them once per call. Input
 * checks, keystore loading, key lookup and PDF stamping run in that order. Every failure reaches
 * the caller as a PdfSignException with a readable message.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfSignatureAppearance;
import com.dallator.lowagie.text.pdf.PdfStamper;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.PdfSignException;
import com.dallator.pdfreactor.overlay.Diagnostics;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;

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

/**
 * Signs a PDF document with a private key and certificate chain loaded from a keystore.
 */
public class KeystoreSigner {

    private static final String KEYSTORE_TYPE_JKS = "jks";
    private static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";
    private static final String WINDOWS_LABEL = "Windows";
    private static final String VERISIGN_LABEL = "VeriSign";
    private static final String SELF_SIGNED_LABEL = "self-signed";
    private final static String KEY_ALIAS_LABEL = "key alias";
    private final static String KEYSTORE_PASSWORD_LABEL = "keystore password";
    private final static String KEYSTORE_URL_LABEL = "keystore URL";
    private final static String NO_VALUE_SPECIFIED_FORMAT = "No %s was specified";
    private static final String KEY_VERIFY_FORMAT = "%s. Verify key alias and key password";
    private static final String KEYSTORE_TYPE_MISMATCH = "Possible keystore type mismatch";
    private static final String KEYSTORE_LOAD_ERROR = "Unable to load keystore";
    private static final String CERTIFICATE_NOT_FOUND_FORMAT = "Unable to locate certificate with alias '%s' in keystore";
    private static final String SIGNING_FORMAT = "Signing PDF with %s certificate '%s' from %s keystore";
    /**
     * Opened through urlHandler by openKeystoreStream; must be non-empty or sign() fails before
     * any work.
     */
    private final String keystoreUrl;
    private final String keystorePassword;
    private final String keystoreType;
    private final String keyAlias;
    /**
     * May be empty; getKeyPassword then falls back to the keystore password.
     */
    private final String keyPassword;
    /**
     * 1 selects self-signed, 2 VeriSign; 3 and any other value select the Windows certificate
     * mode.
     */
    private final int signatureType;
    private final PdfReader reader;
    private final Log log;
    private final URLStreamHandler urlHandler;

    public KeystoreSigner(String keystoreUrl, String keyAlias, String keyPassword, String keystorePassword, String keystoreType, int signatureType, PdfReader reader, URLStreamHandler urlHandler, Log log) {
        this.keystoreUrl = keystoreUrl;
        this.keystorePassword = keystorePassword;
        this.keystoreType = keystoreType;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.signatureType = signatureType;
        this.reader = reader;
        this.log = log;
        this.urlHandler = urlHandler;
    }

    /**
     * Builds the URL with the stored stream handler and opens it; the caller owns the stream and
     * must close it, as sign() does with try-with-resources.
     */
    public InputStream openKeystoreStream() throws IOException {
        return SecurityContext.untrusted().newURL(keystoreUrl,urlHandler).openStream();
    }

    /**
     * The three required values are checked before anything is opened, so a missing URL, keystore
     * password or alias fails fast. Any PDFreactorException from these checks is rethrown as
     * PdfSignException with the same message.
     */
    public byte[] sign() throws PdfSignException {
        try {

            // precondition checks
            Diagnostics.requireNonEmpty(keystoreUrl, String.format(NO_VALUE_SPECIFIED_FORMAT, KEYSTORE_URL_LABEL));
            Diagnostics.requireNonEmpty(keystorePassword, String.format(NO_VALUE_SPECIFIED_FORMAT, KEYSTORE_PASSWORD_LABEL));
            Diagnostics.requireNonEmpty(keyAlias, String.format(NO_VALUE_SPECIFIED_FORMAT, KEY_ALIAS_LABEL));

        } catch (PDFreactorException e) {
            throw new PdfSignException(e.getMessage());
        }
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The reader must be appendable before the stamper is created in append mode
                // below, so the signature is added as an incremental update.
                reader.setAppendable(true);

                KeyStore keyStore;

                // Type matching ignores case, so "PKCS12" and "pkcs12" both select PKCS12; null or
                // an unknown name falls back to the JVM default keystore type.
                if (keystoreType != null && keystoreType.equalsIgnoreCase(KEYSTORE_TYPE_PKCS12)) {
                    keyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
                }
                else if (keystoreType != null && keystoreType.equalsIgnoreCase(KEYSTORE_TYPE_JKS)) {
                    keyStore = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
                }else {
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                }

                // Logs before loading, so the attempt is recorded even if loading fails. For type
                // "PKCS12", alias "doc" and signature type 1 this logs "Signing PDF with
                // self-signed certificate 'doc' from pkcs12 keystore".
                log.info(String.format(SIGNING_FORMAT, getSignatureTypeName(signatureType), keyAlias, keyStore.getType()));

                try (InputStream keyInfo = openKeystoreStream()) {
                    keyStore.load(keyInfo, keystorePassword.toCharArray());
                } catch (IOException ioe) {
                    String message = KEYSTORE_LOAD_ERROR;
                    String description = ": " + StringUtils.describeException(ioe, true, ": ");
                    // The URL is added only when the exception text does not already name it, so
                    // it never appears twice in the message.
                    if (!description.contains(keystoreUrl)) {
                        message += " from " + keystoreUrl + " ";
                    }
                    message += description;

                    // a plain IOException without cause usually means the keystore has another format
                    if (ioe.getCause() == null && ioe.getClass() == IOException.class) {
                        message = KEYSTORE_TYPE_MISMATCH + ", " + message;
                    }
                    throw new PdfSignException(message, ioe);
                }
                // The key password comes from getKeyPassword, so an empty key password retries
                // with the keystore password. A wrong password raises UnrecoverableKeyException,
                // handled by the outer catch.
                PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, getKeyPassword().toCharArray());
                Certificate[] chain = keyStore.getCertificateChain(keyAlias);
                // A null chain means the alias has no certificate entry; signing stops here with
                // the alias named in the message.
                if (chain == null) {
                    throw new PdfSignException(String.format(CERTIFICATE_NOT_FOUND_FORMAT, keyAlias));
                }

                // The final true opens the stamper in append mode, matching setAppendable above.
                PdfStamper stamper = PdfStamper.createSignature(reader, baos, '\0', null, true);
                PdfSignatureAppearance sap = stamper.getSignatureAppearance();

                switch (signatureType) {
                    case 1:
                        sap.setCrypto(key, chain, null, PdfSignatureAppearance.SELF_SIGNED);
                        break;
                    case 2:
                        sap.setCrypto(key, chain, null, PdfSignatureAppearance.VERISIGN_SIGNED);
                        break;
                    case 3:
                        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                        break;
                    default:
                        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                        break;
                }
                sap.setSignDate(Calendar.getInstance());
                sap.setCertificationLevel(1);
                // Closing the stamper completes the signature and writes the output into baos, so
                // toByteArray must come after it.
                stamper.close();

                return baos.toByteArray();
            }
        } catch (UnrecoverableKeyException uke) {
            throw new PdfSignException(String.format(KEY_VERIFY_FORMAT, uke.getMessage()), uke);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | DocumentException | IOException ex) {
            throw new PdfSignException(ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * An empty or null key password yields the keystore password, which sign() has already checked
     * is non-empty.
     */
    private String getKeyPassword() {
        return StringUtils.isNotEmpty(keyPassword) ? keyPassword : keystorePassword;
    }

    /**
     * Returns the label used in the signing log message; it matches the mode choice in sign(),
     * where every value other than 1 or 2 ends up as the Windows label.
     */
    private String getSignatureTypeName(int i) {
        switch (i) {
            case 1:
                return SELF_SIGNED_LABEL;
            case 2:
                return VERISIGN_LABEL;
            default:
                return WINDOWS_LABEL;
        }
    }


}
