/*
 * Pairs a matcher, a FormatBase that selects what to look for, with an optional value rule, a
 * FormatMapper. The static factories build common combinations from node names, attributes, text
 * properties or CSS classes. The factories that take a second name wrap a second matcher in a
 * ConditionalMapper. forPatternAnyValue and forTextAny use the shared FormatMapper.instance.
 */
package com.dallator.edf.format;

public class FormatRule
{
  private FormatBase matcher;
  /**
   * Stays null when the rule is built by the one-argument constructor or the factories that take
   * no value rule.
   */
  private FormatMapper valueRule;

  public FormatRule()
  {
  }

  public FormatRule(FormatBase newMatcher)
  {
    matcher = newMatcher;
  }

  public FormatRule(FormatBase newMatcher, FormatMapper newValueRule)
  {
    matcher = newMatcher;
    valueRule = newValueRule;
  }

  public void setMatcher(FormatBase newMatcher)
  {
    matcher = newMatcher;
  }

  public FormatBase getMatcher()
  {
    return matcher;
  }

  public void setValueRule(FormatMapper newValueRule)
  {
    valueRule = newValueRule;
  }

  public FormatMapper getValueRule()
  {
    return valueRule;
  }

  public static FormatRule forName(String name)
  {
    return new FormatRule(new NodeNameMatcher(name));
  }

  public static FormatRule forNames(String[] names)
  {
    return new FormatRule(new NodeNameMatcher(names));
  }

  public static FormatRule forNamesWithValue(String[] names, String value)
  {
    // The value rule wraps only the first selection of a matcher built from the given value,
    // obtained through selectFirst.
    return new FormatRule(new NodeNameMatcher(names), new ConditionalMapper(new NodeNameMatcher(value).selectFirst()));
  }

  public static FormatRule forPattern(String valueName)
  {
    return new FormatRule(new AttributeFormat(valueName));
  }

  public static FormatRule forPatternWithValue(String valueName, String matchName)
  {
    return new FormatRule(new AttributeFormat(valueName), new ConditionalMapper(new AttributeFormat(matchName)));
  }

  public static FormatRule forPair(String valueName, String valueText)
  {
    return new FormatRule(new AttributeFormat(valueName, valueText));
  }

  public static FormatRule forPairWithNames(String valueName, String valueText, String[] names)
  {
    return new FormatRule(new AttributeFormat(valueName, valueText, names));
  }


  public static FormatRule forPatternAnyValue(String valueName)
  {
    return new FormatRule(new AttributeFormat(valueName), FormatMapper.instance);
  }

  public static FormatRule forText(String propertyName)
  {
    return new FormatRule(new PropertyFormat(propertyName));
  }

  public static FormatRule forTextNames(String propertyName, String[] values, boolean ignoreCase)
  {
    // Builds the same four-argument PropertyFormat as forTextFull, but with null as its first
    // argument.
    return new FormatRule(new PropertyFormat(null, propertyName, values, ignoreCase));
  }

  public static FormatRule forTextValue(String propertyName, String nodeName)
  {
    return new FormatRule(new PropertyFormat(propertyName, nodeName));
  }

  public static FormatRule forTextFull(String propertyName, String formatName, String[] values, boolean ignoreCase)
  {
    return new FormatRule(new PropertyFormat(propertyName, formatName, values, ignoreCase));
  }

  public static FormatRule forTextAny(String nodeName)
  {
    return new FormatRule(new PropertyFormat(nodeName), FormatMapper.instance);
  }

  public static FormatRule forCssName(String cssClassName)
  {
    return new FormatRule(new ClassSelector(cssClassName));
  }

  public static FormatRule forCssPair(String cssClassName, String cssValue)
  {
    return new FormatRule(new ClassSelector(cssClassName, cssValue));
  }
}
