/*
 * Keeps auto-corrections as one JSON object keyed by language code, each language mapping a
 * misspelled word to its replacement, read at construction from a fixed file in the editor data
 * directory. Lookups start at a language and walk to parent codes by cutting at the last '_' or
 * '-', ending with the empty-string key that holds language-less entries. Learning, unlearning and
 * addEntries change the in-memory object and write it back to the same file only when location is
 * 2. getAutoReplacements inverts the structure into word to language to replacement.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.eong.Editor;
import com.dallator.eong.EditorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonAutoCorrectEngine implements AutoCorrectEngine {


    /**
     * The field initializers further down, logger = null included, run before this body, so logger
     * is set here before load(), which logs on failure.
     */
    public JsonAutoCorrectEngine(String customFileName, Editor editor) {
        logger  = editor.getLogger();
        // Stored only; load and save build the path from the data directory and a fixed name, not
        // from customFileName.
        dictionaryName = customFileName;
        load(); 
    }

    /**
     * Non-null once the constructor has run, because load either parses the file or falls back to
     * an empty object.
     */
    private JSONObject jsonDictionary = null;
    
    /**
     * Any read or parse failure, including a missing file, replaces the dictionary with an empty
     * one; only when the file is missing is the empty one written to disk at once.
     */
    private void load() {
        File dictionaryFile = new File(Editor.EONG_DATA_DIRECTORY.toString()+File.separatorChar +
                "eong_auto_correct");
        JSONTokener tokener = null;
        try {
            tokener = new JSONTokener(new BufferedReader(new FileReader(dictionaryFile)));
            jsonDictionary = new JSONObject(tokener);

        } catch (Exception e) {
            // create empty dictionary
            jsonDictionary = new JSONObject();
            // Only a missing file is written here; a file that exists but fails to parse stays as
            // it is on disk until the next save.
            if (!dictionaryFile.exists()) {
                this.save();
            }
            logger.info("Create new auto correction dictionary.");
        } 
        finally {
            // Closing errors are ignored, so they never undo a successful load.
            try {
                if (tokener != null) {
                    tokener.close();
                }
            }
            catch (IOException e) {
            }
        }
    }
    
    
    private JSONObject getDictionary () {
        return jsonDictionary;
    }




    private void save(){
        File dictionaryFile = new File(Editor.EONG_DATA_DIRECTORY.toString()+File.separatorChar +
           "eong_auto_correct");
        try {
            PrintStream out = new PrintStream(new FileOutputStream(dictionaryFile));
            // The argument 5 indents each nesting level by five spaces in the written file.
            String json = getDictionary().toString(5);
            out.print(json);
            out.close();
        }
        catch (Exception e) {
            logger.warning("Unable to save auto correction dictionary.");
        }
    }
    
    //--------------------------------------------------------------------------------------------------
    /**
     * Resolves backslash escapes, including backslash-u escapes with four hex digits.
     */
    private String unescape(String s) {
       
        // Any backslash followed by another character keeps only that character, so "\n" becomes
        // "n"; a lone trailing backslash is kept because the i < len check fails.
        int i = 0; 
        int len = s.length();
        char c;
        StringBuffer sb = new StringBuffer(len);
        
        while (i < len) {
            c = s.charAt(i++);
            if (c == '\\' && i < len) {
                c = s.charAt(i++);
                if (c == 'u') {
                    // Exactly four characters after 'u' are parsed as hex; fewer, or non-hex ones,
                    // throw, and learnAutoCorrection catches that and logs instead of storing.
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                }
            }
            sb.append(c);
        }
        
        return sb.toString();
    }
    
    private boolean hasKey(String language){
        if (getDictionary() != null){
            return getDictionary().has(language);
        } else {
            return false;
        }
    }
    
    /**
     * Cuts at the last '_' or '-' past index 0: "de_CH" gives "de", "de" gives "" and "" gives
     * null, which ends every lookup chain. A separator at index 0 is ignored.
     */
    private String parentLanguage(String language){
        if (getDictionary() != null &&
            language != null && language.length() > 0){
            int i = language.length() - 1;
            for ( ;i > 0; i--){
                char c = language.charAt(i);
                if (c == '_' || c == '-'){
                    return language.substring(0, i);
                }
            }
            return "";
        } else {
            return null;
        }
    }
    
 
    


    
    // AutoCorrectEngine API
    
    /** the language of the corrector*/
    private String language = null;
   
    /** the dictionary name - currently not used */
    private String dictionaryName = null;
    
    /** the logger */
    private EditorLogger logger = null;

    
    

 

    @Override
    public int allowsAutoCorrectionLearning() {
        return 6;
    }

    @Override
    public String getAutoReplacementWord(CharSequence word, String currentLanguage) {
        JSONObject dictionary = getDictionary();
   

        // A null language is searched from the empty-string entry.
        if (currentLanguage == null){
            currentLanguage = "";
        }
        
        // find a dictionary starting from the current language or default
        for (;currentLanguage != null; currentLanguage = parentLanguage(currentLanguage)){
            while (!hasKey(currentLanguage)){
                currentLanguage = parentLanguage(currentLanguage);
                if (currentLanguage == null){
                    break;
                }
            }
            
            if (currentLanguage == null){
                // no substitution
                return null;
            }

         
            // access the dictionary
            try {
                JSONObject obj = dictionary.getJSONObject(currentLanguage);
                if (obj != null){
                    // getString throws JSONException when the word is absent; the catch below
                    // swallows it so the loop goes on to the parent language.
                    String result = obj.getString(word.toString());
                    if (result != null){
                        return result;
                    }
                } // if obj
            } // try
            catch (JSONException e) { // ignore
            } // catch 
        } // for 
        
        
        // no match at all
        return null;
    }

  
    
    
   
   
    public Map getAutoReplacements() {

        HashMap result = new HashMap();
        
        try {
            Iterator i = getDictionary().keys();
            while (i.hasNext()) {
                String languageKey = (String) i.next();
                HashMap langRepl = null;
                Iterator k = getDictionary().getJSONObject(languageKey).keys();
                while (k.hasNext()) {
                    String mispKey = (String) k.next();
                    String repl = getDictionary().getJSONObject(languageKey).getString(mispKey);
                    
                    // Inverts per word: {"de":{"teh":"the"},"":{"teh":"the"}} becomes
                    // {"teh":{"de":"the","":"the"}}. On an exception the entries gathered so far
                    // are still returned.
                    langRepl = (HashMap)result.get(mispKey);
                    if (langRepl == null) {
                        langRepl = new HashMap();
                        result.put(mispKey, langRepl);
                    }
                    
                    langRepl.put(languageKey, repl);
                }
            }

        } catch (Exception e) {
            logger.warning("Unable to retrieve all auto replacements.");
        }
        return result;

    }
    
 
    /**
     * @see com.dallator.edf.autocorrect.AutoCorrectEngine#getLanguage()
     */
    public String getLanguage() {
        return language;
    }

    
    
  

   
 
    @Override
    public void learnAutoCorrection(String key, String replacement,String language, int location) {
        
        // A null or empty key is ignored without touching the dictionary.
        if (key == null || key.length() <= 0) {
            return;
        }
        
        try 
        {         
            // unescape the replacement
            replacement = this.unescape(replacement);
            
            // An existing language gets the entry merged in, overwriting the same key; otherwise a
            // new language object is added, under "" when language is null.
            if (language != null && getDictionary().has(language)){
                getDictionary().getJSONObject(language).put(key, replacement);
 
            } else { // language == null or not in the dictionary yet
                JSONObject langObject = new JSONObject();
                langObject.put(key, replacement);
                if (language != null) {
                    getDictionary().put(language, langObject);
                } else {
                    getDictionary().put("", langObject);
                }
            }
          
            
            // Other location values change only memory, so the entry is lost on the next load
            // unless something later calls save.
            if (location == 2){
                this.save(); 
            }
        } catch (Exception e) {
            logger.warning("Unable to learn auto replacement.");
        }
    }

    /**
     * @see com.dallator.edf.autocorrect.AutoCorrectEngine#setLanguage(java.lang.String)
     */
    public boolean setLanguage(String language) {
        boolean result = false;
        try {
            // An absent language makes get throw, which is caught, so every failure ends in the
            // reset below with language null and false returned.
            if (getDictionary().get(language) != null) {
                this.language = language;
                return true;
            }
        } catch (JSONException e) {
        }
        this.language = null;
        return result;
    }

   
 
    @Override
    public void unlearnAutoCorrection(String key, String replacement,String language, int location) {
        if (key == null || key.length() <= 0) {
            return;
        }
        
        try 
        {        
            // A null language addresses the "" entry; a language emptied by the removal is dropped
            // entirely so lookups fall through to its parent.
            if (language != null){
                // check if the language exists
                if (getDictionary().has(language)){
                    getDictionary().getJSONObject(language).remove(key);
                    if  (getDictionary().getJSONObject(language).length() == 0) {
                        getDictionary().remove(language);
                    }
                }
            } else { // language == null
                if (getDictionary().has("")){
                    getDictionary().getJSONObject("").remove(key);
                    if  (getDictionary().getJSONObject("").length() == 0) {
                        getDictionary().remove("");
                    }
                }
            } // language == null
            
            if (location == 2){
                this.save(); 
            }
        } catch (Exception e) {
            logger.warning("Unable to unlearn auto replacement.");
        }
    } // unlearnAutoCorrection


    public void addEntries(String moreCorrections, int location){
        try {
            // moreCorrections must be JSON text shaped like the dictionary; known languages merge
            // word by word, unknown ones are inserted whole, and a parse failure is logged before
            // anything changes.
            JSONObject drt2 = new JSONObject(moreCorrections);
            Iterator i = drt2.keys();
            while (i.hasNext()){
                String language = (String)i.next();
                if (getDictionary().has(language)){
                    JSONObject lang = getDictionary().getJSONObject(language);
                    Iterator k = drt2.getJSONObject(language).keys();
                    while (k.hasNext()){
                        String key = (String)k.next();
                        String value = drt2.getJSONObject(language).getString(key);
                        lang.put(key, value);
                        
                    }
                } else {
                    getDictionary().put(language, drt2.get(language));
                }
            }
            
            if (location == 2){
                this.save(); 
            }
        } catch (JSONException e) { 
            logger.warning("Unable to add auto correction entry.");
        }
    }
   
}
