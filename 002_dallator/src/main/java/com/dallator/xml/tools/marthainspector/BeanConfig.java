/*
 * Keeps a named set of bean properties and copies their values to and from an XML config file.
 * loadDefaults fills the properties map from the bundled properties.xml, looking up each listed id
 * in the registry. load then reads a config document and hands each child element to an applier
 * chosen by tag, which parses the value attribute into the matching property. save rereads the
 * file, updates or adds one element per mapped property and writes it back. The map is the state
 * these steps share: a name missing from it is neither loaded nor saved, so loadDefaults has to
 * run before load or save do anything useful.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.LocaleUtil;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.util.beans.ObjectNameMap;
import com.dallator.util.beans.ObservableListModel;
import com.dallator.util.beans.Formatter;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.XhtmlSerializer;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Most failures are caught and printed instead of thrown; save is the only public method that
 * declares an exception.
 */
public class BeanConfig
{
    private static final String fileSeparator    = System.getProperty ("file.separator");
    /**
     * Looked up relative to Application; when the resource is absent this is null and loadDefaults
     * leaves the map untouched.
     */
    private static final URL    propertiesUrl    = UrlUtil.findResource (Application.class,
                                                                         "properties.xml");

    /**
     * Per-user folder named MarthaInspector directly under the home directory.
     */
    private static final String appDataDir       = System.getProperty ("user.home")
                                                         + fileSeparator +
                                                         "MarthaInspector";
    /**
     * Starts with the separator so that appending it to appDataDir gives a path like
     * home/MarthaInspector/config.xml.
     */
    private static final String configFilePath   = fileSeparator + "config.xml";

    /**
     * Static fields initialise in textual order, so this has to stay below appDataDir and
     * configFilePath; it is null when resourceUrl cannot turn the path into a URL.
     */
    public static final String  configUrl        = resourceUrl (appDataDir
                                                                        + configFilePath);
    /**
     * Smallest valid config document; readDocument parses it when no existing file can be read, so
     * save always has a root element to fill.
     */
    private static final String emptyConfigXml   = "<config></config>";

    /**
     * Maps property id to BeanProperty in the order the ids appear in properties.xml;
     * storeProperties walks it in that order, which decides the order of newly added elements.
     */
    private LinkedHashMap       properties;

    /**
     * Supplies the BeanProperty for each id and the converters that object-valued properties are
     * stored through.
     */
    private BeanPropertyRegistry beanRegistry;

    /**
     * pCount only sizes the map's initial capacity; the map starts empty until loadDefaults runs.
     */
    public BeanConfig (final int pCount, final BeanPropertyRegistry mvRegistry)
    {
        properties = new LinkedHashMap (pCount);

        beanRegistry = mvRegistry;
    }

    /**
     * Rebuilds the property map from the bundled definition file; it does not touch any property
     * values.
     */
    public void loadDefaults ()
    {
        try
        {
            if (BeanConfig.propertiesUrl != null)
            {
                final XMLSourceLoader sourceLoader = new XMLSourceLoader ();
                sourceLoader.setDetectCharset (true);

                final XMLSource source = sourceLoader.loadXml (new InputSource (
                                                                                BeanConfig.propertiesUrl
                                                                                                        .toString ()));
                // The map is cleared only after the resource has been read and parsed, so if
                // loading throws earlier the previous map is kept.
                if (source != null)
                {
                    final DocumentLoader2 docLoader = new DocumentLoader2 ();
                    docLoader.setParseMode (1);

                    final Document document = docLoader.process (source).getDocument ();

                    properties.clear ();

                    if (document != null)
                    {
                        final Element docRoot = document.getDocumentElement ();
                        // Only direct children of the root are scanned; the tag match ignores case
                        // and a missing id attribute reads as an empty string.
                        for (Node node = docRoot.getFirstChild (); node != null; node = node.getNextSibling ())
                            if (node.getNodeName ().equalsIgnoreCase ("property"))
                            {
                                final String id = DomUtil.getAttribute (node,
                                                                        "id",
                                                                        "",
                                                                        true);
                                // Ids the registry does not know are dropped; a repeated id keeps
                                // its first position in the LinkedHashMap while the later put
                                // replaces the value.
                                final BeanProperty property = beanRegistry.getProperty (id);
                                if (property != null)
                                    properties.put (id, property);
                            }
                    }
                }
            }
        }
        catch (final Throwable th)
        {
            // On failure the map may be left partly filled, holding the properties added before
            // the error.
            th.printStackTrace ();
        }
    }

    /**
     * Applies a stored config to the mapped properties; names that are not in the map are ignored,
     * so call loadDefaults first.
     */
    public void load (final String pCfgUrl)
    {
        try
        {
            final XMLSourceLoader sourceLoader = new XMLSourceLoader ();
            sourceLoader.setDetectCharset (true);

            // The string is first turned into a URL with UrlUtil, so a value such as configUrl can
            // be passed straight in.
            final XMLSource source = sourceLoader.loadXml (new InputSource (
                                                                            UrlUtil.toUrl (pCfgUrl)
                                                                                                    .toString ()));
            final DocumentLoader2 docLoader = new DocumentLoader2 ();
            docLoader.setParseMode (1);
            docLoader.setFeatures (parserFeatures ());

            final Document document = docLoader.process (source).getDocument ();

            if (document != null)
            {
                final Element docRoot = document.getDocumentElement ();
                // Only element children of the root are applied; text and comment nodes between
                // them are skipped.
                for (Node node = docRoot.getFirstChild (); node != null; node = node.getNextSibling ())
                    if (node.getNodeType () == Node.ELEMENT_NODE)
                        applyElement ((Element) node);
            }
        }
        catch (final FileNotFoundException fex)
        { // no config file. Skip
        }
        catch (final Throwable th)
        {
            // Any other error is printed; elements applied before it keep their new values.
            th.printStackTrace ();
        }
    }

    /**
     * Dispatches one config element by tag name; an element needs a name attribute that matches a
     * map key, or nothing happens.
     */
    private void applyElement (final Element pElement)
    {
        try
        {
            if (pElement != null)
            {
                final String xTag = pElement.getNodeName ();
                // Default null makes a missing name attribute skip the whole element.
                final String xName = DomUtil.getAttribute (pElement,
                                                           "name",
                                                           null,
                                                           true);

                if (xTag != null && xName != null)
                {
                    // The name lookup is an exact, case-sensitive map key match, unlike the tag
                    // match below.
                    final BeanProperty property = findProperty (xName);
                    if (property != null)
                    {
                        // Tags are compared ignoring case, and unknown tags are ignored. Each
                        // applier checks the property's type as well, so an integer element naming
                        // a boolean property leaves that property unchanged.
                        if (xTag.equalsIgnoreCase ("boolean"))
                            applyBoolean (property,
                                          pElement);
                        else if (xTag.equalsIgnoreCase ("integer"))
                            applyInteger (property,
                                          pElement);
                        else if (xTag.equalsIgnoreCase ("float"))
                            applyFloat (property,
                                        pElement);
                        else if (xTag.equalsIgnoreCase ("string"))
                            applyString (property,
                                         pElement);
                        else if (xTag.equalsIgnoreCase ("rectangle"))
                            applyRectangle (property,
                                            pElement);
                        else if (xTag.equalsIgnoreCase ("color"))
                            applyColor (property,
                                        pElement);
                        else if (xTag.equalsIgnoreCase ("locale"))
                            applyLocale (property,
                                         pElement);
                        else if (xTag.equalsIgnoreCase ("list"))
                            applyList (property,
                                       pElement);
                        else if (xTag.equalsIgnoreCase ("object"))
                            applyObject (property,
                                         pElement,
                                         xName);
                    }
                }
            }
        }
        catch (final Throwable th)
        {
            // A failure here is printed and load goes on with the next sibling.
            th.printStackTrace ();
        }
    }

    private BeanProperty findProperty (final String pName)
    {
        if (pName != null)
            return (BeanProperty) properties.get (pName);

        return null;
    }

    /**
     * Matches only the primitive boolean type, not the Boolean wrapper class.
     */
    private void applyBoolean (final BeanProperty pProperty,
                               final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (boolean.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                // Boolean.valueOf returns true only for "true" in any case; values such as "yes"
                // or "1" give false.
                if (strValue != null)
                    pProperty.setPropertyObjectValue (Boolean.valueOf (strValue));
            }
    }

    /**
     * A missing or unparsable value leaves the property unchanged; "12px", for example, prints a
     * trace and is skipped.
     */
    private void applyInteger (final BeanProperty pProperty,
                               final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (int.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                if (strValue != null)
                {
                    final Integer iValue = parseInteger (strValue);
                    if (iValue != null)
                        pProperty.setPropertyObjectValue (iValue);
                }
            }
    }

    /**
     * Returns null and prints the stack trace for anything Integer.valueOf rejects; the input is
     * read as decimal with an optional sign.
     */
    private Integer parseInteger (final String pStr)
    {
        if (pStr != null)
        {
            try
            {
                return Integer.valueOf (pStr);
            }
            catch (final Throwable th)
            {
                th.printStackTrace ();
            }
        }

        return null;
    }

    /**
     * As with integers, a bad value leaves the float property unchanged.
     */
    private void applyFloat (final BeanProperty pProperty,
                             final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (float.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                if (strValue != null)
                {
                    final Float fValue = parseFloat (strValue);
                    if (fValue != null)
                        pProperty.setPropertyObjectValue (fValue);
                }
            }
    }

    /**
     * Float.valueOf accepts forms such as "1.5", "1e3" and "NaN"; anything else gives null.
     */
    private Float parseFloat (final String pStr)
    {
        if (pStr != null)
        {
            try
            {
                return Float.valueOf (pStr);
            }
            catch (final Throwable th)
            {
                th.printStackTrace ();
            }
        }

        return null;
    }

    /**
     * A missing value attribute sets the property to null, which mirrors writeString removing the
     * attribute for a null value.
     */
    private void applyString (final BeanProperty pProperty,
                              final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (String.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                pProperty.setPropertyObjectValue (strValue);
            }
    }

    /**
     * An unparsable or incomplete value sets the property to null rather than leaving it
     * unchanged.
     */
    private void applyRectangle (final BeanProperty pProperty,
                                 final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (Rectangle.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                pProperty.setPropertyObjectValue (parseRectangle (strValue));
            }
    }

    /**
     * Reads "x,y,width,height"; for example "10, 20, 300, 400" gives Rectangle(10, 20, 300, 400),
     * while "10,20,300" runs out of tokens and gives null.
     */
    private Rectangle parseRectangle (final String pStr)
    {
        try
        {
            if (pStr == null)
                return null;

            final StringTokenizer tok = new StringTokenizer (pStr,
                                                             ",");
            if (!tok.hasMoreTokens ())
                return null;
            // trim lets spaces follow the commas.
            final int x = Integer.parseInt (tok.nextToken ().trim ());

            if (!tok.hasMoreTokens ())
                return null;
            final int y = Integer.parseInt (tok.nextToken ().trim ());

            if (!tok.hasMoreTokens ())
                return null;
            final int width = Integer.parseInt (tok.nextToken ().trim ());

            if (!tok.hasMoreTokens ())
                return null;
            // Tokens after the fourth are ignored, so "1,2,3,4,5" still yields a rectangle.
            final int height = Integer.parseInt (tok.nextToken ().trim ());

            return new Rectangle (x,
                                  y,
                                  width,
                                  height);
        }
        catch (final NumberFormatException nfex)
        {
            // A non-numeric token returns null without printing; other errors are printed and fall
            // through to null.
            return null;
        }
        catch (final Throwable th)
        {
            th.printStackTrace ();
        }

        return null;
    }

    /**
     * A missing or unparsable colour sets the property to null.
     */
    private void applyColor (final BeanProperty pProperty,
                             final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (Color.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                pProperty.setPropertyObjectValue (parseColor (strValue));
            }
    }

    /**
     * Long.decode is needed because an ARGB value such as "0xff336699" (4281558681) is above the
     * int range; casting keeps the low 32 bits (-13408615), and Color with hasAlpha true reads
     * alpha 0xff, red 0x33, green 0x66, blue 0x99. Without an alpha byte, "0x336699" gets alpha 0
     * and is fully transparent. decode also accepts "#" and decimal forms.
     */
    private Color parseColor (final String pStr)
    {
        if (pStr != null)
        {
            try
            {
                final long uiColor = Long.decode (pStr).longValue ();
                return new Color ((int) uiColor,
                                  true);
            }
            catch (final Throwable th)
            {
                th.printStackTrace ();
            }
        }

        return null;
    }

    private void applyLocale (final BeanProperty pProperty,
                              final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (Locale.class)))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                pProperty.setPropertyObjectValue (parseLocale (strValue));
            }
    }

    /**
     * Delegates to LocaleUtil; any exception it throws is printed and gives null.
     */
    private Locale parseLocale (final String pStr)
    {
        if (pStr != null)
        {
            try
            {
                return LocaleUtil.parseLocale (pStr);
            }
            catch (final Throwable th)
            {
                th.printStackTrace ();
            }
        }

        return null;
    }

    /**
     * Refills the list model the property already holds instead of setting a new one; if the
     * property's value is null, nothing happens.
     */
    private void applyList (final BeanProperty pProperty,
                            final Node pNode)
    {
        if ((pProperty != null)
                && (pProperty.getPropertyType ().equals (ObservableListModel.class)))
            {
                final ObservableListModel list = (ObservableListModel) pProperty.getPropertyObjectValue ();

                if (list != null)
                {
                    // Clearing first makes the stored items replace the current contents instead
                    // of being appended to them.
                    list.clear ();
                    list.addAll (readList (pNode));
                }
            }
    }

    /**
     * Collects, in document order, the text of each direct child named "value" in any case; other
     * children and deeper elements are skipped.
     */
    private ArrayList readList (final Node pNode)
    {
        final ArrayList result = new ArrayList ();

        for (Node node = pNode.getFirstChild (); node != null; node = node.getNextSibling ())
            if (node.getNodeName ().equalsIgnoreCase ("value"))
                    result.add (DomUtil.getText (node));

        return result;
    }

    /**
     * Accepts any non-primitive property type, so an element with the object tag can also target,
     * for example, a String or Color property, with the value always resolved through the
     * converter.
     */
    private void applyObject (final BeanProperty pProperty,
                              final Node pNode,
                              final String pName)
    {
        if ((pProperty != null)
                && (!pProperty.getPropertyType ().isPrimitive ()))
            {
                final String strValue = DomUtil.getAttribute (pNode,
                                                              "value",
                                                              null,
                                                              true);
                pProperty.setPropertyObjectValue (createObject (strValue,
                                                                pName));
            }
    }

    /**
     * Resolves a stored name back to an object with the converter registered under the property
     * name. It returns null when either argument is null, when that converter is not an
     * ObjectNameMap, or on error, and the caller then sets the property to null.
     */
    private Object createObject (final String pValue,
                                 final String pName)
    {
        try
        {
            if ((pValue == null) || (pName == null))
                return null;

            final Formatter converter = beanRegistry.getConverter (pName);
            if (!(converter instanceof ObjectNameMap))
                return null;

            return ((ObjectNameMap) converter).getObject (pValue);
        }
        catch (final Throwable th)
        {
            th.printStackTrace ();
        }

        return null;
    }

    /**
     * Rereads the existing file so that elements for other names survive. When even the empty
     * fallback cannot be parsed, nothing is written.
     */
    public void save (final String pCfgUrl) throws IOException
    {
        final Document result = readDocument (pCfgUrl);

        if (result != null)
        {
            storeProperties (result);
            writeDocument (result,
                           pCfgUrl);
        }
    }

    /**
     * Here pCfgUrl is passed straight to InputSource as a system id, without the UrlUtil
     * conversion load performs. Any failure, such as a missing file, falls through to a fresh
     * empty document.
     */
    private Document readDocument (final String pCfgUrl)
    {
        try
        {

            final XMLSourceLoader sourceLoader = new XMLSourceLoader ();
            sourceLoader.setDetectCharset (true);

            final XMLSource source = sourceLoader.loadXml (new InputSource (
                                                                            pCfgUrl));
            final DocumentLoader2 docLoader = new DocumentLoader2 ();
            docLoader.setParseMode (1);
            docLoader.setFeatures (parserFeatures ());

            final Document document = docLoader.process (source).getDocument ();
            return document;
        }
        catch (final Throwable th)
        {
            // create document
        }

        // Parses emptyConfigXml from a string; the result is null only if this also fails.
        try
        {
            final XMLSourceLoader sourceLoader = new XMLSourceLoader ();
            sourceLoader.setDetectCharset (true);

            final XMLSource source = sourceLoader.loadXml (new InputSource (
                                                                            new StringReader (emptyConfigXml)));
            final DocumentLoader2 docLoader = new DocumentLoader2 ();
            docLoader.setParseMode (1);
            docLoader.setFeatures (parserFeatures ());

            final Document document = docLoader.process (source).getDocument ();
            return document;
        }
        catch (final Throwable th)
        {
            th.printStackTrace ();
        }

        return null;
    }

    /**
     * A null document or path is a no-op.
     */
    private void writeDocument (final Document pDocument,
                                 final String pCfgUrl) throws IOException
    {
        if ((pDocument == null) || (pCfgUrl == null))
            return;

        try
        {
            final File file = UrlUtil.toFile (pCfgUrl);
            // Parent folders are created only when the file does not exist yet, such as on the
            // first save into the per-user folder.
            if (!file.exists ())
                file.getParentFile ().mkdirs ();

            // Opening the stream truncates the file, so the serialized document replaces the old
            // contents entirely.
            final FileOutputStream out = new FileOutputStream (file);
            try
            {
                final XhtmlSerializer serializer = new XhtmlSerializer ();
                serializer.setEncoding ("UTF-8");
                serializer.setXmlDeclarationEnabled (true);
                serializer.setIndenting (true);
                serializer.serialize (pDocument,
                                      out);
            }
            finally
            {
                // Closing in finally releases the file even when serialization throws.
                out.close ();
            }
        }
        catch (final Throwable th)
        {
            // Errors are printed rather than rethrown, so callers of save do not see them.
            th.printStackTrace ();
        }
    }

    /**
     * Writes every mapped property into the document root in map order. Each entry has its own
     * try, so one failing property does not stop the rest.
     */
    private void storeProperties (final Document pDocument)
    {
        if (pDocument != null)
        {
            final Element docRoot = pDocument.getDocumentElement ();
            if (docRoot != null)
                for (final Iterator pos = properties.entrySet ()
                                                                          .iterator (); pos.hasNext ();)
                    {
                        try
                        {
                            final Map.Entry entry = (Map.Entry) pos.next ();
                            final Object key = entry.getKey ();
                            final Object value = entry.getValue ();

                            // The branch is chosen by the declared property type. For boolean, int
                            // and float the stored value is unboxed, so a null value throws and
                            // that entry is skipped via the catch below.
                            final Class propType = ((BeanProperty) value).getPropertyType ();

                            // The checks run in order, and any type not listed falls into the
                            // final branch and is stored through its converter.
                            if (propType.equals (boolean.class))
                                writeBoolean (docRoot,
                                              ((Boolean) ((BeanProperty) value).getPropertyObjectValue ()).booleanValue (),
                                              (String) key);
                            else if (propType.equals (int.class))
                                writeInteger (docRoot,
                                              ((Integer) ((BeanProperty) value).getPropertyObjectValue ()).intValue (),
                                              (String) key);
                            else if (propType.equals (float.class))
                                writeFloat (docRoot,
                                            ((Float) ((BeanProperty) value).getPropertyObjectValue ()).floatValue (),
                                            (String) key);
                            else if (propType.equals (String.class))
                                writeString (docRoot,
                                             (String) ((BeanProperty) value).getPropertyObjectValue (),
                                             (String) key);
                            else if (propType.equals (Rectangle.class))
                                writeRectangle (docRoot,
                                                (Rectangle) ((BeanProperty) value).getPropertyObjectValue (),
                                                (String) key);
                            else if (propType.equals (Color.class))
                                writeColor (docRoot,
                                            (Color) ((BeanProperty) value).getPropertyObjectValue (),
                                            (String) key);
                            else if (propType.equals (Locale.class))
                                writeLocale (docRoot,
                                             (Locale) ((BeanProperty) value).getPropertyObjectValue (),
                                             (String) key);
                            else if (propType.equals (ObservableListModel.class))
                                writeList (docRoot,
                                           (ObservableListModel) ((BeanProperty) value).getPropertyObjectValue (),
                                           (String) key);
                            else
                                writeObject (docRoot,
                                             ((BeanProperty) value).getPropertyObjectValue (),
                                             (String) key);
                        }
                        catch (final Throwable th)
                        {
                            // Only the current entry is lost; iteration continues with the next
                            // property.
                            th.printStackTrace ();
                        }
                    }
        }
    }

    /**
     * Reuses the element with the same tag and name if one exists, otherwise appends a new one,
     * then sets both attributes.
     */
    private void writeBoolean (final Node pConfigRoot,
                               final boolean pValue,
                               final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "boolean",
                                              pName);
        // The name is written even on a reused element, because a freshly created one has no
        // attributes yet.
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);
        DomUtil.setAttribute (child,
                              "value",
                              Boolean.toString (pValue),
                              true);
    }

    private void writeInteger (final Node pConfigRoot,
                               final int pValue,
                               final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "integer",
                                              pName);
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);
        DomUtil.setAttribute (child,
                              "value",
                              Integer.toString (pValue),
                              true);
    }

    /**
     * Float.toString output such as "1.5" or "NaN" is read back by parseFloat.
     */
    private void writeFloat (final Node pConfigRoot,
                             final float pValue,
                             final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "float",
                                              pName);
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);
        DomUtil.setAttribute (child,
                              "value",
                              Float.toString (pValue),
                              true);
    }

    /**
     * A null string removes the value attribute, which applyString later reads back as null.
     */
    private void writeString (final Node pConfigRoot,
                              final String pValue,
                              final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "string",
                                              pName);
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);
        if (pValue != null)
            DomUtil.setAttribute (child,
                                  "value",
                                  pValue,
                                  true);
        else
            DomUtil.removeAttribute (child,
                                     "value",
                                     true);
    }

    private void writeRectangle (final Node pConfigRoot,
                                 final Rectangle pValue,
                                 final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "rectangle",
                                              pName);
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);
        if (pValue != null)
            DomUtil.setAttribute (child,
                                  "value",
                                  formatRectangle (pValue),
                                  true);
        else
            DomUtil.removeAttribute (child,
                                     "value",
                                     true);
    }

    /**
     * Example: Rectangle(10, 20, 300, 400) becomes "10,20,300,400", the exact form parseRectangle
     * splits on commas.
     */
    private String formatRectangle (final Rectangle pValue)
    {
        if (pValue != null)
        {
            final StringBuffer buffer = new StringBuffer ();
            buffer.append ("")
                  .append (pValue.x);
            buffer.append (',')
                  .append (pValue.y);
            buffer.append (',')
                  .append (pValue.width);
            buffer.append (',')
                  .append (pValue.height);
            return buffer.toString ();
        }

        return null;
    }

    /**
     * getRGB includes alpha, so opaque Color(0x33, 0x66, 0x99) is written as "0xff336699", which
     * parseColor reads back as the same colour.
     */
    private void writeColor (final Node pConfigRoot,
                             final Color pValue,
                             final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "color",
                                              pName);
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);
        if (pValue != null)
            DomUtil.setAttribute (child,
                                  "value",
                                  "0x" + Integer.toHexString (pValue.getRGB ()),
                                  true);
        else
            DomUtil.removeAttribute (child,
                                     "value",
                                     true);
    }

    private void writeLocale (final Node pConfigRoot,
                              final Locale pValue,
                              final String pName)
    {
        final Node child = findOrCreateChild (pConfigRoot,
                                              "locale",
                                              pName);
        DomUtil.setAttribute (child,
                              "name",
                              pName,
                              true);

        // When LocaleUtil gives no tag, the value attribute is removed instead of being written.
        final String code = LocaleUtil.toTag (pValue);
        if (code != null)
            DomUtil.setAttribute (child,
                                  "value",
                                  code,
                                  true);
        else
            DomUtil.removeAttribute (child,
                                     "value",
                                     true);
    }

    /**
     * Rebuilds the list element from scratch, one value child per item, in the form readList reads
     * back.
     */
    private void writeList (final Node pConfigRoot,
                            final ObservableListModel pValues,
                            final String pName)
    {
        final Node listNode = findOrCreateChild (pConfigRoot,
                                                 "list",
                                                 pName);
        DomUtil.setAttribute (listNode,
                              "name",
                              pName,
                              true);

        // Old value children are removed first so that items dropped from the model do not survive
        // in the file.
        DomUtil.removeChildren (listNode);

        if (pValues != null)
        {
            final Document doc = listNode.getOwnerDocument ();

            final int count = pValues.getSize ();

            for (int i = 0; i < count; i++)
                try
                {
                    final Element element = doc.createElement ("value");
                    // Each item is cast to String; an item of another type throws, is printed and
                    // is left out, while the other items are still written.
                    element.appendChild (doc.createTextNode ((String) pValues.get (i)));
                    listNode.appendChild (element);
                }
                catch (final Throwable th)
                {
                    th.printStackTrace ();
                }
        }
    }

    /**
     * Stores the object under the name its converter gives it. Without a converter nothing is
     * written and any existing element stays as it was.
     */
    private void writeObject (final Node pConfigRoot,
                              final Object pValue,
                              final String pName)
    {
        // A converter that is not an ObjectNameMap makes this cast throw, which storeProperties
        // catches, skipping the entry.
        final ObjectNameMap converter = (ObjectNameMap) beanRegistry.getConverter (pName);

        if (converter != null)
        {
            final Node child = findOrCreateChild (pConfigRoot,
                                                  "object",
                                                  pName);
            if (child != null)
            {
                DomUtil.setAttribute (child,
                                      "name",
                                      pName,
                                      true);

                // A null name from the converter removes the value attribute, which load then
                // turns back into a null property value.
                final String strValue = converter.getName (pValue);

                if (strValue != null)
                    DomUtil.setAttribute (child,
                                          "value",
                                          strValue,
                                          true);
                else
                    DomUtil.removeAttribute (child,
                                             "value",
                                             true);
            }
        }
    }

    /**
     * Finds the first child whose tag and name attribute both match, ignoring case; a child
     * without a name counts as having an empty one. If none matches, a new bare element is
     * appended at the end, and callers set its attributes.
     */
    private Node findOrCreateChild (final Node pParent,
                                    final String pTag,
                                    final String pName)
    {
        for (Node node = pParent.getFirstChild (); node != null; node = node.getNextSibling ())
        {
            if (node.getNodeName ().equalsIgnoreCase (pTag))
            {
                final String name = DomUtil.getAttribute (node,
                                                          "name",
                                                          "",
                                                          true);
                if (name.equalsIgnoreCase (pName))
                    return node;
            }
        }

        final Document document = pParent.getOwnerDocument ();

        final Node result = document.createElement (pTag);
        pParent.appendChild (result);
        return result;
    }

    /**
     * Returns the URL form of a file path, or null when UrlUtil returns null or throws.
     */
    private static String resourceUrl (final String pFilePath)
    {
        try
        {
            final URL url = UrlUtil.toUrl (pFilePath);
            if (url == null)
                return null;
            return url.toString ();
        }
        catch (final Throwable th)
        {
            th.printStackTrace ();
        }

        return null;
    }

    /**
     * A new map is built on each call; it turns off loading of an external DTD during
     * non-validating parsing, so a DOCTYPE that refers to an external DTD does not trigger a fetch
     * of that file.
     */
    private static HashMap parserFeatures ()
    {
        final HashMap result = new HashMap ();
        result.put ("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    Boolean.FALSE);
        return result;
    }
}
