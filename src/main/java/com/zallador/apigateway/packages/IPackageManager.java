package com.zallador.apigateway.packages;

import java.util.List;
import java.util.Set;

/**
 * Reads the packages and their plans (bean "packageManager").
 */
public interface IPackageManager {

	/**
	 * The package with this id, or null.
	 */
	Package get(String packageId);

	List<Package> getAll(boolean activeOnly);

	/**
	 * The plans of the package, or null when the package is unknown.
	 */
	Set<Plan> getPlans(String packageId);
}
