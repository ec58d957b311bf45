package com.eltefen;

/**
	A word of a BoundedWordList with its count; two keys are equal when their words are
*/
class Key
{
	String name;
	int index;

	public boolean equals( Object o )
	{
		return o instanceof Key && name.equals(((Key)o).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}
}
