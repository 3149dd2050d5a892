/*
 * Gives sub-screens a shared frame with a portrait lock, a title bar, a back button and a function
 * button, and places each subclass's own layout inside that frame. onCreate installs the frame
 * through super.setContentView, and the overridden setContentView methods then add content into
 * its parent LinearLayout. Subclasses must therefore call super.onCreate before setting their
 * content, or the parent layout is still null.
 */
package com.evrelin.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelin.main.activity.MainActivity;

import evrelin.talkback.R;

public class BaseSubActivity extends Activity {
	private LinearLayout linearLayoutparent = null;
	private TextView tvtitle = null;
	private ImageButton imgbtnback = null;
	private ImageButton imgbtnfunctionbtn = null;
	protected TextView tvbtnname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.setContentView(R.layout.activity_base_sub);

		this.linearLayoutparent = (LinearLayout) this
				.findViewById(R.id.linearLayoutbaseparent);
		this.tvtitle = (TextView) this
				.findViewById(R.id.textViewbasesubtitle);
		this.imgbtnback = (ImageButton) this
				.findViewById(R.id.imageButtonbasesubback);
		this.imgbtnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButtonPress();
			}
		});

		this.imgbtnfunctionbtn = (ImageButton) this
				.findViewById(R.id.imageButtonbasesubbtn);
		// Hidden but still taking up space; subclasses obtain it through getFunctionButton to show
		// or wire it.
		this.imgbtnfunctionbtn.setVisibility(View.INVISIBLE);
		
		tvbtnname = (TextView) this.findViewById(R.id.textView_btnname);
		tvbtnname.setVisibility(View.GONE);
	}

	protected void setActivityTitle(String title) {
		this.tvtitle.setText(title);
	}

	protected String getActivityTitle() {
		return this.tvtitle.getText().toString();
	}

	protected ImageButton getFunctionButton() {
		return this.imgbtnfunctionbtn;
	}

	protected void onBackButtonPress() {
		// When the static settingOpened flag is set, it is cleared and MainActivity is started
		// again before this screen closes.
		if (MainActivity.settingOpened) {
			MainActivity.settingOpened = false;
			this.startActivity(new Intent(this, MainActivity.class));
			this.finish();
		} else {
			this.finish();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent, so the layout's root params are dropped and replaced by
		// MATCH_PARENT in both directions.
		View view = this.getLayoutInflater().inflate(layoutResID, null);
		this.linearLayoutparent.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view) {
		this.linearLayoutparent.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public void setTitleViewVisible(boolean visible) {
		View view = findViewById(R.id.linearlayout_basesub_title);
		
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
	}
}
