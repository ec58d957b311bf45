/*
 * Loads XML documents on a background thread, keeps a back/forward file list and a
 * most-recent-first URL history, and exposes user settings as bean properties that fire change
 * events. A string URL is resolved to a URL, wrapped in an InputSource with the chosen encoding,
 * and handed to a LoadThread, which reads it with the configured user agent and charset options.
 * State moves from IDLE to LOADING, then to LOADED or back to IDLE, and only a new load from IDLE
 * is accepted. Document events reach registered listeners on the Swing event thread, and saving
 * writes the current text either back to its local file or to a file picked in a dialog.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.ObjectUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.Strings;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.ObjectNameMap;
import com.dallator.util.beans.ObjectNameRegistry;
import com.dallator.util.beans.ObservableListModel;
import com.dallator.util.text.TextSource;
import com.dallator.util.text.TextSourceWriter;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.urlhandler.VirtualCell;
import com.dallator.xml.tools.marthainspector.gui.FileDialogHelper;
import com.dallator.xml.tools.marthainspector.gui.XMLSourceView;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.xml.sax.InputSource;

public class XMLSourceManager extends BeanObject {

  public static final int STATE_IDLE                = 0;
  public static final int STATE_LOADING             = 1;
  public static final int STATE_LOADED              = 2;
  public static final int EVENT_LOADING             = 0;
  public static final int EVENT_LOADED              = 1;
  public static final int EVENT_CANCELLED           = 2;
  public static final int EVENT_ERROR               = 3;
  public static final int EVENT_CLOSED              = 4;

  /**
   * Caps the recent-URL list; the back/forward file list has no cap.
   */
  public static final int MAX_URL_HISTORY           = 1000;
  private Application     application               = null;
  private int             state                     = STATE_IDLE;
  private Vector          fileList                  = new Vector();
  /**
   * Index of the current document in fileList, or -1 while the list is empty; hasNext and
   * hasPrevious are derived from it.
   */
  private int             fileListPosition          = -1;
  private boolean         hasNext;
  private boolean         hasPrevious;
  private ObserverList    documentListeners         = new ObserverList();
  /**
   * Non-null only while a load runs; the thread clears it itself when it finishes.
   */
  private LoadThread      loadThread                = null;
  private XMLSource       xmlSource                 = null;


  private String          userAgent;
  private ObjectNameRegistry userAgentConverter     = createUserAgentList();
  private String          encoding;
  /**
   * Fills its charset entries on first use rather than at construction.
   */
  private ObjectNameRegistry encodingConverter      = new CharsetConverter();
  private boolean         useCharset;
  private String          homePage;
  private String          lastUrl;
  private ObservableListModel urlList               = new ObservableListModel();
  private String          lastDialogFile;

  /**
   * Creates an XMLSourceManager for the application.
   * @param application Reference to the application.
   */
  public XMLSourceManager(Application application) {
    this.application = application;
  }
  
  public void setUserAgent(String string) {
    if (string != userAgent) {
      String oldUserAgent = userAgent;
      userAgent = string;
      firePropertyChange("userAgent", oldUserAgent, string);
    }
  }
  
  public String getUserAgent() {
    return userAgent;
  }
  
  public ObjectNameMap getUserAgentConverter() {
    return userAgentConverter;
  }

  public void setEncoding(String string) {
    if (string != encoding) {
      String oldEncoding = encoding;
      encoding = string;
      firePropertyChange("encoding", oldEncoding, string);
    }
  }
  
  public String getEncoding() {
    return encoding;
  }
  
  public ObjectNameMap getEncodingConverter() {
    return encodingConverter;
  }

  public void setUseCharset(boolean b) {
    if (b != useCharset) {
      useCharset = b;
      // After assignment the old value is the negation of the new one, which is why !useCharset is
      // passed as the old value.
      firePropertyChange("useCharset", !useCharset, useCharset);
    }
  }
  
  public boolean getUseCharset() {
    return useCharset;
  }
      
  public void setHomePage(String string) {
    if (string != homePage) {
      String oldHomePage = homePage;
      homePage = string;
      firePropertyChange("homePage", oldHomePage, string);
    }
  }
  
  public String getHomePage() {
    return homePage;
  }

  public void setLastUrl(String string) {
    if (!ObjectUtils.isEqual(string, lastUrl)) {
      String oldLastUrl = lastUrl;
      lastUrl = string;
      firePropertyChange("lastUrl", oldLastUrl, string);
    }
  }
  
  public String getLastUrl() {
    return lastUrl;
  }

  public ObservableListModel getUrlList() {
    return urlList;
  }

  public void setLastDialogFile(String string) {
    if (string != lastDialogFile) {
      String oldLastDialogFile = lastDialogFile;
      lastDialogFile = string;
      firePropertyChange("lastDialogFile", oldLastDialogFile, string);
    }
  }
  
  public String getLastDialogFile() {
    return lastDialogFile;
  }

  /**
   * Returns the state of the current document loading process.
   * @return A valid state. See the STATE_XXX constants for details.
   */
  public int getState() {
    return state;
  }

  /**
   * Returns the currently loaded XML document.
   * @return An XMLSource instance or null if no document is loaded.
   */
  public XMLSource getXMLSource() {
    return xmlSource;
  }

  /**
   * Returns the size of the file history.
   * @return The file history size.
   */
  public int getFileListSize() {
    return fileList.size();
  }

  /**
   * Returns the position of the current document in the file history.
   * @return An index of the file history list or -1 if the file history is empty.
   */
  public int getFileListPosition() {
    return fileListPosition;
  }

  private void setHasNext(boolean b) {
    if (b != hasNext) {
      this.hasNext = b;
      // As in setUseCharset, the old value is reconstructed by negation after assignment.
      firePropertyChange("hasNext", !hasNext, b);
    }
  }

  public boolean getHasNext() {
    return hasNext;
  }

  private void updateHasNext() {
    setHasNext(fileListPosition < fileList.size() - 1);
  }

  private void setHasPrevious(boolean b) {
    if (b != hasPrevious) {
      this.hasPrevious = b;
      firePropertyChange("hasPrevious", !hasPrevious, b);
    }
  }

  public boolean getHasPrevious() {
    return hasPrevious;
  }

  private void updateHasPrevious() {
    setHasPrevious(fileListPosition > 0);
  }

  /**
   * Tries the string as an encoded URI, then as a file system root,
   * then as an http address.
   */
  private URL resolveUrl(String string) {
    try {
      if (string == null) {
        return null;
      }
      else {
        string = string.trim();
      }
      try {
        return UrlUtil.toUrl(UrlUtil.toUriEncoded(string));
      }
      catch (Exception e) { }
      try {
        File[] roots = File.listRoots();
        // A trailing slash is appended so input naming a drive or file system root can match an
        // entry of File.listRoots.
        File file = new File(string + "/");
        for (int i = 0; i < roots.length; i++) {
          if (roots[i].equals(file)) {
            return file.toURI().toURL();
          }
        }
      }
      catch (Exception e) { }
      try {
        // Constructing this rarely fails, so most input that is neither an encodable URI nor a
        // root is treated as a host or path on http.
        return new URL("http://" + string);
      }
      catch (Exception e) {
        return UrlUtil.parseUrl(string);
      }
    }
    catch (Exception e) {
      return null;
    }
  }
  
  private URL getCurrentUrl() {
    try {
      if (xmlSource == null || xmlSource.getSystemId() == null) {
        return null;
      }
      else {
        return new URL(xmlSource.getSystemId());
      }
    }
    catch (Exception e) {
      return null;
    }
  }

  private String getProtocol(URL url) {
    if (url != null) {
      return url.getProtocol();
    }
    else {
      return null;
    }
  }

  public static File getSamplesDirectory() {
    try {
      // Resolves "demos" as a sibling of the class location's directory, and returns null if that
      // URL cannot be turned into a file.
      URL url = new URL(UrlUtil.getClassLocation(), "../demos/");
      return new File(new URI(url.toString()));
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Moves the URL to the front of urlList and, when asked, truncates fileList after the current
   * position before appending, as in browser history. Example: fileList [a, b, c] at position 1
   * plus d gives setSize(2), so [a, b], then position 2 and [a, b, d], so hasNext becomes false
   * and hasPrevious true.
   */
  private void addToHistory(String url, boolean addToFileList) {
    if (url != null) {
      if (urlList.contains(url)) {
        urlList.remove(url);
      }
      urlList.insert(0, url);
      // Only one entry can overflow per insert, so removing index MAX_URL_HISTORY drops the oldest
      // URL and brings the size back to the cap.
      if (urlList.getSize() > MAX_URL_HISTORY) {
        urlList.removeAt(MAX_URL_HISTORY);
      }
      if (addToFileList) {
        fileList.setSize(fileListPosition + 1);
        fileListPosition++;
        fileList.add(url);
        updateHasNext();
        updateHasPrevious();
      }
    }
  }
  
  /**
   * Loads an XML document.
   * @param source The InputSource to be loaded.
   */
  public void load(InputSource source, boolean addToHistory) {
    // close only acts on a loaded document, so a call made while a load is running finds the state
    // LOADING and is ignored.
    close();
    if (state == STATE_IDLE) {
      try {
        state = STATE_LOADING;
        fireEvent(EVENT_LOADING, null);
        loadThread = new LoadThread(source, addToHistory);
        loadThread.start();
      }
      catch (Exception e) {
        e.printStackTrace();
        fireEvent(EVENT_ERROR, e);
        state = STATE_IDLE;
      }
    }
  }

  /**
   * Loads an XML document.
   * @param url The location of the document.
   */
  public void load(URL url, boolean addToHistory) {
    if (url != null) {
      InputSource source = new InputSource();
      source.setSystemId(url.toString());
      // A null encoding leaves the choice to the loader's charset detection.
      source.setEncoding(encoding);
      load(source, addToHistory);
    }
  }

  /**
   * Loads an XML document.
   * @param url The url string for the document.
   */
  public void load(String url, boolean addToHistory) {
    load(resolveUrl(url), addToHistory);
  }

  /**
   * Closes the current document.
   */
  public void close() {
    if (state == STATE_LOADED) {
      fireEvent(EVENT_CLOSED, null);
      xmlSource = null;
      state = STATE_IDLE;
    }
  }

  public void cancel() {
    // Reads the field once into a local so a load that finishes and clears it between the check
    // and the call cannot cause a NullPointerException.
    LoadThread loadThread = this.loadThread;
    if (loadThread != null) {
      loadThread.cancel();
    }
  }

  /**
   * Re-parses edited text under the current document's system id and encoding. Both are read into
   * the new source before load closes the document and clears xmlSource.
   */
  public void reload(String string) {
    if (state == STATE_LOADED) {
      try {
        InputSource source = new InputSource();
        source.setCharacterStream(new StringReader(string));
        source.setEncoding(xmlSource.getEncoding());
        source.setSystemId(xmlSource.getSystemId());
        load(source, true);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void reload() {
    if (state == STATE_LOADED) {
      try {
        // Passes false so the reload neither changes the file list nor moves its position.
        load(new URL(xmlSource.getSystemId()), false);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void loadPrevious() {
    close();
    // The position is moved and the flags updated before loading, and load is called with false so
    // fileList is navigated, not modified.
    if (state == STATE_IDLE && getHasPrevious()) {
      fileListPosition--;
      updateHasNext();
      updateHasPrevious();
      try {
        load(new URL((String) fileList.get(fileListPosition)), false);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void loadNext() {
    close();
    if (state == STATE_IDLE && getHasNext()) {
      fileListPosition++;
      updateHasNext();
      updateHasPrevious();
      try {
        load(new URL((String) fileList.get(fileListPosition)), false);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void loadFromDialog() {
    FileDialogHelper fileDialog = new FileDialogHelper(application);
    fileDialog.setFilter("xml,xhtml,html,htm", "Markup Files");
    File file = fileDialog.chooseOpenFile(application.getMainFrame(), "Open Document");
    if (file != null) {
      try {
        // Goes through the URL overload, so the user's encoding setting applies to files opened
        // from the dialog.
        load(file.toURI().toURL(), true);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void loadFromURL() {
    String url = javax.swing.JOptionPane.showInputDialog(application.getMainFrame(), "URL:", lastUrl);
    if (Strings.isNotEmpty(url)) {
      load(url.trim(), true);
    }
  }

  public void loadSampleFromDialog() {
    FileDialogHelper fileDialog = new FileDialogHelper(application);
    fileDialog.setFilter("xml,xhtml,html,htm", "Markup Files");
    fileDialog.setCurrentFile(getSamplesDirectory());
    File file = fileDialog.chooseOpenFile(application.getMainFrame(), "Open Document");
    if (file != null) {
      try {
        load(file.toURI().toURL(), true);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void loadHomePage() {
    try {
      if (Strings.isNotEmpty(homePage)) {
        // The home page setting is resolved relative to the class location, so a relative value
        // points next to the application's classes.
        load(new URL(UrlUtil.getClassLocation(), homePage), true);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void loadLastURL() {
    load(lastUrl, true);
  }

  public boolean save() {
    if (state == STATE_LOADED) {
      URL currentURL = getCurrentUrl();
      String protocol = getProtocol(currentURL);
      // Only a file URL can be written in place; any other protocol, or a URI that cannot be
      // turned into a File, falls through to the Save As dialog.
      if (protocol != null && protocol.equalsIgnoreCase("file")) {
        try {
          return writeToFile(new File(new URI(currentURL.toString())));
        }
        catch (Exception e) { }
      }
      return saveAs();
    }
    else {
      return false;
    }
  }

  public boolean saveAs() {
    if (state == STATE_LOADED) {
      return saveWithDialog(getCurrentUrl());
    }
    else {
      return false;
    }
  }

  private boolean writeToFile(File file) {
    try {
      // The system id and lastUrl are updated before writing, so they name the new file even when
      // the write then fails.
      xmlSource.setSystemId(file.toURI().toURL().toString());
      setLastUrl(file.toURI().toURL().toString());
      // Saves the source view's current text once that view holds the document (it is filled
      // when its tab is shown), else the loaded text, with line breaks normalized to LF.
      XMLSourceView sourceView = application.getXMLSourceView();
      String document = Strings.normalizeLineBreaksToLf(
        sourceView.isInitialized() ? sourceView.getText() : xmlSource.getDocument());
      // Byte order mark and encoding are copied from the loaded source, so the file is written
      // with the same byte layout it was read with.
      TextSource textSource = new TextSource(xmlSource);
      textSource.setByteOrderMark(xmlSource.getByteOrderMark());
      textSource.setEncoding(xmlSource.getEncoding());
      textSource.setSystemId(xmlSource.getSystemId());
      textSource.setDocument(document);
      TextSourceWriter writer = new TextSourceWriter();
      writer.save(textSource);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  private boolean saveWithDialog(URL currentURL) {
    try {
      FileDialogHelper fileDialog = new FileDialogHelper(application);
      fileDialog.setFilter("xml,xhtml,html,htm", "Markup Files");
      // A null file from a cancelled dialog makes confirmOverwrite return false, so nothing is
      // written.
      File file = fileDialog.chooseSaveFile(application.getMainFrame(), "Save Document", suggestFileName(currentURL));
      if (!confirmOverwrite(file)) {
        return false;
      }
      return writeToFile(file);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * For file:/docs/a.xml this gives "a.xml"; a URL that new File(URI) rejects, such as an http
   * one, throws and yields "default.html".
   */
  private String suggestFileName(URL currentURL) {
    try {
      String name = null;
      if (currentURL == null) {
        name = "default.html";
      }
      else {
        name = new File(new URI(currentURL.toString())).getName();
        if (name == null || name.length() <= 0) {
          name = "default.html";
        }
      }
      return name;
    }
    catch (Exception e) {
      return "default.html";
    }
  }

  private boolean confirmOverwrite(File file) {
    if (file != null) {
      if (file.exists()) {
        return JOptionPane.showConfirmDialog(application.getMainFrame(), "File already exists. Do you want to overwrite the file?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
      }
      else {
        return true;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Runs one load at minimum priority; the request object added as the stream handler carries the
   * User-Agent header for this load.
   */
  private class LoadThread extends Thread {

    private InputSource     source            = null;
    private XMLSourceLoader reader            = null;
    private VirtualCell     request           = new VirtualCell();
    private boolean         addToHistory      = false;

    public LoadThread(InputSource source, boolean addToHistory) {
      setName("LoadThread");
      setPriority(MIN_PRIORITY);
      this.source = source;
      reader = new XMLSourceLoader();
      reader.setStreamHandler(request);
      reader.getLog().setLogger(application.getMainLogger().getLogger());
      this.addToHistory = addToHistory;
    }

    @Override
    public void run() {
      try {
        // Records the requested URL before reading, and only this call may append it to the
        // back/forward list.
        updateUrl(source.getSystemId(), true);
        request.setHeader("User-Agent", userAgent);
        reader.setDetectCharset(true);
        reader.setUseMetaCharset(useCharset);
        XMLSource xmlSource = reader.loadXml(source);
        // Records the loaded source's system id again without touching fileList, so lastUrl and
        // the URL history hold the address the loader ended up with.
        updateUrl(xmlSource.getSystemId(), false);
        if (reader.isCancelled()) {
          fireEvent(EVENT_CANCELLED, null);
          state = STATE_IDLE;
        }
        else {
          XMLSourceManager.this.xmlSource = xmlSource;
          // Listeners are notified before the state changes, so a listener that calls getState
          // during EVENT_LOADED still sees STATE_LOADING.
          fireEvent(EVENT_LOADED, null);
          state = STATE_LOADED;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        fireEvent(EVENT_ERROR, e);
        state = STATE_IDLE;
      }
      // Cleared after every outcome, success, cancel or error, so cancel becomes a no-op once the
      // thread is done.
      loadThread = null;
    }

    public void cancel() {
      reader.cancel();
    }

    private void updateUrl(final String url, final boolean addToFileList) {
      try {
        // History and property changes run on the event thread, and this thread waits for them to
        // finish before reading.
        SwingUtilities.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            if (url != null) {
              XMLSourceManager.this.setLastUrl(url);
              XMLSourceManager.this.addToHistory(url, addToHistory && addToFileList);
            }
            else {
              XMLSourceManager.this.setLastUrl(null);
            }
          }
        });
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  public void addDocumentListener(DocumentListener2 listener) {
    documentListeners.add(listener);
  }

  public void removeDocumentListener(DocumentListener2 listener) {
    documentListeners.remove(listener);
  }

  /**
   * Listeners always run on the event dispatch thread; called from the load thread, the call
   * blocks until every listener has returned.
   */
  private void fireEvent(int type, Object value) {
    try {
      DocumentNotifier notifier = new DocumentNotifier(type, value);
      if (SwingUtilities.isEventDispatchThread()) {
        notifier.run();
      }
      else {
        SwingUtilities.invokeAndWait(notifier);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private class DocumentNotifier implements Runnable {

    private int     type  = 0;
    private Object  value = null;

    public DocumentNotifier(int type, Object value) {
      this.type = type;
      this.value = value;
    }

    @Override
    public void run() {
      if (!documentListeners.isEmpty()) {
        DocumentEvent2 event = new DocumentEvent2(type, value);
        // Iterates over a copy, so listeners may add or remove listeners during dispatch, and each
        // listener's exception is caught so the others still run.
        Object[] listeners = documentListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
          try {
            ((DocumentListener2) listeners[i]).onDocumentEvent(event);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

  }
  
  /**
   * Creates the selectable user agent values.
   * @return A registry of user agent strings and their display names.
   */
  private static ObjectNameRegistry createUserAgentList() {
    ObjectNameRegistry registry = new ObjectNameRegistry();
    // A null value, shown as "Default", lets the user agent be left unset.
    registry.register(null, "Default");
    registry.register("Mozilla/4.0", "Mozilla/4.0");
    registry.register("Mozilla/5.0", "Mozilla/5.0");
    return registry;
  }

  /**
   * This internal converter loads the Charset mapping lazily.
   */
  private static final class CharsetConverter extends ObjectNameRegistry {

    private boolean loaded;

    public CharsetConverter() { }

    @Override
    public String getName(Object object) {
      loadCharsets();
      return super.getName(object);
    }

    @Override
    public Object getObject(String objectName) {
      loadCharsets();
      return super.getObject(objectName);
    }

    @Override
    public int size() {
      loadCharsets();
      return super.size();
    }

    @Override
    public Object getObjectAt(int i) {
      loadCharsets();
      return super.getObjectAt(i);
    }

    /**
     * The flag is set before registering, so each entry is added once, with "Autodetect" (null)
     * first, followed by every charset name the JVM reports.
     */
    private void loadCharsets() {
      if (!loaded) {
        loaded = true;
        register(null, "Autodetect");
        Iterator iterator = Charset.availableCharsets().keySet().iterator();
        while (iterator.hasNext()) {
          String name = iterator.next().toString();
          register(name, name);
        }
      }
    }

  }
  
}
