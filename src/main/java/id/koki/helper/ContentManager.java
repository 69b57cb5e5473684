package id.koki.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import id.koki.R;

import java.io.File;

/**
 * The class responsible for loading images.
 */

public class ContentManager
{
  /**
   * Loads an image from a URL, cropped to fit the view.
   */
  public static void loadImage( Context context,
                                String url,
                                ImageView imageView )
  {
    // A null context or a null or empty URL shows the placeholder. A failed load shows grey_bg
    // instead.
    if( context != null && url != null && !url.isEmpty() && imageView != null )
    {
      // fit() waits until the view has been measured, then scales to its size; centerCrop fills
      // the bounds and trims the overflow.
      Picasso.with( context )
             .load( url )
             .error( R.drawable.grey_bg )
             .fit()
             .centerCrop()
             .into( imageView );
    }
    else if( imageView != null )
    {
      imageView.setImageResource( R.drawable.avatar_placeholder );
    }
  }

  /**
   * Loads an image from a URL without resizing or cropping.
   */
  public static void loadImageNoCrop( Context context,
                                      String url,
                                      ImageView imageView )
  {
    if( context != null && url != null && !url.isEmpty() && imageView != null )
    {
      // Without fit() the image is not resized to the view.
      Picasso.with( context )
             .load( url )
             .error( R.drawable.grey_bg )
             .into( imageView );
    }
    else if( imageView != null )
    {
      imageView.setImageResource( R.drawable.avatar_placeholder );
    }
  }

  /**
   * Loads an image from a drawable resource, cropped to fit the view.
   */
  public static void loadImage( Context context,
                                int image,
                                ImageView imageView )
  {
    // A resource id is never 0, so 0 is treated like a missing URL.
    if( context != null && image != 0 && imageView != null )
    {
      Picasso.with( context )
             .load( image )
             .error( R.drawable.grey_bg )
             .fit()
             .centerCrop()
             .into( imageView );
    }
    else if( imageView != null )
    {
      imageView.setImageResource( R.drawable.avatar_placeholder );
    }
  }

  /**
   * Loads an image from a file, cropped to fit the view.
   */
  public static void loadImage( Context context,
                                File image,
                                ImageView imageView )
  {
    // Only null is checked here. A file that can't be read ends in the grey_bg error image.
    if( context != null && image != null && imageView != null )
    {
      Picasso.with( context )
                    .load( image )
                    .error( R.drawable.grey_bg )
                    .fit()
                    .centerCrop()
                    .into( imageView );
    }
    else if( imageView != null )
    {
      imageView.setImageResource( R.drawable.avatar_placeholder );
    }
  }

  /**
   * Loads an image from a URL into a Picasso target.
   */
  public static void loadImage( Context context,
                                String url,
                                Target target )
  {
    // With no view there is no placeholder, so invalid input leaves the target untouched.
    if( context != null && url != null && !url.isEmpty() )
    {
    // Picasso holds targets weakly, so the caller must keep a reference or the callback may never
    // run.
    Picasso.with( context )
           .load( url )
           .error( R.drawable.grey_bg )
           .into( target );
    }
  }
}
