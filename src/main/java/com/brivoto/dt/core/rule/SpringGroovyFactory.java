package com.brivoto.dt.core.rule;

import com.brivoto.dt.core.trans.ITransHandler;

import groovy.lang.GroovyClassLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 编译Groovy规则脚本，按规则id缓存编译后的类
 */
public class SpringGroovyFactory {

    private final GroovyClassLoader classLoader = new GroovyClassLoader(SpringGroovyFactory.class.getClassLoader());

    private final Map<String, Class<?>> classCache = new ConcurrentHashMap<>();

    /**
     * Compiles the rule once per id, and returns a new instance of it on every call.
     */
    public ITransHandler loadTransInstance(String id, String code) throws ReflectiveOperationException {
        // Keyed by id alone: new code under a cached id is ignored and the first class is kept.
        // Each instance needs an accessible no-argument constructor.
        Class<?> ruleClass = classCache.computeIfAbsent(id, key -> classLoader.parseClass(code));
        return (ITransHandler) ruleClass.getDeclaredConstructor().newInstance();
    }
}
