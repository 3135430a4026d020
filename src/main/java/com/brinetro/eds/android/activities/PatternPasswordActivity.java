package com.brinetro.eds.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.brinetro.eds.crypto.SimpleCrypto;
import com.galronix.cybersafe.mobile.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a pattern on a 3x3 grid instead of a password. RESULT_OK carries the pattern's digest
 * as "password" and "is_pattern_password"=true (with "username" and "keyfiles" as
 * PasswordActivity gives them); RESULT_USE_PASSWORD asks the caller for the regular password
 * instead. The "use password" button is hidden when only_pattern is set.
 */
public class PatternPasswordActivity extends PasswordActivity
{
	public static final String ARG_ONLY_PATTERN = "only_pattern";
	public static final String RESULT_IS_PATTERN_PASSWORD = "is_pattern_password";
	public static final int RESULT_USE_PASSWORD = 2;
	/**
	 * putPassword refuses a pattern with fewer cells than this and shows a toast instead of
	 * finishing.
	 */
	public static final int MIN_PATTERN_CELLS = 4;

	/**
	 * A 3x3 grid of points; a touch going over points connects them in that order. The cells
	 * are numbered 0-8 row by row.
	 */
	public static class PatternView extends View
	{
		public PatternView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			_paint.setAntiAlias(true);
			_paint.setStrokeWidth(6);
			// holo blue: seen on dark and light themes
			_paint.setColor(0xFF33B5E5);
		}

		public List<Integer> getPattern()
		{
			return _pattern;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				_pattern.clear();
				// a new pattern starts at the touched point
			case MotionEvent.ACTION_MOVE:
				int cell = findCell(event.getX(), event.getY());
				// A point is added only once, so a pattern holds at most 9 cells and passing back
				// over a point changes nothing.
				if(cell >= 0 && !_pattern.contains(cell))
					_pattern.add(cell);
				invalidate();
				return true;
			// Lifting the finger keeps the pattern for putPassword to read; only the next
			// ACTION_DOWN clears it.
			case MotionEvent.ACTION_UP:
				return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			for(int i = 0; i < 9; i++)
			{
				_paint.setStyle(_pattern.contains(i) ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawCircle(getCellX(i), getCellY(i), getCellRadius(), _paint);
			}
			for(int i = 1; i < _pattern.size(); i++)
				canvas.drawLine(getCellX(_pattern.get(i - 1)), getCellY(_pattern.get(i - 1)),
						getCellX(_pattern.get(i)), getCellY(_pattern.get(i)), _paint);
		}

		private final ArrayList<Integer> _pattern = new ArrayList<Integer>();
		private final Paint _paint = new Paint();

		private float getCellX(int cell)
		{
			// Centres sit at 1/6, 3/6 and 5/6 of the width; for example, cell 5 is in column 2, so
			// x = width * 5 / 6.
			return getWidth() * (cell % 3 * 2 + 1) / 6f;
		}

		private float getCellY(int cell)
		{
			// The row is cell / 3; for example, cell 7 is in row 2, so y = height * 5 / 6.
			return getHeight() * (cell / 3 * 2 + 1) / 6f;
		}

		private float getCellRadius()
		{
			return Math.min(getWidth(), getHeight()) / 10f;
		}

		/**
		 * The cell whose point is near (x, y), or -1.
		 */
		private int findCell(float x, float y)
		{
			// On a square view each hit square is 0.4 of the width across while centres are 1/3
			// apart, so neighbours overlap and the lowest-numbered cell wins.
			float r = 2 * getCellRadius();
			for(int i = 0; i < 9; i++)
				if(Math.abs(getCellX(i) - x) < r && Math.abs(getCellY(i) - y) < r)
					return i;
			return -1;
		}
	}

	/**
	 * The SHA-256 digest of the cell sequence, as hex text bytes: it is used as a password
	 * string (SimpleCrypto.decryptWithPassword), so it must survive new String(bytes).
	 */
	public static byte[] getPatternDigest(List<Integer> pattern) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for(int cell : pattern)
			md.update((byte) cell);
		// 32 digest bytes become 64 ASCII characters.
		return SimpleCrypto.toHex(md.digest()).getBytes("US-ASCII");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View usePassword = findViewById(android.R.id.button3);
		usePassword.setVisibility(_params.getBoolean(ARG_ONLY_PATTERN) ? View.GONE : View.VISIBLE);
		usePassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_USE_PASSWORD);
				finish();
			}
		});
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.pattern_password_activity;
	}

	@Override
	protected boolean putPassword(Intent result)
	{
		List<Integer> pattern = ((PatternView) findViewById(R.id.pattern_view)).getPattern();
		if(pattern.size() < MIN_PATTERN_CELLS)
		{
			Toast.makeText(this, R.string.pattern_is_too_short, Toast.LENGTH_LONG).show();
			return false;
		}
		try
		{
			result.putExtra(RESULT_PASSWORD, getPatternDigest(pattern));
		}
		catch(Exception e)
		{
			// Every Java platform must provide SHA-256 and US-ASCII.
			throw new RuntimeException(e);
		}
		// Lets the caller tell a pattern digest from a typed password.
		result.putExtra(RESULT_IS_PATTERN_PASSWORD, true);
		return true;
	}
}
