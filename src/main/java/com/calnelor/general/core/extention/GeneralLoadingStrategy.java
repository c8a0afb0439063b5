/*
 * Supplies "META-INF/general/" as the directory for extension loading.
 */
package com.calnelor.general.core.extention;

public class GeneralLoadingStrategy implements LoadingStrategy {

    @Override
    public String directory() {
        return "META-INF/general/";
    }
}
