package com.dallator.util.url.client;

import com.dallator.util.TextUtils;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;

/**
 * Wraps the BasicCookieStore to ensure that pre-defined cookies are added to requests for all domains.
 */
public class CrossDomainCookieStore extends BasicCookieStore {
	private static final long serialVersionUID = 8373168699577783010L;
	
	/**
	 * When true, cookies passed to addCookie or addCookies are dropped, so the store holds only
	 * default and cross-domain cookies.
	 */
	private final boolean blockDirectCookies;
	/**
	 * Created together with seededDomains on the first addCrossDomainCookie call; while null, no
	 * host is seeded.
	 */
	private List<Cookie> crossDomainCookies;
	private Set<String> seededDomains;

	public CrossDomainCookieStore(boolean blockDirectCookies) {
		this.blockDirectCookies = blockDirectCookies;
	}
	
	public void addCrossDomainCookie(Cookie cookie) {
		if (crossDomainCookies == null) {
			this.crossDomainCookies = new LinkedList<>();
			this.seededDomains = new HashSet<>();
		}
		this.crossDomainCookies.add(cookie);
	}
	
	public void addDefaultCookie(Cookie cookie) {
		//Directly populate default cookie using parent method
		super.addCookie(cookie);
	}
	
	/**
	 * @param uri the URI of the outgoing request.  If it is a new host, this triggers adding the cross-domain cookies.
	 */
	public void addCrossDomainCookiesForDomain(URI uri) {
		if (crossDomainCookies != null) {
			String domain = normalizeHost(uri);
			if (TextUtils.isNotEmpty(domain)) {
				synchronized (this) {
					// add returns false for a host already seeded, so each host gets the cookies
					// once. Cookies registered later never reach hosts seeded earlier.
					if (seededDomains.add(domain)) {
						for (Cookie cookie: crossDomainCookies) {
							BasicClientCookie newCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
							newCookie.setDomain(domain);
							// Path "/" makes the copy match every path on the host.
							newCookie.setPath("/");
							newCookie.setCreationDate(new Date());
							//Goes to the parent method, bypassing this class's addCookie override
							addDefaultCookie(newCookie);
								
						}
					}
				}
			}
		}
	}
	
	@Override
	public void addCookie(Cookie cookie) {
		//Cookies added directly are ignored while blocking is enabled
		if (!blockDirectCookies) {
			super.addCookie(cookie);
		}
	}
	
	@Override
	public void addCookies(Cookie[] cookies) {
		//Same as above
		if (!blockDirectCookies) {
			super.addCookies(cookies);
		}
	}
	
	private String normalizeHost(URI uri) {
		String host = uri.getHost();
		return host.startsWith("www.") ? host.substring(4) : host;
	}

}
