/*
 * Holds shared string constants: billing keys, an in-app product id with its preference key, and
 * several package names. Nothing here is computed or changed at run time.
 */
package dratevo.androidterm;

public class AppConstants {

    // Placeholders: the real keys are the publisher's own and are not part of this project.
    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

    public static final String REMOVE_ADS_SKU = "remove_ads";
    public static final String PREF_PURCHASED = "purchased";

    public static final String APP_PACKAGE = "com.ksharkapps.androidterminal";
    public static final String BLOATWARE_CLEANER_PACKAGE = "com.example.bloatwarecleaner";
    public static final String CLEANER_PACKAGE = "com.example.cleaner";
    public static final String ROOT_EXPLORER_PACKAGE = "com.example.rootexplorer";
}
