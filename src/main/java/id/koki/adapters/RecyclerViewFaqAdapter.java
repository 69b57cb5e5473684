package id.koki.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.koki.R;
import id.koki.helper.Constants;
import id.koki.models.HelpResponse;

import java.util.List;

/**
 * FAQ list: each category is a header row followed by one row per question with its answer.
 * Rows are worked out from the category list on every call, so notifyDataSetChanged is enough
 * after the list changes.
 */
public class RecyclerViewFaqAdapter extends RecyclerView.Adapter<RecyclerViewFaqAdapter.FaqViewHolder> implements Constants {

    private Context context;
    private List<HelpResponse.FaqItem> faqCategories;

    public RecyclerViewFaqAdapter(Context context, List<HelpResponse.FaqItem> faqCategories) {
        this.context = context;
        this.faqCategories = faqCategories;
    }

    @Override
    public int getItemViewType(int position) {
        for (HelpResponse.FaqItem category : faqCategories) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            int questions = getQuestionCount(category);
            if (position <= questions) {
                return TYPE_CONTENT;
            }
            position -= questions + 1;
        }
        return TYPE_CONTENT;
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(context).inflate(R.layout.item_faq_header_row, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_faq_row, parent, false);
        }
        return new FaqViewHolder(view);
    }

    /**
     * Example: categories with 2 and 1 questions give header, q, q, header, q; position 3 is the
     * second header and position 4 its first question.
     */
    @Override
    public void onBindViewHolder(FaqViewHolder holder, int position) {
        for (HelpResponse.FaqItem category : faqCategories) {
            if (position == 0) {
                holder.tvCategory.setText(category.getCategoryName());
                return;
            }
            int questions = getQuestionCount(category);
            if (position <= questions) {
                HelpResponse.FaqItem.FaqCategoryItem item = category.getItems().get(position - 1);
                holder.tvQuestion.setText(item.getQuestion());
                holder.tvAnswer.setText(item.getAnswer());
                return;
            }
            position -= questions + 1;
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (faqCategories != null) {
            for (HelpResponse.FaqItem category : faqCategories) {
                count += 1 + getQuestionCount(category);
            }
        }
        return count;
    }

    private int getQuestionCount(HelpResponse.FaqItem category) {
        return category.getItems() == null ? 0 : category.getItems().size();
    }

    /**
     * One holder for both row types; the views of the other type stay null.
     */
    public class FaqViewHolder extends RecyclerView.ViewHolder {

        public TextView tvCategory;
        public TextView tvQuestion;
        public TextView tvAnswer;

        public FaqViewHolder(View itemView) {
            super(itemView);

            tvCategory = (TextView) itemView.findViewById(R.id.item_tv_faq_category);
            tvQuestion = (TextView) itemView.findViewById(R.id.item_tv_faq_question);
            tvAnswer = (TextView) itemView.findViewById(R.id.item_tv_faq_answer);
        }
    }
}
