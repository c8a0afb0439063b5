/*
 * Contract that renders an expression string against named context values into text.
 */
package com.calnelor.general.core.web.parse;

import java.util.Map;

public interface ExpressionParser {

    String parse(String exp, Map<String, Object> contextValues);

}
