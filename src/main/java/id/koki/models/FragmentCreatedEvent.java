/*
 * Marker class with no fields; an instance carries no data beyond its type.
 */
package id.koki.models;

public class FragmentCreatedEvent {
}
