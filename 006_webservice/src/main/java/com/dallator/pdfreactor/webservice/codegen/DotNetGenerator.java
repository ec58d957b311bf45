/*
 * Generates a C# source file, Configuration.cs, holding an XML-serializable Configuration class
 * together with the API's enums and complex types, by filling the hooks that the base generator's
 * run method calls in a fixed order. writeHeader opens a namespace and the Configuration class.
 * Properties written between beginConfiguration and endConfiguration go into that class, and the
 * inConfiguration flag gives them nullable types and ShouldSerialize methods. endConfiguration
 * closes the class, so enums and complex types land beside it inside the namespace. writeClosing
 * then closes the namespace.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.ApiEnum;
import com.dallator.pdfreactor.api.ApiParameter;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.util.StringToolkit;

public class DotNetGenerator extends WebServiceCodeGenerator {

    /**
     * True only between beginConfiguration and endConfiguration. Properties that writeType emits
     * later see false, so they get neither nullable '?' types nor ShouldSerialize methods.
     */
    private boolean inConfiguration = false;

    public DotNetGenerator() {
    }

    /**
     * Leaves both the namespace and the Configuration class open. endConfiguration closes the
     * class and writeClosing closes the namespace, so the three must run in that order.
     */
    @Override
    protected void writeHeader() {
        output.append("using System.Xml.Serialization;\n");
        output.append("using System.Collections.Generic;\n");
        output.append("using System.ComponentModel;");
        output.append("\n");
        output.append(NAMESPACE_HEADER);
        output.append("[XmlRoot(\"configuration\")]\n");
        output.append("public class Configuration {\n");
        output.append("\n");
    }

    /**
     * Closes the namespace opened in writeHeader; the Configuration class was already closed by
     * endConfiguration.
     */
    @Override
    protected void writeClosing()
    {
        output.append("}\n");
    }

    @Override
    protected void beginConfiguration()
    {
        inConfiguration = true;
    }

    /**
     * Closes the Configuration class that writeHeader opened, then clears the flag so later
     * properties are written as plain type members.
     */
    @Override
    protected void endConfiguration()
    {
        output.append("}\n");
        inConfiguration = false;
    }

    /**
     * Joins members with commas by checking a running index, so two members A and B produce
     * "A,\nB" with no trailing comma. For enums with string values, each member also carries a
     * Description attribute holding that string. A static extension class then adds GetValue,
     * which reads the attribute back through reflection.
     */
    @Override
    protected void writeEnum(ApiEnum apiEnum)
    {
        output.append("public enum ");
        output.append(apiEnum.getName());
        output.append(" {\n");

        int index = 0;
        for (ApiEnum.ApiEnumMember entry : apiEnum.getMembers().values())
        {
            if ((index++) > 0)
            {
                output.append(",\n");
            }

            if (apiEnum.hasStringValue())
            {
                output.append("[Description(\"");
                output.append(entry.getValue());
                output.append("\")]\n");
            }

            output.append(entry.getName());
        }

        output.append("\n}\n");

        if (apiEnum.hasStringValue())
        {
            output.append("public static class ");
            output.append(apiEnum.getName());
            output.append("Extension {\n");

            output.append("public static string GetValue (this ");
            output.append(apiEnum.getName());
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
     * Emits a class with three parts: a parameterless constructor that assigns defaults, a
     * constructor taking every parameter by its first type name, and optionally a second
     * constructor taking getTypeName types. The property declarations come last. All of this runs
     * after endConfiguration, so the properties are written outside configuration mode.
     */
    @Override
    protected void writeType(ComplexType type)
    {
        output.append("\n");
        output.append("public class ");
        output.append(type.getType());
        output.append(" {\n");

        output.append("\n");
        output.append("public ");
        output.append(type.getType());
        output.append("() {\n");

        for (ApiParameter parameter : type.getProperties())
        {
            if (parameter.getDefaultValue() != null)
            {
                output.append("    ");
                output.append(StringToolkit.capitalize(parameter.getName()));
                output.append(" = ");

                // A String default on a non-String property names an enum constant, so it is
                // qualified with the simple type name. For example, name "orientation", simple
                // type "Orientation" and default "PORTRAIT" give "Orientation =
                // Orientation.PORTRAIT;". A String default on a String property is quoted, and any
                // other default is appended through its toString, such as true or 5.
                if (parameter.getDefaultValue() instanceof String && !parameter.getType().equals(String.class.getSimpleName()))
                {
                    output.append(parameter.getSimpleTypeName());
                    output.append(".");
                    output.append(parameter.getDefaultValue());
                }
                else if (parameter.getDefaultValue() instanceof String)
                {
                    output.append("\"");
                    output.append(parameter.getDefaultValue());
                    output.append("\"");
                }
                else
                {
                    output.append(parameter.getDefaultValue());
                }

                output.append(";\n");
            }
        }

        output.append("}\n");

        output.append("public ");
        output.append(type.getType());
        output.append("(");

        for (int i = 0; i < type.getParameterCount(); i++)
        {
            ApiParameter parameter = type.getProperties().get(i);

            if (i > 0)
            {
                output.append(", ");
            }

            writeCSharpType(parameter.getTypeNames()[0]);
            output.append(" ");
            output.append(parameter.getName());
        }

        output.append(") {\n");

        for (int i = 0; i < type.getParameterCount(); i++)
        {
            ApiParameter parameter = type.getProperties().get(i);
            output.append("    ");
            output.append(StringToolkit.capitalize(parameter.getName()));
            output.append(" = ");
            output.append(parameter.getName());
            output.append(";\n");
        }

        output.append("}\n");

        // The overloaded constructor takes getTypeName types. Any parameter whose enum has string
        // values is converted with the generated GetValue extension before it is assigned.
        if(type.hasOverloadedParameters())
        {
            output.append("public ");
            output.append(type.getType());
            output.append("(");

            for (int i = 0; i < type.getParameterCount(); i++)
            {
                ApiParameter parameter = type.getProperties().get(i);

                if (i > 0)
                {
                    output.append(", ");
                }

                writeCSharpType(parameter.getTypeName());
                output.append(" ");
                output.append(parameter.getName());
            }

            output.append(") {\n");

            for (int i = 0; i < type.getParameterCount(); i++)
            {
                ApiParameter parameter = type.getProperties().get(i);
                output.append(StringToolkit.capitalize(parameter.getName()));
                output.append(" = ");
                output.append(parameter.getName());
                if(parameter.isEnum() && parameter.getEnum().hasStringValue())
                {
                    output.append(".GetValue()");
                }
                output.append("; \n");
            }

            output.append("}\n");

        }

        for (ApiParameter parameter : type.getProperties())
        {
            addProperty(parameter.getName(), parameter.getTypeNames(),  parameter.getDefaultValue());
        }

        output.append("}\n");
    }

    /**
     * The API key entry never reaches the C# class. The XML element keeps the original name while
     * the C# member is capitalised, so keepDocument maps to KeepDocument.
     */
    @Override
    protected void writeProperty(String name, String[] typeNames, Object defaultValue, boolean repeatable, boolean required, String... docLines)
    {
        if (name.equalsIgnoreCase(API_KEY_NAME))
        {
            return;
        }

        String typeName = typeNames[0]; // only the first type name is used

        output.append("[XmlElement(\"");
        output.append(name);
        output.append("\")]\n");
        output.append("public ");

        // Repeatable entries become a List field that is initialised at declaration rather than an
        // auto-property, so it is never null.
        if (repeatable)
        {
            output.append("List<");
            writeCSharpType(typeName);
            output.append(">");
        }
        else
        {
            // The document property is typed object whatever type name it was given.
            if (name.equals(DOCUMENT_NAME))
            {
                output.append("object");
            }
            else
            {
                writeCSharpType(typeName);
            }

            if (repeatable)
            {
                output.append("[]");
            }
        }

        // An optional single value of a nullable kind gets '?'. Inside the configuration, optional
        // keepDocument of type Boolean becomes "public bool? KeepDocument { get; set; }".
        if (!required && !repeatable)
        {
            if (isNullable(typeName))
            {
                output.append("?");
            }
        }

        output.append(" ");
        output.append(StringToolkit.capitalize(name));

        if (repeatable)
        {
            output.append(" = new List<");
            writeCSharpType(typeName);
            output.append(">();");
        }
        else
        {
            output.append(" { get; set; } ");
        }

        output.append("\n");

        // XmlSerializer calls a public ShouldSerializeX method to decide whether to write member
        // X. The generated method omits empty lists, unset nullable values and null references.
        // The Browsable and EditorBrowsable attributes hide it from designers and code completion.
        if (inConfiguration)
        {
            output.append("[Browsable(false), EditorBrowsable(EditorBrowsableState.Never)]\n");
            output.append("public bool ShouldSerialize");
            output.append(StringToolkit.capitalize(name));
            output.append("() {\n");
            output.append("return ");
            output.append(StringToolkit.capitalize(name));

            if (repeatable)
            {
                output.append(".Count != 0;\n");
            }
            else if (!required && isNullable(typeName) && inConfiguration)
            {
                output.append(".HasValue;\n");
            }
            else
            {
                output.append(" != null;\n");
            }

            output.append("}\n\n");
        }
    }

    /**
     * The base writeFile appends this name to the output directory.
     */
    @Override
    protected String getOutputFileName()
    {
        return "Configuration.cs";
    }


    private static final String NAMESPACE_HEADER = "namespace DallaTor.PDFreactor.Webservice.Client {\n";

    /**
     * Methods marked Java-only are left out of the C# configuration.
     */
    @Override
    protected boolean includeJavaOnly() {
        return false;
    }

    /**
     * Replaces %%NAME%% in the license header.
     */
    @Override
    protected String getGeneratorName() {
        return "DotNet";
    }

    /**
     * matches tests the whole string, so a name qualified by a package or ending in one of these
     * suffixes also maps, for example "java.lang.Integer[]" becomes "int[]". Names that match none
     * of the patterns, such as enum or complex type names, are written unchanged.
     */
    private void writeCSharpType(String typeName)
    {
        if (typeName.matches("[\\w\\.]*Boolean"))
        {
            output.append("bool");
        }
        else if (typeName.matches("[\\w\\.]*Boolean\\[\\]"))
        {
            output.append("bool[]");
        }
        else if (typeName.matches("[\\w\\.]*String"))
        {
            output.append("string");
        }
        else if (typeName.matches("[\\w\\.]*String\\[\\]"))
        {
            output.append("string[]");
        }
        else if (typeName.matches("[\\w.]*Integer"))
        {
            output.append("int");
        }
        else if (typeName.matches("[\\w.]*Integer\\[\\]"))
        {
            output.append("int[]");
        }
        else
        {
            output.append(typeName);
        }
    }

    /**
     * Integer, Boolean and names that are keys of the API holder's enum map count as value types
     * needing '?'. Outside configuration mode the method always returns false.
     */
    private boolean isNullable(String typeName)
    {
        return  ( typeName.matches("[\\w.]*Integer")  ||
                typeName.matches("[\\w.]*Boolean")  ||
                apiHolder.getEnumMap().containsKey(typeName) )
                && inConfiguration;
    }

    /**
     * Together with the line prefix and footer, this wraps the license lines in a C-style block
     * comment.
     */
    @Override
    protected String getHeader()
    {
        return "/*";
    }

    @Override
    protected String getLinePrefix()
    {
        return " * ";
    }

    @Override
    protected String getFooter()
    {
        return " */";
    }
}
