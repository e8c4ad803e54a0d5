/*
 * Evaluates condition expressions with commons-jexl3. Variables are read through the given map's
 * own get, so a map that loads its values lazily loads only those the expression reads. The
 * engine may read the properties and call the methods of the application's own classes.
 */
package com.calvatro.util.eval;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class CondAnalysisUtils {

    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).cache(512).create();

    public static Object eval(String expression, Map<String, Object> context) {
        return ENGINE.createScript(expression).execute(new MapContext(context));
    }
}
