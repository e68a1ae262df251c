/*
 * Wraps reflective field reads and writes, array-field copies and method calls so that most
 * failures print a stack trace instead of propagating. Reads and calls that fail return null, so
 * callers cannot tell a failure from a null value.
 */
package lorvarix.filter.email.pageable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {
    public static final Object getFieldValue(final Object object, final Field field) {
        try {
            return field.get(object);
        }
        catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    
    /**
     * Only IllegalAccessException is caught, so a wrong target or value type still throws
     * IllegalArgumentException.
     */
    public static final void setFieldValue(final Object object, final Field field, final Object value) {
        try {
            field.set(object, value);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Copies the array held in the field element by element, boxing primitives through Array.get;
     * a null or non-array value ends in a printed trace and a null result.
     */
    public static final Object[] getFieldArray(final Object object, final Field field) {
        try {
            final Object value = field.get(object);
            final int n = Array.getLength(value);
            final Object[] temp = new Object[n];
            for (int i = 0; i < n; ++i) {
                temp[i] = Array.get(value, i);
            }
            return temp;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
    
    /**
     * Unlike setFieldValue, catches every Throwable.
     */
    public static final void setFieldQuietly(final Object object, final Field field, final Object value) {
        try {
            field.set(object, value);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public static final void invokeMethod(final Object object, final Method method, final Object[] parameters) {
        try {
            method.invoke(object, parameters);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Returns null when the call fails or the method returns void.
     */
    public static final Object invokeMethodForResult(final Object object, final Method method, final Object[] parameters) {
        Object result = null;
        try {
            result = method.invoke(object, parameters);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
}
