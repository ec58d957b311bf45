/*
 * Exposes the conversion settings of the owning RoExt as an object that document JavaScript can
 * read and write. Scalar properties pass straight through to ConversionSettings on each call.
 * Array and object properties are kept in fields: the first getter call builds them from the
 * settings, later calls return the same object, and updateConfig copies them back into the
 * settings. Because of that, edits a script makes to a returned array take effect at updateConfig.
 * Most accessors do nothing, or return null, false or a default, when there is no RO or no
 * settings.
 */
package com.dallator.pdfreactor.javascript.graaljs;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.conversion.ConversionSettings;
import com.dallator.pdfreactor.javascript.JsApiException;
import com.dallator.pdfreactor.javascript.objects.AttachmentObject;
import com.dallator.pdfreactor.javascript.objects.BookletModeObject;
import com.dallator.pdfreactor.javascript.objects.KeyValuePairObject;
import com.dallator.pdfreactor.javascript.objects.PagesPerSheetPropertiesObject;
import com.dallator.pdfreactor.javascript.objects.PdfScriptObject;
import com.dallator.pdfreactor.javascript.objects.XmpObject;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.ConsoleLoggable;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance is created on demand by RoExt and handed to its sub providers, so all scripts under
 * one RO write to the same cached fields.
 */
@ConsoleLoggable(flattenOutput = true)
public class Pdf  {

  /**
   * May be null; every settings access goes through getConfig, which then returns null.
   */
  private final RoExt ro;
  /**
   * A null field means no script has read or set that array, and updateConfig then leaves the
   * matching settings collection untouched.
   */
  private Value attachments, customDocumentProperties, pdfScriptActions;
  private PagesPerSheetPropertiesObject pagesPerSheetProperties;
  private BookletModeObject bookletMode;
  private XmpObject xmp;

  public Pdf(RoExt ro) {this.ro = ro;}

  /**
   * Fetched from the RO on every call rather than cached, so settings attached to the RO after
   * this object was built are still seen.
   */
  private ConversionSettings getConfig() {
      if (ro == null) return null;
      return ro.getConfig();

  }


  /**
   * Called from RoExt.afterProcessing. Each non-null cached value replaces the matching settings
   * entry. Collections are cleared and refilled rather than merged, and are created when absent.
   */
  public void updateConfig() {
    if(ro==null || getConfig() == null) {return;}
    ObjectBridge bridge  = ro.getWrapperManager();

    // The existing list is cleared in place rather than replaced, so other references to that same
    // list see the new contents.
    if (attachments != null) {
      if (getConfig().getAuthorStylesheets() == null) {
        getConfig().setAuthorStylesheets(new LinkedList());
      } else {
        getConfig().getAuthorStylesheets().clear();
      }
      // Elements that do not convert to AttachmentObject are skipped without a message.
      for (Object o : bridge.fromJsArray(attachments, AttachmentObject.class, false)) {
        if (o instanceof AttachmentObject) {
          try {
              getConfig().getAuthorStylesheets().add(((AttachmentObject) o).toAttachment());
          } catch (JsApiException e) {
              logWarning(e.getMessage());
          } catch (Exception e) {
            //ignore item
          }
        }
      }
    }

    if (customDocumentProperties != null) {
      if (getConfig().getDocumentProperties() == null) {
        getConfig().setDocumentProperties(new HashMap<String, String>());
      } else {
        getConfig().getDocumentProperties().clear();
      }
      for (Object o : bridge.fromJsArray(customDocumentProperties, KeyValuePairObject.class, false)) {
        if (o instanceof KeyValuePairObject) {
          KeyValuePairObject kvp = (KeyValuePairObject) o;
          // Entries with an empty or null key, or a null value, are skipped. A repeated key keeps
          // the last value because put overwrites the earlier one.
          if (!TextUtils.isEmpty(kvp.getKey()) && kvp.getValue() != null) {
              getConfig().getDocumentProperties().put(kvp.getKey(), kvp.getValue());
          }
        }
      }
    }
    if (pdfScriptActions != null) {
      if (getConfig().getPageLabels() == null) {
        getConfig().setPageLabels(new TreeMap<Integer, String>());
      } else {
        getConfig().getPageLabels().clear();
      }
      for (Object o : bridge.fromJsArray(pdfScriptActions, PdfScriptObject.class, false)) {
        if (o instanceof PdfScriptObject) {
          PdfScriptObject pdfScript = (PdfScriptObject) o;
          Configuration.PdfScriptTriggerEvent triggerEvent = pdfScript.getTriggerEventEnum();
          // An action without a recognised trigger or without a script is left out.
          if (triggerEvent == null || pdfScript.getScript() == null) {
            continue;
          }
          // each trigger event is stored under a fixed numeric key
          switch (triggerEvent) {
            // Keys 0 to 5 must match the reverse switch in getPdfScriptActions. Two OPEN actions
            // both go under key 0, so only the later script survives.
            case OPEN: getConfig().getPageLabels().put(0, pdfScript.getScript()); break;
            case CLOSE: getConfig().getPageLabels().put(1, pdfScript.getScript()); break;
            case BEFORE_SAVE: getConfig().getPageLabels().put(2, pdfScript.getScript()); break;
            case AFTER_SAVE: getConfig().getPageLabels().put(3, pdfScript.getScript()); break;
            case BEFORE_PRINT: getConfig().getPageLabels().put(4, pdfScript.getScript()); break;
            case AFTER_PRINT: getConfig().getPageLabels().put(5, pdfScript.getScript()); break;
          }
        }
      }
    }
    if (pagesPerSheetProperties != null) {
      // This runs before the booklet block. When both are set, the booklet call to setPageSize
      // comes last and its layout wins.
      getConfig().setPageSize(pagesPerSheetProperties.getCols(),
          pagesPerSheetProperties.getRows(),
          pagesPerSheetProperties.getSheetSize(),
          pagesPerSheetProperties.getSheetMargin(),
          pagesPerSheetProperties.getSpacing(),
          pagesPerSheetProperties.getDirectionAsInt());
    }
    if (bookletMode != null) {
      // The default is written back into the cached object, so a later getBookletMode shows A4
      // landscape as well.
      if (TextUtils.isEmpty(bookletMode.getSheetSize())) {
        bookletMode.setSheetSize("A4 landscape");
      }
      // The page order goes through this class's own setter into the settings output path.
      // getBookletMode later recognises booklet mode by reading these two strings back.
      if (bookletMode.isRtl()) {
        this.setPageOrder("BOOKLET_RTL");
      } else {
        this.setPageOrder("BOOKLET");
      }
      // The booklet layout is fixed at 2 columns by 1 row, with null spacing and direction 1. Only
      // the sheet size and margin come from the script.
      getConfig().setPageSize(2, 1, bookletMode.getSheetSize(), bookletMode.getSheetMargin(), null, 1);
    }
    if (xmp != null) {
      getConfig().setAuthor(xmp.getContent());
      getConfig().setSubject(xmp.getUri());
      getConfig().setMaxPages(xmp.getPriorityAsInt());
    }
  }

    /**
     * Backed by the settings user password, which setAuthor writes. This store is separate from
     * the encryption settings password read by getUserPassword.
     */
    public String getAuthor() {
      if (getConfig() != null) {
          return getConfig().getUserPassword();
      }
        return null;
    }

    public void setAuthor(String userPassword) {
      if (getConfig() != null) {
          getConfig().setUserPassword(userPassword);
      }
    }

    /**
     * Backed by the settings owner password, which setTitle writes.
     */
    public String getTitle() {
      if (getConfig() != null) {
          return getConfig().getOwnerPassword();
      }
        return null;
    }

    public void setTitle(String ownerPassword) {
    if (getConfig() != null) {
        getConfig().setOwnerPassword(ownerPassword);
    }
    }

    /**
     * Backed by the settings title, which setSubject writes.
     */
    public String getSubject() {
      if (getConfig() != null) {
          return getConfig().getTitle();
      }
        return null;
    }

    public void setSubject(String title) {
    if (getConfig() != null) {
        getConfig().setTitle(title);
    }
    }

    /**
     * Backed by the settings output file name, which setKeywords writes.
     */
    public String getKeywords() {
      if (getConfig() != null) {
          return getConfig().getOutputFileName();
      }
        return null;
    }

    public void setKeywords(String fileName) {
    if (getConfig() != null) {
        getConfig().setOutputFileName(fileName);
    }
    }

    /**
     * Backed by the settings source URL, which setCreator writes.
     */
    public String getCreator() {
      if (getConfig() != null) {
          return getConfig().getSourceUrl();
      }
        return null;
    }

    public void setCreator(String baseUrl) {
    if (getConfig() != null) {
        getConfig().setSourceUrl(baseUrl);
    }
    }

    /**
     * Built once from the settings map as a JS array of key/value objects, then cached until
     * updateConfig reads it back. Array order follows the map's iteration order. With no map or an
     * empty map the result is an empty array. With no settings and no cached array the result is
     * null.
     */
    public Value getCustomDocumentProperties() {
    if (getConfig() != null && customDocumentProperties == null) {
        int size = 0;
        if (getConfig().getDocumentProperties() != null)
            size = getConfig().getDocumentProperties().size();

        ObjectBridge bridge = ro.getWrapperManager();
        Value array = bridge.newArray();

        if (size > 0) {
            int i = 0;
            for (Map.Entry<String, String> entry : getConfig().getDocumentProperties().entrySet()) {
                // The post-increment keeps the indices dense: three properties become elements 0,
                // 1 and 2.
                array.setArrayElement(i++, bridge.toJs(new KeyValuePairObject(entry.getKey(), entry.getValue())));
            }
        }
        customDocumentProperties = array;
    }
        return customDocumentProperties;
    }

    public void setCustomDocumentProperties(Value customDocumentProperties) {
        // A value without array elements is ignored and the previously cached array is kept.
        if (getConfig() != null && customDocumentProperties.hasArrayElements()) {
            this.customDocumentProperties = customDocumentProperties;
        }
    }

    /**
     * Page order is stored as the settings output path. updateConfig writes BOOKLET or BOOKLET_RTL
     * here, and getBookletMode tests for those two values.
     */
    public String getPageOrder() {
        if (getConfig() != null) {
            return getConfig().getOutputPath();
        }
        return null;
    }

    public void setPageOrder(String outputPath) {
    if (getConfig() != null) {
        getConfig().setOutputPath(outputPath);
    }
    }

    /**
     * Backed by the settings image compression flag.
     */
    public boolean isAddAttachments() {
      if (getConfig() != null) {
          return getConfig().isImageCompression();
      }
      return false;
    }

    public void setAddAttachments(boolean imageCompression) {
    if (getConfig() != null) {
        getConfig().setImageCompression(imageCompression);
    }
    }

    /**
     * Inverse of isDisableBookmarks. Without settings it returns true, because isDisableBookmarks
     * then returns false.
     */
    @Deprecated
    public boolean isAddBookmarks() {
      return !isDisableBookmarks();
    }

    @Deprecated
    public void setAddBookmarks(boolean bookmarks) {
    setDisableBookmarks(!bookmarks);
    }

    /**
     * Backed by the settings copy-enabled flag.
     */
    public boolean isAddComments() {
      if (getConfig() != null) {
          return getConfig().isCopyEnabled();
      }
      return false;
    }

    public void setAddComments(boolean copyEnabled) {
    if (getConfig() != null) {
        getConfig().setCopyEnabled(copyEnabled);
    }
    }

    /**
     * Inverse of isDisableLinks, so like isAddBookmarks it returns true when there are no
     * settings.
     */
    @Deprecated
    public boolean isAddLinks() {return !isDisableLinks();}

    @Deprecated
    public void setAddLinks(boolean links) {setDisableLinks(!links);}

    /**
     * Backed by the settings debug output flag.
     */
    public boolean isAddOverprint() {
      if (getConfig() != null) {
          return getConfig().isDebugOutput();
      }
      return false;
    }

    public void setAddOverprint(boolean debugOutput) {
    if (getConfig() != null) {
        getConfig().setDebugOutput(debugOutput);
    }
    }

    /**
     * Backed by the settings link validation flag.
     */
    public boolean isAddPreviewImages() {
      if (getConfig() != null) {
          return getConfig().isLinkValidation();
      }
      return false;
    }

    public void setAddPreviewImages(boolean previewImages) {
    if (getConfig() != null) {
        getConfig().setLinkValidation(previewImages);
    }
    }

    /**
     * Backed by the settings print-enabled flag.
     */
    public boolean isAddTags() {
      if (getConfig() != null) {
          return getConfig().isPrintEnabled();
      }
      return false;
    }

    public void setAddTags(boolean printEnabled) {
    if (getConfig() != null) {
        getConfig().setPrintEnabled(printEnabled);
    }
    }

    /**
     * Reports the negation of the settings JavaScript flag. The setter stores the negation too, so
     * setDisableBookmarks(true) sets JavaScript to false and this getter then returns true.
     */
    public boolean isDisableBookmarks() {
        if (getConfig() != null) {
            return !getConfig().isJavascriptEnabled();
        }
        return false;
    }

    public void setDisableBookmarks(boolean javascriptEnabled) {
    if (getConfig() != null) {
        getConfig().setJavascriptEnabled(!javascriptEnabled);
    }
    }

    /**
     * Same inverted scheme as the bookmark pair, applied to the settings encrypted2 flag.
     */
    public boolean isDisableLinks() {
      if (getConfig() != null) {
          return !getConfig().isEncrypted2();
      }
      return false;
    }

    public void setDisableLinks(boolean encrypted2) {
    if (getConfig() != null) {
        getConfig().setEncrypted2(!encrypted2);
    }
    }

    /**
     * These permission getters return false when there are no settings or no encryption settings
     * object. Neither they nor the matching setters create one.
     */
    public boolean isAllowAnnotations() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowAnnotations();
      }
      return false;
    }
    public boolean isAllowAssembly() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowAssembly();
      }
      return false;
    }
    public boolean isAllowCopy() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowCopy();
      }
      return false;
    }
    public boolean isAllowDegradedPrinting() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowDegradedPrinting();
      }
      return false;
    }
    public boolean isAllowFillIn() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowFillIn();
      }
      return false;
    }
    public boolean isAllowModifyContents() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowModifyContents();
      }
      return false;
    }
    public boolean isAllowPrinting() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowPrinting();
      }
      return false;
    }
    public boolean isAllowScreenReaders() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().isAllowScreenReaders();
      }
      return false;
    }

    /**
     * Each permission setter is silently ignored when no encryption settings object exists.
     */
    public void setAllowAnnotations(boolean allowAnnotations) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowAnnotations(allowAnnotations);
    }
    }
    public void setAllowAssembly(boolean allowAssembly) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowAssembly(allowAssembly);
    }
    }
    public void setAllowCopy(boolean allowCopy) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowCopy(allowCopy);
    }
    }
    public void setAllowDegradedPrinting(boolean allowDegradedPrinting) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowDegradedPrinting(allowDegradedPrinting);
    }
    }
    public void setAllowFillIn(boolean allowFillIn) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowFillIn(allowFillIn);
    }
    }
    public void setAllowModifyContents(boolean allowModifyContents) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowModifyContents(allowModifyContents);
    }
    }
    public void setAllowPrinting(boolean allowPrinting) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowPrinting(allowPrinting);
    }
    }
    public void setAllowScreenReaders(boolean allowScreenReaders) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setAllowScreenReaders(allowScreenReaders);
    }
    }

    /**
     * valueOf accepts only an exact constant name. Any other string throws
     * IllegalArgumentException to the caller, and null throws NullPointerException.
     */
    public void setEncryption(String enc) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setType(Configuration.Encryption.valueOf(enc));
    }
    }

    /**
     * Without encryption settings this reports the NONE name rather than null.
     */
    public String getEncryption() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().getType().name();
      }
      return Configuration.Encryption.NONE.name();
    }

    public String getOwnerPassword() {
        if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
            return getConfig().getEncryptionSettings().getOwnerPassword();
        }
        return null;
    }

    /**
     * Reads from the encryption settings, not from the settings user password behind getAuthor.
     */
    public String getUserPassword() {
      if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
          return getConfig().getEncryptionSettings().getUserPassword();
      }
      return null;
    }

    public void setOwnerPassword(String ownerPassword) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setOwnerPassword(ownerPassword);
    }
    }

    public void setUserPassword(String userPassword) {
    if (getConfig() != null && getConfig().getEncryptionSettings() != null) {
        getConfig().getEncryptionSettings().setUserPassword(userPassword);
    }
    }

       /**
        * Backed by the settings PDF/A compliance flag.
        */
       public boolean isPrintDialogPrompt() {
           if (getConfig() != null) {
               return getConfig().isPdfaCompliance();
           }
           return false;
       }

       public void setPrintDialogPrompt(boolean pdfaCompliance) {
       if (getConfig() != null) {
           getConfig().setPdfaCompliance(pdfaCompliance);
       }
       }



    /**
     * Built from the settings list with toJsList on first access, then cached. Later calls return
     * the same Value until updateConfig consumes it.
     */
    public Value getAttachments() {
        if (getConfig() != null && attachments == null) {
            attachments = ro.getWrapperManager().toJsList(getConfig().getAuthorStylesheets());
        }
        return attachments;
    }

    /**
     * A value without array elements is ignored and the previously cached array is kept.
     */
    public void setAttachments(Value attachments) {
      if (getConfig() != null && attachments.hasArrayElements()) {
          this.attachments = attachments;
      }
    }

    /**
     * Inverse of the script-action part of updateConfig: each numeric key 0 to 5 becomes a
     * PdfScriptObject named after its trigger event.
     */
    public Value getPdfScriptActions() {
        if (getConfig() != null && pdfScriptActions == null) {
            int size = 0;
            if (getConfig().getPageLabels() != null)
                size = getConfig().getPageLabels().size();

            ObjectBridge bridge = ro.getWrapperManager();
            Value array = bridge.newArray();

            // Keys outside 0 to 5 produce no element and use up no index, so the array stays
            // dense. For example, keys 0, 3 and 9 give two elements, at indices 0 and 1. When the
            // map is the TreeMap that updateConfig creates, elements come in ascending key order.
            int i = 0;
            if (size > 0) {
                for (Map.Entry<Integer, String> entry : getConfig().getPageLabels().entrySet()) {
                    PdfScriptObject obj = null;
                        switch (entry.getKey()) {
                            case 0: obj= new PdfScriptObject(Configuration.PdfScriptTriggerEvent.OPEN.name(), entry.getValue());break;
                            case 1: obj= new PdfScriptObject(Configuration.PdfScriptTriggerEvent.CLOSE.name(), entry.getValue());break;
                            case 2: obj= new PdfScriptObject(Configuration.PdfScriptTriggerEvent.BEFORE_SAVE.name(), entry.getValue());break;
                            case 3: obj= new PdfScriptObject(Configuration.PdfScriptTriggerEvent.AFTER_SAVE.name(), entry.getValue());break;
                            case 4: obj= new PdfScriptObject(Configuration.PdfScriptTriggerEvent.BEFORE_PRINT.name(), entry.getValue());break;
                            case 5: obj= new PdfScriptObject(Configuration.PdfScriptTriggerEvent.AFTER_PRINT.name(), entry.getValue());break;
                        }
                        if (obj != null)  {
                            array.setArrayElement(i++, bridge.toJs(obj));
                        }
                }
            }
            pdfScriptActions = array;
        }
        return pdfScriptActions;
    }

    public void setPdfScriptActions(Value value) {
        if (getConfig() != null && value.hasArrayElements()) {
            this.pdfScriptActions = value;
        }
    }


   /**
    * On first access the object is seeded from six page values in the settings. After that the
    * cached object is returned even if those settings change.
    */
   public PagesPerSheetPropertiesObject getPagesPerSheetProperties() {
      if (getConfig() != null && this.pagesPerSheetProperties == null) {
          this.pagesPerSheetProperties = new PagesPerSheetPropertiesObject(
                  getConfig().getPageWidth(),
                  getConfig().getPageHeight(),
                  getConfig().getWidthUnit(),
                  getConfig().getHeightUnit(),
                  getConfig().getPaperName(),
                  getConfig().getPageRotation());
      }

      return this.pagesPerSheetProperties;
    }

    /**
     * Passing null clears the cache, so updateConfig skips pages-per-sheet and the next getter
     * call seeds a fresh object.
     */
    public void setPagesPerSheetProperties(PagesPerSheetPropertiesObject pagesPerSheetProperties) {
          if (getConfig() != null) {
              this.pagesPerSheetProperties = pagesPerSheetProperties;
          }
    }


    /**
     * An object is created only when the output path is BOOKLET or BOOKLET_RTL, and the RTL flag
     * is true just for BOOKLET_RTL. Otherwise the result stays null until a script sets one, so
     * updateConfig does not switch the layout to booklet.
     */
    public BookletModeObject getBookletMode() {
          if (getConfig() != null && this.bookletMode == null) {

              if ("BOOKLET".equals(getConfig().getOutputPath())
                      || "BOOKLET_RTL".equals(getConfig().getOutputPath())) {
                  this.bookletMode = new BookletModeObject(
                          getConfig().getWidthUnit(),
                          getConfig().getHeightUnit(),
                          "BOOKLET_RTL".equals(getConfig().getOutputPath()));
              }
          }

          return bookletMode;
    }

    /**
     * Passing null clears the cache, so updateConfig skips the booklet layout.
     */
    public void setBookletMode(BookletModeObject bookletMode) {
      if (getConfig() != null) {
          this.bookletMode = bookletMode;
      }
    }

    /**
     * Logs only when an RO is present. The message gets a fixed prefix naming JavaScript
     * processing.
     */
    private void logWarning(String message) {
    if( ro != null) {
        ro.getLog().warn("An error occurred during JavaScript processing: " + message);
    }
    }
}
