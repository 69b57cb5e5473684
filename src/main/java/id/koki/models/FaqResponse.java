/*
 * Parses the "faqList" array into FaqListItem entries, each holding text, section, id, question
 * and answer strings.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaqResponse {
    /**
     * Package-private rather than private, unlike the item fields; Gson still maps it through the
     * annotation.
     */
    @SerializedName("faqList") List<FaqListItem> faq;

    public List<FaqListItem> getFaq() {
        return faq;
    }

    /**
     * Non-static inner class, so each item keeps a reference to an enclosing FaqResponse instance.
     */
    public class FaqListItem {
        @SerializedName("text") private String text;
        @SerializedName("section") private String section;
        @SerializedName("id") private String id;
        @SerializedName("question") private String question;
        @SerializedName("answer") private String answer;

        public String getText() {
            return text;
        }

        public String getSection() {
            return section;
        }

        public String getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
