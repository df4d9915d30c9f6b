// Stand-in for the host engine's utilities: the two that the plug-ins call.
package org.zywx.wbpalmstar.base;

public class BUtility {

	/** Makes text safe inside a single- or double-quoted JavaScript string literal. */
	public static String transcoding(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	public static boolean isNumeric(String text) {
		return text != null && text.matches("\\d+");
	}
}
