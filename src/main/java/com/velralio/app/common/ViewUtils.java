package com.velralio.app.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velralio.R;
import com.velralio.app.utils.AppUtils;

public final class ViewUtils {
	/**
	 * A color resource id, not a color value; it is read each time a bar is built.
	 */
	public static int primaryColor =  R.color.colorPrimaryDark;

	public static void removeChildView(final ViewGroup vg,int viewId){
		ViewGroup viewGroup = vg.findViewById(viewId);
		// findViewById also searches deeper descendants, but removeView only removes a direct
		// child of vg.
		vg.removeView(viewGroup);
	}

    /**
     * Does nothing if no view has viewId; otherwise the view stays in place until the animation
     * ends.
     */
    public static void animateRemoveView(final ViewGroup vg, int viewId){
        final ViewGroup g = vg.findViewById(viewId);
        if(g==null){
            return;
        }
        Animation a = AnimationUtils.loadAnimation(vg.getContext(), R.anim.left_unswipe);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vg.removeView(g);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        g.startAnimation(a);
    }

	/**
	 * A method to add a button bar, this uses a horizontal LinearLayout
	 * It builds the bar, adds it to the container and returns it
	 *
	 * @param container
	 *            :the view group the bar is added to
	 * @param items
	 *            :drawable res ids
	 * @param listener
	 *            :click listener for every button; each button is tagged with its index
	 * @param id
	 *            : an id we need to set for the entire view
	 * @param animate
	 *            : whether the view has to be animated on insertion
	 * @return the added button bar
	 */
	public static ViewGroup addButtonBar(final ViewGroup container, int[] items,
			View.OnClickListener listener, int id, boolean animate) {

		Context context = container.getContext();

		LinearLayout llLayout = new LinearLayout(context);
		llLayout.setBackgroundColor(ContextCompat.getColor(context, primaryColor));
		llLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The bar takes the container's current height, which is 0 if the container has not been
		// laid out yet.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, container.getHeight());
		// Clickable, so taps on the bar's empty space are consumed by the bar.
		llLayout.setClickable(true);
		// Padding is given in dp, e.g. 16dp becomes 32px at density 2.
		llLayout.setPadding(AppUtils.dpToPx(context,16), AppUtils.dpToPx(context,8), 
				AppUtils.dpToPx(context,16), AppUtils.dpToPx(context,8));
		llLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		llLayout.setLayoutParams(lParams);
		llLayout.setId(id);
		llLayout.setVisibility(View.VISIBLE);

		for (int i = 0; i < items.length; i++) {

			ImageView buttonContent = new ImageView(context);
			LinearLayout.LayoutParams fParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Raw pixels, not dp.
			buttonContent.setPadding(10, 10, 10, 10);
			buttonContent.setImageResource(items[i]);
			buttonContent.setOnClickListener(listener);
			buttonContent.setLayoutParams(fParams);
			// The shared listener tells buttons apart by this index tag.
			buttonContent.setTag((Integer)i);
			buttonContent.setBackground(ContextCompat.getDrawable(context, R.drawable.image_button_ripple));

			llLayout.addView(buttonContent);
		}

		container.addView(llLayout);
		if (animate) {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.left_swipe);
			llLayout.startAnimation(animation);
		}
		return llLayout;
	}

}
