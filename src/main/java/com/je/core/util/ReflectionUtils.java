/*
 * Calls a public method on an object by name: findMethod picks the first method from getMethods
 * whose name and parameter count match and whose parameter types accept each argument, then
 * invokeMethod calls it and rethrows the invoked method's own unchecked exceptions unwrapped.
 */
package com.je.core.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具：按方法名调用对象（多为 Spring Bean）的公共方法
 */
public class ReflectionUtils {

    private static final ReflectionUtils INSTANCE = new ReflectionUtils();

    private ReflectionUtils() {
    }

    public static ReflectionUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 调用无参方法
     *
     * @param target     对象
     * @param methodName 方法名
     * @return 方法的返回值
     */
    public Object invokeMethod(Object target, String methodName) {
        return invokeMethod(target, methodName, null);
    }

    /**
     * 调用方法：按方法名和参数个数、参数类型找到对象的公共方法并调用
     *
     * @param target     对象
     * @param methodName 方法名
     * @param args       参数，null 视为无参
     * @return 方法的返回值
     */
    public Object invokeMethod(Object target, String methodName, Object[] args) {
        if (target == null) {
            throw new IllegalArgumentException("调用方法[" + methodName + "]的对象为空");
        }
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(target.getClass(), methodName, params);
        if (method == null) {
            throw new IllegalArgumentException("类[" + target.getClass().getName() + "]中没有找到方法[" + methodName + "]，参数个数" + params.length);
        }
        try {
            // A primitive return value comes back boxed, and a void method returns null.
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            // Unwraps the exception the target threw, so callers see the original RuntimeException
            // or Error; only checked exceptions are wrapped in IllegalStateException.
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("调用方法[" + methodName + "]出错", cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("无法访问方法[" + methodName + "]", e);
        }
    }

    private Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        // getMethods covers public methods, inherited ones included, in no specified order, so
        // among overloads that both accept the arguments either may be chosen.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterTypes().length != args.length) {
                continue;
            }
            if (matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private boolean matches(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any reference parameter but no primitive one, since it cannot
            // be unboxed.
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            // Primitive parameters are checked against their wrapper: an Integer 5 matches an int
            // parameter, but not a long one, as no widening is applied.
            if (!wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }

}
