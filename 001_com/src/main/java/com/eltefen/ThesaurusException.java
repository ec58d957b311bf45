package com.eltefen;

/**
	Exception for thesaurus specific errors
*/
public class ThesaurusException extends Exception
{
}
