/*
 * Shows the supported audio codecs as a drag-sortable list and turns each finished drag into the
 * saved codec priority order. initViews reads the SIP config's codec list and builds the rows from
 * the Realm-saved order, or from a default of five when nothing is saved, then hands them to
 * ItemAdapter. After a drop, the listener rewrites every Realm row, stores the top row's name in
 * MyApplication.codecs and the "codecs" preference, and sets a priority on each matching Codec in
 * the config. Leaving through back or the toolbar home button returns RESULT_OK, which Settings
 * uses to refresh its codec label.
 */
package zw.co.zol.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import io.realm.RealmResults;

import java.util.ArrayList;

import org.abtollc.sdk.AbtoPhoneCfg;
import org.abtollc.utils.codec.Codec;

import zw.co.zol.database.MyCodecsDB;
import zw.co.zol.zolphone.BaseActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class Codecs extends BaseActivity {

    DragListView mDragListView;

    /**
     * Rows as (stable id, codec name). This same list object is given to the adapter, and the drag
     * listener reads it back to learn the order.
     */
    private ArrayList<Pair<Long, String>> mItemArray;

    /**
     * Taken from the config in initViews. The drag listener searches it by name to find the Codec
     * whose priority it sets.
     */
    Codec[] codecs;
    AbtoPhoneCfg config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_codecs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Codecs");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

    }

    public void initViews(){

        config = MyApplication.abtoPhone.getConfig();
        codecs = config.getCodecList();

        mDragListView = (DragListView) findViewById(R.id.draglistview);
        mDragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {}

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                // Every saved row is deleted and committed first, so the loop below can write the
                // new order without leaving old entries behind. The delete runs in its own
                // transaction, apart from the per-row inserts.
                RealmResults<MyCodecsDB> savedCodecs = MyApplication.realm.where(MyCodecsDB.class).findAll();
                // All changes to data must happen in a transaction
                MyApplication.realm.beginTransaction();
                // Delete all matches
                savedCodecs.deleteAllFromRealm();
                MyApplication.realm.commitTransaction();

                int s = mItemArray.size();
                for(int x = 0; x < s; x++){

                    // Only the top row (x == 0) is stored as the current codec. Settings reads
                    // MyApplication.codecs again when this screen returns.
                    if(x == 0){
                        // codec used for calls
                        MyApplication.codecs = mItemArray.get(x).second;
                        //save current codec to prefs
                        SharedPreferences.Editor editor = MyApplication.prefs.edit();
                        editor.putString("codecs", MyApplication.codecs);
                        editor.commit();
                    }

                    // list of codecs with their priority saved to Realm
                    MyApplication.realm.beginTransaction();
                    // One new row is created per list entry, in list order, each in its own
                    // transaction.
                    MyCodecsDB savedCodec = MyApplication.realm.createObject(MyCodecsDB.class);
                    savedCodec.setCodec_name(mItemArray.get(x).second);
                    MyApplication.realm.commitTransaction();

                    //update ABTOPHONE Codec List
                    for (int tmpIndex = 0 ; tmpIndex < codecs.length; ++tmpIndex) {
                        Codec codec = codecs[tmpIndex];
                        // A name with no matching Codec in the config gets no priority change, and
                        // break stops the search at the first match.
                        if (codec.name().equals(mItemArray.get(x).second)) {
                            // Higher rows get higher numbers, so with five rows the bottom one
                            // gets 0.
                            int codecOrder = s - 1 - x;
                            // The value is clamped to the short range before the cast so an
                            // oversized count cannot wrap. With five rows, the top one gets 4.
                            short priority = (codecOrder > Short.MAX_VALUE) ? Short.MAX_VALUE : ((codecOrder < Short.MIN_VALUE) ? Short.MIN_VALUE : (short) codecOrder);
                            config.setCodecPriority(codec, priority);
                            break;
                        }
                    }
                }
            }
        });

        // retrieve user codec priorities from Realm Database
        mItemArray = new ArrayList<>();

        RealmResults<MyCodecsDB> savedCodecs = MyApplication.realm.where(MyCodecsDB.class).findAll();
        // This local count shadows the Codec[] field for the rest of the method. The listener
        // above is declared before it, so it still reads the field.
        int codecs = savedCodecs.size();

        // Any saved rows replace the default order. An empty table falls back to the five defaults
        // below.
        if(codecs > 0){

            // keep only the supported codecs
            for(int x = 0; x < codecs; x++){
                if( savedCodecs.get(x).getCodec_name().equals("GSM") ||
                        savedCodecs.get(x).getCodec_name().equals("G722") ||
                        savedCodecs.get(x).getCodec_name().equals("G729") ||
                        savedCodecs.get(x).getCodec_name().equals("PCMA") ||
                        savedCodecs.get(x).getCodec_name().equals("PCMU") ){
                    // The id is the row's index in the saved results, so ids stay unique even when
                    // unsupported names are skipped. For example, saved [GSM, OTHER, PCMU] yields
                    // ids 0 and 2.
                    mItemArray.add(new Pair<>((long) x, savedCodecs.get(x).getCodec_name()));
                }
            }

        }else{
            // default codec order
            mItemArray.add(new Pair<>((long) 0, "G729"));
            mItemArray.add(new Pair<>((long) 1, "G722"));
            mItemArray.add(new Pair<>((long) 2, "GSM"));
            mItemArray.add(new Pair<>((long) 3, "PCMA"));
            mItemArray.add(new Pair<>((long) 4, "PCMU"));
        }

        // mItemArray must already be filled here, since the adapter is built from it.
        setupListRecyclerView();

    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Both back and the toolbar home button end here, so this screen always returns RESULT_OK with
     * an empty intent. The exit slide is applied after finish.
     */
    public void closeActivity(){

        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_right);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            closeActivity();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        // R.id.image is the grab handle and false turns off long-press dragging, so a drag starts
        // from the handle view.
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.image, false);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(this, R.layout.list_item));
    }

    /**
     * Floating view drawn under the finger while a row is dragged.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the label of the row being dragged onto the floating copy and gives it the
            // list item background colour.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(dragView.getResources().getColor(R.color.list_item_background));
        }
    }
}
