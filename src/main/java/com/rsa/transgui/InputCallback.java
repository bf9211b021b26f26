/*
 * Package-private callback interface whose one method receives a selected path and name.
 */
package com.rsa.transgui;

interface InputCallback
{
	void onSelected(String path, String name);
}
