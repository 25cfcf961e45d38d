/*
 * Collects mapper packages and type handlers and passes both to QtsMyBatisModule when the module
 * is built. The stack's own mail mapper package is always appended, so it is included even when
 * the caller names no packages.
 */
package com.evnedor.stack.features;

import com.google.inject.Module;
import com.evnedor.stack.mybatis.QtsMyBatisModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.ibatis.type.TypeHandler;

public class MyBatisFeature implements Feature {

  public static MyBatisFeature withMapperPackages(String... mapperPackages) {
    return new MyBatisFeature(mapperPackages);
  }

  private final Collection<String> mapperPackages;
  private final List<Class<? extends TypeHandler<?>>> typeHandlers;

  private MyBatisFeature(String... mapperPackages) {
    // Capacity covers the given packages plus the mail package appended below.
    this.mapperPackages = new ArrayList<>(mapperPackages.length + 1);
    this.mapperPackages.addAll(Arrays.asList(mapperPackages));
    // Appended after the caller's packages; if the caller already listed it, the list holds it
    // twice.
    this.mapperPackages.add("com.evnedor.stack.mail.mybatis.mapper");
    this.typeHandlers = new ArrayList<>();
  }

  public MyBatisFeature withTypeHandler(Class<? extends TypeHandler<?>> typeHandler) {
    // Returns this so that several handlers can be chained onto the result of withMapperPackages.
    this.typeHandlers.add(typeHandler);
    return this;
  }

  @Override
  public Module buildModule(Properties properties, ServletContext servletContext) {
    return new QtsMyBatisModule(properties, mapperPackages, typeHandlers);
  }
}
