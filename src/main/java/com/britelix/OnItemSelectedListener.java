package com.britelix;

/**
 * Implemented by the activity that hosts the picker fragments; they hand it the item the user chose.
 */
public interface OnItemSelectedListener {
	/**
	 * Implementers override it by this exact capitalised name.
	 */
	void OnItemSelected(SelectedItemInfo selectedItemInfo);
}
