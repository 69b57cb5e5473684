/*
 * Request codes 500 to 502 for image picking, distinct from the request codes in Constants.
 */
package id.koki.helper;

public class RequestCodeUtil
{
  public static final int TAKE_OR_PICK_IMAGE = 500;

  public static final int CAMERA = 501;

  public static final int GALLERY = 502;
}
