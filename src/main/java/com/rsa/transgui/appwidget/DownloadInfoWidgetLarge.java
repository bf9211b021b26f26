/*
 * Identical to DownloadInfoWidget except for the large layout returned by layout().
 */
package com.rsa.transgui.appwidget;

import com.rsa.transgui.R;

public class DownloadInfoWidgetLarge extends DownloadInfoWidget
{
	@Override
	protected int layout()
	{
		return R.layout.download_info_widget_large;
	}
}
