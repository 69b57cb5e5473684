/*
 * Empty type with no fields or methods; instances carry no data.
 */
package id.koki.models;

public class PaymentResponse {
}
