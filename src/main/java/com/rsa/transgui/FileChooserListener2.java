/*
 * Marker interface with no methods.
 */
package com.rsa.transgui;

interface FileChooserListener2
{
}
