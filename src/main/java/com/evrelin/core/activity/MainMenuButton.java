/*
 * Builds one main-menu entry from the layout_mainbtn layout and lets subclasses decide what a
 * click does through onActionClick. It implements StateListener so outside code can set a badge
 * count and a flag marker. Both updates are posted through a Handler bound to the thread that
 * built the button, so they may be called from other threads.
 */
package com.evrelin.core.activity;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelin.core.callback.StateListener;

import evrelin.talkback.R;

public abstract class MainMenuButton implements StateListener {
	protected Context context;
	protected TextView titleText = null;
	protected TextView badgeText = null;
	protected ImageView flagImage = null;
	protected ImageView iconImage = null;
	protected ImageButton actionButton = null;
	protected Handler handler = new Handler();
	public int itemId = 0;


	private View rootView = null;
	private int badgeCount = 0;
	protected boolean flagShown = false;

	public MainMenuButton(Context context, int itemId) {
		this.context = context;
		this.itemId = itemId;

		this.rootView = LayoutInflater.from(this.context)
				.inflate(R.layout.layout_mainbtn, null);
		this.actionButton = (ImageButton) this.rootView
				.findViewById(R.id.imageButtonaction);
		this.titleText = (TextView) this.rootView
				.findViewById(R.id.textViewtitle);
		this.badgeText = (TextView) this.rootView
				.findViewById(R.id.textViewflag);
		this.flagImage = (ImageView) this.rootView
				.findViewById(R.id.imageViewflag);
		this.iconImage = (ImageView) this.rootView
				.findViewById(R.id.imageViewbtnimage);

		// Badge, flag and icon all start hidden.
		this.badgeText.setVisibility(View.GONE);
		this.flagImage.setVisibility(View.GONE);
		this.iconImage.setVisibility(View.GONE);

		this.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionClick(v);
			}
		});
	}

	public View getView() {
		return this.rootView;
	}

	@Override
	public void setBadgeCount(int count) {
		this.badgeCount = count;
		// The runnable reads badgeCount when it runs, so several quick calls all show the latest
		// count. Zero or below hides the badge; 150 shows "99+", and 42 shows "42".
		handler.post(new Runnable() {
			@Override
			public void run() {
				badgeText.setVisibility(badgeCount > 0 ? View.VISIBLE
						: View.GONE);
				badgeText.setText(badgeCount > 99 ? "99+" : String
						.valueOf(badgeCount));
			}
		});
	}

	@Override
	public void setFlagVisible(boolean visible) {
		this.flagShown = visible;
		handler.post(new Runnable() {
			@Override
			public void run() {
				flagImage.setVisibility(flagShown ? View.VISIBLE : View.GONE);
			}
		});
	}

	protected abstract void onActionClick(View view);
}
