package com.dallator.util.beans;

import com.dallator.util.StringToolkit;

import java.util.List;

/**
BeanToolkit contains a collection of generic methods and constants helping to
deal with JavaBeans.
*/
public class BeanToolkit {

    /**
    Returns the property name for the given property. This presentable property
    name is constructed for client reading. The first character is turned to
    upper case and a space is inserted in front of each further upper case
    character.<p>
    
    For example:<br><code>
    
    - GenerateModifications -> Generate Modifications<br> 
    - combinationGenerator -> Combination Generator <br>
    - generateModificationInteractively -> Generate Modification Interactively<br>
    - errorStatus -> Error Status<br> 
    - Miss -> Miss<br> 
    - M -> M<br> 
    - title -> Title<br> 
    </code><br>
    
    @param   propertyName The property name.
    @return  The presentable property name or <code>null</code> if the property
    is <code>null</code> or has no length.
    */
    public static String getPresentablePropertyName(String propertyName) {
        if (propertyName != null) {
            int length = propertyName.length();
            if (length > 0) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(Character.toUpperCase(propertyName.charAt(0)));
                // Insert space before each upper case character
                int i = 1;
                int j = 1;
                for (; i < length; i++) {
                    if (Character.isUpperCase(propertyName.charAt(i))) {
                        buffer.append(propertyName.subSequence(j, i));
                        buffer.append(StringToolkit.STRING_SPACE);
                        j = i;
                    }
                }
                // Copy the rest of the name
                if (i != j) {
                    buffer.append(propertyName.subSequence(j, i));
                }
                return buffer.toString();
            }
        }
        return null;
    }

    /**
    Compares the given array of objects with the given list of objects. Both, the 
    array and the list may be <code>null</code> and have different lengths. 
    @param   objects The array of objects.
    @param   objectList The list of objects.
    @return  <code>true</code> if both have the same length and all elements 
    are pairwise identical or equal. 
    */
    public static boolean equals(Object[] objects, List objectList) {
        if ((objectList != null) && (objects != null)) {
            int listLength = objectList.size();
            int arrayLength = objects.length;
            if (listLength != arrayLength) {
                return false;
            }

            for (int i = 0; i < listLength; i++) {
                Object object2 = objectList.get(i);
                Object object1 = objects[i];
                if ((object2 != object1) && ((object2 == null) || (object1 == null) 
                || !object2.equals(object1)))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
