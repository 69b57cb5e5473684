/*
 * Describes an error with a numeric code, a key, a localized message, a show-to-user flag, and a
 * list of per-item code and message details.
 */
package id.koki.models;

import java.util.List;

public class ErrorModel {
    /**
     * No constructor or setter assigns these fields, so they keep Java defaults (0, null, false)
     * unless filled reflectively.
     */
    private int code;
    private String localizedMessage;
    private String key;
    private boolean showToUser;
    private List<ErrorDetailItem> errors;

    public List<ErrorDetailItem> getErrors() {
        return errors;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public boolean isShowToUser() {
        return showToUser;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public class ErrorDetailItem{
        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
