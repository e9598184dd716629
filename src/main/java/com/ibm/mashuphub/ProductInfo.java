package com.ibm.mashuphub;

/**
 * Name and version of the product. The version is the one an upgraded hub database records in
 * SYSTEMDATA ("version") and the one the mashup flows carry (schema version = major.minor).
 */
public final class ProductInfo {

	static final String copyright() {
		return Copyright.copyright;
	}

	private static final String PRODUCT_NAME = "MashupHub"; //$NON-NLS-1$
	private static final String PRODUCT_VENDOR = "Example Corp"; //$NON-NLS-1$
	private static final int MAJOR = 2;
	private static final int MINOR = 0;
	private static final int MAINT = 0;
	private static final int FIXPACK = 1;
	private static final String BUILD_NUMBER = "0"; //$NON-NLS-1$
	private static final boolean BETA = false;

	private static final ProductInfo instance = new ProductInfo();

	private ProductInfo() {}

	public static ProductInfo getInstance() {
		return instance;
	}

	public String getProductName() {
		return PRODUCT_NAME;
	}

	public String getProductVendor() {
		return PRODUCT_VENDOR;
	}

	public int getMajorVersion() {
		return MAJOR;
	}

	public int getMinorVersion() {
		return MINOR;
	}

	public int getMaintVersion() {
		return MAINT;
	}

	public int getFixpackVersion() {
		return FIXPACK;
	}

	public String getBuildNumber() {
		return BUILD_NUMBER;
	}

	public boolean isBeta() {
		return BETA;
	}

	/** "major.minor.maint.fixpack", e.g. "2.0.0.1". */
	public String getShortVersionString() {
		return MAJOR + "." + MINOR + "." + MAINT + "." + FIXPACK; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The short version and the build number, e.g. "2.0.0.1 0". */
	public String getFullVersionString() {
		return getShortVersionString() + " " + BUILD_NUMBER; //$NON-NLS-1$
	}

	/** The version of the mashup flow schema: "major.minor". */
	public String getSchemaVersionString() {
		return MAJOR + "." + MINOR; //$NON-NLS-1$
	}
}
