/*
 * Decides whether usage metering applies by reading fields of the components listed in the
 * installed license key. isMeteringEnabled fetches a price unit, a higher-level product code and a
 * product code through getValueFromLicense, then returns true if any of three predicates accepts
 * them. getValueFromLicense scans the key's component list for a component with the requested name
 * and reads one field from that component's license data. getProductCode does the same scan for
 * the Integration Server component and falls back to YAI.
 */
package com.zallador.pg.license;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.lic.ComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.stream.Stream;

/**
 * This class reads license information to determine whether metering is allowed or not
 */
public class LicenseVerifier implements ILicenseVerifier {

	//***********************************************************************************************************************************
	// STATIC
	//***********************************************************************************************************************************

	public static final String PRICE_UNIT = "PriceUnit";
	/**
	 * LICENSE_INFO and PRODUCT_INFO are component names matched against the key's component list,
	 * while PRICE_UNIT, PRODUCT_CODE and HIGHER_LEVEL_PROD_CODE are field keys read from that
	 * component's data.
	 */
	public static final String LICENSE_INFO = "LicenseInfo";
	public static final String INTEGRATION_SERVER = "Integration Server";
	public static final String PRODUCT_CODE = "ProductCode";
	public static final String TRANSACTIONAL_LICENSING = "TAM";
	public static final String PRICE_UNIT_TXN = "TXN";
	public static final String PRICE_UNIT_ST = "ST";
	public static final String PRICE_UNIT_INT = "INT";
	public static final String PRICE_UNIT_MTR = "MTR";
	public static final String PRICE_UNIT_MTA = "MTA";
	public static final String PRODUCT_CODE_YAIAM = "YAIAM";
	public static final String HIGHER_LEVEL_PRODUCT_CODE_WMZAE = "WMZAE";
	public static final String HIGHER_LEVEL_PRODUCT_PRODUCT_CODE_WMZAN = "WMZAN";
	public static final String HIGHER_LEVEL_PRODUCT_PRODUCT_CODE_WMZAT = "WMZAT";
	public static final String HIGHER_LEVEL_PRODUCT_PRODUCT_CODE_WMZAP= "WMZAP";
	public static final String HIGHER_LEVEL_PRODUCT_CODE_WAZH1 = "WAZH1";
	public static final String HIGHER_LEVEL_PRODUCT_CODE_WAZS1 = "WAZS1";
	public static final String PRODUCT_INFO = "ProductInfo";
	public static final String HIGHER_LEVEL_PROD_CODE = "HigherLevProdCode";
	public static final String PRICE_QUANTITY = "PriceQuantity";
	public static final String YAI = "YAI";
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(LicenseVerifier.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	//***********************************************************************************************************************************
	// CONSTRUCTORS
	//***********************************************************************************************************************************


	/**
	 * Constructor.
	 */
	public LicenseVerifier() {

	}

	//***********************************************************************************************************************************
	// METHODS
	//***********************************************************************************************************************************

	/**
	 * <p>
	 * Metering is enabled for the price units:
	 * <ul>
	 *     <li>TXN</li>
	 *     <li>MTR</li>
	 *     <li>MTA</li>
	 *     <li>ST</li>
	 *     <li>INT</li>
	 * </ul>
	 * </p>
	 *
	 * If price unit is ST following rules must be respected:
	 * <ul>
	 *     <li>higher level product code must be one of: WMZAE,WMZAN,WMZAT,WMZAP</li>
	 * </ul>
	 *
	 * If price unit is INT following rules must be respected:
	 * <ul>
	 *     <li>product code must be YAIAM </li>
	 * </ul>
	 *
	 */
	public boolean isMeteringEnabled() {

		// Each lookup rescans the whole component list. A missing component or field yields null,
		// which none of the three predicates accepts, so metering then stays off.
		String priceUnit = getValueFromLicense(LICENSE_INFO,PRICE_UNIT);
		String higherLevelProductCode = getValueFromLicense(PRODUCT_INFO,HIGHER_LEVEL_PROD_CODE);
		String productCode = getValueFromLicense(PRODUCT_INFO,PRODUCT_CODE);

		// The message is passed as a lambda, so the string concatenation is left to the logger
		// instead of running on every call.
		LOG_RES.logger().debugString(() -> "isMeteringEnabled: Price Unit: " + priceUnit + " Higher level ProductCode: " + higherLevelProductCode+ " Product code: " + productCode);

		// For example, price unit ST with higher-level code WMZAN passes the second check, while
		// ST with any other code, or with null, fails all three checks.
		return isValidPriceUnitTxnMtrMta(priceUnit) || isValidPriceUnitSt(priceUnit,higherLevelProductCode) || isValidPriceUnitInt(priceUnit,productCode);
	}


	private boolean isValidPriceUnitTxnMtrMta(String priceUnit) {
		// The constant is the receiver of equals, so a null price unit gives false rather than a
		// NullPointerException.
		return Stream.of(PRICE_UNIT_TXN,PRICE_UNIT_MTR,PRICE_UNIT_MTA).anyMatch(unit -> unit.equals(priceUnit));
	}

	private boolean isValidPriceUnitSt(String priceUnit, String higherLevelProductCode) {
		// Both parts must hold: the unit must be ST and the higher-level code must be one of the
		// four listed codes.
		return PRICE_UNIT_ST.equals(priceUnit) && Stream.of(HIGHER_LEVEL_PRODUCT_CODE_WMZAE, HIGHER_LEVEL_PRODUCT_PRODUCT_CODE_WMZAN, HIGHER_LEVEL_PRODUCT_PRODUCT_CODE_WMZAT, HIGHER_LEVEL_PRODUCT_PRODUCT_CODE_WMZAP).anyMatch(code -> code.equals(higherLevelProductCode));
	}

	private boolean isValidPriceUnitInt(String priceUnit, String productCode) {
		// For example, INT with product code YAIAM gives true, and INT with any other product code
		// gives false.
		return PRICE_UNIT_INT.equals(priceUnit) && PRODUCT_CODE_YAIAM.equals(productCode);
	}


	/**
	 * componentId is the receiver of equals, so it must not be null. The field's value is cast to
	 * String, and an absent field returns null.
	 */
	protected String getValueFromLicense(String componentId,String componentField) {
		// components listed in the license key
		List<ComponentInfo> componentsPresent = KeyInfo.getComponentInfo();

		if (componentsPresent != null && !componentsPresent.isEmpty()) {

			for (ComponentInfo componentInfo : componentsPresent) {

				// Null entries in the component list are skipped rather than ending the scan.
				if (componentInfo == null) {
					continue;
				}

				String componentName = componentInfo.getComponentName();

				if (componentId.equals(componentName)) {

					IData licenseData = LicUtil.getComponentInfo(componentName);

					// If a matching component has no data, the loop goes on to later entries, and
					// null is returned when none of them has data.
					if (licenseData != null) {
						return (String)IDataUtil.get(licenseData.getCursor(), componentField);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Static, so it can be called without an instance. It reads the product code of the
	 * Integration Server component using the same scan as getValueFromLicense.
	 */
	public static String getProductCode() {

		List<ComponentInfo> componentsPresent = KeyInfo.getComponentInfo();

		if (componentsPresent != null && !componentsPresent.isEmpty()) {

			for (ComponentInfo componentInfo : componentsPresent) {

				if (componentInfo == null) {
					continue;
				}

				String componentName = componentInfo.getComponentName();

				if (INTEGRATION_SERVER.equals(componentName)) {

					IData licenseData = LicUtil.getComponentInfo(componentName);

					if (licenseData != null) {
						return (String)IDataUtil.get(licenseData.getCursor(), PRODUCT_CODE);
					}

				}
			}
		}

		// YAI is returned when the key lists no Integration Server component with data, but a
		// matching component whose data lacks the field returns null instead.
		return YAI;
	}
}
