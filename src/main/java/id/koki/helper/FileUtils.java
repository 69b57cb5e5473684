package id.koki.helper;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A utility class with file operations
 */

public final class FileUtils
{
  /**
   * Private default constructor to prevent instantiation
   */
  private FileUtils()
  {
    // Throwing here makes even reflective instantiation fail.
    throw new RuntimeException( "Utility class should never be initialized!" );
  }

  /**
   * Creates a new image file in the app's private cache directory
   *
   * @param context
   * @return
   */
  @Nullable
  public static File createImageFile( Context context )
  {
    File file = null;

    try
    {
      // The name is fixed, so every caller shares one file. An existing file is reused, not
      // recreated.
      file = new File( context.getCacheDir(), "photo.jpg" );

      // If creation fails, the method returns null instead of a file that doesn't exist.
      if( !file.exists() && !file.createNewFile() )
      {
        Log.e( Constants.TAG, "Failed to create image file." );
        file = null;
      }
    }
    catch( IOException e )
    {
      e.printStackTrace();
      file = null;
    }

    return file;
  }

  /**
   * Returns the image file
   *
   * @param context
   * @return
   */
  @Nullable
  public static File getImageFile( Context context )
  {
    File file = new File( context.getCacheDir(), "photo.jpg" );

    if( file.exists() )
    {
      return file;
    }
    else
    {
      Log.e( Constants.TAG, "Image file does not exist." );
      return null;
    }
  }

  /**
   * Saves an image in the app's private cache directory
   *
   * @param context
   * @param uri
   * @return
   */
  @Nullable
  public static File saveImage( Context context, Uri uri )
  {
    File file;
    InputStream inputStream = null;
    BufferedSink bufferedSink = null;

    try
    {
      inputStream = context.getContentResolver().openInputStream( uri );

      // The copy goes into the shared photo.jpg and replaces its previous contents.
      file = createImageFile( context );

      // A null stream from the resolver or a failed file creation returns null.
      if( file != null && inputStream != null )
      {
        Source source = Okio.source( inputStream );
        bufferedSink = Okio.buffer( Okio.sink( file ) );

        bufferedSink.writeAll( source );
        bufferedSink.flush();
        bufferedSink.close();
        source.close();
      }
      else
      {
        file = null;
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      file = null;
    }
    finally
    {
      // Closed on every path, so a failed file creation or copy leaves no descriptor open.
      try
      {
        if( inputStream != null ) inputStream.close();
        if( bufferedSink != null ) bufferedSink.close();
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
    }

    return file;
  }
}
