package com.dallator.css.dom.declarations;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.support.InitialValues2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class for gathering statistics about calculated values. Statistics are only collected for the kinds contained in
 * the enabled set.
 */
public class ValueStatistics {
  private static enum StatKind {
    NUM_CREATED_VALUES, NUM_CREATED_TOP_LEVEL_VALUES, SIZE_COMPUTED_STYLE_DECLARATION, CSS_COMPUTED_VALUES, NUM_GET_AND_SET_PROPERTIES, NUM_CONTAINER_TYPES;
  }

  /**
   * Must stay above the flags below, which read it during class initialisation. While it is empty,
   * enabled and every flag are false and each recording method does nothing; add kinds here to
   * collect data.
   */
  private static final EnumSet<StatKind> enabledStats = EnumSet.noneOf(StatKind.class);
  public static final boolean enabled = !enabledStats.isEmpty();
  private static final boolean countValues = enabledStats.contains(StatKind.NUM_CREATED_VALUES);
  private static final boolean trackDeclarationSizes = enabledStats.contains(StatKind.SIZE_COMPUTED_STYLE_DECLARATION);
  private static final boolean trackCssText = enabledStats.contains(StatKind.CSS_COMPUTED_VALUES);
  private static final boolean trackPropertyAccess = enabledStats.contains(StatKind.NUM_GET_AND_SET_PROPERTIES);
  private static final boolean trackTopLevelValues = enabledStats.contains(StatKind.NUM_CREATED_TOP_LEVEL_VALUES);
  private static final boolean trackContainerTypes = enabledStats.contains(StatKind.NUM_CONTAINER_TYPES);
  private static int maxSamples = 50;

  /**
   * Singleton instance.
   */
  public static final ValueStatistics INSTANCE = new ValueStatistics();


  private static class StatEntry {
    /**
     * Atomic counters and concurrent maps allow recording from several threads without locking.
     */
    public final AtomicInteger count = new AtomicInteger();
    public final ConcurrentHashMap<String, AtomicInteger> cssTextCounts = new ConcurrentHashMap<>();
  }

  /**
   * Counts for "in-depth" CssValue impl (ComputedValue).
   */
  private final Map<String, StatEntry> valueStatsByClass = new ConcurrentHashMap<>();
  /**
   * Length counts for {@link CascadedStyle} instances
   */
  private final Map<Integer, AtomicInteger> lengthCounts = new ConcurrentHashMap<>();
  /**
   * length counts for range containers
   */
  private final Map<Integer, AtomicInteger> rangeLengthCounts = new ConcurrentHashMap<>();
  /**
   * Counts by type.
   */
  private final Map<String, AtomicInteger> rangeCounts = new ConcurrentHashMap<>();
  /**
   * Property get/set counts.
   */
  private final Map<CssProperty, AtomicInteger> propertyCounts = new ConcurrentHashMap<>();

  private final Map<CssProperty, AtomicInteger> propertyValueCounts = new ConcurrentHashMap<>();

  private final Map<CssProperty, AtomicInteger> defaultValueCounts = new ConcurrentHashMap<>();


  private final Map<CssProperty, AtomicInteger> propertyHitCounts = new ConcurrentHashMap<>();

  /** counts by value object identity, for top-level values */
  private final Map<ComputedValue, AtomicInteger> valueIdentityCounts = Collections.synchronizedMap(new IdentityHashMap<>());



  /**
   * Clear statistics.
   */
  public void reset() {
    valueStatsByClass.clear();
    lengthCounts.clear();
    rangeLengthCounts.clear();
    propertyCounts.clear();
    propertyValueCounts.clear();
  }

  /**
   * Record creation of a ComputedValue.
   * @param value the created value
   */
  public void recordCreatedValue(ComputedValue value) {
    // One entry per simple class name is shared by the count and the CSS text tally.
    StatEntry entry = null;
    if (countValues) {
      if (entry == null) {
        entry = valueStatsByClass.computeIfAbsent(value.getClass().getSimpleName(), (key) -> new StatEntry());
      }
      entry.count.incrementAndGet();
    }
    if (trackCssText) {
      if (entry == null) {
        entry = valueStatsByClass.computeIfAbsent(value.getClass().getSimpleName(), (key) -> new StatEntry());
      }
      // Tallies identical CSS texts per class; this calls getCssText on every recorded value.
      entry.cssTextCounts.computeIfAbsent(value.getCssText(), (key) -> new AtomicInteger()).incrementAndGet();
    }
  }

  /**
   * Track the creation of a new {@link CascadedStyle} instance.
   * @param cascadedStyle the just created style instance
   */
  public void recordDeclarationLength(CascadedStyle cascadedStyle) {
    if (trackDeclarationSizes) {
      lengthCounts.computeIfAbsent(cascadedStyle.getLength(), i -> new AtomicInteger()).incrementAndGet();
    }
 }

  /**
   * Tracks the creation of a new range implementation.
   * @param cascadedStyle the created range implementation
   */
  public void recordRange(CascadedStyle cascadedStyle) {
    if (trackDeclarationSizes) {
      rangeLengthCounts.computeIfAbsent(cascadedStyle.getLength(), i -> new AtomicInteger()).incrementAndGet();
    }
    if (trackContainerTypes) {
      // The key combines storage name and length, for example "name / 3".
      rangeCounts.computeIfAbsent(cascadedStyle.storageName() + " / " + cascadedStyle.getLength(), s -> new AtomicInteger()).incrementAndGet();
    }
  }

  /**
   * Track that a property was accessed (set or get).
   * @param property the property that was accessed.
   */
  public void recordPropertyAccess(CssProperty property) {
    if (trackPropertyAccess) {
      propertyCounts.computeIfAbsent(property, p -> new AtomicInteger()).incrementAndGet();
    }
  }

  /**
   * Track the value set on a property.
   * @param property the property to set to value.
   * @param value the value that was set
   */
  public void recordPropertyValue(CssProperty property, CssValueExt value) {
    // A null property is not counted.
    if (trackPropertyAccess && property != null) {
      propertyValueCounts.computeIfAbsent(property, p -> new AtomicInteger()).incrementAndGet();
      // Counts values equal to the property's initial computed value, when that table exists.
      if (value instanceof ComputedValue && InitialValues2.COMPUTED_VALUES != null && Objects.equals(InitialValues2.COMPUTED_VALUES.get(property), value)) {
        defaultValueCounts.computeIfAbsent(property, p -> new AtomicInteger()).incrementAndGet();
      }
    }
    // Counts by object identity, so equal but distinct instances are tallied separately. The map
    // is synchronized because IdentityHashMap is not thread-safe.
    if (trackTopLevelValues && value instanceof ComputedValue) {
      valueIdentityCounts.computeIfAbsent((ComputedValue) value, v -> new AtomicInteger()).incrementAndGet();
    }
  }




}
