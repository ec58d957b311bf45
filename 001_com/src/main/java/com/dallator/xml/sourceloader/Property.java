/*
 * Holds a name and a value string, both starting empty, each simply overwritten by its setter.
 */
package com.dallator.xml.sourceloader;

public class Property {
  private String name = "";
  private String value = "";



  public void setName(String name){
    this.name = name;
  }


  public String getName(){
    return(name);
  }




  public void setValue(String value){
    this.value = value;
  }


  public String getValue(){
    return(value);
  }

}
