package com.calnelor.general.core.common.compiler;

import com.calnelor.general.core.extention.SPI;

/**
 * The SPI annotation names "javassist" as the default extension, which
 * ExtensionLoader.getDefaultExtension() resolves when building the Compiler bean.
 */
@SPI("javassist")
public interface Compiler {

  /**
   * Compile java source string to class.
   *
   * @param code        java source
   * @param classLoader class loader
   * @return compiled class
   */
  Class<?> compile(String code, ClassLoader classLoader);

  /**
   * Create an empty implement for T.
   *
   * @param type the class need to implement
   * @param <T>  interface
   * @return a empty implement
   */
  <T> T createEmptyImpl(Class<T> type);
}
