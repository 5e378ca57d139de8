// Stand-in for the network adapter library (not served by any registry): finds the type argument
// that a class gives a generic superclass or interface, following type variables up its hierarchy.
package com.fenvolin.android.kdnetworkadapter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TypeUtils {

    private TypeUtils() {
    }

    /**
     * Returns the index-th type argument that clazz gives genericInterfaceOrSuper, for example
     * String for "class A extends B<String>" when B<T> implements C<T> and C is asked. Null when
     * clazz does not reach it, reaches it raw, or leaves the argument a type variable.
     */
    public static Type getGenericType(Class<?> clazz, Class<?> genericInterfaceOrSuper, int index) {
        return find(clazz, genericInterfaceOrSuper, index, Collections.<TypeVariable<?>, Type>emptyMap());
    }

    private static Type find(Type type, Class<?> target, int index, Map<TypeVariable<?>, Type> outer) {
        Class<?> raw;
        Map<TypeVariable<?>, Type> vars = new HashMap<TypeVariable<?>, Type>();
        if (type instanceof Class) {
            raw = (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            raw = (Class<?>) parameterized.getRawType();
            Type[] args = parameterized.getActualTypeArguments();
            TypeVariable<?>[] params = raw.getTypeParameters();
            for (int i = 0; i < params.length; i++) {
                Type arg = args[i];
                // A variable of the subclass takes the type the subclass was given.
                vars.put(params[i], outer.containsKey(arg) ? outer.get(arg) : arg);
            }
        } else {
            return null;
        }
        if (raw == target) {
            TypeVariable<?>[] params = raw.getTypeParameters();
            if (index < 0 || index >= params.length) {
                return null;
            }
            Type result = vars.get(params[index]);
            return result instanceof TypeVariable ? null : result;
        }
        Type superclass = raw.getGenericSuperclass();
        if (superclass != null) {
            Type result = find(superclass, target, index, vars);
            if (result != null) {
                return result;
            }
        }
        for (Type superInterface : raw.getGenericInterfaces()) {
            Type result = find(superInterface, target, index, vars);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
