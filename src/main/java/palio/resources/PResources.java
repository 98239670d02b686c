/*
 * Loads the labels bundle once, at class initialization. `get` returns the string under a key, and
 * `getString` throws MissingResourceException when the key is absent.
 */
package palio.resources;

import java.util.ResourceBundle;

/**
 * Labels from palio/resources/labels.properties.
 */
public final class PResources {

	private static final ResourceBundle labels = ResourceBundle.getBundle("palio.resources.labels");

	public static String get(String key) {
		return labels.getString(key);
	}
}
