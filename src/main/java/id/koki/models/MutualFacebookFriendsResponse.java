/*
 * Empty response type with no fields, so nothing from a parse is retained.
 */
package id.koki.models;

public class MutualFacebookFriendsResponse {
}
