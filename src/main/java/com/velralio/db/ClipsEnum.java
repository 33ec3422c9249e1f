/*
 * Bit flags, one distinct bit per clip kind, combinable into masks.
 */
package com.velralio.db;

public enum ClipsEnum {
	CLIP(0x00000002),
	LIVE(0x00000004),
	FILM(0x00000008),
	CHAT(0x00000010),
	CONTEST(0x00000020);

	public int flag;

	ClipsEnum(int flag) {
		this.flag = flag;
	}
}
