package start;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valritor.logging.jiLogManager;

/**
 * Calls public methods of an object by name. The installer uses it to drive the viewer applet
 * and the upgrader it creates through its own class loader, whose classes it cannot name.
 */
public class ReflectiveCaller {
	private Object target;

	public ReflectiveCaller( Object target ) {
		this.target = target;
	}

	/**
	 * Calls the method without arguments.
	 */
	public Object call( String name ) {
		return invoke( name, new Object[0] );
	}

	/**
	 * Calls the public method of that name whose parameters accept the arguments (a Boolean or
	 * Integer also fills a boolean or int parameter). A failure is logged and gives null; an
	 * exception thrown by the method itself is passed on.
	 */
	public Object invoke( String name, Object... args ) {
		if ( target == null )
			return null;

		if ( args == null )
			args = new Object[] { null };

		Method method = findMethod( name, args );

		if ( method == null ) {
			jiLogManager.logText( "+p", "No method " + name + " with " + args.length + " argument(s) in " + target.getClass().getName() );
			return null;
		}

		try {
			return method.invoke( target, args );
		} catch ( InvocationTargetException e ) {
			Throwable cause = e.getCause();
			if ( cause instanceof RuntimeException )
				throw (RuntimeException) cause;
			if ( cause instanceof Error )
				throw (Error) cause;
			jiLogManager.logText( "+p", "Call of " + name + " failed: " + cause );
			return null;
		} catch ( IllegalAccessException e ) {
			jiLogManager.logText( "+p", "Call of " + name + " not allowed: " + e.getMessage() );
			return null;
		}
	}

	public void dispose() {
		target = null;
	}

	private Method findMethod( String name, Object[] args ) {
		Method[] methods = target.getClass().getMethods();

		for ( int i = 0; i < methods.length; i++ ) {
			if ( !methods[i].getName().equals( name ) )
				continue;

			Class[] types = methods[i].getParameterTypes();

			if ( types.length != args.length )
				continue;

			boolean fits = true;

			for ( int j = 0; j < types.length && fits; j++ )
				fits = accepts( types[j], args[j] );

			if ( fits )
				return methods[i];
		}

		return null;
	}

	private static boolean accepts( Class type, Object arg ) {
		if ( arg == null )
			return !type.isPrimitive();

		if ( type.isPrimitive() ) {
			if ( type == Boolean.TYPE ) return arg instanceof Boolean;
			if ( type == Integer.TYPE ) return arg instanceof Integer;
			if ( type == Long.TYPE ) return arg instanceof Long;
			if ( type == Double.TYPE ) return arg instanceof Double;
			if ( type == Float.TYPE ) return arg instanceof Float;
			if ( type == Short.TYPE ) return arg instanceof Short;
			if ( type == Byte.TYPE ) return arg instanceof Byte;
			if ( type == Character.TYPE ) return arg instanceof Character;
			return false;
		}

		return type.isInstance( arg );
	}
}
