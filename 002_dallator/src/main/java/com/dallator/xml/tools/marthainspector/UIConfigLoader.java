/*
 * Loads a UI description XML document and builds Swing menu bars and toolbars from its root
 * element through the inherited builder. loadConfig must run first: it parses the document once
 * and stores it, and createMenuBar and createToolBar return null while nothing has been parsed or
 * parsing failed. A custom factory makes URL text fields bound to the application's source
 * manager, and the icon overrides supply the builder's button images.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.swing.ArrowIcon;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.tools.marthainspector.editors.XmlUiBuilder;
import com.dallator.xml.tools.marthainspector.gui.UrlField;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UIConfigLoader extends XmlUiBuilder {
  private static final String FILE_SEPARATOR = System.getProperty("file.separator");
  private static final String USER_DATA_DIR = System.getProperty("user.home") + FILE_SEPARATOR + "MarthaInspector";
  private static final String GUI_CONFIG_FILE = FILE_SEPARATOR + "uiconfig-PDFreactor-Gui.xml";
  /**
   * Resolves the default file as a resource in the same package directory as the Application
   * class.
   */
  public static final String DEFAULT_CONFIG_URL = Application.class.getResource("").toString() + "default-uiconfig.xml";

  private Application application;

  private Document document;

  public UIConfigLoader(Application application) {
    super();
    this.application = application;
    // Elements of this component type get a URL field instead of the builder's default text field.
    registerFactory("dallator.mi.URLTextField",
                    new UrlFieldFactory());
  }

  public void loadConfig(String uiConfigUrl) {
    // A null or empty argument falls back to the bundled default configuration.
    if (uiConfigUrl == null || uiConfigUrl.equals("")) {
      uiConfigUrl = DEFAULT_CONFIG_URL;
    }
    document = parseDocument(uiConfigUrl);

  }

  /**
   * Returns null when the URL is null, the processor yields no result, or anything is thrown along
   * the way, including Errors since Throwable is caught.
   */
  private Document parseDocument(String uiConfigUrl) {
    try {
      if (uiConfigUrl != null) {
        XMLSourceLoader loader = new XMLSourceLoader();
        // Lets the loader pick the character encoding from the content rather than relying on a
        // declared one.
        loader.setDetectCharset(true);
        XMLSource source = loader.loadXml(new InputSource(uiConfigUrl));
        DocumentLoader2 utility = new DocumentLoader2();
        utility.setParseMode(1);
        // Parser features come from a map so external DTD loading can be switched off for this
        // configuration file.
        utility.setFeatures(createParserFeatures());
        ProcessingResult result = utility.process(source);
        if (result == null) {
          return null;
        }
        return result.getDocument();
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  public JMenuBar createMenuBar() {
    if (document != null) {
      return buildMenuBar(document.getDocumentElement(), "menubar");
    }
    else {
      return null;
    }
  }

  public JToolBar createToolBar(String key) {
    if (document != null) {
      return buildToolBar(document.getDocumentElement(), key);
    }
    else {
      return null;
    }
  }

  @Override
  protected Icon getButtonIcon() {
    return ArrowIcon.RIGHT_ICON;
  }

  @Override
  protected Icon getTextButtonIcon() {
    return application.getIconPool().getIcon("loadUrl.gif");
  }

  private static HashMap createParserFeatures() {
    HashMap features = new HashMap();
    features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                 Boolean.FALSE);
    return features;
  }

  /**
   * Ignores the node and always creates a field tied to the source manager, so it can trigger
   * loads.
   */
  private class UrlFieldFactory extends ComponentFactory {

    @Override
    public JTextField createTextField(Node node) {
      return new UrlField(application.getXMLSourceManager());
    }

  }

}
