package com.dallator.xml.core.util;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.CssValueExt;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.util.LinkedHashMap;

/**
 * Resolves context color functions by delegating to the resolvers
 * registered for the context name given as the function parameter.
 */
public class ContextColorResolver implements ColorResolver {
  private LinkedHashMap<String, ColorResolver> resolvers;

  /**
   * Registers a resolver for the requested color context.
   *
   * @param contextColorSpace the name of the context
   * @param resolver the resolver to delegate lookups to for the provided context;
   * ignored if {@code null}
   */
  public void register(String contextColorSpace, ColorResolver resolver) {
    if (resolver != null) {
      if (resolvers == null) {
        resolvers = new LinkedHashMap<>();
      }
      // A second registration under the same name replaces the first.
      resolvers.put(contextColorSpace, resolver);
    }
  }

  public void unregister(String contextColorSpace) {
    if (resolvers != null) {
      resolvers.remove(contextColorSpace);
    }
  }

  @Override
  public Color resolveColor(CssValueExt color, LayoutBox box) {

    // With no resolvers, color is not inspected and may be null; null means it was not resolved
    // here.
    if (resolvers == null || resolvers.isEmpty()) {
      return null; // not our job...
    }

    // Only the context-color function is handled; its parameter must be a string naming a
    // registered context, otherwise the result is null.
    if (color.isFunction(CssFunction.RO_CONTEXTCOLOR)) {
      CssValueExt context = color.getFunctionParams();
      String type = context.isString() ? context.getStringValue() : null;

      if (type != null) {
        Object resolver = resolvers.get(type);
        if (resolver != null) {
          return ((ColorResolver) resolver).resolveColor(color, box);
        }
      }
    }
    return null;
  }
}
