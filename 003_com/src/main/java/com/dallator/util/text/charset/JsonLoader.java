/*
 * Reads JSON from a URL into plain Java maps, lists and values, using a new Jackson ObjectMapper
 * each call.
 */
package com.dallator.util.text.charset;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;

class JsonLoader {
    
    public static Object loadJson(URL url) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(url, Object.class);
    }
    
}
