package com.calnelor.general.core.extention;

/**
 * Marks this interface as an extension point to be looked up by name.
 */
@SPI
public interface ExtensionFactory {

    /**
     * Get extension.
     *
     * @param type object type.
     * @param name object name.
     * @return object instance.
     */
    <T> T getExtension(Class<T> type, String name);
}
