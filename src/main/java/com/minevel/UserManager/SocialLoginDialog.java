/*
 * A dialog with one row per entry in GlobalSettings.userManager.adapters, each row logging in or
 * out with that provider. ProvidersAdapter supplies count, item and id from that list and leaves
 * getView to its users. styleList and providerRow are static so SocialShareDialog builds the same
 * list with a different row text and action. Rows are made anew on each getView; convertView is
 * not reused.
 */
package com.minevel.UserManager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;

public class SocialLoginDialog extends Dialog
{
	Context context;
	LinearLayout mainLayout;
	ListView listView;
	
	public SocialLoginDialog(Context context)
	{
		super(context, R.style.SocialShare);
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sociallogindialog);
		
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		listView = (ListView) findViewById(R.id.listView);
		styleList(mainLayout, listView);
		
		listView.setAdapter(new ProvidersAdapter()
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				final UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(position);
				// The label follows isLogged when the row is drawn, while the click checks
				// isLogged again at tap time.
				Button row = providerRow(context, adapter.descriptiveImage(), adapter.isLogged ? adapter.logoutText() : adapter.loginText());
				row.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dismiss();
						if (adapter.isLogged)
							adapter.logout();
						else
							adapter.login();
					}
				});
				return row;
			}
		});
	}
	
	// The list of the registered providers, one row each
	static abstract class ProvidersAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return GlobalSettings.userManager.adapters.size();
		}
		
		public Object getItem(int position)
		{
			return GlobalSettings.userManager.adapters.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
	}
	
	// Background and dividers of the provider list, as in MenuDialog
	static void styleList(LinearLayout mainLayout, ListView listView)
	{
		ShapeDrawable primaryBackground = new ShapeDrawable(new RectShape());
		primaryBackground.getPaint().setColor(GlobalSettings.mpc);
		mainLayout.setBackgroundDrawable(primaryBackground);
		
		ShapeDrawable divider = new ShapeDrawable(new RectShape());
		divider.getPaint().setColor(GlobalSettings.mpc);
		listView.setDivider(divider);
		// The divider has the background's colour, so rows appear separated by 10-pixel gaps of
		// it.
		listView.setDividerHeight(10);
	}
	
	// One provider row: its image from the assets and a text
	static Button providerRow(Context context, String image, String text)
	{
		Button row = new Button(context);
		row.setBackgroundResource(R.drawable.close_button_selector);
		row.setTextColor(Color.WHITE);
		row.setText(text);
		
		// Example: a phone with ratioForImages 1.5 gets 60-pixel rows, a 45-pixel square icon
		// (three quarters) and 15 pixels of side padding (a quarter).
		int rowHeight = GlobalSettings.deviceIsTablet ? 70 : (int)(40 * GlobalSettings.ratioForImages);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, rowHeight));
		
		BitmapDrawable icon = new BitmapDrawable(context.getResources(), ImageUtilities.getBitmapFromAssets(context, image).get());
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set first.
		icon.setBounds(0, 0, rowHeight * 3 / 4, rowHeight * 3 / 4);
		row.setCompoundDrawables(icon, null, null, null);
		row.setPadding(rowHeight / 4, 0, rowHeight / 4, 0);
		
		return row;
	}
}
