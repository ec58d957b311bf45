/*
 * Maps a float one step along a list of values, and back. Within the list's range, apply moves to
 * the next listed value and invert moves to the previous one. Beyond the top or bottom they move
 * by stepUp or stepDown instead. With no values, both return the input unchanged.
 */
package com.dallator.util;

import java.util.ArrayList;

public class FloatSteps implements FloatMapping {
	/**
	 * Read as ascending: index 0 is taken as the lowest value and the last index as the highest.
	 */
	private ArrayList values = new ArrayList();
	private float stepUp = 1;
	private float stepDown = 1;
	
	public FloatSteps() {
		super();
	}

	public void addValue(float value)
	{
		values.add(new Float(value));	
	}
	
	public float getValue(int index)
	{
		return ((Float)values.get(index)).floatValue();
	}
	
	public void clearValues()
	{
		this.values.clear();
	}
	
	public void setStepUp(float value)
	{
		this.stepUp = value;
	}

	public float getStepUp()
	{
		return this.stepUp;
	}
	
	public void setStepDown(float value)
	{
		this.stepDown = value;
	}
	
	public float getStepDown()
	{
		return this.stepDown;
	}
	
	/**
	 * Example with values 1, 2, 4 and both steps 1: 0.5 gives 1 (1.5 is capped at the lowest
	 * value), 2 and 3 give 4, and 4 gives 5.
	 */
	@Override
	public float apply(float floatValue)
	{
		int size = values.size();
		if (size > 0)
		{
			float lowestValue = getValue(0);
			float highestValue = getValue(size - 1);
			if (floatValue < lowestValue)
			{
				float result = floatValue + stepDown;
				if (result <= lowestValue)
				{
					return result;
				}
				else
				{
					return lowestValue;
				}
			}
			else if (floatValue >= highestValue)
			{
				float result = floatValue + this.stepUp;
				return result;
			}
			else
			{
			
				for (int i = size - 2; i >= 0; i--)
				{
					if (floatValue >= getValue(i))
					{
						return getValue(i + 1);
					}
				}
			}
		}
	
		return floatValue;
	}

	/**
	 * Mirror of apply with the same values: 4.5 gives 4 (3.5 is raised to the highest value), 4
	 * and 3 give 2, and 1 gives 0.
	 */
	@Override
	public float invert(float floatValue)
	{
		int size = values.size();
		if (size > 0)
		{
			float lowestValue = getValue(0);
			float highestValue = getValue(size - 1);
			if (floatValue > highestValue)
			{
				float result = floatValue - this.stepUp;
				if (result >= highestValue)
				{
					return result;
				}
				else
				{
					return highestValue;
				}
			}
			else if (floatValue <= lowestValue)
			{
				float result = floatValue - stepDown;
				return result;
			}
			else
			{
			
				for (int i = 1;	i < size; i++)
				{
					if (floatValue <= getValue(i))
					{
						return getValue(i - 1);
					}
				}
			}
		}
	
		return floatValue;
	}

	
}
