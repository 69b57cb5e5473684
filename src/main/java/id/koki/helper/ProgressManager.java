/*
 * Shows and hides the app's progress dialog for a FragmentActivity through a lazily created shared
 * instance. Both methods skip null or finishing activities and return false then, true otherwise.
 */
package id.koki.helper;

import android.support.v4.app.FragmentActivity;

import id.koki.other.AppetitProgressDialog;

import java.lang.ref.SoftReference;

public class ProgressManager
{
  /**
   * Held softly, so the garbage collector may reclaim it under memory pressure; getDefault then
   * builds a fresh one.
   */
  private static SoftReference<ProgressManager> defaultInstance = null;

  public static ProgressManager getDefault()
  {
    if( defaultInstance == null ||
        defaultInstance.get() == null )
    {
      defaultInstance = new SoftReference<>( new ProgressManager() );
    }

    return defaultInstance.get();
  }

  public boolean show( FragmentActivity activity )
  {
    boolean valid = false;

    if( activity != null
        && !activity.isFinishing() )
    {
      AppetitProgressDialog dialog = AppetitProgressDialog.getDefault( activity );

      if( dialog == null )
      {
        dialog = new AppetitProgressDialog();
      }

      dialog.show( activity );

      valid = true;
    }

    return valid;
  }

  public boolean close( FragmentActivity activity )
  {
    boolean valid = false;

    if( activity != null
        && !activity.isFinishing() )
    {
      // Dismiss failures are caught and printed, and close still reports true.
      if( AppetitProgressDialog.getDefault( activity ) != null )
      {
        try
        {
          AppetitProgressDialog.getDefault( activity ).dismiss();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
      valid = true;
    }

    return valid;
  }
}
