/*
 * Shows a toolbar-based selection bar by inflating a layout into a parent view. During
 * construction the Callback builds the menu. Only if it returns true are the listeners, navigation
 * icon and optional circular reveal set up and the host activity notified through
 * ActivityCallback; otherwise the view is removed again at once. finish tears the bar down with a
 * fade and a navigation icon animation, clears the toolbar and notifies both callbacks. After that
 * the object holds no views and its setters do nothing.
 */
package com.evtatec.calculator.history;

import android.animation.Animator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.Toolbar;

import com.evtatec.android.util.AnimatableKtxKt;
import com.evtatec.calculator.R;

public class SelectionMode
{
  /**
   * Implemented by the host Activity rather than registered; an instanceof check on mActivity
   * decides whether it is called.
   */
  public interface ActivityCallback
  {
    void onSelectionModeStarted(SelectionMode selectionMode);

    void onSelectionModeExited(SelectionMode selectionMode);
  }

  /**
   * Supplied for each selection mode; onCreateSelectionMode returning false cancels the mode
   * before it is shown.
   */
  public interface Callback
  {
    boolean onCreateSelectionMode(SelectionMode mode, Menu menu);

    boolean onPrepareSelectionMode(SelectionMode mode, Menu menu);

    boolean onSelectionItemClicked(SelectionMode mode, MenuItem item);

    void onDestroyActionMode(SelectionMode mode);
  }

  private Activity mActivity;
  private Callback mCallback;
  private View mSelectionRootView;
  private Toolbar mToolbar;

  private SelectionMode(Activity activity, int layoutId, final ViewGroup parentView, boolean withAnimation, Callback callback)
  {
    mActivity = activity;

    // Inflate selection mode layout and add it to the parent view
    View selectionRootView = LayoutInflater.from(activity).inflate(layoutId, null);
    // The view is added before the callback runs, so a rejected mode still needs destroy to take
    // it out again.
    parentView.addView(selectionRootView);
    mSelectionRootView = selectionRootView;

    mCallback = callback;

    final Toolbar toolbar = mSelectionRootView.findViewById(R.id.selection_mode_toolbar);
    mToolbar = toolbar;

    // Perform initial operations regarding the selection mode
    final Menu menu = toolbar.getMenu();
    // A null callback counts as a rejection.
    boolean result = (mCallback != null) ? mCallback.onCreateSelectionMode(this, menu) : false;
    if (result)
    {
      // Set appropriate listeners
      toolbar.setNavigationOnClickListener((v) -> finish());
      toolbar.setOnMenuItemClickListener((MenuItem item) -> {
        // Reads mCallback at click time, so a click arriving after destroy cleared it returns
        // false.
        return (mCallback != null) && mCallback.onSelectionItemClicked(SelectionMode.this, item);
      });

      // Set nav icon and description
      if (withAnimation)
      {
        AnimatableKtxKt.setNavigationIcon(toolbar, R.drawable.nav_close_to_back_avd, true);
      }
      else
      {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
      }
      toolbar.setNavigationContentDescription(android.R.string.cancel);

      if (withAnimation)
      {
        // Reveal the view
        int w = parentView.getMeasuredWidth();
        int h = parentView.getMeasuredHeight();
        int radius = Math.max(w, h);
        // The reveal grows from x 0 and y equal to the parent's bottom, out to the larger parent
        // side; for example, a 1080x1920 parent gives radius 1920.
        Animator animator = ViewAnimationUtils.createCircularReveal(mSelectionRootView, 0, parentView.getBottom(), 0, radius);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(mActivity.getResources().getInteger(R.integer.selection_mode_ripple_duration));

        // Make the selection mode layout visible
        mSelectionRootView.setVisibility(View.VISIBLE);

        animator.start();
      }
      else
      {
        mSelectionRootView.setVisibility(View.VISIBLE);
      }

      // Notify selection mode start
      if (mActivity instanceof ActivityCallback)
      {
        ((ActivityCallback) mActivity).onSelectionModeStarted(this);
      }
    }
    else
    {
      // selection mode not supported
      destroy(false);
    }
  }

  public static SelectionMode startSelectionMode(Activity activity, int layoutId, final ViewGroup parentView, boolean withAnimation, Callback callback)
  {
    return new SelectionMode(activity, layoutId, parentView, withAnimation, callback);
  }

  /**
   * Lets the callback refresh the existing menu; does nothing once the mode is destroyed.
   */
  public void invalidate()
  {
    if (mCallback != null && mToolbar != null)
    {
      mCallback.onPrepareSelectionMode(this, mToolbar.getMenu());
    }
  }

  public void setTitle(String title)
  {
    if (mToolbar != null)
    {
      mToolbar.setTitle(title);
    }
  }

  public void setSubtitle(String subtitle)
  {
    if (mToolbar != null)
    {
      mToolbar.setSubtitle(subtitle);
    }
  }

  public Menu getMenu()
  {
    // Returns null after destroy, because mToolbar is cleared there.
    return (mToolbar != null) ? mToolbar.getMenu() : null;
  }

  public MenuInflater getMenuInflater()
  {
    return (mActivity != null) ? mActivity.getMenuInflater() : null;
  }

  public void finish()
  {
    destroy(true);
  }

  /**
   * Guarded by mToolbar, which is nulled inside, so a second call does nothing. Only the animated
   * path, used by finish, notifies the callbacks; the unanimated path cleans up after a rejected
   * start.
   */
  private void destroy(boolean withAnimation)
  {
    if (mToolbar != null)
    {
      mToolbar.setNavigationIcon(R.drawable.nav_back_to_close_avd);

      final View selectionRootView = mSelectionRootView;
      // Captured as finals because mSelectionRootView is nulled before the fade ends, and the
      // listener still needs both.
      final ViewGroup parent = (ViewGroup) selectionRootView.getParent();
      if (withAnimation)
      {
        // Animate nav icon (assume nav icon is an avd!)
        AnimatableKtxKt.setNavigationIcon(mToolbar, R.drawable.nav_back_to_close_avd, true);

        // Fade out the view
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(mActivity.getResources().getInteger(R.integer.selection_mode_fade_out_duration));
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {

          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            animation.setAnimationListener(null);
            // The view is detached only when the fade ends, so it stays in its parent while the
            // fade runs.
            parent.removeView(selectionRootView);
          }

          @Override
          public void onAnimationRepeat(Animation animation)
          {

          }
        });

        // Alpha is reset to 1 so the fade starts from a fully opaque view.
        selectionRootView.setAlpha(1.0f);
        selectionRootView.startAnimation(fadeOutAnimation);
        selectionRootView.setVisibility(View.GONE);
      }
      else
      {
        parent.removeView(selectionRootView);
      }

      mSelectionRootView = null;

      // The menu and listeners are cleared so the toolbar cannot call back into this object after
      // it is finished.
      mToolbar.getMenu().clear();
      mToolbar.setNavigationOnClickListener(null);
      mToolbar.setOnMenuItemClickListener(null);
      mToolbar = null;

      if (withAnimation)
      {
        if (mCallback != null)
        {
          mCallback.onDestroyActionMode(this);
        }

        if (mActivity instanceof ActivityCallback)
        {
          ((ActivityCallback) mActivity).onSelectionModeExited(this);
        }
      }

      // From here on getMenuInflater returns null, and the object keeps no reference to the
      // activity or the callback.
      mCallback = null;
      mActivity = null;
    }
  }
}
