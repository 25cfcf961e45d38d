/*
 * Collects servlet and filter registrations into two mutable lists that a servlet module can later
 * read through the public fields. Each registration holds a path, a class and a map of init
 * parameters. Start with empty(), then chain addServlet and addFilter calls: each call appends one
 * binding and returns the same instance, so the lists keep the order of the calls. The overloads
 * that take one or two key/value pairs build their map with ImmutableMap.of, which throws on null
 * keys or values and on duplicate keys.
 */
package com.evnedor.stack.features;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;

/**
 * Wrapper around a Servlet & Filter list to be bound by simple guice servlet
 * module.
 */
public class ServletModuleConfig {

	/**
	 * Public and mutable, so callers can read or change the lists directly.
	 */
	public final List<ServletBinding<HttpServlet>> servletBindings;
	public final List<ServletBinding<Filter>> filterBindings;

	/**
	 * Each call creates new lists, so two configs never share bindings.
	 */
	public static ServletModuleConfig empty() {
		return new ServletModuleConfig(new ArrayList<>(), new ArrayList<>());
	}
	
	private ServletModuleConfig(List<ServletBinding<HttpServlet>> servletBindings, List<ServletBinding<Filter>> filterBindings) {
		this.servletBindings = servletBindings;
		this.filterBindings = filterBindings;
	}

	public ServletModuleConfig addServlet(String path, Class<? extends HttpServlet> servlet) {
		servletBindings.add(ServletBinding.of(path, servlet, ImmutableMap.of()));
		return this;
	}

	/**
	 * The given map is stored by reference in the binding, so later changes to it show through.
	 */
	public ServletModuleConfig addServlet(String path, Class<? extends HttpServlet> servlet, Map<String, String> initParams) {
		servletBindings.add(ServletBinding.of(path, servlet, initParams));
		return this;
	}

	public ServletModuleConfig addServlet(String path, Class<? extends HttpServlet> servlet, String paramKey, String paramValue) {
		servletBindings.add(ServletBinding.of(path, servlet, ImmutableMap.of(paramKey, paramValue)));
		return this;
	}

	public ServletModuleConfig addServlet(String path, Class<? extends HttpServlet> servlet, String paramKey, String paramValue, String paramKey2, String paramValue2) {
		servletBindings.add(ServletBinding.of(path, servlet, ImmutableMap.of(paramKey, paramValue, paramKey2, paramValue2)));
		return this;
	}

	public ServletModuleConfig addFilter(String path, Class<? extends Filter> filter) {
		filterBindings.add(ServletBinding.of(path, filter, ImmutableMap.of()));
		return this;
	}

	public ServletModuleConfig addFilter(String path, Class<? extends Filter> filter, Map<String, String> initParams) {
		filterBindings.add(ServletBinding.of(path, filter, initParams));
		return this;
	}

	public ServletModuleConfig addFilter(String path, Class<? extends Filter> filter, String paramKey, String paramValue) {
		filterBindings.add(ServletBinding.of(path, filter, ImmutableMap.of(paramKey, paramValue)));
		return this;
	}

	public ServletModuleConfig addFilter(String path, Class<? extends Filter> filter, String paramKey, String paramValue, String paramKey2, String paramValue2) {
		filterBindings.add(ServletBinding.of(path, filter, ImmutableMap.of(paramKey, paramValue, paramKey2, paramValue2)));
		return this;
	}

	/**
	 * One path-to-class mapping with its init parameters; T is HttpServlet or Filter, matching the
	 * list that holds the binding.
	 */
	public static class ServletBinding<T> {
		public final String path;
		public final Class<? extends T> servletOrFilter;
		public final Map<String, String> initParams;

		public static <T> ServletBinding<T> of(String path, Class<? extends T> servletOrFilter, Map<String, String> initParams) {
			return new ServletBinding<>(path, servletOrFilter, initParams);
		}
		
		private ServletBinding(String path, Class<? extends T> servletOrFilter, Map<String, String> initParams) {
			this.path = path;
			this.servletOrFilter = servletOrFilter;
			this.initParams = initParams;
		}
	}
}
