package com.dallator.util.action;

import com.dallator.util.SystemInfo;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Checks a property of a bean. The property is specified using the
 * following nomenclature:<br>
 * <tt>
 * (instance.)*property 
 * </tt>
 * where:<br>
 * <tt> instance </tt> is a paramter object of the evaluation context.<br>
 * <tt> property </tt> is a property of the last instance in the chain.<br>
 * 
 *
 */
public class BeanPropertyRequirement extends BaseRequirement 
{
	private BeanProperty beanProperty;
	private Object expectedValue;
	private PropertyListener listener;

	/**
	 * Only the first call with a non-null object and pointer takes effect; later calls are ignored
	 * until release is called.
	 */
	public void init (BeanObject object, String propertyPointer, Object expectedValue)
	{
		if (object == null)
			throw new IllegalArgumentException ("property object may not be null");
		if (propertyPointer == null)
			throw new IllegalArgumentException ("property name may not be null");

		if (beanProperty == null)
		{
			beanProperty = new BeanProperty (object, propertyPointer);
			this.expectedValue = expectedValue;

			listener = new PropertyListener ();
			beanProperty.addPropertyChangeListener (listener);

			// Computes the initial value at once, since the listener fires only on later changes.
			refreshValue ();
		}
	}

	/**
	 * Detaches the listener first so no change event can refresh against cleared fields; the value
	 * then ends as false.
	 */
	public void release () 
	{
		if (beanProperty != null)
		{
			beanProperty.removePropertyChangeListener (listener);

			listener = null;
			beanProperty = null;
			this.expectedValue = null;
			
			refreshValue ();
		}
	}

	/**
	 * False while unbound; otherwise true only when the property value equals the expected value,
	 * with the equality rules of SystemInfo.isEqual.
	 */
	void refreshValue ()
	{
		setBooleanValue 
		(
			beanProperty != null 
			? SystemInfo.isEqual (beanProperty.getPropertyObjectValue(), expectedValue)
			: false
		);
	}

	final class PropertyListener
		implements PropertyChangeListener
	{

		@Override
		public void propertyChange(PropertyChangeEvent evt) 
		{
			refreshValue ();
		}
	}

}
