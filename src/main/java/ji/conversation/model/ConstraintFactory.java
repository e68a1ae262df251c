/*
 * Builds validation constraints for conversation responses and questions from constraint nodes.
 * Each constraint's class is chosen from the node's "type" value, and its public (node, String)
 * constructor is called with the node and the given name. Both create methods map a few type
 * keywords to classes captured at class load and hand any other type to Class.forName. They fall
 * back to a default constraint only when no type is given, or, for responses, when the type is
 * "default". Reflection failures come back as IllegalArgumentException instead of falling back to
 * a default.
 */
package ji.conversation.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import ji.conversation.Condition;
import ji.conversation.ConversationTemplate;

public class ConstraintFactory {
    /**
     * The constructor signature every response constraint must declare, in the same order as the
     * {node, name} arguments passed in instantiateConstraint. stringClass has no initializer, so
     * the value stored here survives static initialization and is reused by the next array.
     */
    private static final Class[] responseConstraintArgs = {
        (new jiResponseConstraintNode()).getClass(),
        (ConstraintFactory.stringClass != null ? ConstraintFactory.stringClass
            : (ConstraintFactory.stringClass = classForName("java.lang.String")))
        };
    private static final Class[] questionConstraintArgs = {
        (new jiQuestionConstraintNode()).getClass(),
        (ConstraintFactory.stringClass != null ? ConstraintFactory.stringClass
            : (ConstraintFactory.stringClass = classForName("java.lang.String")))
        };

    /**
     * Each create() runs once during class initialization only to capture the runtime class of the
     * object it returns.
     */
    private static final Class acceptConstraintClass = ji.conversation.validation.AcceptResponseConstraint.create().getClass();
    private static final Class fixedConstraintClass = ji.conversation.validation.FixedResponseConstraint.create().getClass();
    private static final Class availableConstraintClass = ji.conversation.validation.AvailabilityConstraint.create().getClass();
    private static final Class booleanConstraintClass = ji.conversation.validation.BooleanResponseConstraint.create().getClass();

    /**
     * The type is matched case-insensitively. Any other type is loaded as a class named by the
     * lowercased value. A null node, a missing type or "default" yields a
     * DefaultResponseConstraint.
     */
    public static final ConversationTemplate createResponseConstraint(jiResponseConstraintNode node, String name)
        throws IllegalArgumentException
    {
        ConversationTemplate constraint = null;
        String typeName = null;
        Class cls = null;
        if (node != null) {
            typeName = node.getValue("type");
        }
        // Lowercasing with Locale.ENGLISH makes keyword matching independent of the default
        // locale. For example, "Fixed" becomes "fixed" and selects the fixed constraint class,
        // while an unknown value leaves cls null.
        if (typeName != null && !"default".equalsIgnoreCase(typeName)) {
            typeName = typeName.toLowerCase(Locale.ENGLISH);
            if ("accept".equals(typeName)) {
                cls = acceptConstraintClass;
            } else if ("fixed".equals(typeName)) {
                cls = fixedConstraintClass;
            } else if ("boolean".equals(typeName)) {
                cls = booleanConstraintClass;
            }
            // typeName and node are both non-null here, so this call either returns a constraint
            // or throws; it never returns null.
            constraint = (ConversationTemplate)instantiateConstraint(name,
                                                    typeName, node, cls, responseConstraintArgs);
        }
        if (constraint == null) {
            constraint = new ji.conversation.validation.DefaultResponseConstraint(name);
        }
        return constraint;
    }

    public static final Condition createQuestionConstraint(jiQuestionConstraintNode node, String name)
        throws IllegalArgumentException
    {
        Condition constraint = null;
        String typeName = null;
        Class cls = null;
        if (node != null) {
            typeName = node.getValue("type");
        }
        // These keywords are matched case-sensitively, and there is no "default" keyword: any
        // other non-null type, "Available" included, is used verbatim as a class name.
        if ("available".equals(typeName) || "enable".equals(typeName)) {
            cls = availableConstraintClass;
        }
        // This is also called with a null typeName; instantiateConstraint then returns null and
        // the default question constraint below is used.
        constraint = (Condition)instantiateConstraint(name,
                                                typeName, node, cls, questionConstraintArgs);
        if (constraint == null) {
            constraint = new ji.conversation.validation.DefaultQuestionConstraint(name);
        }
        return constraint;
    }

    protected static final Object instantiateConstraint(final String name,
                                       final String typeName, final jiConstraintNode node,
                                       Class cls, final Class[] argTypes)
        throws IllegalArgumentException
    {
        Object constraint = null;
        Constructor c = null;
        if (node == null || typeName == null) {
            return constraint;
        }
        try {
            // A cls supplied by the caller takes precedence over typeName; otherwise typeName must
            // be a fully qualified class name.
            if (cls == null) {
                cls = Class.forName(typeName);
            }
            // getConstructor finds only a public constructor whose parameter types equal argTypes
            // exactly, and the new instance receives the node first and the name second.
            c = cls.getConstructor(argTypes);
            constraint = c.newInstance(new Object[] {node, name});

        } catch (ClassNotFoundException ex) {
            // Each reflective failure is printed and rethrown as IllegalArgumentException naming
            // the type; InvocationTargetException means the constructor itself threw.
            ex.printStackTrace();
            throw new IllegalArgumentException("Class not found:  " + typeName);

        } catch (SecurityException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Security prevents instantiation of " +
                                               typeName + ":  " + ex.getMessage());

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Class " + cls.getName() +
                " does not have correct constructor <init>(" + argTypes[0].getName() + ")");

        } catch (InstantiationException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Cannot instantiate Class " + typeName + ":  " + ex.getMessage());

        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Class " + typeName +
                " does not have correct constructor - public ResponseConstraint(jiConstraintNode node)");

        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Incorrect data provided for " + typeName + ":  " + ex.getMessage());

        }
        return constraint;
    }

    static Class stringClass;

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with it as the cause, so
     * the lookup can sit inside the static field initializers above.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(x));
        }
    }

}
