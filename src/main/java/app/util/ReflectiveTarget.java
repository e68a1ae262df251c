package app.util;

import java.lang.reflect.Method;

/**
 * Calls the public methods of an object, or the static methods of a class, by name through
 * reflection, for parts that may be missing at run time (the Office and spreadsheet renderers,
 * Swing's look and feel, the mouse wheel, other applets of the page). Arguments are matched to
 * the parameters by count and type, with wrapper objects taken for primitive parameters.
 */
public class ReflectiveTarget
{
    private Object target;
    private Class targetClass;
    private final String key;

    public ReflectiveTarget(String key)
    {
        this(null, key);
    }

    public ReflectiveTarget(Object target, String key)
    {
        this.target = target;
        this.targetClass = (target == null) ? null : target.getClass();
        this.key = key;
    }

    /** Calls the static methods of the class from now on. */
    public void setTargetClass(Class c)
    {
        this.target = null;
        this.targetClass = c;
    }

    /** Calls the static methods of the class of that name from now on. */
    public void useClass(String className) throws ClassNotFoundException
    {
        setTargetClass(Class.forName(className));
    }

    /** The first public method of that name, or null. */
    public Method findMethod(String name)
    {
        Method[] methods = targetClass.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(name))
            {
                return methods[i];
            }
        }
        return null;
    }

    /** The public method of that name whose parameter types have the names given, or null. */
    public Method findMethod(String name, String[] parameterTypes)
    {
        Method[] methods = targetClass.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || types.length != parameterTypes.length)
            {
                continue;
            }
            boolean match = true;
            for (int j = 0; j < types.length && match; j++)
            {
                match = types[j].getName().equals(parameterTypes[j]);
            }
            if (match)
            {
                return methods[i];
            }
        }
        return null;
    }

    public Object invoke(Method method, Object... args) throws Exception
    {
        return method.invoke(target, args);
    }

    /** Calls the method of that name that takes the arguments given. */
    public Object invoke(String name, Object... args) throws Exception
    {
        Method m = match(name, args);
        if (m == null)
        {
            throw new NoSuchMethodException(targetClass.getName() + "." + name);
        }
        return m.invoke(target, args);
    }

    public Object invokeNoArgs(String name) throws Exception
    {
        return invoke(name, new Object[0]);
    }

    /** Calls the method of that name with no arguments. */
    public Object call(String name) throws Exception
    {
        return invokeNoArgs(name);
    }

    private Method match(String name, Object[] args)
    {
        Method[] methods = targetClass.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || types.length != args.length)
            {
                continue;
            }
            boolean ok = true;
            for (int j = 0; j < types.length && ok; j++)
            {
                ok = accepts(types[j], args[j]);
            }
            if (ok)
            {
                return methods[i];
            }
        }
        return null;
    }

    private static boolean accepts(Class type, Object arg)
    {
        if (arg == null)
        {
            return !type.isPrimitive();
        }
        if (type.isPrimitive())
        {
            Class a = arg.getClass();
            return (type == Integer.TYPE && a == Integer.class) || (type == Boolean.TYPE && a == Boolean.class)
                || (type == Double.TYPE && a == Double.class) || (type == Float.TYPE && a == Float.class)
                || (type == Long.TYPE && a == Long.class) || (type == Short.TYPE && a == Short.class)
                || (type == Byte.TYPE && a == Byte.class) || (type == Character.TYPE && a == Character.class);
        }
        return type.isInstance(arg);
    }

    public Object getTarget()
    {
        return target;
    }

    public void dispose()
    {
        target = null;
    }
}
