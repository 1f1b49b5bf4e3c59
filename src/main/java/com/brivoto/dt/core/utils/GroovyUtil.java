/*
 * Keeps one shared SpringGroovyFactory in a public static field and holds, as a string constant,
 * the Java source of a step class that extends BaseStep; the main method does nothing.
 */
package com.brivoto.dt.core.utils;

import com.brivoto.dt.core.rule.SpringGroovyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyUtil {
    private static final Logger log = LoggerFactory.getLogger(GroovyUtil.class);

    /**
     * Created once when the class loads; being public, static and not final, every user of
     * GroovyUtil shares this instance and any caller can replace it.
     */
    public static SpringGroovyFactory factory = new SpringGroovyFactory();

    public static void main(String[] args) throws Exception {
    }

    /**
     * Source text of a step whose processRow returns false for a null node and otherwise prints a
     * fixed message and the node's location, passes the node on with putRow and returns true; its
     * package line differs from this class's package.
     */
    private static String javaCode = "package cn.hsa.dt.core.steps.script;\n" +
            "\n" +
            "import com.brivoto.dt.core.bean.Node;\n" +
            "import com.brivoto.dt.core.exceptions.DTException;\n" +
            "import com.brivoto.dt.core.step.BaseStep;\n" +
            "import com.brivoto.dt.core.step.IStep;\n" +
            "import com.brivoto.dt.core.step.IStepMeta;\n" +
            "import com.brivoto.dt.core.trans.Trans;\n" +
            "import com.brivoto.dt.core.trans.TransMeta;\n" +
            "import org.slf4j.Logger;\n" +
            "\n" +
            "/**\n" +
            " * 描述：\n" +
            " * Created by devuser on 2020/1/16.\n" +
            " */\n" +
            "public class JavaCodeStep extends BaseStep implements IStep {\n" +
            "\n" +
            "    public JavaCodeStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans, Logger log) {\n" +
            "        super(stepMeta, transMeta, trans, log);\n" +
            "    }\n" +
            "\n" +
            "    @Override\n" +
            "    public boolean processRow(IStepMeta smi, Node node) throws DTException {\n" +
            "        if(node ==null) return false;\n" +
            "        System.out.println(\"开始执行自定义脚本！\");\n" +
            "        System.out.println(\"==================================\"+node.getLocation());\n" +
            "        putRow(node);\n" +
            "        return true;\n" +
            "    }\n" +
            "}";
}
