/*
 * Activity base that wraps each content layout in a shared toolbar layout and sends title changes
 * to that toolbar. setContentView inflates the wrapper, adds the caller's layout as its child,
 * then looks up the toolbar, so setTitle reaches the toolbar only after content is set and falls
 * back to BaseActivity before that.
 */
package com.velralio.app.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.utils.AppUtils;

public class ToolbarActivity extends BaseActivity {

	public Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.activity_tool_bar, null);
		// Inflating with the wrapper as parent but attach false gives the child LinearLayout
		// params from its XML before it is added.
		View v = LayoutInflater.from(this).inflate(layoutResID, layout, false);
		layout.addView(v);
		super.setContentView(layout);
		toolbar = (Toolbar) findViewById(R.id.action_bar);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(this::onNavigationClicked);
	}

	private void onNavigationClicked(View v) {
		onBackPressed();
	}

	@Override
	public void setTitle(int resourceId) {
		if (toolbar != null) {
			toolbar.setTitle(resourceId);
			AppUtils.centerToolbarTitle(this, toolbar);
		} else {
			super.setTitle(resourceId);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if (toolbar != null) {
			toolbar.setTitle(title);
			AppUtils.centerToolbarTitle(this, toolbar);
		} else {
			super.setTitle(title);
		}
	}

	public final void setToolbarSubtitle(int resourceId) {
		if (toolbar != null) {
			// The subtitle is set first so its TextView exists when the children are scanned
			// below.
			toolbar.setSubtitle(resourceId);
			toolbar.setBackgroundColor(getResources().getColor(R.color.app_color));
			// Every TextView child, title and subtitle alike, is stretched to screen width,
			// centered, made white and padded by AppUtils.balanceTextPadding.
			for (int i = 0; i < toolbar.getChildCount(); i++) {
				View v = toolbar.getChildAt(i);
				if (v instanceof TextView) {
					Toolbar.LayoutParams params = (Toolbar.LayoutParams)v.getLayoutParams();
					params.gravity = Gravity.CENTER_HORIZONTAL;
					params.width = AppUtils.getScreenSize(this).x;
					v.setLayoutParams(params);
					TextView text = (TextView) v;
					text.setGravity(Gravity.CENTER);
					text.setTextColor(getResources().getColor(android.R.color.white));
				    AppUtils.balanceTextPadding(text);
				}
			}
		}
	}
}
