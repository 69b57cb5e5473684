package id.koki.models;

/**
 * Answer of createReport. The report screen only needs to know that the call succeeded, so no
 * field is read from it.
 */
public class AddReportResponse {
}
