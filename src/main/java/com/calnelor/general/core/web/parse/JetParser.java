/*
 * Renders a Jetbrick template source against the context map and returns the produced text.
 */
package com.calnelor.general.core.web.parse;

import java.io.StringWriter;
import java.util.Map;

import jetbrick.template.JetEngine;

public class JetParser implements ExpressionParser {

    @Override
    public String parse(String rawExp, Map<String, Object> contextValues) {
        StringWriter out = new StringWriter();
        // A new engine and template are built on every call, so nothing is cached between calls.
        JetEngine.create().createTemplate(rawExp).render(contextValues, out);
        return out.toString();
    }

}
