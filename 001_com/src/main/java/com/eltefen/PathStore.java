package com.eltefen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
	A thesaurus held in memory: categories named by their path, each with its synonyms and an
	optional antonym category.
*/
public class PathStore implements MutableThesaurus
{
	/**
		The categories, by path name
	*/
	protected Hashtable nodes = new Hashtable();

	public PathStore()
	{
	}

	public void addSynonym( String category, String synonym ) throws StoreException
	{
		getOrCreate(category).addChild(synonym);
	}

	public Enumeration getCategories()
	{
		return nodes.keys();
	}

	public void removeSynonym( String category, String keyword ) throws CategoryException, NotFoundException, StoreException
	{
		Node2 node = (Node2)nodes.get(category);
		if (null == node)
			throw new CategoryException("Category " + category + " is not defined");
		if (null == node.children.remove(keyword))
			throw new NotFoundException(keyword + " is not a synonym in category " + category);
	}

	public void addAntonym( String path, String antonym ) throws CategoryException, StoreException
	{
		Node2 node = getOrCreate(path);
		if (antonym.equals(node.value))
			throw new CategoryException(antonym + " is already the antonym of " + path);
		node.value = antonym;
	}

	public Enumeration getCategoriesOf( String word )
	{
		Vector result = new Vector();
		for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); )
		{
			Node2 node = (Node2)nodeEnum.nextElement();
			for (Enumeration words = node.children.keys(); words.hasMoreElements(); )
			{
				if (word.equalsIgnoreCase((String)words.nextElement()))
				{
					result.addElement(node.name);
					break;
				}
			}
		}
		return result.elements();
	}

	public String getAntonym( String category )
	{
		Node2 node = (Node2)nodes.get(category);
		return null == node ? null : node.value;
	}

	public void addCategory( String category, Scorer patterns, BoundedWordList examples )
	{
		for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); )
		{
			Node2 node = (Node2)nodeEnum.nextElement();
			for (Enumeration words = node.children.keys(); words.hasMoreElements(); )
			{
				String word = (String)words.nextElement();
				examples.insertWord(word, patterns.score(category, word));
			}
		}
	}

	public Enumeration getSynonyms( String category )
	{
		Node2 node = (Node2)nodes.get(category);
		return null == node ? new Vector().elements() : node.children.keys();
	}

	/**
		Adds a category to the store; a category of the same name that is already there gets its
		synonyms, and its antonym if it has one
	*/
	protected void mergeNode( Node2 node )
	{
		Node2 existing = (Node2)nodes.get(node.name);
		if (null == existing)
		{
			nodes.put(node.name, node);
			return;
		}
		existing.children.putAll(node.children);
		if (null != node.value)
			existing.value = node.value;
	}

	private Node2 getOrCreate( String category )
	{
		Node2 node = (Node2)nodes.get(category);
		if (null == node)
		{
			node = new Node2(category);
			nodes.put(category, node);
		}
		return node;
	}
}
