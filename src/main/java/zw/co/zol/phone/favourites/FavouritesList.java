package zw.co.zol.phone.favourites;

import android.provider.ContactsContract;

import zw.co.zol.phone.contacts.ContactsList;
import zw.co.zol.zolphone.R;

/**
 * A pager page listing the phone's starred contacts the way ContactsList lists them all. Tapping
 * one calls it from the Keypad page.
 */
public class FavouritesList extends ContactsList {

    public FavouritesList() {
        selection = ContactsContract.CommonDataKinds.Phone.STARRED + " = ?";
        selectionArgs = new String[]{"1"};
        emptyIcon = R.drawable.star;
        emptyText = "You have no favourites. Star a contact in your phone's contacts to see it here.";
        title = "Favourites";
    }
}
