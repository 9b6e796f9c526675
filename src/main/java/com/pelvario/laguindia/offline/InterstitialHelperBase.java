package com.pelvario.laguindia.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
  static Context appContext;
  static boolean adShown;
  static boolean awaitingState;
  static AudioItem currentItem;
  
  private static AudioServiceReceiver audioReceiver;
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent == null || !"com.pelvario.laguindia.offline.broadcast.STATE_CHANGED".equals(intent.getAction()))
        return;
      String stateString = intent.getStringExtra("com.pelvario.laguindia.offline.extra.STATE");
      // valueOf throws if the state extra is missing or names no PlaybackState constant.
      final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
      switch (state)
      {
        case Paused:
          // remember the item that was current when playback paused
          if (awaitingState)
          {
            currentItem = intent.getParcelableExtra("com.pelvario.laguindia.offline.extra.CURRENT_ITEM");
            awaitingState = false;
          }
          break;
        default:
          break;
      }
    }
  }

    static void registerReceiver(Context app)
    {
      // Guarded so repeated calls never register a second receiver.
      if (audioReceiver == null)
      {
        IntentFilter filter = new IntentFilter("com.pelvario.laguindia.offline.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        app.registerReceiver(audioReceiver, filter);
      }
    }
    static void unregisterReceiver(Context app)
    {
      if (audioReceiver != null)
      {
        try
        {
          // Throws IllegalArgumentException if this receiver is not registered with this context.
          app.unregisterReceiver(audioReceiver);
        }
        catch (IllegalArgumentException e)
        {
          e.printStackTrace();
        }

        // Cleared even when unregistering failed, so a later registerReceiver call registers
        // afresh.
        audioReceiver = null;
      }
    }
  
  boolean enabled = true;
  private Runnable pendingAction;
  
  /** Runs the pending action once and clears it. */
  private void runPendingAction()
  {
    if (pendingAction != null)
    {
      pendingAction.run();
      pendingAction = null;
    }
  }
  
  protected abstract boolean showAd(Activity activity);
  protected abstract boolean isAdLoaded();
  /** Returns the current ad state, one of the AdState constants. */
  protected abstract int getState();
  protected abstract void loadAd();
  protected void onHidden() {}
  protected abstract boolean canShowAd(Activity activity);
  
  protected final void stopShowing()
  {
    // Unlike finishShowing, this also runs the action while the ad is still loading.
    if (getState() == AdState.LOADING || getState() == AdState.CAN_SHOW)
      runPendingAction();
    AdHelper.reset();
  }
  protected final void finishShowing()
  {
    if (getState() == AdState.CAN_SHOW)
      runPendingAction();
    AdHelper.reset();
  }
  /**
   * Show ad
   * <p>
   * Only one action supported at a time.
   * @param _pendingAction     Action to run if asked to show ad but it's not shown.
   * @return                   True if the ad is being shown.
   */
  public final boolean show(Activity activity, Runnable _pendingAction)
  {
    // Any earlier action that has not run yet is replaced and never runs.
    pendingAction = _pendingAction;
    
    // The action runs here but showAd is still attempted; pendingAction is now null, so the
    // failure branch cannot run it again.
    if (getState() == AdState.ENQUIRING)
    {
      runPendingAction();
      AdHelper.reset();  // reset the AdHelper state
    }
    
    boolean result = showAd(activity);

    // The action also runs when showAd reports success but the helper has become disabled.
    if (!result || getState() == AdState.DISABLED)
    {
      runPendingAction();
      AdHelper.reset();  // reset the AdHelper state
    }

    return result;
  }
}
