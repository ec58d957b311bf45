package com.eltefen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
	A list of thesauri that is read as one: categories, synonyms and antonyms are looked up in
	every thesaurus of the list, in order. Also holds the global counters of the thesaurus classes
	(see ThesaurusSettings).
*/
public class StoreGroup
{
	private static final Hashtable counters = new Hashtable();

	private Thesaurus2[] stores = new Thesaurus2[0];

	public static void setCounter( Integer key, Integer value )
	{
		counters.put(key, value);
	}

	/**
		Returns the counter, or 0 when it was never set
	*/
	public static int getCounter( Integer key )
	{
		Integer value = (Integer)counters.get(key);
		return null == value ? 0 : value.intValue();
	}

	public void setStores( Thesaurus2[] stores )
	{
		this.stores = stores;
	}

	/**
		Returns the categories containing the word in any thesaurus of the list, each once
	*/
	public Enumeration getCategoriesOf( String word )
	{
		Vector result = new Vector();
		for (int ii = 0; ii < stores.length; ++ii)
			addAll(result, stores[ii].getCategoriesOf(word));
		return result.elements();
	}

	/**
		Returns the synonyms of the category in any thesaurus of the list, each once
	*/
	public Enumeration getSynonyms( String category )
	{
		Vector result = new Vector();
		for (int ii = 0; ii < stores.length; ++ii)
			addAll(result, stores[ii].getSynonyms(category));
		return result.elements();
	}

	/**
		Returns the first antonym that a thesaurus of the list holds for the category, or null
	*/
	public String getAntonym( String category )
	{
		for (int ii = 0; ii < stores.length; ++ii)
		{
			String antonym = stores[ii].getAntonym(category);
			if (null != antonym)
				return antonym;
		}
		return null;
	}

	private static void addAll( Vector result, Enumeration words )
	{
		while (null != words && words.hasMoreElements())
		{
			Object word = words.nextElement();
			if (!result.contains(word))
				result.addElement(word);
		}
	}
}
