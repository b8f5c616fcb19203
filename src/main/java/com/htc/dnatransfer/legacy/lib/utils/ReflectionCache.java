package com.htc.dnatransfer.legacy.lib.utils;

import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.htc.dnatransfer.legacy.lib.annotation.Remote;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Caches the method names and method objects. The cache is maintained in a {@link HashMap}, where
 * each method name is mapped to its corresponding {@link Method} object. In order to use this class,
 * it must be instantiated with the annotated Java interface.
 */
@SuppressWarnings("rawtypes")
public class ReflectionCache {

    private static final String TAG = ReflectionCache.class.getSimpleName();
    /**
     * Stores each remote method's name and its corresponding Method object.
     */
    private HashMap<String, Method> methodNameToMethod;

    /**
     * Initializes the cache from the given interface.
     * 
     * @param remoteInterface the annotated java interface.
     */
    public ReflectionCache(Class<?> remoteInterface) {
        // Create a new HashMap to store each methodName mapped to its corresponding Method object.
        Method[] serviceMethods = remoteInterface.getMethods();
        int totalServiceMethodsCount = serviceMethods.length;
        // Sized for every public method, inherited ones included, so adding the annotated subset
        // never forces a rehash.
        methodNameToMethod = new HashMap<String, Method>(totalServiceMethodsCount);
        // Store each remote method's Method object in the Hash Map with its corresponding
        // name.
        for (Method serviceMethod : serviceMethods) {
            // Only cache Methods that are annotated with "@Remote".
            if (serviceMethod.isAnnotationPresent(Remote.class)) {
                // The key for the HashMap entries is the method's name.
                String methodName = serviceMethod.getName();
                LogUtil.d("ReflectionCache", methodName, " cached...");
                // Build the protostuff schemas of the parameter and return types up front.
                Class[] parameterTypes = serviceMethod.getParameterTypes();
                for (Class parameterType : parameterTypes) {
                    try {
                        // getSchema builds and caches the protostuff schema for later use; a type
                        // it cannot handle is only logged, and the method is still cached.
                        RuntimeSchema.getSchema(parameterType);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "parameterType", parameterType.getSimpleName());
                    }
                }
                try {
                    RuntimeSchema.getSchema(serviceMethod.getReturnType());
                } catch (Exception e) {
                    LogUtil.d(TAG, "parameterType", serviceMethod.getReturnType().getSimpleName());
                }
                // Put the method's name as the key, and its corresponding Method object as the
                // value.
                methodNameToMethod.put(methodName, serviceMethod);
            }
        }
    }

    /**
     * Returns the {@link Method} object that corresponds with the methodName passed in.
     * 
     * @param methodName the method name.
     * @return the matching {@link Method} object in {@link #methodNameToMethod}.
     */
    public Method getMethodMethod(String methodName) {
        // Returns null for a name that is unknown or not annotated with @Remote.
        return methodNameToMethod.get(methodName);
    }
}
