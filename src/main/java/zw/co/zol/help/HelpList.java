/*
 * Shows help articles grouped by category, with text search, pull-to-refresh and a mail menu item.
 * The first time the app ever shows it, it starts a background download of knowledgebase changes;
 * after that it builds the list straight from the local Realm database. UpdateKnowledgebase
 * fetches changes since MyApplication.kb_last_updated and writes categories and articles into
 * Realm in onPostExecute. It then calls loadCategoriesfromCache to rebuild the list. Loading and
 * searching both keep only live articles whose category is stored and live. Typing filters
 * locally, while clearing the search box starts a new download.
 */
package zw.co.zol.help;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import zw.co.zol.c2.android.JSONUtils;
import zw.co.zol.c2.android.Utils;
import zw.co.zol.dao.Article;
import zw.co.zol.database.Articles;
import zw.co.zol.database.Categories;
import zw.co.zol.zolphone.BaseFragment;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class HelpList extends BaseFragment {

    /**
     * Matches the literal key written in newInstance, because onAttach reads the section number
     * back with this constant.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private List<Article> articleList;
    StickyListHeadersListView listview;
    EditText search_edittext;
    String search_parameter;
    HelpAdapter adapter;
    UpdateKnowledgebase updateKnowledgebaseTask;

    public HelpList() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static HelpList newInstance(int sectionNumber) {
        HelpList fragment = new HelpList();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.help, container, false);

        setHasOptionsMenu(true);

        initViews();

        // The flag is set and saved to preferences as soon as the first download starts, so later
        // creations of this fragment read the cache whatever that download's outcome.
        if (MyApplication.categoriesLoadedForFirstTime) {
            loadCategoriesfromCache();
        } else {
            refresh();
            MyApplication.categoriesLoadedForFirstTime = true;
            SharedPreferences.Editor editor = MyApplication.prefs.edit();
            editor.putBoolean("categoriesLoadedForFirstTime", true);
            editor.commit();
        }

        return rootView;
    }

    public void initViews() {
        search_edittext = (EditText) rootView.findViewById(R.id.search);
        search_edittext.setTypeface(MyApplication.typeFace);
        search_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit reruns the search against the local database on the UI thread; an
                // empty box starts a network refresh, not a reload from cache.
                search_parameter = search_edittext.getText().toString();
                if (!search_parameter.equals("")) {
                    filter(search_parameter);
                } else {
                    refresh();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listview = (StickyListHeadersListView) rootView.findViewById(R.id.list);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.refresher);
        // Pull-to-refresh uses the same download path as clearing the search box.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    /**
     * Clearing the adapter makes loadCategoriesfromCache build a new HelpAdapter when the task
     * ends. A new task object is needed on every call because an AsyncTask can execute only once.
     */
    public void refresh() {
        adapter = null;

        updateKnowledgebaseTask = new UpdateKnowledgebase();
        updateKnowledgebaseTask.execute();
    }

    /**
     * Rebuilds articleList from every stored Articles row, copying each live article whose
     * category record exists and is live into a plain Article, with one category query per live
     * article.
     */
    public void loadCategoriesfromCache() {

        articleList = new ArrayList<Article>();

        showLoader("Loading", "Please wait...");

        RealmResults<Articles> articles = MyApplication.realm.where(Articles.class).findAll();

        int articles_length = articles.size();

        for (int k = 0; k < articles_length; k++) {
            if (articles.get(k).getLive() == true) {

                RealmResults<Categories> categories = MyApplication.realm.where(Categories.class).equalTo("id", articles.get(k).getCategory_id()).findAll();

                if ((categories.size() > 0) && (categories.get(0).getLive() == true)) {
                    Article article = new Article();
                    article.id = articles.get(k).getId();
                    article.category_id = articles.get(k).getCategory_id();
                    article.title = articles.get(k).getTitle();
                    article.description = articles.get(k).getDescription();
                    article.updated = articles.get(k).getUpdated();
                    article.live = articles.get(k).getLive();
                    articleList.add(article);
                }
            }
        }

        hideLoader();

        // The test counts stored articles, not kept ones, so if articles exist but none pass the
        // live checks, an adapter over an empty list is set and no feedback appears.
        if (articles_length > 0) {
            if (adapter == null) {
                adapter = new HelpAdapter(mActivity, articleList, mActivity);
                listview.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                listview.setAdapter(adapter);
            }
        } else {
            showFeedbackNoTitle(R.drawable.star, "No articles found.");
            // With an empty database a download starts only if this fragment has not yet created a
            // task, so an empty result after a download does not trigger another one.
            if (updateKnowledgebaseTask == null) refresh();
        }
    }

    /**
     * When categories are already cached, a toast is shown and the cached list stays visible; the
     * feedback view with the error icon appears only when nothing is stored.
     */
    public void showError(String message) {

        RealmResults<Categories> categories = MyApplication.realm.where(Categories.class).findAll();

        if (categories.size() > 0) {
            popToast(getActivity(), message);
        } else {
            showFeedbackNoTitle(R.drawable.invalid_pin, message);
        }
    }

    /**
     * Runs synchronously: a case-insensitive substring match on title or description among live
     * articles, then the same live-category check as loadCategoriesfromCache. For example, "pin"
     * matches a live article titled "Reset PIN" when its category is live.
     */
    public void filter(String query) {
        showLoader("Searching", "Please wait...");

        // Setting the adapter to null makes the branch below always build a new HelpAdapter over
        // the new list.
        adapter = null;

        if (articleList != null) {
            articleList.clear();
        }

        articleList = new ArrayList<Article>();

        // Live articles whose title or description contains the query
        RealmResults<Articles> articles = MyApplication.realm.where(Articles.class).beginGroup().
                contains("title", query, Case.INSENSITIVE).or()
                .contains("description", query, Case.INSENSITIVE)
                .endGroup().equalTo("live", true).findAll();

        int articles_length = articles.size();

        for (int k = 0; k < articles_length; k++) {

            RealmResults<Categories> categories = MyApplication.realm.where(Categories.class).equalTo("id", articles.get(k).getCategory_id()).findAll();

            if ((categories.size() > 0) && (categories.get(0).getLive() == true)) {
                Article article = new Article();
                article.id = articles.get(k).getId();
                article.category_id = articles.get(k).getCategory_id();
                article.title = articles.get(k).getTitle();
                article.description = articles.get(k).getDescription();
                article.updated = articles.get(k).getUpdated();
                article.live = articles.get(k).getLive();
                articleList.add(article);
            }
        }

        hideLoader();

        // articles_length counts query matches before the category check, so matches that all sit
        // in offline categories give an empty list, not the no-results message.
        if (articles_length > 0) {
            if (adapter == null) {
                adapter = new HelpAdapter(getActivity(), articleList, getActivity());
                listview.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
                listview.setAdapter(adapter);
            }
        } else {
            showFeedbackNoTitle(R.drawable.invalid_pin, "No articles matching your search criteria have been found.");
        }

        refreshComplete();
    }

    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        ((MainActivity) mActivity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        this.mActivity = mActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mail) {
            sendEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a chooser for a plain-text mail to the support address with a fixed subject; if no app
     * handles ACTION_SEND, a toast reports it instead of an exception escaping.
     */
    protected void sendEmail() {
        Log.i("Send email", "");

        String[] TO = {"support@helpdesk.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        // setType clears the mailto data set just above, so the chooser lists apps that accept
        // plain text.
        emailIntent.setType("text/plain");


        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Phone App Help");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the request runs off the main thread; the parsing and every Realm write happen in
     * onPostExecute on the main thread, where MyApplication.realm is used.
     */
    private class UpdateKnowledgebase extends AsyncTask<String, Integer, JSONObject> {
        int categories_length, articles_length;
        private Date last_update;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            categories_length = 0;
            articles_length = 0;

            startLoading();

            // Parsed once before the request, so every category in the response is compared
            // against the same cutoff.
            last_update = Utils.formatStringAsDate(MyApplication.kb_last_updated);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return JSONUtils.GetJSON("https://api.example/api/v1/getknowledgebaseupdates?date=" + MyApplication.kb_last_updated);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            if (jsonObject != null) {
                // optString returns an empty string for a missing key, so a response without
                // "success" falls through to the generic error below.
                if (jsonObject.optString("success").equalsIgnoreCase("true")) {

                    if (MyApplication.DEBUG) Log.d("SUCCESS Articles", jsonObject.toString());

                    try {
                        JSONArray categories = jsonObject.optJSONObject("result").optJSONArray("categories");

                        // A missing "result" or "categories" gives null here; the resulting
                        // exception is caught below and reported as a failed retrieval.
                        categories_length = categories.length();

                        for (int k = 0; k < categories_length; k++) {
                            JSONObject category = categories.optJSONObject(k);

                            Date remote_updated = Utils.formatStringAsDate(category.optString("updated"));

                            // A category is applied only if it changed after the last sync and is
                            // either live or already stored. An offline category can therefore be
                            // updated to live=false locally, but one that arrives already offline
                            // is never inserted. Example: a category changed after the cutoff,
                            // with live false and id 7 stored, gets row 7 rewritten with
                            // live=false.
                            if ((last_update.before(remote_updated)) && (category.optBoolean("live") || MyApplication.realm.where(Categories.class).equalTo("id", category.optLong("id")).findAll().size() > 0)) {
                                final long id = category.optLong("id");
                                final String title = category.optString("title");
                                final String description = category.optString("description");
                                final String photo = category.optString("photo");
                                final Long sort_order = category.optLong("sort_order");
                                final Date updated = Utils.formatStringAsDate(category.optString("updated"));
                                final Boolean live = category.optBoolean("live");

                                RealmResults<Categories> categories_data = MyApplication.realm.where(Categories.class).equalTo("id", id).findAll();

                                // Unknown ids get a new object in an explicit transaction; known
                                // ones are rewritten through executeTransaction, which commits on
                                // success and cancels if the block throws.
                                if (categories_data.size() == 0) {
                                    // Persist your data in a transaction
                                    MyApplication.realm.beginTransaction();
                                    Categories categories_data2 = MyApplication.realm.createObject(Categories.class);
                                    categories_data2.setId(id);
                                    categories_data2.setTitle(title);
                                    categories_data2.setDescription(description);
                                    categories_data2.setPhoto(photo);
                                    categories_data2.setSort_order(sort_order);
                                    categories_data2.setUpdated(updated);
                                    categories_data2.setLive(live);
                                    MyApplication.realm.commitTransaction();
                                } else {
                                    // All writes must be wrapped in a transaction to facilitate safe multi threading
                                    MyApplication.realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // The object is looked up again through the
                                            // transaction's own Realm instance, which is the one
                                            // allowed to write inside the block.
                                            Categories categories_data3 = realm.where(Categories.class).equalTo("id", id).findFirst();
                                            categories_data3.setId(id);
                                            categories_data3.setTitle(title);
                                            categories_data3.setDescription(description);
                                            categories_data3.setPhoto(photo);
                                            categories_data3.setSort_order(sort_order);
                                            categories_data3.setUpdated(updated);
                                            categories_data3.setLive(live);
                                        }
                                    });
                                }
                            }
                        }

                        JSONArray articles = jsonObject.optJSONObject("result").optJSONArray("articles");

                        articles_length = articles.length();

                        for (int k = 0; k < articles_length; k++) {
                            JSONObject article = articles.optJSONObject(k);

                            // Unlike categories, articles get no date check: each one in the
                            // response is applied when it is live or already stored.
                            if (article.optBoolean("live") || MyApplication.realm.where(Articles.class).equalTo("id", article.optLong("id")).findAll().size() > 0) {
                                final long id = article.optLong("id");
                                final long category_id = article.optLong("category_id");
                                final String title = article.optString("title");
                                final String description = article.optString("description");
                                final Date updated = Utils.formatStringAsDate(article.optString("updated"));
                                final Boolean live = article.optBoolean("live");

                                RealmResults<Articles> articles_data = MyApplication.realm.where(Articles.class).equalTo("id", id).findAll();

                                if (articles_data.size() == 0) {
                                    // Persist your data in a transaction
                                    MyApplication.realm.beginTransaction();
                                    Articles articles_data2 = MyApplication.realm.createObject(Articles.class);
                                    articles_data2.setId(id);
                                    articles_data2.setCategory_id(category_id);
                                    articles_data2.setTitle(title);
                                    articles_data2.setDescription(description);
                                    articles_data2.setUpdated(updated);
                                    articles_data2.setLive(live);
                                    MyApplication.realm.commitTransaction();
                                } else {
                                    // All writes must be wrapped in a transaction to facilitate safe multi threading
                                    MyApplication.realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            Articles articles_data3 = realm.where(Articles.class).equalTo("id", id).findFirst();
                                            articles_data3.setId(id);
                                            articles_data3.setCategory_id(category_id);
                                            articles_data3.setTitle(title);
                                            articles_data3.setDescription(description);
                                            articles_data3.setUpdated(updated);
                                            articles_data3.setLive(live);
                                        }
                                    });
                                }
                            }
                        }

                        // The list is rebuilt only after both arrays are applied; an exception
                        // partway skips the rebuild and shows a generic error, while transactions
                        // already committed remain in Realm.
                        loadCategoriesfromCache();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError("Failed to retrieve Articles");
                    }
                } else if (jsonObject.optString("success").equalsIgnoreCase("false")) {
                    showError(jsonObject.optString("error"));
                } else {
                    showError("Failed to retrieve Articles");
                }
            } else {
                showError("Failed to retrieve Articles. Please make sure you have a working Internet Connection");
            }

            // Loading indicators are cleared on every outcome, success or error.
            stopLoading();
            refreshComplete();
        }
    }
}
