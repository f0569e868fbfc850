package org.fenlafen;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.fenlafen.annotation.ParentReference;
import org.fenlafen.annotation.Repeatable;
import org.fenlafen.annotation.TagInstance;
import org.fenlafen.annotation.XmlAttribute;
import org.fenlafen.annotation.XmlCollectionProperty;
import org.fenlafen.annotation.XmlSingleProperty;
import org.fenlafen.structure.AttributeSetRule;
import org.fenlafen.structure.CloseCollectionInstanceRule;
import org.fenlafen.structure.CloseInstanceRule;
import org.fenlafen.structure.CreateInstanceRule;
import org.fenlafen.structure.FenlafenRule;
import org.fenlafen.structure.ParentReferenceRule;
import org.fenlafen.structure.PropertyCollectionSetRule;
import org.fenlafen.structure.PropertySetRule;

/**
 * {@link RuleBuilder} that builds its rules from the Fenlafen annotations of a model.
 * <p>
 * The root class's {@link TagInstance} path is the root element, matched by the absolute path
 * "/root". From there the annotated getters ("get" or "is", as {@link FenlafenModelToXml} reads
 * them) of every class reached add rules. Each element below the root is matched by the tag of
 * the instance element around it, "../parent/child", so a class that holds its own class (a tree
 * of nodes) needs only a few rules, and the walk ends on the first path it meets again.
 * </p>
 */
public class AnnotationRuleBuilder implements RuleBuilder
{
    Logger log = Logger.getLogger(AnnotationRuleBuilder.class);

    /**
     * The types that FenlafenSAXHandler converts from text.
     */
    private static final List<Class> NATIVE_TYPES = Arrays.asList(new Class[] {
        boolean.class, Boolean.class, char.class, Character.class, byte.class, Byte.class,
        short.class, Short.class, int.class, Integer.class, long.class, Long.class, float.class,
        Float.class, double.class, Double.class, String.class, Date.class, BigInteger.class });

    private ArrayList<FenlafenRule> rules = new ArrayList<FenlafenRule>();

    /**
     * Builds the rules of a model.
     * 
     * @param rootClass class of the root element, annotated by @TagInstance
     * @throws FenlafenException when a class reached is not annotated by @TagInstance
     */
    public AnnotationRuleBuilder (Class rootClass) throws FenlafenException
    {
        CreateInstanceRule root = new CreateInstanceRule("/" + getTag(rootClass), rootClass);
        root.setRoot(true);
        addInstanceRules(root);
    }

    /**
     * @return true for primitives and their wrappers, String, Date and BigInteger
     */
    public static boolean isNativeWrapper (Class klass)
    {
        return NATIVE_TYPES.contains(klass);
    }

    private static String getTag (Class klass) throws FenlafenException
    {
        if (!klass.isAnnotationPresent(TagInstance.class))
            throw new FenlafenException("Class " + klass.getName() + " is reference in model but its not annotated by @TagInstance");
        return ((TagInstance) klass.getAnnotation(TagInstance.class)).path();
    }

    /**
     * "getName", "isName" and "setName" give "name".
     */
    private static String getPropertyName (Method method)
    {
        String name = method.getName();
        for (String prefix : new String[] { "get", "is", "set" }) {
            if (name.startsWith(prefix))
                return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
        }
        return name;
    }

    /**
     * Adds a CreateInstanceRule and the rules of its class's annotated methods.
     * 
     * @return false, adding nothing, when a CreateInstanceRule for the same path exists already
     */
    private boolean addInstanceRules (CreateInstanceRule cir) throws FenlafenException
    {
        if (getCreateInstanceRule(new String[] { cir.getPath() }).length > 0) return false;
        rules.add(cir);
        log.debug(cir.toString());

        String path = cir.getPath();
        String tag = getTag(cir.getBaseClass());
        for (Method method : cir.getBaseClass().getMethods())
        {
            // Only annotated methods are named, so an unannotated get(), is() or set() is left alone.
            if (method.getAnnotations().length == 0) continue;
            String property = getPropertyName(method);
            if (method.isAnnotationPresent(ParentReference.class)) {
                rules.add(new ParentReferenceRule(path, property));
            }
            if (!method.getName().startsWith("is") && !method.getName().startsWith("get")) continue;

            if (method.isAnnotationPresent(XmlAttribute.class)) {
                XmlAttribute xa = method.getAnnotation(XmlAttribute.class);
                rules.add(new AttributeSetRule(path, xa.name(), property, xa.dateFormat()));
            }
            if (method.isAnnotationPresent(XmlSingleProperty.class))
            {
                XmlSingleProperty xsp = method.getAnnotation(XmlSingleProperty.class);
                if (isNativeWrapper(method.getReturnType())) {
                    rules.add(new PropertySetRule("../" + tag + "/" + xsp.name(), property, xsp.dateFormat()));
                }
                else
                {
                    // Named by the nested class's own @TagInstance path, as the writer names it.
                    String childPath = "../" + tag + "/" + getTag(method.getReturnType());
                    if (addInstanceRules(new CreateInstanceRule(childPath, method.getReturnType())))
                        rules.add(new CloseInstanceRule(childPath, property));
                }
            }
            if (method.isAnnotationPresent(XmlCollectionProperty.class))
            {
                XmlCollectionProperty xcp = method.getAnnotation(XmlCollectionProperty.class);
                if (isNativeWrapper(xcp.element())) {
                    rules.add(new PropertyCollectionSetRule("../" + tag + "/" + xcp.xmltag(),
                        xcp.methodName(), xcp.dateFormat()));
                }
                else
                {
                    String childPath = "../" + tag + "/" + getTag(xcp.element());
                    CreateInstanceRule child = new CreateInstanceRule(childPath, xcp.element());
                    child.setRepeatable(xcp.element().isAnnotationPresent(Repeatable.class));
                    if (addInstanceRules(child))
                        rules.add(new CloseCollectionInstanceRule(childPath, xcp.methodName()));
                }
            }
        }
        return true;
    }

    /**
     * Rules of the given type whose path is one of paths, in the order of paths.
     */
    private <T extends FenlafenRule> T[] getRules (String[] paths, Class<T> type)
    {
        ArrayList<T> found = new ArrayList<T>();
        for (String path : paths) {
            for (FenlafenRule rule : rules) {
                if (type.isInstance(rule) && rule.getPath().equals(path)) found.add(type.cast(rule));
            }
        }
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }

    public CreateInstanceRule[] getCreateInstanceRule (String[] paths)
    {
        return getRules(paths, CreateInstanceRule.class);
    }

    public ParentReferenceRule[] getParentReferenceRule (String[] paths)
    {
        return getRules(paths, ParentReferenceRule.class);
    }

    public AttributeSetRule[] getAttributeSetRule (String[] paths)
    {
        return getRules(paths, AttributeSetRule.class);
    }

    public PropertySetRule[] getPropertySetRule (String[] paths)
    {
        return getRules(paths, PropertySetRule.class);
    }

    public PropertyCollectionSetRule[] getPropertyCollectionSetRule (String[] paths)
    {
        return getRules(paths, PropertyCollectionSetRule.class);
    }

    public CloseInstanceRule[] getCloseInstanceRule (String[] paths)
    {
        return getRules(paths, CloseInstanceRule.class);
    }

    public CloseCollectionInstanceRule[] getCloseCollectionInstanceRule (String[] paths)
    {
        return getRules(paths, CloseCollectionInstanceRule.class);
    }
}
