/*
 * Binds a list of Article objects to rows of a sticky-header list, grouping rows by category id
 * and labelling each group with the title of the matching Categories record from Realm. getView
 * reuses rows through a ViewHolder tag and sets a click handler that opens QuestionDetail with the
 * article's id, title and description as extras. getHeaderId gives the list library the category
 * id that decides which rows share a header, and getHeaderView draws that header. Rows are read
 * straight from the list passed in, so callers that change it must tell the adapter.
 */
package zw.co.zol.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import zw.co.zol.dao.Article;
import zw.co.zol.database.Categories;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class HelpAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    Context context;
    Activity activity;
    String objectID;
    long header_id;
    LayoutInflater inflater;
    private List<Article> articlesList = null;
    private ArrayList<Article> arraylist = null;

    /**
     * The caller's list itself becomes the row source; the context inflates rows and starts the
     * detail screen, while the activity is kept separately because overridePendingTransition
     * exists only on Activity.
     */
    public HelpAdapter(Context context, List<Article> articlesList, Activity activity) {
        this.context = context;
        this.articlesList = articlesList;
        this.activity = activity;

        inflater = LayoutInflater.from(context);
        this.arraylist = new ArrayList<>();
        // Holds a copy of the articles as they were at construction, so later changes to
        // articlesList do not show up here.
        this.arraylist.addAll(articlesList);
    }

    @Override
    public int getCount() {
        return articlesList.size();
    }

    @Override
    public Object getItem(int position) {
        return articlesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not article ids, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the list has no recycled view to reuse; the holder kept as
        // the tag spares recycled rows another findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_help, null);

            // Locate the TextViews in row layout
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(articlesList.get(position).title);

        // The listener is replaced on every bind, so a recycled row never keeps a handler for the
        // position it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionDetail.class);
                intent.putExtra("id", articlesList.get(position).id);
                intent.putExtra("title", articlesList.get(position).title);
                intent.putExtra("description", articlesList.get(position).description);
                context.startActivity(intent);
                // Starts the slide-in right after the detail screen is launched, holding the
                // current screen in place beneath it.
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
            }
        });

        return convertView;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.row_header, viewGroup, false);
            holder.text = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        header_id = articlesList.get(i).category_id;

        String header_text = "";

        // Header text is the title of the article's category
        RealmResults<Categories> categories = MyApplication.realm.where(Categories.class).equalTo("id", articlesList.get(i).category_id).findAll();

        // When no category with that id is stored, the header stays blank instead of failing.
        if (categories.size() > 0) {
            header_text = categories.get(0).getTitle();
        }

        holder.text.setText(header_text);

        return view;
    }

    @Override
    public long getHeaderId(int i) {
        // The library groups only consecutive rows with equal ids, so an unsorted list shows the
        // same category header more than once.
        header_id = articlesList.get(i).category_id;
        return header_id;
    }

    class HeaderViewHolder {
        TextView text;
    }

    public class ViewHolder {
        TextView title;
    }

}
