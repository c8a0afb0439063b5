/*
 * Lists three short names for recorded events: OCR, VERIFY and CHECK.
 */
package com.calnelor.general.core.collect;

/**
 * 对事件录入精简映射
 */

public enum EventSimpleName {
    OCR,
    VERIFY,
    CHECK;
}
