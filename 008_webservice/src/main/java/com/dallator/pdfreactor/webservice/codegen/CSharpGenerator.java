/*
 * Writes Configuration.cs: a C# namespace holding an XML-serializable Configuration class,
 * followed by enums and complex types as sibling declarations. writeFileHeader opens the namespace
 * and the class, and beginClass sets inClass. The base property pass then writes one property per
 * model method, and endClass closes the class and clears inClass. The enum and complex-type passes
 * follow before the footer closes the namespace. Because inClass is true only during the class
 * body, only Configuration's own properties get ShouldSerialize methods and nullable "?" types.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.cli.DotNetClientGenerator;
import com.dallator.util.StringToolkit;

import java.util.Arrays;

public class CSharpGenerator extends ApiGenerator {
  private final static String csharpNamespaceOpen = "namespace DallaTor.PDFreactor.Webservice.Client {\n";

  /**
   * True only between beginClass and endClass; writeProperty and isNullableType read it.
   */
  private boolean inClass = false;

  @Override
  protected void writeFileHeader() {
    output.append("using System.Xml.Serialization;\n");
    output.append("using System.Collections.Generic;\n");
    output.append("using System.ComponentModel;\n");
    output.append("\n");
    output.append(csharpNamespaceOpen);
    output.append("[XmlRoot(\"configuration\")]\n");
    output.append("public class Configuration {\n");
    output.append("\n");
  }

  @Override
  protected void writeFileFooter() {
    output.append("}\n");
  }

	@Override
	protected void beginClass() {
		inClass = true;
	}

	@Override
  protected void endClass() {
    output.append("}\n");

		inClass = false;
  }

  /**
   * Writes members separated by commas. For string-valued enums, each member carries a Description
   * attribute holding its value, and a GetValue extension method reads that attribute back through
   * reflection. Members A and B of enum E give "public enum E {\nA,\nB\n}".
   */
  @Override
  protected void writeEnum(ApiEnum apiEnum) {
    // enum X {
    output.append("public enum ");
    output.append(csharpIdentifier(apiEnum.getName()));
    output.append(" {\n");

    // Member definitions
    int i = 0;
    for (ApiEnum.ApiEnumMember member : apiEnum.getMembers().values()) {
      // Separate members by commas
      if (i++ > 0) {
        output.append(",\n");
      }
      if (apiEnum.hasStringValue()) {
        output.append("[Description(\"");
        output.append(member.getValue());
        output.append("\")]\n");
      }
      output.append(member.getName());
    }
    // }
    output.append("\n}\n");

    if (apiEnum.hasStringValue()) {
      output.append("public static class ");
      output.append(csharpIdentifier(apiEnum.getName()));
      output.append("Extension {\n");
      output.append("public static string GetValue (this ");
      output.append(csharpIdentifier(apiEnum.getName()));
      output.append(" value) {\n");
      output.append("DescriptionAttribute[] attribute = (DescriptionAttribute[])");
      output.append("value.GetType().GetField(value.ToString())");
      output.append(".GetCustomAttributes(typeof(DescriptionAttribute), false);\n");
      output.append("return attribute[0].Description;\n");
      output.append("}\n");
      output.append("}\n");
    }
  }

  /**
   * Skips unnamed types and those of the Java API. The no-argument constructor sets each default:
   * a String default on a non-String property becomes a member of the property's type, so property
   * p of type Align with default "LEFT" gives "P = Align.LEFT;". A String default is quoted, and
   * any other value is written as it prints.
   */
  @Override
  protected void writeComplexType(ComplexType complexType) {
    if (complexType.getType() == null || complexType.getType().length() == 0
        || complexType.getApi() == Api.JAVA) {
      return;
    }

		output.append("\n");
		output.append("public class ");
		output.append(complexType.getType());
		output.append(" {\n");

    output.append("\n");
    output.append("public ");
    output.append(complexType.getType());
    output.append("() {\n");
    for (ApiParameter property : complexType.getProperties()) {
      if (property.getDefaultValue() != null) {
        output.append("    ");
        output.append(StringToolkit.capitalize(property.getName()));
        output.append(" = ");
        if (property.getDefaultValue() instanceof String &&
            !property.getType().equals(String.class.getSimpleName())) {
          output.append(property.getSimpleTypeName());
          output.append(".");
          output.append(property.getDefaultValue());
        } else if (property.getDefaultValue() instanceof String) {
          output.append("\"");
          output.append(property.getDefaultValue());
          output.append("\"");
        } else {
          output.append(property.getDefaultValue());
        }
        output.append(";\n");
      }
    }
    output.append("}\n");

		// The multi-argument constructors take the first getParameterCount() properties in list
		// order; every one except KeyValuePair's first constructor is marked obsolete.
		if (complexType.getConstructorParams() != null) {
			if (!complexType.getType().equals(Configuration.KeyValuePair.class.getSimpleName())) {
				output.append("[System.ObsoleteAttribute(" +
						"\"Multi-argument constructors are obsolte. Use the no-argument constructor instead.\"" +
				")]\n");
			}
			output.append("public ");
			output.append(complexType.getType());
			output.append("(");

			for (int i = 0; i < complexType.getParameterCount(); ++i) {
				ApiParameter parameter = complexType.getProperties().get(i);
				if (i > 0) {
					output.append(", ");
				}
				// Uses the first of the parameter's type names, while the overload below uses
				// getTypeName().
				writeCSharpType(parameter.getTypeNames()[0]);
				output.append(" ");
				output.append(parameter.getName());
			}

			output.append(") {\n");

      for (int i = 0; i < complexType.getParameterCount(); ++i) {
        ApiParameter parameter = complexType.getProperties().get(i);

        output.append("    ");
        output.append(StringToolkit.capitalize(parameter.getName()));
        output.append(" = ");
        output.append(parameter.getName());
        output.append(";\n");
      }
      output.append("}\n");

      // The extra overload assigns string-valued enum arguments through GetValue(), so the
      // property receives the enum's string value.
      if (complexType.hasOverloadedParameters()) {
        output.append("[System.ObsoleteAttribute(" +
            "\"Multi-argument constructors are obsolte. Use an object initializer instead.\"" +
            ")]\n");
        output.append("public ");
        output.append(complexType.getType());
        output.append("(");

        for (int i = 0; i < complexType.getParameterCount(); ++i) {
          ApiParameter parameter = complexType.getProperties().get(i);

          if (i > 0) {
            output.append(", ");
          }
          writeCSharpType(parameter.getTypeName());
          output.append(" ");
          output.append(parameter.getName());
        }

        output.append(") {\n");

        for (int i = 0; i < complexType.getParameterCount(); ++i) {
          ApiParameter parameter = complexType.getProperties().get(i);

          output.append(StringToolkit.capitalize(parameter.getName()));
          output.append(" = ");
          output.append(parameter.getName());
          if (parameter.isEnum() && parameter.getEnum().hasStringValue()) {
            output.append(".GetValue()");
          }
          output.append("; \n");
        }

        output.append("}\n");
      }
    }
    // Written after endClass, so these properties get neither ShouldSerialize methods nor "?".
    for (ApiParameter property : complexType.getProperties()) {
      addProperty(property.getName(), property.getTypeNames(), property.getDefaultValue());
    }

		output.append("}\n");
	}

	/**
	 * Skips internal names. A repeatable property becomes an initialized List with one trailing
	 * "[]" removed (byte[] is kept as the element type), so "java.lang.String[]" gives "public
	 * List<string> X = new List<string>();". Anything else becomes an auto-property, with
	 * "document" typed as object. Inside the class, a non-required Integer named x gives "public
	 * int? X { get; set; }".
	 */
	@Override
  protected void writeProperty(String name, String[] typeNames, Object defaultValue, boolean repeatable, boolean required, String... typeParameters) {
		if (internalNames.contains(name)) {
			return;
		}
		String typeName = typeNames[0];
		output.append("[XmlElement(\"");
    output.append(name);
    output.append("\")]\n");
		output.append("public ");

    if (repeatable) {
			output.append("List<");
      String type = typeName;
      if (typeName.endsWith("[]") && !"byte[]".equals(typeName)) {
        type = typeName.substring(0, typeName.lastIndexOf("["));
      }
			writeCSharpType(type);
			output.append(">");
		} else {
      if (name.equals(documentName)) {
        output.append("object");
      } else {
        writeCSharpType(typeName);
      }
      if (name.equalsIgnoreCase("pageOrder")) {
        System.out.println(Arrays.toString(typeNames));
        System.out.println("PageOrder type: " + typeName);
      }

			if (repeatable) {
				output.append("[]");
			}
		}

    if (!required && !repeatable && isNullableType(stripPackagePrefix(typeName))) {
      output.append("?");
    }

    output.append(" ");
		output.append(StringToolkit.capitalize(name));

		if (repeatable) {
			output.append(" = new List<");
      String type = typeName;
      if (typeName.endsWith("[]") && !"byte[]".equals(typeName)) {
        type = typeName.substring(0, typeName.lastIndexOf("["));
      }
			writeCSharpType(type);
			output.append(">();");
		} else {
			output.append(" { get; set; } ");
		}

		output.append("\n");

		// XmlSerializer calls a public ShouldSerializeX method to decide whether to write element
		// X, so unset values are omitted: lists when empty, nullable values without a value,
		// others when null; the attributes hide the helper from designers and code completion.
		if (inClass) {
			output.append("[Browsable(false), EditorBrowsable(EditorBrowsableState.Never)]\n");
			output.append("public bool ShouldSerialize");
			output.append(StringToolkit.capitalize(name));
			output.append("() {\n");
			output.append("return ");
			output.append(StringToolkit.capitalize(name));
			if (repeatable) {
				output.append(".Count != 0;\n");
			} else {
        if (!required && isNullableType(typeName) && inClass) {
          output.append(".HasValue;\n");
        } else {
          output.append(" != null;\n");
        }
			}
			output.append("}\n\n");
		}
	}

  @Override
  protected String getOutputFileName() {
    return "Configuration.cs";
  }

  @Override
  protected boolean isJavaOnlyIncluded() {
    return false;
  }

  @Override
  protected String getApiName() {
    // License placeholders get the .NET client's name instead of the class-derived name.
    return DotNetClientGenerator.clientName;
  }

  private String csharpIdentifier(final String value) {
    return value;
  }

  /**
   * Names ending in Boolean, String or Integer, optionally followed by "[]", map to the C# keyword
   * types whatever their package; "java.lang.Integer[]" gives "int[]". Any other name only loses
   * the Configuration prefix.
   */
  private void writeCSharpType(String typeName) {
		if (typeName.matches("[\\w\\.]*Boolean")) {
      output.append("bool");
		} else if (typeName.matches("[\\w\\.]*Boolean\\[\\]")) {
      output.append("bool[]");
		} else if (typeName.matches("[\\w\\.]*String")) {
      output.append("string");
		} else if (typeName.matches("[\\w\\.]*String\\[\\]")) {
      output.append("string[]");
		} else if (typeName.matches("[\\w.]*Integer")) {
      output.append("int");
		} else if (typeName.matches("[\\w.]*Integer\\[\\]")) {
      output.append("int[]");
		} else {
      output.append(stripPackagePrefix(typeName));
		}
  }

  /**
   * True for Integer, Boolean and model enum names, but only inside the Configuration class; this
   * gates both the "?" suffix and the HasValue check.
   */
  private boolean isNullableType(final String typeName) {
    if ((typeName.matches("[\\w.]*Integer") || typeName.matches("[\\w.]*Boolean") ||
        apiType.getEnumMap().containsKey(typeName)) && inClass) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Header, line prefix and footer wrap the license lines in a C# block comment.
   */
  @Override
  protected String getHeader() {
    return "/*";
  }

  @Override
  protected String getLinePrefix() { return " * "; }

  @Override
  protected String getFooter() {
    return " */";
  }
}
