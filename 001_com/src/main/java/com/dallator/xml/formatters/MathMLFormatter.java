package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.replacedElements.AltTextReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * A formatter for MathML replaced elements.
 * 
 */
public class MathMLFormatter extends ReplacedElementObjectFormatter
{
    public MathMLFormatter(BoxView aBoxView)
    {
        super(aBoxView);
    }

    protected ReplacedElement createReplacedElement()
    {
        try
        {
            //check the running VM for versions
            String specVersion = System.getProperties().getProperty("java.specification.version");
            // specification versions take the form "1.x" up to Java 8 and "x" from Java 9 on
            int vmVersion = specVersion.startsWith("1.") ? Integer.parseInt(specVersion.substring(2, 3))
                    : Integer.parseInt(specVersion.split("\\.")[0]);
            //return always the altReplacedElement, if the Java Version is below VM 1.5
            if (vmVersion < 5)
            {
                return new AltTextReplacedElement("MathML support requires Java 1.5 or higher.", false);
            } else
            {
                // Loaded by name so this class has no compile-time link to the MathML library; if
                // the library is absent, it falls back to alt text.
                return (ReplacedElement) Class.forName("com.dallator.xml.replacedElements.MathMLReplacedElement")
                        .newInstance();
            }
        } catch (ClassNotFoundException cnf)
        {
            return new AltTextReplacedElement("MathML library not found", false);
        } catch (Throwable t)
        {
            return new AltTextReplacedElement("MathML error: " + t.getMessage(), false);
        }
    }

}
