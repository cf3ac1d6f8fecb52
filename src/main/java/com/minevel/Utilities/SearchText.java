package com.minevel.Utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/*
 * The search field of SearchDialog. BACK pressed while the keyboard is up would only hide the
 * keyboard; here it also reaches the field's key listener, so one BACK closes the search dialog.
 */
public class SearchText extends EditText {

	public SearchText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dispatchKeyEvent(event);
			return false;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
