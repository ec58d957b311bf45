package com.dallator.eong.host;

import com.dallator.eong.Editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user interface strings of the editor, by key. The host page hands them in through the
 * LOCALE parameter as an object of key and text pairs, which loadLocale reads. A key without a
 * text gives itself.
 */
public class LocaleStrings {

  private final Map<String, String> strings = new HashMap<String, String>();

  public LocaleStrings(Editor editor) {
  }

  public void loadLocale(String locale) {
    try {
      JSONObject object = new JSONObject(locale);
      for (Iterator keys = object.keys(); keys.hasNext();) {
        String key = (String) keys.next();
        strings.put(key, object.optString(key, key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getLocaleCode(String key) {
    String text = strings.get(key);
    return text != null ? text : key;
  }

  public String getString(String key) {
    return getLocaleCode(key);
  }

  public String getLocalizedString(String key) {
    return getLocaleCode(key);
  }
}
