/*
 * A dialog listing the same providers as SocialLoginDialog, built with its ProvidersAdapter,
 * styleList and providerRow, each row labelled with the provider's shareText. A tap closes the
 * dialog, writes that text into shareItem under "provider" and hands the item to
 * userManager.loginAndExecuteShare.
 */
package com.minevel.UserManager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;

import java.util.HashMap;

public class SocialShareDialog extends Dialog
{
	Activity activity;
	HashMap<String, Object> shareItem;
	LinearLayout mainLayout;
	ListView listView;
	
	public SocialShareDialog(Activity activity, HashMap<String, Object> shareItem)
	{
		super(activity, R.style.SocialShare);
		this.activity = activity;
		this.shareItem = shareItem;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socialsharedialog);
		
		UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
		
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		listView = (ListView) findViewById(R.id.listView);
		SocialLoginDialog.styleList(mainLayout, listView);
		
		listView.setAdapter(new SocialLoginDialog.ProvidersAdapter()
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				final UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(position);
				Button row = SocialLoginDialog.providerRow(activity, adapter.descriptiveImage(), adapter.shareText());
				row.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dismiss();
						// shareItem is the map given to the constructor, changed in place; a later
						// tap overwrites the provider key.
						shareItem.put("provider", adapter.shareText());
						GlobalSettings.userManager.loginAndExecuteShare(shareItem);
					}
				});
				return row;
			}
		});
	}
}
