/*
 * Wraps a byte array and hands back the same array, without copying.
 */
package com.dallator.util;

public class Result
{
	private byte[] data = null;
	
	public Result(byte[] data)
	{
		this.data = data;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
}
