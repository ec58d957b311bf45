package com.dallator.util.url.client;

import com.dallator.util.TextUtils;
import com.dallator.util.url.connection2.HostCredentials;

import java.util.List;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.SystemDefaultCredentialsProvider;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Extends {@link BasicCredentialsProvider} with configured host credentials, and otherwise
 * defers to the {@link SystemDefaultCredentialsProvider}.
 */
public class ConfiguredCredentialsProvider extends BasicCredentialsProvider {
	
	/**
	 * Consulted only when no configured entry matches the requested scope.
	 */
	private final SystemDefaultCredentialsProvider systemCredentials;

	/**
	 * @param hostCredentials the credentials to register; entries without a password are skipped
	 */
	public ConfiguredCredentialsProvider(List<HostCredentials> hostCredentials) {
		systemCredentials = new SystemDefaultCredentialsProvider();
		for (HostCredentials hostCredential: hostCredentials) {
			//Don't configure lack of credentials
			if (TextUtils.isNotEmpty(hostCredential.getPassword())) {
				// AuthScheme.ANY contributes a null scheme name. A null scheme on the entry would
				// throw here, so every entry with a password needs one.
				setCredentials(
					new AuthScope(
						hostCredential.getHost(),
						hostCredential.getRealm(),
						hostCredential.getPort(),
						hostCredential.getDomain(),
						hostCredential.getScheme().getScheme()
					),
					new UsernamePasswordCredentials(
						hostCredential.getUsername(),
						hostCredential.getPassword().toCharArray()
					)
				);
			}
		}
	}
	
	/**
	 * Configured credentials win over system ones for the same scope.
	 */
	@Override
	public Credentials getCredentials(AuthScope authscope, HttpContext context) {
		//First check credentials that were programmatically created
		Credentials credentials = super.getCredentials(authscope, context);
		if (credentials == null) {
			//Fall back to the system default credentials
			credentials = systemCredentials.getCredentials(authscope, context);
		}
		
		// Null when neither the configured nor the system provider has a match.
		return credentials;
	}

}
