/*
 * Decides whether a ProductInfo matches by numeric id or by name, using sets parsed from
 * Base64-encoded, semicolon-separated lists.
 */
package com.dallator.util2;

import com.dallator.licensing.ProductInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ProductFilter {

  private final Set<Integer> ids;
  private final Set<String> names;

  public ProductFilter(Set<Integer> ids, Set<String> names) {
    this.ids = ids;
    this.names = names;
  }

  public boolean matches(ProductInfo productInfo) {
    // A null set is skipped, and because && binds tighter than ||, either an id hit or a name hit
    // is enough to match.
    return ids != null && ids.contains(productInfo.getId()) || names != null && names.contains(productInfo.getName());
  }

  /**
   * Decodes the Base64 text as UTF-8, splits it on ';', trims each part and drops empty ones, so
   * the text "1; 2;;2" gives {1, 2}. A non-numeric part throws NumberFormatException, and null or
   * empty input returns null.
   */
  public static Set<Integer> parseIds(String str) {
    return str != null && str.length() > 0
        ? Collections.unmodifiableSet(Stream.of(decodeBase64(str).split(";")).map(String::trim).filter(p -> !p.isEmpty()).map(Integer::parseInt).collect(Collectors.toSet()))
        : null;
  }

  public static Set<String> parseNames(String str) {
    return str != null && str.length() > 0
        ? Collections.unmodifiableSet(Stream.of(decodeBase64(str).split(";")).map(String::trim).filter(p -> !p.isEmpty()).collect(Collectors.toSet()))
        : null;
  }

  private static String decodeBase64(String base64) {
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
  }

}
