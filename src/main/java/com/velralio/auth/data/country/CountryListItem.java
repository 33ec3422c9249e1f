/*
 * Holds one country list row: either a label with a selection flag, or a header whose selection
 * flag starts false.
 */
package com.velralio.auth.data.country;

public final class CountryListItem {
	public String label;
	public boolean isHeader = false;
	public boolean isSelected;

	public CountryListItem(final String label, boolean selected) {
		this.label = label;
		isSelected = selected;
	}

	public CountryListItem(final String header) {
		this(header, false);
		isHeader = true;
	}
}
