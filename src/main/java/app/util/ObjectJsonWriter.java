/*
 * Builds a JSON-style string from an object by reflectively calling its no-argument get/is
 * methods. The two class sets fixed by the constructor steer each property: values of
 * includedTypes are expanded recursively through serialize, and values of valueTypes are written
 * as scalars through formatProperty or formatValue. toJson starts serialize at depth 0 or -1, and
 * nested calls carry that depth scheme down, with indent turning a depth into a newline plus tabs
 * or into nothing. Property names come from propertyName and string text is escaped by quote;
 * writeNulls is read while serializing, so set it before calling toJson.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

///////////////////////////////////////////////////////////////////////////////
// This class uses reflection to examine the methods of an object in order to //
// serialize them into JSON objects.                                          //
///////////////////////////////////////////////////////////////////////////////
public class ObjectJsonWriter
{
	private Object target;

	/**
	 * Matched by exact equality with a getter's declared return type or an element's runtime
	 * class, so a subclass of a listed class does not match.
	 */
	private HashSet includedTypes;

	private HashSet valueTypes;

	/**
	 * Read only by formatProperty: when false, a scalar getter returning null is left out
	 * entirely; null values of included types are skipped either way.
	 */
	private boolean writeNulls;

	///////////////////////////////////////////////////////////////////////////
	// Constructs an ObjectJsonWriter with the specified object, set of 		 //
	// included and value types.																						 //
	///////////////////////////////////////////////////////////////////////////
	public ObjectJsonWriter(Object target, Class[] includedTypes,
	Class[] valueTypes)
	{
		this.target = target;
		// A null array leaves its set empty, so no property of that kind is ever written.
		this.includedTypes = new HashSet();
		this.valueTypes = new HashSet();

		if (includedTypes != null)
			for (int i = 0; i < includedTypes.length; i++)
				this.includedTypes.add(includedTypes[i]);

		if (valueTypes != null)
			for (int i = 0; i < valueTypes.length; i++)
				this.valueTypes.add(valueTypes[i]);

		writeNulls = true;
	}

	///////////////////////////////////////////////////////////////////////////
	// Specifies whether or not nulls are encoded.														 //
	///////////////////////////////////////////////////////////////////////////
	public void setWriteNulls(boolean writeNulls)
	{
		this.writeNulls = writeNulls;
	}

	///////////////////////////////////////////////////////////////////////////
	// Serializes the target object in JSON. When the flag is set, no line   //
	// breaks or indentation are written.                                    //
	///////////////////////////////////////////////////////////////////////////
	public String toJson(boolean pretty)
	{
		// true maps to depth -1, for which indent returns an empty string and the result has no
		// whitespace; false starts at depth 0, whose indent is a bare newline.
		return serialize(target, pretty ? -1 : 0);
	}

	///////////////////////////////////////////////////////////////////////////
	// Serializes the specified object in JSON.															 //
	///////////////////////////////////////////////////////////////////////////
	private String serialize(Object obj, int depth)
	{
		String indent = indent(depth);
		// Depth -1 is passed on unchanged so the compact mode reaches every level; otherwise depth
		// 1 gives children depth 2, an indent of a newline and two tabs.
		int nestDepth = (depth == -1) ? -1 : depth + 1;
		StringBuffer buf = new StringBuffer();

		// A null object yields an empty string.
		if (obj != null)
		{
			/////////////////////////
			// Process the target. //
			/////////////////////////
			buf.append(indent).append("{");
			// Only methods declared by the runtime class itself are listed, in the order
			// reflection returns them, so inherited getters are not written.
			Method method_list[] = obj.getClass().getDeclaredMethods();
			Object[] objs = null;
			Object returned_obj = null;
			Class returned_class = null;
			// Set once a property is appended, so each later one gets a separator.
			boolean output = false;

			///////////////////////////////////
			// Process each method in turn.  //
			///////////////////////////////////
			for (int i = 0; i < method_list.length; i++)
			{
				// Each property is built in its own buffer and copied to buf only when complete,
				// so an exception midway leaves no partial property.
				StringBuffer props = new StringBuffer();

				// If the method name starts with get/is and has no parameters, it's a property.
				if ((method_list[i].getName().startsWith("get")
				|| method_list[i].getName().startsWith("is"))
				&& method_list[i].getParameterTypes().length == 0)
				{
					// The declared return type, not the runtime value, picks the branch.
					returned_class = method_list[i].getReturnType();

					////////////////////////////////////////
					// Get the property from the object.  //
					////////////////////////////////////////
					if (includedTypes.contains(returned_class))
					{
						try
						{
							if (returned_class.isArray())
							{
								// The cast to Object[] throws ClassCastException for a primitive
								// array such as int[], and the catch below skips that property.
								objs = (Object[])method_list[i].invoke(obj, null);
								returned_obj = null;
							}
							else
							{
								returned_obj = method_list[i].invoke(obj, null);
								objs = null;
							}

							if (returned_obj != null || objs != null)
							{
								if (output)
									props.append(", ");

								///////////////////////////////////////
								// Format the property for output.   //
								///////////////////////////////////////
								props.append(propertyName(method_list[i])).append(": ");

								// Arrays are recognised by declared type, Set and List by the
								// runtime value; any other Collection falls through to the
								// nested-object branch.
								if (returned_class.isArray() || returned_obj instanceof Set || returned_obj instanceof List)
								{
									props.append("[");

									if (returned_class.isArray() && objs != null)
									{
										for (int j = 0; j < objs.length; j++)
										{
											if (j != 0)
											{
												props.append(", ");
											}

											// Every array element is serialized as an object
											// regardless of the type sets; a null element adds an
											// empty string, so [a, null] gives {...}, followed by
											// nothing.
											props.append(serialize(objs[j], nestDepth));
										}
									}
									else
									{
										boolean wrote = false;
										for (Iterator iterator = ((Collection)returned_obj).iterator(); iterator.hasNext();)
										{
											Object object = iterator.next();

											// Null or a valueTypes class gives a scalar, an
											// includedTypes class a nested object, and anything
											// else is dropped with no separator, which is why
											// wrote tracks whether a comma is due.
											if (object == null || valueTypes.contains(object.getClass()))
											{
												if (wrote)
												{
													props.append(", ");
												}

												props.append(formatValue(object));
												wrote = true;
											}
											else if (includedTypes.contains(object.getClass()))
											{
												if (wrote)
												{
													props.append(", ");
												}

												props.append(serialize(object, nestDepth));
												wrote = true;
											}
										} // for
									}

									props.append("]");
								}
								else if (returned_obj instanceof Map)
								{
									Map map = (Map)returned_obj;
									// Map braces use the enclosing object's indent, not nestDepth.
									props.append(indent);
									props.append("{");
									Object key = null;
									Object value = null;
									boolean wrote = false;

									for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
									{
										key = iterator.next();
										value = map.get(key);

										// Values in includedTypes are nested, and nulls and values
										// in valueTypes are written as JSON values. Other values
										// are dropped. Keys are written as JSON strings of their
										// string form.
										if (value != null && includedTypes.contains(value.getClass()))
										{
											if (wrote)
												props.append(", ");

											// A null key becomes the text null before quoting.
											props.append(quote(String.valueOf(key))).append(":");
											props.append(serialize(value, nestDepth));
											wrote = true;
										}
										else if (value == null || valueTypes.contains(value.getClass()))
										{
											if (wrote)
												props.append(", ");

											props.append(quote(String.valueOf(key))).append(":")
													 .append(formatValue(value));
											wrote = true;
										}
									}

									props.append(indent);
									props.append("}");
								}
								else
								{
									props.append(serialize(returned_obj, nestDepth));
								}

								buf.append(props.toString());
								output = true;
							}
						} // try
						catch (InvocationTargetException e)
						{
							// Retrieve and print exception.
							Throwable throwable = e.getTargetException();
							// Getter exceptions are unwrapped and printed; the property is skipped
							// and the loop continues.
							throwable.printStackTrace();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					} // if (includedTypes.contains(returned_class))
					else if (valueTypes.contains(returned_class))
					{
						try
						{
							// Format the property for output.
							props.append(formatProperty(method_list[i], obj, nestDepth));
							// Empty when the value is null and writeNulls is false, so not even a
							// separator is written.
							if (props.length() != 0)
							{
								if (output)
								{
									// This branch separates with a bare comma; included properties
									// put ", " inside props.
									buf.append(",");
								}
								buf.append(props.toString());
								output = true;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			} // for

			buf.append(indent);
			buf.append("}");
		}

		return buf.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// Seralizes the value of a property in JSON.														 //
	///////////////////////////////////////////////////////////////////////////
	private String formatProperty(Method method, Object target, int depth)
		throws Exception
	{
		Object value = null;
		String prop_name = propertyName(method);
		String prop_value = "";

		value = method.invoke(target, null);

		if (value == null)
		{
			prop_value = null;

			if (writeNulls)
				prop_value = "null";
		}
		else
		{
			// Only a primitive return type is written bare; a wrapper such as Integer is quoted,
			// e.g. "3", unlike formatValue, which leaves Number and Boolean unquoted.
			if (method.getReturnType().isPrimitive())
				prop_value = value.toString();
			else
				prop_value = quote(value.toString());
		}


		if (prop_value == null)
			return "";

		// Example: getCount returning int 3 at depth 1 gives a newline, a tab, then "count":3.
		return indent(depth) + prop_name + ":" + prop_value;
	}

	/**
	 * Used for collection elements and map values: null, Number and Boolean unquoted, everything
	 * else its quoted toString.
	 */
	private String formatValue(Object value)
	{
		if (value == null)
			return "null";
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		return quote(value.toString());
	}

	private String quote(String s)
	{
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\t')
				sb.append("\\t");
			else if (c < 0x20)
				sb.append("\\u00").append(c < 0x10 ? "0" : "").append(Integer.toHexString(c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// Converts the specified method name into a property name.							 //
	///////////////////////////////////////////////////////////////////////////
	private String propertyName(Method method)
	{
		// getUserName gives "userName" and isActive gives "active"; a method named exactly get or
		// is makes substring throw, which the callers' catch blocks turn into a skipped property.
		int i = method.getName().startsWith("is") ? 2 : 3;
		return "\"" + method.getName().substring(i, i+1).toLowerCase(Locale.ENGLISH) + method.getName().substring(i+1) + "\"";
	}

	///////////////////////////////////////////////////////////////////////////
	// Indents the JSON properties to make them more readable. 							 //
	///////////////////////////////////////////////////////////////////////////
	private String indent(int len)
	{
		// Depth 0 yields a newline alone; each further level adds a tab.
		if (len == -1)
			return "";

		String s = "\n";
		for (int i = 0; i < len; i++)
			s = s + "\t";
		return s;
	}
}
