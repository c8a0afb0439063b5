/*
 * Contract returning the directory an extension loading strategy points at.
 */
package com.calnelor.general.core.extention;

public interface LoadingStrategy {

    String directory();

}
