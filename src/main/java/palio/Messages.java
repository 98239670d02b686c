/*
 * Resolves a label key through PResources.
 */
package palio;

import palio.resources.PResources;

public final class Messages {

	public static String getLabel(String key) {
		return PResources.get(key);
	}
}
