/*
 * Sets CLIP's bit in a mask; tests whether a mask holds given bits.
 */
package com.velralio.db;

public final class FlagUtils {
	public static int withClipFlag(int flags) {
		return flags |= ClipsEnum.CLIP.flag;
	}

	public static boolean containsFlags(int flag, int flags) {
		return (flags & flag) == flag;
	}
}
