/*
 * Declares an empty class with no fields or methods.
 */
package com.britelix;

public class ItemTypeFoldersBaseAdapter {

}
