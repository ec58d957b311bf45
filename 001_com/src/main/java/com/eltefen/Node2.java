package com.eltefen;

import java.util.Hashtable;

/**
	A category of a thesaurus store: its path name, the path of its antonym category (or null) and
	its synonyms, held as the keys of children.
*/
class Node2
{
	String name;
	String value;
	Hashtable children = new Hashtable();

	Node2( String name )
	{
		this.name = name;
	}

	void addChild( String synonym )
	{
		children.put(synonym, synonym);
	}
}
