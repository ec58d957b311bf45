/*
 * Holds a stage's name and content as two strings, each starting empty; the setters overwrite them
 * and the getters return them unchanged.
 */
package com.dallator.xml.sourceloader;

public class SourceStage {

  /**
   * Name of the stage
   */
  private String name = "";

  /**
   * Content of the stage
   */
  private String content = "";


  public void setName(String name){
    this.name = name;
  }


  public String getName(){
    return(name);
  }



  public void setContent(String content){
    this.content = content;
  }


  public String getContent(){
    return(content);
  }
}
