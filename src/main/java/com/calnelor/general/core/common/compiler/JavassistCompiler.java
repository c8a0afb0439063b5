/*
 * Turns the source text of one class into a loaded class. Regexes find the class header, the
 * package and the imports. The body is cut into top-level members, and each is added to a
 * javassist CtClass as a field, a constructor or a method. The bytecode is then defined in a new
 * child of the given loader. createEmptyImpl writes such source for a stub of an interface or
 * class and compiles it through compile.
 */
package com.calnelor.general.core.common.compiler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;

/**
 * Compiles the source of one class with javassist: package, imports, superclass, interfaces,
 * fields, constructors and methods, in the Java that javassist's compiler reads (no generics).
 */
public class JavassistCompiler implements Compiler {

  private static final Pattern PACKAGE_PATTERN = Pattern.compile("package\\s+([\\w.]+)\\s*;");

  private static final Pattern IMPORT_PATTERN = Pattern.compile("import\\s+([\\w.]+)(\\.\\*)?\\s*;");

  /**
   * Group 1 is the class name, group 2 the optional superclass, and group 3 the optional interface
   * list, taken lazily up to the opening brace. For example, "class A extends B implements C, D {"
   * gives A, B and "C, D".
   */
  private static final Pattern CLASS_PATTERN = Pattern.compile(
      "class\\s+(\\w+)(?:\\s+extends\\s+([\\w.$]+))?(?:\\s+implements\\s+([\\w.$,\\s]+?))?\\s*\\{");

  @Override
  public Class<?> compile(String code, ClassLoader classLoader) {
    Matcher classMatcher = CLASS_PATTERN.matcher(code);
    if (!classMatcher.find()) {
      throw new IllegalArgumentException("No class declaration in: " + code);
    }
    Matcher packageMatcher = PACKAGE_PATTERN.matcher(code);
    String packageName = packageMatcher.find() ? packageMatcher.group(1) : null;
    String simpleName = classMatcher.group(1);

    // The pool starts with the system class path. Adding the caller's loader lets classes that
    // only that loader sees resolve as well.
    ClassPool pool = new ClassPool(true);
    pool.appendClassPath(new LoaderClassPath(classLoader));
    // Lookups are tried in this order: the class's own package (null in the default package), the
    // package of each import, then java.lang. A single-type import adds the text before its last
    // dot, so "import java.util.List;" adds "java.util". A wildcard import adds the package
    // itself.
    List<String> lookups = new ArrayList<>();
    lookups.add(packageName);
    Matcher importMatcher = IMPORT_PATTERN.matcher(code);
    while (importMatcher.find()) {
      pool.importPackage(importMatcher.group(1));
      lookups.add(importMatcher.group(2) == null ? StringUtils.substringBeforeLast(importMatcher.group(1), ".")
          : importMatcher.group(1));
    }
    lookups.add("java.lang");
    try {
      CtClass ctClass = pool.makeClass(null == packageName ? simpleName : packageName + "." + simpleName);
      if (null != classMatcher.group(2)) {
        ctClass.setSuperclass(getCtClass(pool, classMatcher.group(2), lookups));
      }
      if (null != classMatcher.group(3)) {
        // Each of comma, space, tab, CR and LF counts as a separator, and empty pieces are
        // dropped. So "C,\n D" gives C and D.
        for (String name : StringUtils.split(classMatcher.group(3), ", \t\r\n")) {
          ctClass.addInterface(getCtClass(pool, name, lookups));
        }
      }
      // The body runs from just after the header's brace to the last '}' in the text. The class's
      // own closing brace must therefore come last.
      String body = code.substring(classMatcher.end(), code.lastIndexOf('}'));
      for (String member : splitMembers(body)) {
        // A member ending in ';' is a field, and this test comes first. For other members, the
        // text before the first '(' is matched against optional modifiers followed by the simple
        // name. For example, "public Foo(int a) {...}" in class Foo is a constructor, and anything
        // else becomes a method.
        if (member.endsWith(";")) {
          ctClass.addField(CtField.make(member, ctClass));
        } else if (member.substring(0, member.indexOf('(')).trim().matches("(?:\\w+\\s+)*" + simpleName)) {
          ctClass.addConstructor(CtNewConstructor.make(member, ctClass));
        } else {
          ctClass.addMethod(CtNewMethod.make(member, ctClass));
        }
      }
      // Every call makes a fresh loader. Compiling the same source twice therefore gives two
      // distinct classes.
      return new CompiledClassLoader(classLoader).define(ctClass.getName(), ctClass.toBytecode());
    } catch (NotFoundException | CannotCompileException | java.io.IOException e) {
      throw new IllegalStateException("Failed to compile class " + simpleName + ": " + e.getMessage(), e);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T createEmptyImpl(Class<T> type) {
    // The stub is named after the type plus "EmptyImpl" and is placed in the type's package. It
    // implements an interface or extends a class.
    StringBuilder code = new StringBuilder();
    code.append("package ").append(type.getPackageName()).append(";\n")
        .append("public class ").append(type.getSimpleName()).append("EmptyImpl ")
        .append(type.isInterface() ? "implements " : "extends ").append(type.getName()).append(" {\n");
    // getMethods includes inherited public methods. The name-and-parameter set skips a signature
    // already declared by another supertype. Concrete and default methods are skipped, so they
    // keep their behaviour.
    Set<String> signatures = new HashSet<>();
    for (Method method : type.getMethods()) {
      if (!Modifier.isAbstract(method.getModifiers())
          || !signatures.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
        continue;
      }
      StringJoiner params = new StringJoiner(", ");
      for (int i = 0; i < method.getParameterCount(); i++) {
        // getTypeName gives source forms such as "int[]" or "java.lang.String". Parameters are
        // named arg0, arg1 and so on.
        params.add(method.getParameterTypes()[i].getTypeName() + " arg" + i);
      }
      Class<?> returnType = method.getReturnType();
      // void gets an empty body and boolean returns false. Other primitives return a cast zero,
      // for example "return (long) 0;". Reference types return null.
      code.append("public ").append(returnType.getTypeName()).append(' ').append(method.getName())
          .append('(').append(params).append(") {")
          .append(returnType == void.class ? "" : returnType == boolean.class ? "return false;"
              : returnType.isPrimitive() ? "return (" + returnType.getName() + ") 0;" : "return null;")
          .append("}\n");
    }
    code.append("}\n");
    try {
      // The instance is built through the public no-argument constructor of the compiled class.
      return (T) compile(code.toString(), type.getClassLoader()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Failed to create empty implementation of " + type.getName(), e);
    }
  }

  private static CtClass getCtClass(ClassPool pool, String name, List<String> lookups) throws NotFoundException {
    // The name is tried first as given, then prefixed by each lookup in order. Null lookups are
    // skipped. For example, "Serializable" under "import java.io.Serializable;" resolves to
    // java.io.Serializable.
    CtClass ctClass = pool.getOrNull(name);
    for (int i = 0; null == ctClass && i < lookups.size(); i++) {
      ctClass = null == lookups.get(i) ? null : pool.getOrNull(lookups.get(i) + "." + name);
    }
    if (null == ctClass) {
      throw new NotFoundException(name);
    }
    return ctClass;
  }

  /**
   * Splits a class body into its top-level members: a field ends with ';', a method or
   * constructor with its closing brace.
   */
  private static List<String> splitMembers(String body) {
    List<String> members = new ArrayList<>();
    StringBuilder member = new StringBuilder();
    // depth counts open braces. A '}' that brings depth back to zero ends a method or constructor.
    // A ';' ends a member only at depth zero, so statements inside a method stay within it.
    int depth = 0;
    for (char c : body.toCharArray()) {
      member.append(c);
      if (c == '{') {
        depth++;
      } else if ((c == '}' && --depth == 0) || (c == ';' && depth == 0)) {
        // Whitespace left between members is dropped instead of becoming an empty member.
        if (StringUtils.isNotBlank(member)) {
          members.add(member.toString().trim());
        }
        member.setLength(0);
      }
    }
    return members;
  }

  /**
   * Defines each compiled class in a child of the requested loader, so it sees all that loader
   * sees.
   */
  private static final class CompiledClassLoader extends ClassLoader {

    CompiledClassLoader(ClassLoader parent) {
      super(parent);
    }

    Class<?> define(String name, byte[] bytecode) {
      // defineClass is protected, so this method opens it to the compiler for the bytes it has
      // just built.
      return defineClass(name, bytecode, 0, bytecode.length);
    }
  }
}
