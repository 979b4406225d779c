/*
 * Hosts the four-tab main screen: a ViewPager whose pages are the favourites, history, keypad and
 * contacts fragments, with a TabLayout showing an icon for each tab. newInstance stores the title
 * in a static field that onCreateView hands to MainActivity's action bar. The tab layout and pager
 * are published through static MyApplication fields.
 */
package zw.co.zol.phone;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zw.co.zol.phone.contacts.ContactsList;
import zw.co.zol.phone.favourites.FavouritesList;
import zw.co.zol.phone.history.HistoryList;
import zw.co.zol.zolphone.MainActivity;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class TabFragment extends Fragment {

    /**
     * Page count; it must not exceed the four icons in imageResId and the four cases in getItem,
     * or getPageTitle indexes past the array and getItem returns null.
     */
    public static int int_items = 4 ;

    public static TabFragment newInstance(int sectionNumber, String title){
        // The title is static, so the last newInstance call decides the title for every instance.
        TabFragment.title = title;
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    static  String title;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         *Inflate tab_layout and setup Views.
         */
        View x =  inflater.inflate(R.layout.tab_layout,null);
        // These references are stored statically so other code can reach the current tabs and
        // pager.
        MyApplication.tabLayout = (TabLayout) x.findViewById(R.id.tabs);
        MyApplication.viewPager = (ViewPager) x.findViewById(R.id.viewpager);

        /**
         *Set an Apater for the View Pager
         */
        MyApplication.viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // A limit of 3 with four pages keeps every page's fragment alive while the user switches
        // tabs.
        MyApplication.viewPager.setOffscreenPageLimit(3);
        // Posted, so the tabs are linked to the pager only when the queue runs this, after
        // onCreateView returns.
        MyApplication.tabLayout.post(new Runnable() {
            @Override
            public void run() {
                MyApplication.tabLayout.setupWithViewPager(MyApplication.viewPager);
            }
        });

        ((MainActivity)getActivity()).setActionBarTitle(title);

        return x;

    }

    class MyAdapter extends FragmentPagerAdapter {

        private int[] imageResId = {
                R.drawable.favourites_off,
                R.drawable.history_off,
                R.drawable.keypad_off,
                R.drawable.contacts_off

        };

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 to 3 follow the same order as the icons in imageResId; any other
            // position yields null.
            switch (position){
                case 0 : return new FavouritesList();
                case 1 : return new HistoryList();
                case 2 : return new Keypad();
                case 3 : return new ContactsList();
            }
            return null;
        }

        @Override
        public int getCount() {

            return int_items;

        }



        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {


            // Create an Image Drawable
            if (getActivity() != null){
                Drawable image = ContextCompat.getDrawable(getActivity(), imageResId[position]);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

                // add the image to a SpannableString
                SpannableString spannable = new SpannableString(" ");
                // The image span covers the single space, so each tab shows only its icon and no
                // text.
                ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                spannable.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


                return spannable;
            } else {
                // With no activity attached there is no context for the drawable, so an empty
                // title is returned.
                return "";
            }



        }

    }

}
