package com.dallator.security;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Represents the result of (host) name resolution. Resolves once and keeps the {@link InetAddress} of the resolution.
 */
public final class ResolvedHost {
  private final InetAddress address;
  private final String host;
  private final byte[] addressBytes;

  private ResolvedHost(InetAddress address, String host) {
    super();
    this.address =
      address;
    this.host =
      host;
    this.addressBytes =
      normalizeAddressBytes(address);
  }

  /**
   * Resolves all <tt>InetAddress</tt>es the given host can be. Uses {@link InetAddress#getAllByName(String)} underneath. Therefore, it <b>will trigger
   * DNS resolution.</b>
   * 
   * @param host
   *          Host name to resolve (any value that an <tt>URL</tt> could have).
   * @return Array of resolved <tt>InetAddress</tt>es.
   * 
   * @throws SecurityException
   *           If the security manager prevents the address resolution.
   * @throws java.net.UnknownHostException
   *           If the host cannot be resolved to any address.
   * @see InetAddress#getAllByName(String)
   */
  public static ResolvedHost[ ] resolveAll(String host) throws UnknownHostException {
    final InetAddress[ ] all =
      InetAddress.getAllByName(host);
    final ResolvedHost[ ] rhs =
      new ResolvedHost[all.length];

    for (int i =
      0; i < all.length; i++) {
      rhs[i] =
        new ResolvedHost(all[i], host);
    }

    return rhs;
  }

  /**
   * @return String representation of the IP address, see {@link InetAddress#getHostAddress()}.
   */
  public String getHostAddress() {
    return address.getHostAddress();
  }

  /**
   * @return Returns the host name.
   */
  public String getHost() {
    return host;
  }

  /**
   * {@inheritDoc}
   * */
  @Override
  public String toString() {
    return getHostAddress();
  }

  /**
   * @return True if the address is a site-local or private network address, including carrier-grade NAT and IPv6
   *         unique local addresses, see {@link InetAddress#isSiteLocalAddress()}.
   */
  public boolean isPrivate() {
    return address.isSiteLocalAddress()
      || isInSubnet(10, 0, 0, 0, 8)
      || isInSubnet(172, 16, 0, 0, 12)
      || isInSubnet(192, 168, 0, 0, 16)
      || isInSubnet(100, 64, 0, 0, 10)
      || isInIpv6Subnet(0xFC00, 0, 7);
  }

  /**
   * @return True if the address is link-local type.
   */
  public boolean isLinkLocal() {
    return address.isLinkLocalAddress() || isInSubnet(169, 254, 0, 0, 16);
  }

  /**
   * @return True if the address is for a local host or if it is a loop back address , see {@link InetAddress#isLoopbackAddress()} and {@link InetAddress#isAnyLocalAddress()}<br>
   *         Includes IPv6 <tt>::1</tt>.
   */
  public boolean isLocal() {
    return address.isLoopbackAddress() || address.isAnyLocalAddress() || isInSubnet(127, 0, 0, 0, 8);
  }

  /**
   * @return Returns <tt>true</tt> for all non-reserved endpoints that do not belong to the private or local pools.
   */
  public boolean isPublic() {
    return !isLocal()
      && !isPrivate()
      && !isLinkLocal()
      && !isReserved()
      && !isCloudMetadata();
  }

  /**
   * Checks for endpoints that must never be fetched.
   * 
   * @return Whether this endpoint represents a reserved address.
   */
  public boolean isReserved() {
    return address.isMulticastAddress()
      || isInSubnet(0, 0, 0, 0, 8)
      || isInSubnet(224, 0, 0, 0, 4)
      || isInSubnet(240, 0, 0, 0, 4)
      || isInSubnet(192, 0, 0, 0, 24)
      || isInSubnet(192, 0, 2, 0, 24)
      || isInSubnet(198, 51, 100, 0, 24)
      || isInSubnet(203, 0, 113, 0, 24)
      || isInIpv6Subnet(0x2001, 0xDB8, 32);
  }

  /**
   * Checks for metadata endpoints of major cloud environments.
   * 
   * @return Whether this endpoint is a cloud metadata endpoint.
   */
  public boolean isCloudMetadata() {
    return isInSubnet(169, 254, 169, 254, 32)
      || isInSubnet(169, 254, 170, 0, 24)
      || isInSubnet(100, 100, 100, 200, 32)
      || isInIpv6Subnet(0xFD00, 0xEC2, 32);
  }

  private boolean isInSubnet(int o1, int o2, int o3, int o4, int bits) {
    if (addressBytes.length != 4) {
      return false;
    }

    long address =
      ((long)toUnsigned(addressBytes[0]) << 24)
        | ((long)toUnsigned(addressBytes[1]) << 16)
        | ((long)toUnsigned(addressBytes[2]) << 8)
        | toUnsigned(addressBytes[3]);
    long subnet =
      ((long)o1 << 24)
        | ((long)o2 << 16)
        | ((long)o3 << 8)
        | (long)o4;
    long mask =
      bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;

    return (address & mask) == (subnet & mask);
  }

  // Compares only the first 32 bits of an IPv6 address.
  private boolean isInIpv6Subnet(int p0, int p1, int bits) {
    if (addressBytes.length != 16) {
      return false;
    }

    long address =
      ((long)toUnsigned(addressBytes[0]) << 24)
        | ((long)toUnsigned(addressBytes[1]) << 16)
        | ((long)toUnsigned(addressBytes[2]) << 8)
        | toUnsigned(addressBytes[3]);
    long subnet =
      ((long)p0 << 16)
        | (long)p1;
    long mask =
      bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;

    return (address & mask) == (subnet & mask);
  }

  private static int toUnsigned(byte value) {
    return value & 0xFF;
  }

  // Converts IPv4-mapped IPv6 addresses to plain IPv4 bytes.
  private static byte[] normalizeAddressBytes(InetAddress address) {
    byte[] addressBytes =
      address.getAddress();
    if (addressBytes.length != 16) {
      return addressBytes;
    }

    for (int i =
      0; i < 10; i++) {
      if (addressBytes[i] != 0) {
        return addressBytes;
      }
    }

    if (toUnsigned(addressBytes[10]) == 0xFF && toUnsigned(addressBytes[11]) == 0xFF) {
      return new byte[ ] { addressBytes[12], addressBytes[13], addressBytes[14], addressBytes[15] };
    }

    return addressBytes;
  }

}
