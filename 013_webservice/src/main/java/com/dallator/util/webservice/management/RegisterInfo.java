package com.dallator.util.webservice.management;

import com.dallator.util.webservice.utils.Obfuscation;

import java.net.URL;

/**
 * Container to register service with management UI.
 *
 */
@Obfuscation(exclude = true)
public class RegisterInfo {
    
    private final String token;
    private final String id;
    private final String url;
    private final String applicationId;
    private final String serverName;
    
    /**
     * The URL is stored as its external form, so a null url throws here rather than on a later
     * getter call.
     */
    public RegisterInfo(final String id, final String applicationId, final String serverName, final URL url, final String token) {
        this.id = id;
        this.applicationId = applicationId;
        this.serverName = serverName;
        // Only the string form is kept, which keeps the container plain for serialization.
        this.url = url.toExternalForm();
        this.token = token;
    }

    /**
     * Getter for property 'url'.
     *
     * @return Value for property 'url'.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Getter for property 'token'.
     *
     * @return Value for property 'token'.
     */
    public String getToken() {
        return token;
    }

    /**
     * Getter for property 'id'.
     *
     * @return Value for property 'id'.
     */
    public String getId() {
        return id;
    }

    /**
     * Getter for property 'applicationId'.
     *
     * @return Value for property 'applicationId'.
     */
    public String getApplicationId() {
        return applicationId;
    }

    public String getServerName() {
        return serverName;
    }

}
