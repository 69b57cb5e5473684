package id.koki.helper;

import android.app.Activity;
import android.content.Intent;

import id.koki.R;
import id.koki.activities.MainActivity;
import id.koki.activities.SplashConnect;

public class NavigationManager
{
  /**
   * Starts a new activity with the appropriate animation
   *
   * @param activity
   * @param intent
   */
  public static void startActivity( Activity activity,
                                    Intent intent )
  {
    activity.startActivity( intent );

    // overridePendingTransition has to come right after startActivity to apply to this transition.
    fireAppropriateStartAnimation( activity );
  }

  /**
   * Fires the transition animation for opening an activity
   *
   * @param activity
   */
  public static void fireAppropriateStartAnimation( Activity activity )
  {
    activity.overridePendingTransition( R.anim.activity_open_translate,
                                        R.anim.activity_close_scale );
  }

  /**
   * Finishes an activity with the appropriate animation
   *
   * @param activity
   */
  public static void finish(Activity activity)
  {
    activity.finish();

    // This runs after finish() so that the transition applies to closing this activity.
    fireAppropriateEndAnimation(activity);
  }

  /**
   * Chooses the animation to fire when finishing an activity
   *
   * @param activity
   */
  public static void fireAppropriateEndAnimation(Activity activity)
  {
    // MainActivity and SplashConnect finish with the system's default transition.
    if( !( activity instanceof MainActivity ) &&
        !( activity instanceof SplashConnect ) )
    {
      activity.overridePendingTransition( R.anim.activity_open_scale,
                                          R.anim.activity_close_translate );
    }
  }
}
