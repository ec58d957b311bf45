/*
 * Signs outgoing license requests with an HMAC over sorted key/value pairs, posts them as JSON,
 * and checks each reply in two ways. The reply's HMAC must match one recomputed with a key that
 * includes that request's session id, and that HMAC must carry a valid public-key signature. The
 * static initialiser loads the public key from a class resource, and keyLoaded and isKeyLoaded
 * report whether it succeeded. SubscriptionHttpClient.send returns a SubscriptionResponse with the
 * status code and either the parsed body or an error message. isSignatureValid and getExpiration
 * then read that body.
 */
package com.dallator.pdfreactor.webservice.subscription;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SubscriptionSigner
{

    /**
     * Each of these four constants is built at class initialisation as a UTF-8 string from shifted
     * integers. They are the map keys for the session id, expiration, signature and HMAC entries
     * in requests and responses.
     */
    private static final String sessionIdKey = new Object(){int s; public String toString() { byte[] bs = new byte[9]; s = -1834540556; bs[0] = (byte) (s >>> 12); s = -606653725; bs[1] = (byte) (s >>> 7); s = -149145184; bs[2] = (byte) (s >>> 20); s = 1975457351; bs[3] = (byte) (s >>> 24); s = -1890851435; bs[4] = (byte) (s >>> 2); s = 988704142; bs[5] = (byte) (s >>> 13); s = 1220160056; bs[6] = (byte) (s >>> 15); s = 2056514701; bs[7] = (byte) (s >>> 17); s = 911120727; bs[8] = (byte) (s >>> 20); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String expirationKey = new Object(){int s; public String toString() { byte[] bs = new byte[7]; s = -1834593804; bs[0] = (byte) (s >>> 12); s = -606651293; bs[1] = (byte) (s >>> 7); s = -150193760; bs[2] = (byte) (s >>> 20); s = 1774130759; bs[3] = (byte) (s >>> 24); s = -1890851383; bs[4] = (byte) (s >>> 2); s = 988589454; bs[5] = (byte) (s >>> 13); s = 1220127288; bs[6] = (byte) (s >>> 15); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String signatureKey = new Object(){int s; public String toString() { byte[] bs = new byte[9]; s = -1834536460; bs[0] = (byte) (s >>> 12); s = -606653213; bs[1] = (byte) (s >>> 7); s = -159630944; bs[2] = (byte) (s >>> 20); s = 1858016839; bs[3] = (byte) (s >>> 24); s = -1890851451; bs[4] = (byte) (s >>> 2); s = 988712334; bs[5] = (byte) (s >>> 13); s = 1220192824; bs[6] = (byte) (s >>> 15); s = 2061888653; bs[7] = (byte) (s >>> 17); s = 912169303; bs[8] = (byte) (s >>> 20); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String hashKey = new Object(){int s; public String toString() { byte[] bs = new byte[4]; s = -1834581516; bs[0] = (byte) (s >>> 12); s = -606654237; bs[1] = (byte) (s >>> 7); s = -147048032; bs[2] = (byte) (s >>> 20); s = 1757353543; bs[3] = (byte) (s >>> 24); return new String(bs, Charset.forName("UTF-8")); }}.toString();

    /**
     * Built the same way: the public key resource path and the algorithm names passed to
     * KeyFactory, Signature and Mac.
     */
    private static final String publicKeyResource = new Object(){int s; public String toString() { byte[] bs = new byte[10]; s = -1834548748; bs[0] = (byte) (s >>> 12); s = -606651677; bs[1] = (byte) (s >>> 7); s = -164873824; bs[2] = (byte) (s >>> 20); s = 1824462407; bs[3] = (byte) (s >>> 24); s = -1890851419; bs[4] = (byte) (s >>> 2); s = 988573070; bs[5] = (byte) (s >>> 13); s = 1217866296; bs[6] = (byte) (s >>> 15); s = 2060053645; bs[7] = (byte) (s >>> 17); s = 912169303; bs[8] = (byte) (s >>> 20); s = 217206358; bs[9] = (byte) (s >>> 5); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String keyAlgorithm = new Object(){int s; public String toString() { byte[] bs = new byte[3]; s = -1834671628; bs[0] = (byte) (s >>> 12); s = -606656029; bs[1] = (byte) (s >>> 7); s = -199476832; bs[2] = (byte) (s >>> 20); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String signatureAlgorithm = new Object(){int s; public String toString() { byte[] bs = new byte[13]; s = -1834667532; bs[0] = (byte) (s >>> 12); s = -606657437; bs[1] = (byte) (s >>> 7); s = -199476832; bs[2] = (byte) (s >>> 20); s = 851383879; bs[3] = (byte) (s >>> 24); s = -1890851627; bs[4] = (byte) (s >>> 2); s = 988204430; bs[5] = (byte) (s >>> 13); s = 1220258360; bs[6] = (byte) (s >>> 15); s = 2060709005; bs[7] = (byte) (s >>> 17); s = 927897943; bs[8] = (byte) (s >>> 20); s = 217206038; bs[9] = (byte) (s >>> 5); s = 349251861; bs[10] = (byte) (s >>> 7); s = 2089104686; bs[11] = (byte) (s >>> 12); s = 510147536; bs[12] = (byte) (s >>> 13); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String macAlgorithm = new Object(){int s; public String toString() { byte[] bs = new byte[10]; s = -1834712588; bs[0] = (byte) (s >>> 12); s = -606652701; bs[1] = (byte) (s >>> 7); s = -165922400; bs[2] = (byte) (s >>> 20); s = 1673467463; bs[3] = (byte) (s >>> 24); s = -1890851507; bs[4] = (byte) (s >>> 2); s = 988351886; bs[5] = (byte) (s >>> 13); s = 1218488888; bs[6] = (byte) (s >>> 15); s = 2053500045; bs[7] = (byte) (s >>> 17); s = 861837655; bs[8] = (byte) (s >>> 20); s = 217204438; bs[9] = (byte) (s >>> 5); return new String(bs, Charset.forName("UTF-8")); }}.toString();

    /**
     * The two halves are joined in opposite orders. A+B keys the request HMAC, and B+A plus the
     * session id keys the response HMAC, so the verification key differs for each request.
     */
    private static final String secretPartA = new Object(){int s; public String toString() { byte[] bs = new byte[16]; s = -1834778124; bs[0] = (byte) (s >>> 12); s = -606653981; bs[1] = (byte) (s >>> 7); s = -149145184; bs[2] = (byte) (s >>> 20); s = 968824391; bs[3] = (byte) (s >>> 24); s = -1890851555; bs[4] = (byte) (s >>> 2); s = 988032398; bs[5] = (byte) (s >>> 13); s = 1218456120; bs[6] = (byte) (s >>> 15); s = 2053762189; bs[7] = (byte) (s >>> 17); s = 875469143; bs[8] = (byte) (s >>> 20); s = 217204022; bs[9] = (byte) (s >>> 5); s = 349252885; bs[10] = (byte) (s >>> 7); s = 2089104686; bs[11] = (byte) (s >>> 12); s = 510319568; bs[12] = (byte) (s >>> 13); s = -121222141; bs[13] = (byte) (s >>> 13); s = -1661931135; bs[14] = (byte) (s >>> 9); s = -842949604; bs[15] = (byte) (s >>> 10); return new String(bs, Charset.forName("UTF-8")); }}.toString();
    private static final String secretPartB = new Object(){int s; public String toString() { byte[] bs = new byte[16]; s = -1834786316; bs[0] = (byte) (s >>> 12); s = -606659485; bs[1] = (byte) (s >>> 7); s = -225691232; bs[2] = (byte) (s >>> 20); s = 2059343431; bs[3] = (byte) (s >>> 24); s = -1890851691; bs[4] = (byte) (s >>> 2); s = 988278158; bs[5] = (byte) (s >>> 13); s = 1218161208; bs[6] = (byte) (s >>> 15); s = 2059398285; bs[7] = (byte) (s >>> 17); s = 921606487; bs[8] = (byte) (s >>> 20); s = 217204310; bs[9] = (byte) (s >>> 5); s = 349247381; bs[10] = (byte) (s >>> 7); s = 2089125166; bs[11] = (byte) (s >>> 12); s = 510155728; bs[12] = (byte) (s >>> 13); s = -120861693; bs[13] = (byte) (s >>> 13); s = -1661948543; bs[14] = (byte) (s >>> 9); s = -842968036; bs[15] = (byte) (s >>> 10); return new String(bs, Charset.forName("UTF-8")); }}.toString();

    /**
     * Lets Jackson read the response JSON into a TreeMap, whose sorted keys computeHmac relies on
     * when verifying.
     */
    private static final TypeReference<TreeMap<String, String>> mapTypeReference = new TypeReference<TreeMap<String, String>>()
    {
    };
    private static final PublicKey publicKey;
    public static final boolean keyLoaded;

    /**
     * Any of the listed failures leaves publicKey null and keyLoaded false instead of failing
     * class initialisation.
     */
    static
    {
        PublicKey key = null;
        try
        {
            key = loadPublicKey();
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException ignored)
        {
        }
        publicKey = key;
        keyLoaded = publicKey != null;
    }

    /**
     * Adds the HMAC entry to the caller's map in place, keyed by hashKey.
     */
    private static void signRequest(final Map<String, String> requestData) throws NoSuchAlgorithmException, InvalidKeyException
    {
        final String hash = computeHmac(requestData, secretPartA + secretPartB);
        requestData.put(hashKey, hash);
    }

    /**
     * Recomputes the HMAC over the response body with the session-specific key. Errors setting up
     * the MAC count as a mismatch.
     */
    private static boolean verifyHmac(final String expectedHash, final String sessionId, final Map<String, String> requestData)
    {
        try
        {
            final String actualHash = computeHmac(requestData, secretPartB + secretPartA + sessionId);
            return expectedHash.equals(actualHash);
        }
        catch (InvalidKeyException | NoSuchAlgorithmException e)
        {
            return false;
        }
    }

    /**
     * Checks a Base64 signature over the UTF-8 bytes of data against the loaded public key. Any of
     * the listed failures yields false.
     */
    private static boolean verifySignature(final String signature, final String data)
    {
        try
        {
            final Signature sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(publicKey);
            sig.update(data.getBytes(WebserviceToolkit.UTF_8));
            return sig.verify(WebserviceToolkit.decodeBase64(signature));
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e)
        {
            return false;
        }

    }

    private static String generateSessionId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Skips the hash and signature entries and joins every other key directly with its value, with
     * no separator. For example {a=1, b=2} gives "a1b2", and a null value appends "null". The MAC
     * result is returned as a Base64 string.
     */
    private static String computeHmac(final Map<String, String> requestData, final String key) throws InvalidKeyException, NoSuchAlgorithmException
    {
        final StringBuilder builder = new StringBuilder();
        for (String k : requestData.keySet())
        {
            if (!k.equals(hashKey) && !k.equals(signatureKey))
            {
                builder.append(k);
                builder.append(requestData.get(k));
            }
        }
        final Mac mac = Mac.getInstance(macAlgorithm);
        final SecretKeySpec sks = new SecretKeySpec(key.getBytes(WebserviceToolkit.UTF_8), macAlgorithm);
        mac.init(sks);
        final byte[] computed = mac.doFinal(builder.toString().getBytes(WebserviceToolkit.UTF_8));
        return new String(WebserviceToolkit.encodeBase64(computed), WebserviceToolkit.UTF_8);
    }

    /**
     * Example: a SocketTimeoutException with message "Read timed out" gives
     * "SocketTimeoutException | Read timed out". Without a message, only the class name is
     * returned.
     */
    private static String describeException(Exception e)
    {
        return e.getClass().getSimpleName() + (e.getMessage() != null ? " | " + e.getMessage() : "");
    }

    /**
     * The resource bytes are read in full and parsed as an X.509-encoded public key.
     */
    private static PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Toolkit.getContent(SubscriptionSigner.class.getResource(publicKeyResource).openConnection()));
        return KeyFactory.getInstance(keyAlgorithm).generatePublic(x509KeySpec);
    }

    /**
     * Checks if the public key was loaded
     *
     * @return {@code true} if the public key could be loaded, {@code false} otherwise
     */
    public static boolean isKeyLoaded()
    {
        return publicKey != null;
    }

    /**
     * Bound to one URL, with its own ObjectMapper for writing requests and reading responses.
     */
    public static class SubscriptionHttpClient
    {
        private static final String contentTypeHeader = "Content-type";
        private static final String jsonMimeType = "application/json";

        private final URL url;
        private final ObjectMapper mapper;

        public SubscriptionHttpClient(final URL url)
        {
            this.url = url;
            this.mapper = new ObjectMapper();
        }

        /**
         * Adds a fresh session id and the HMAC to the caller's map, posts it as JSON and parses
         * the JSON reply. Returns null only if the HMAC cannot be computed. Otherwise it returns a
         * response whose status stays -1 when no HTTP status was obtained.
         */
        public SubscriptionResponse send(final Map<String, String> requestData)
        {
            final String sessionId = generateSessionId();
            SubscriptionResponse subscriptionResponse = new SubscriptionResponse(sessionId);

            // Stays -1 when no status is read; fetchExpiration treats any negative value as an
            // unreachable server.
            int statusCode = -1;
            final HttpURLConnection connection;
            try
            {
                connection = (HttpURLConnection) url.openConnection();
            }
            catch (IOException e)
            {
                subscriptionResponse.setErrorMessage(describeException(e));
                return subscriptionResponse;
            }
            connection.setRequestProperty(contentTypeHeader, jsonMimeType);
            connection.setDoOutput(true);
            // Inserted before signing so the HMAC covers it. The same id is kept in
            // subscriptionResponse to verify the reply.
            requestData.put(sessionIdKey, sessionId);
            try
            {
                signRequest(requestData);
                this.mapper.writeValue(connection.getOutputStream(), requestData);
                statusCode = connection.getResponseCode();
                final Map<String, String> responseBody = this.mapper.readValue(new String(Toolkit.getContent(connection), WebserviceToolkit.UTF_8), mapTypeReference);
                subscriptionResponse.setBody(responseBody);
                return subscriptionResponse;
            }
            catch (IOException e)
            {
                // The status is read again after a failure. If it is positive and an error stream
                // exists, the server's error body becomes the message; otherwise the exception
                // description does.
                try
                {
                    // the status code of the failed request may still be available
                    statusCode = connection.getResponseCode();
                }
                catch (IOException ignored)
                {
                }
                if (statusCode > 0 && connection.getErrorStream() != null)
                {
                    try
                    {
                        subscriptionResponse.setErrorMessage(new String(Toolkit.getContent(connection.getErrorStream()), WebserviceToolkit.UTF_8));
                    }
                    catch (IOException e1)
                    {
                        subscriptionResponse.setErrorMessage(describeException(e));
                    }
                }
                else
                {
                    subscriptionResponse.setErrorMessage(describeException(e));
                }
            }
            catch (InvalidKeyException | NoSuchAlgorithmException e)
            {
                // The finally block still runs, but it only updates the response object that is
                // dropped here.
                return null;
            }
            finally
            {
                // Runs on every exit, including the successful return, so the response always
                // carries the last status read.
                subscriptionResponse.setStatusCode(statusCode);
            }
            return subscriptionResponse;
        }
    }

    public static class InvalidResponseException extends Exception
    {
    }

    /**
     * Holds the session id of the request that produced it. body stays null unless the reply
     * parsed as JSON.
     */
    public static class SubscriptionResponse
    {
        private final String sessionId;
        private int statusCode = -1;
        private Map<String, String> body;
        private String errorMessage;

        SubscriptionResponse(final String sessionId)
        {
            this.sessionId = sessionId;
        }

        public void setStatusCode(final int statusCode)
        {
            this.statusCode = statusCode;
        }

        public int getStatusCode()
        {
            return this.statusCode;
        }

        public void setBody(final Map<String, String> body)
        {
            this.body = body;
        }

        public Map<String, String> getBody()
        {
            return this.body;
        }

        public String getErrorMessage()
        {
            return this.errorMessage;
        }

        public void setErrorMessage(final String errorMessage)
        {
            this.errorMessage = errorMessage;
        }

        /**
         * Both checks must pass. The body's HMAC entry must equal the one recomputed from the
         * other entries, and the signature entry must verify over that HMAC string. A null body is
         * never valid.
         */
        public boolean isSignatureValid()
        {
            if (body != null)
            {
                return verifyHmac(body.get(hashKey), sessionId, body)
                    && verifySignature(body.get(signatureKey), body.get(hashKey));
            }
            return false;
        }

        /**
         * Reads the expiration entry as epoch milliseconds, so "5000" gives a Date 5 s after the
         * epoch. A null body, a missing entry or a non-numeric value all end in
         * InvalidResponseException.
         */
        public Date getExpiration() throws InvalidResponseException
        {
            try
            {
                if (getBody() != null)
                {
                    return new Date(Long.parseLong(getBody().get(expirationKey)));
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            throw new InvalidResponseException();
        }
    }
}
