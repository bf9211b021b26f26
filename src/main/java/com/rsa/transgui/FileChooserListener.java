/*
 * Callback for a file chooser, with one method for a confirmed path and one for each change of
 * directory.
 */
package com.rsa.transgui;

interface FileChooserListener
{
	public void onPathConfirmed(String path);

	public void onPathChanged(String path);
}
