/*
 * Recursively walks the directory one level above the working directory and parses every file
 * ending in ".json", and every file named "ActionMap.js", as a JSONObject, so checkAll throws on
 * the first file that does not parse. Each checked path is printed first, which shows which file
 * failed. Directories named "src", "eong-package", "optional" or "tools", or whose name contains
 * "build", are not entered.
 */
package com.dallator.eong.util.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonFileChecker {

	public void checkAll() throws Exception {
		checkDirectory(new File("../"),new ArrayList<File>());
	}

	private static void checkDirectory(File directory, List<File> fileList) throws Exception {
		File[] files=directory.listFiles();
		for (int i=0;i<files.length;i++) {
			// Lines are joined without newlines, so the parser sees each file as one line.
			if (files[i].isFile() && (files[i].getName().endsWith(".json") || files[i].getName().equals("ActionMap.js"))) {
				fileList.add(files[i]);
				System.out.println("* Checking: "+files[i].getAbsolutePath());
				String source="";
				BufferedReader reader=new BufferedReader(new FileReader(files[i].getAbsolutePath()));
				String line=null;
				while ((line=reader.readLine())!=null) {
					source+=line;
				}
				reader.close();
				if (files[i].getName().equals("ActionMap.js")) {
					// Keeps the text from the opening brace after "= {" through the closing "};",
					// dropping the assignment around the object literal.
					source=source.substring(source.indexOf("= {")+2,source.lastIndexOf("};")+2);					
				}
				new JSONObject(source);
			}
			if (files[i].isDirectory() && !files[i].getName().contains("build") && !files[i].getName().equals("src") && !files[i].getName().equals("eong-package") && !files[i].getName().equals("optional") && !files[i].getName().equals("tools")) {
				checkDirectory(files[i],fileList);
			}
		}
	}
}
