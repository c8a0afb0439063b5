/*
 * Evaluates a SpEL template against context values exposed as variables and returns the result as
 * a String.
 */
package com.calnelor.general.core.web.parse;

import com.calnelor.general.utils.GeneralUtil;

import java.util.Map;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelParser implements ExpressionParser {

    private static SpelExpressionParser parser = new SpelExpressionParser();

    @Override
    public String parse(String rawExp, Map<String, Object> contextValues) {
        EvaluationContext evaluationContext = new StandardEvaluationContext();
        // Each value is passed through GeneralUtil.asString before it is registered, and the
        // expression refers to it as #key.
        contextValues.forEach((k, v) -> {
            evaluationContext.setVariable(k, GeneralUtil.asString(v));
        });
        // TemplateParserContext evaluates only the #{...} segments and keeps the surrounding text
        // literal, so "id=#{#id}" yields "id=" followed by the id variable's value.
        return parser.parseExpression(rawExp, new TemplateParserContext()).getValue(evaluationContext, String.class);
    }

}
