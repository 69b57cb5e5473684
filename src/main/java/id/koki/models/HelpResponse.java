/*
 * Parses a help payload. The top-level "help" object becomes HelpResponseItem, which holds one
 * ContactItem and a list of FaqItem categories, and each category has a display name, a category
 * key and its question and answer entries. HelpResponseItem, FaqItem and ContactItem are sibling
 * inner classes of HelpResponse, while FaqCategoryItem nests inside FaqItem. The Java nesting
 * therefore differs from the JSON nesting, where contact and faqs sit inside help.
 */
package id.koki.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HelpResponse {
    @SerializedName("help") private HelpResponseItem helpResponseItem;

    public HelpResponseItem getHelpResponseItem() {
        return helpResponseItem;
    }

    public class HelpResponseItem{
        /**
         * These two fields lack private, so code in the same package can read them without the
         * getters.
         */
        @SerializedName("contact") ContactItem contactItem;
        @SerializedName("faqs") List<FaqItem> faqItemList;

        public ContactItem getContactItem() {
            return contactItem;
        }

        public List<FaqItem> getFaqItemList() {
            return faqItemList;
        }
    }

    public class FaqItem{
        /**
         * "category_name" and "category" are separate keys, and both are kept as given.
         */
        @SerializedName("category_name") private String categoryName;
        @SerializedName("category") private String category;
        @SerializedName("items") private List<FaqCategoryItem> items;

        public String getCategoryName() {
            return categoryName;
        }

        public String getCategory() {
            return category;
        }

        public List<FaqCategoryItem> getItems() {
            return items;
        }

        /**
         * One entry of a category's "items" array; id, question and answer are plain strings.
         */
        public class FaqCategoryItem{
            @SerializedName("id") private String id;
            @SerializedName("question") private String question;
            @SerializedName("answer") private String answer;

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

    /**
     * Contact details are kept as plain strings with no format checks.
     */
    public class ContactItem{
        @SerializedName("description") private String description;
        @SerializedName("phone") private String phone;
        @SerializedName("email") private String email;

        public String getDescription() {
            return description;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }
    }
}
