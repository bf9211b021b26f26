/*
 * onDraw paints from the bitfield when pieceBytes and pieceCount are usable, otherwise a single
 * rectangle of progress times the width. A gray outline is drawn last in both cases.
 */
package com.rsa.transgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Bar showing which pieces of a torrent are present, or its progress when the bitfield is unknown. */
public class PieceView extends View
{
	public long pieceCount;
	public byte[] pieceBytes;
	public double progress;

	private final Paint paint = new Paint();

	public PieceView(Context context)
	{
		super(context);
	}

	public PieceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PieceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private boolean hasPiece(long i)
	{
		int b = (int) (i / 8);
		// Bits are read most significant first, and a piece past the array's end counts as
		// missing; e.g. piece 30 tests byte 3 with mask 0x80 >> 6 = 0x02.
		return b < pieceBytes.length && (pieceBytes[b] & (0x80 >> (int) (i % 8))) != 0;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		paint.setColor(Color.rgb(0, 0, 150));
		paint.setStyle(Paint.Style.FILL);
		if (pieceBytes == null || pieceBytes.length == 0 || pieceCount <= 0 || w <= 0)
			canvas.drawRect(0, 0, (int) (progress * (w - 1)), h - 1, paint);
		else
			for (int x = 0; x < w; x++)
				if (hasPiece(x * pieceCount / w))
					canvas.drawRect(x, 0, x + 1, h - 1, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(0, 0, w - 1, h - 1, paint);
	}
}
