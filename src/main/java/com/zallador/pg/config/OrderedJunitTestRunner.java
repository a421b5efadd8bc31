package com.zallador.pg.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * JUnit runner that runs a class's test methods in the order of their names, so suites whose
 * methods carry numeric prefixes (test01, test02, ...) run in that sequence.
 */
public class OrderedJunitTestRunner extends BlockJUnit4ClassRunner {

	public OrderedJunitTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected List<FrameworkMethod> computeTestMethods() {
		List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>(super.computeTestMethods());
		Collections.sort(methods, new Comparator<FrameworkMethod>() {
			public int compare(FrameworkMethod first, FrameworkMethod second) {
				return first.getName().compareTo(second.getName());
			}
		});
		return methods;
	}
}
