/*
 * Builds per-class metadata by reflection and caches it in mModel. It reads the public fields and
 * public methods of each class and notes Basic/Column as attributes, OneToMany and OneToOne as
 * relationships, Transient, and DependentProperties. getProperties creates each ClassDescriptor
 * once, then expands every property's dependents transitively and fails on a property that depends
 * on itself. The query and bulk get/set methods all go through getPropertyDescriptor and read or
 * write values with beansbinding BeanProperty objects. A shared instance comes from
 * getDefaultObjectModel.
 */
package com.cyvevia.af.model;

import com.cyvevia.af.Application;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.jdesktop.beansbinding.BeanProperty;

/**
 * ManagedObjectModel represents the meta-data of a persistent objects. It
 * encapsulates the following information:
 * 
 * <ol>
 * <li>list of properties of a persistent object
 * <li>dependent properties, i.e. properties whose values depend on the values
 * of other properties.
 * <li>object relationships
 * </ol>
 * 
 */
public class ManagedObjectModel
{

    /**
     * 
     * @param inSource
     *            The object whose properties are listed.
     * @param inRelationships
     *            Limit the class of properties. If null, then any class will be
     *            accepted.
     * @param inTransient
     *            Only return properties whose transient flag matches this
     *            value. If null, then any property will be accepted.
     * 
     * @return A set of property names
     */
    public Set<String> getPropertyNames(Object inSource,
            Set<Relationship> inRelationships, Boolean inTransient) {
        // A null filter accepts everything. Example: a singleton ATTRIBUTE set with false keeps
        // only non-transient attributes, which is how getPersistentAttributes calls it.
        Set<String> names = new HashSet<String>();

        ClassDescriptor cd = getProperties(inSource.getClass());

        for (PropertyDescriptor pd : cd.getProperties().values()) {
            if (inRelationships == null
                    || inRelationships.contains(pd.getRelationship())) {
                if (inTransient == null
                        || pd.isTransient() == inTransient.booleanValue()) {
                    names.add(pd.getName());
                }
            }
        }

        return names;
    }

    /**
     * A descriptor is made only if the element has at least one recognised annotation, so
     * unannotated members add nothing. When several relationship annotations are present, the last
     * one met sets the relationship.
     */
    private static void updateObjectModel(AnnotatedElement inElement,
            String inName,
            Type inType,
            Class<?> inClass,
            ClassDescriptor inCD)
    {
        PropertyDescriptor desc = null;
        boolean istransient = false;
        for (Annotation a : inElement.getAnnotations()) {
            if (a instanceof Basic || a instanceof Column) {
                if (desc == null) {
                    desc = new PropertyDescriptor(inName);
                }
                desc.setRelationship(Relationship.ATTRIBUTE);
            } else if (a instanceof OneToMany) {
                if (desc == null) {
                    desc = new PropertyDescriptor(inName);
                }
                desc.setRelationship(Relationship.ONE2MANY);
            } else if (a instanceof OneToOne) {
                if (desc == null) {
                    desc = new PropertyDescriptor(inName);
                }
                desc.setRelationship(Relationship.ONE2ONE);
            } else if (a instanceof Transient) {
                if (desc == null) {
                    desc = new PropertyDescriptor(inName);
                }
                istransient = true;
                desc.setTransient(true);
            } else if (a instanceof DependentProperties) {
                if (desc == null) {
                    desc = new PropertyDescriptor(inName);
                }
                desc
                        .setDependentPropertyNames(((DependentProperties) a)
                                .value());
            }
        }

        // The transient flag is set from whether a Transient annotation was seen. If the name is
        // already registered, this later description is logged and dropped. Because fields are
        // scanned before methods, a field beats a getter of the same name.
        if (desc != null) {
            desc.setTransient(istransient);
            if (inCD.getProperties().containsKey(inName)) {
                Application
                        .getLogger()
                        .warning(
                                "entity "
                                        + inCD.getName()
                                        + " has multiple descriptions for property "
                                        + inName
                                        + ". Ignoring everything but the first description.");
            } else {
                // The type defaults to the member's raw class. A one-to-many member with exactly
                // one Class argument uses that element type instead. Example: List<Order> is
                // recorded as Order, while List<T> only logs a warning and keeps List.
                desc.setType(inClass);
                if (desc.getRelationship() == Relationship.ONE2MANY
                        && inType instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) inType;
                    if (pt.getActualTypeArguments().length == 1) {
                        if (pt.getActualTypeArguments()[0] instanceof Class) {
                            desc
                                    .setType((Class<?>) pt
                                            .getActualTypeArguments()[0]);
                        } else {
                            Application
                                    .getLogger()
                                    .warning(
                                            "entity "
                                                    + inCD.getName()
                                                    + " has one2many property "
                                                    + inName
                                                    + " of a generics type with generics argument. Confused about the entity mapping.");
                        }
                    } else if (pt.getActualTypeArguments().length > 1) {
                        Application
                                .getLogger()
                                .warning(
                                        "entity "
                                                + inCD.getName()
                                                + " has one2many property "
                                                + inName
                                                + " of a generics type with multiple generics arguments. Confused about the entity mapping.");
                    } else {
                        Application
                                .getLogger()
                                .warning(
                                        "entity "
                                                + inCD.getName()
                                                + " has one2many property "
                                                + inName
                                                + " of a generics type with no generics arguments. Confused about the entity mapping.");
                    }
                    // Both branches give the descriptor a BeanProperty looked up by the property
                    // name, so reads and writes go through bean accessors.
                    desc.setProperty(BeanProperty.create(inName));
                } else {
                    desc.setProperty(BeanProperty.create(inName));
                }
                inCD.getProperties().put(inName, desc);
            }
        }
    }

    /**
     * A depth-first walk that adds each dependent name and recurses only when the name is new, so
     * cycles end. Example: a depends on b and b on c, so a gets {b, c}. A name with no descriptor
     * is logged and ends that branch.
     */
    private static void updateDependentPropertySet(Set<String> inDepProps,
            Map<String, PropertyDescriptor> inProps, String inProp) {
        PropertyDescriptor pd = inProps.get(inProp);
        if (pd == null) {
            Application.getLogger().warning(
                    "Missing property descriptor for " + inProp);
            return;
        }
        for (String p : pd.getDependentPropertyNames()) {
            if (!inDepProps.contains(p)) {
                inDepProps.add(p);
                updateDependentPropertySet(inDepProps, inProps, p);
            }
        }
    }

    /**
     * Checked in this order, and only the first matching prefix is stripped.
     */
    private static final String kPrefixes[] =
    {
        "is", "get", "set"
    };

    /**
     * A class counts as an entity if it, any interface it implements, or any superclass carries
     * Entity. A null class ends the search with false.
     */
    private static boolean isEntityClass(Class inClass) {
        if (inClass == null) { return false; }
        for (Annotation a : inClass.getAnnotations()) {
            if (a instanceof Entity) { return true; }
        }

        for (Class c : inClass.getInterfaces()) {
            if (isEntityClass(c)) { return true; }
        }

        return isEntityClass(inClass.getSuperclass());
    }

    /**
     * Results are cached per class, so each class is scanned once. A class without Entity is
     * logged but still described.
     */
    public ClassDescriptor getProperties(Class inObjectClass) {
        ClassDescriptor cd = mModel.get(inObjectClass);

        if (cd == null) {
            if (!isEntityClass(inObjectClass)) {
                Application
                        .getLogger()
                        .warning(
                                "class "
                                        + inObjectClass
                                        + " is used in model but it is not declared as an entity");
            }

            // The default name is the part after the last dot. Example: com.x.Foo gives Foo. A
            // non-empty name on an Entity annotation declared directly on the class overrides it.
            String[] nameparts = inObjectClass.getName().split("\\.");
            String name = nameparts[nameparts.length - 1];
            for (Annotation a : inObjectClass.getDeclaredAnnotations()) {
                if (a instanceof Entity) {
                    if (((Entity) a).name().length() > 0) {
                        name = ((Entity) a).name();
                    }
                }
            }

            cd = new ClassDescriptor(name);

            mModel.put(inObjectClass, cd);

            // Fields go first, so their descriptors win over methods of the same derived name.
            for (Field field : inObjectClass.getFields()) {
                updateObjectModel(field, field.getName(),
                        field.getGenericType(),
                        field.getType(), cd);
            }

            for (Method method : inObjectClass.getMethods()) {
                name = method.getName();
                // Example: getName gives name, getX gives x, and getURL keeps URL because its
                // second letter is upper case. A method with no prefix keeps its full name.
                for (String prefix : kPrefixes) {
                    if (name.startsWith(prefix)
                            && name.length() > prefix.length()) {
                        name = name.substring(prefix.length());
                        if (name.length() == 1)
                            name = name.toLowerCase();
                        else if (!Character.isUpperCase(name.charAt(1)))
                            name =
                                    name.substring(0, 1).toLowerCase()
                                            + name.substring(1);
                        break;
                    }
                }
                updateObjectModel(method, name, method.getGenericReturnType(),
                        method
                        .getReturnType(), cd);
            }

            // now we need to put together the list of dependent properties for
            // every property

            for (Map.Entry<String, PropertyDescriptor> entry : cd
                    .getProperties().entrySet()) {
                Set<String> props = new HashSet<String>();
                updateDependentPropertySet(props, cd.getProperties(), entry
                        .getKey());
                // Example: if a depends on b and b on a, a's set contains a, and this throws.
                if (props.contains(entry.getKey())) { throw new RuntimeException(
                        "Property " + entry.getKey() + " depends on itself"); }

                // The order of the array follows the HashSet's iteration, which is unspecified.
                PropertyDescriptor pds[] = new PropertyDescriptor[props.size()];
                int i = 0;
                for (String pn : props) {
                    pds[i++] = cd.getProperties().get(pn);
                }
                entry.getValue().setDependentProperties(pds);
            }
        }

        return cd;
    }

    /**
     * An unknown name gets a bare descriptor that is cached, so later lookups return the same
     * object. For ManagedMap classes it also gets a BeanProperty and is marked non-transient, so
     * map keys read, write and undo like declared properties.
     */
    public PropertyDescriptor getPropertyDescriptor(Class inObjectClass,
            String inPropertyName) {
        Map<String, PropertyDescriptor> map =
                getProperties(inObjectClass).getProperties();

        PropertyDescriptor pd = map.get(inPropertyName);

        if (pd == null) {
            map.put(inPropertyName, pd = new PropertyDescriptor(inPropertyName));

            if (ManagedMap.class.isAssignableFrom(inObjectClass)) {
                pd.setProperty(BeanProperty.<Object, Object> create(inPropertyName));
                pd.setTransient(false);
            }
        }

        return pd;
    }

    /**
     * Like the two checks below, this goes through getPropertyDescriptor, so asking about an
     * unknown name adds a bare descriptor to the cache.
     */
    public boolean isIndexedProperty(Object inObject, String inPropertyName) {
        return getPropertyDescriptor(inObject.getClass(), inPropertyName)
                .getRelationship() == Relationship.ONE2MANY;
    }

    public boolean isAttributeProperty(Object inObject, String inPropertyName) {
        return getPropertyDescriptor(inObject.getClass(), inPropertyName)
                .getRelationship() == Relationship.ATTRIBUTE;
    }

    public boolean isUndoableProperty(Object inObject, String inPropertyName) {
        return !getPropertyDescriptor(inObject.getClass(), inPropertyName)
                .isTransient();
    }

    public Set<String> getPersistentAttributes(Object inObject) {
        return getPropertyNames(inObject,
                Collections.singleton(Relationship.ATTRIBUTE), false);
    }

    /**
     * Unreadable properties and null values are both left out, so a missing key can mean either.
     */
    public Map<String, Object> getValuesForProperties(Object inObject,
            Iterable<String> inPropertyNames) {
        Map<String, Object> map = new HashMap<String, Object>();

        for (final String p : inPropertyNames) {
            PropertyDescriptor pd = getPropertyDescriptor(inObject.getClass(), p);
            if (!pd.getProperty().isReadable(inObject)) {
                continue;
            }
            Object value = pd.getProperty().getValue(inObject);

            if (value != null) {
                map.put(p, value);
            }
        }

        return map;
    }

    public void setValuesForProperties(final Object inObject,
            Map<String, ?> inData) {
        setValuesForProperties(inObject, inData, null);
    }

    /**
     * Only names that have a descriptor are written, narrowed to inPropertyNames when that is not
     * null. Example: with inPropertyNames holding only "x", the data entries "x" and "y" write
     * just x, and only if x is writable.
     */
    public void setValuesForProperties(final Object inObject,
            Map<String, ?> inData, Iterable<String> inPropertyNames) {
        Set<String> validProperties = getPropertyNames(inObject, null, null);
        if (inPropertyNames != null) {
            Set<String> names = new HashSet<String>();
            for (String p : inPropertyNames) {
                if (validProperties.contains(p)) {
                    names.add(p);
                }
            }
            validProperties = names;
        }

        for (Map.Entry<String, ?> entry : inData.entrySet()) {
            String p = entry.getKey();
            if (!validProperties.contains(p)) {
                continue;
            }

            PropertyDescriptor pd = getPropertyDescriptor(inObject.getClass(), p);
            if (!pd.getProperty().isWriteable(inObject)) {
                continue;
            }

            pd.getProperty().setValue(inObject, entry.getValue());
        }
    }

    /**
     * Holds one descriptor per class, added on first request by getProperties.
     */
    private Map<Class, ClassDescriptor> mModel =
            new HashMap<Class, ClassDescriptor>();

    public static ManagedObjectModel getDefaultObjectModel() {
        return sDefaultObjectModel;
    }

    /**
     * Shared instance returned by getDefaultObjectModel.
     */
    private static ManagedObjectModel sDefaultObjectModel =
            new ManagedObjectModel();
}
