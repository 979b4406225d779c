/*
 * Backs the list of saved accounts shown by AccountsList. getView binds each row's name, balance
 * and number, and gives the row whose number equals MyApplication.active_account an orange icon.
 * It also colours the balance by its sign. A tap opens AccountOptionsActivity with the account's
 * fields as extras. A long press asks for confirmation, then unregisters the SIP account if it is
 * the active one, deletes matching Accounts records from Realm, and has the fragment reload.
 */
package zw.co.zol.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.abtollc.sdk.OnRegistrationListener;

import zw.co.zol.dao.Account;
import zw.co.zol.database.Accounts;
import zw.co.zol.zolphone.MyApplication;
import zw.co.zol.zolphone.R;

public class AccountsAdapter extends BaseAdapter {


    /**
     * getCount, getItem and getView all index into this list, which is the caller's own instance.
     */
    private List<Account> accountList = null;
    private ArrayList<Account> arraylist;
    Context context;
    LayoutInflater inflater;
    Activity activity;
    AccountsList accountsListFragment ;


    String objectID;


    public AccountsAdapter(Context context, List<Account> accountList,Activity activity, AccountsList accountsListFragment) {
        this.accountsListFragment = accountsListFragment;
        this.context = context;
        this.accountList = accountList;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
        this.arraylist = new ArrayList<Account>();
        this.arraylist.addAll(accountList);
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView name;
        TextView balance;
        TextView phoneNumber;

        ImageView icon;

    }

    @Override
    public int getCount() {
        return accountList.size();
    }

    @Override
    public Object getItem(int position) {
        return accountList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;


        // A null view means there is nothing to recycle; otherwise the holder stored in the tag is
        // reused.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.row_account, null);

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.balance = (TextView) view.findViewById(R.id.balance);
            holder.phoneNumber = (TextView) view.findViewById(R.id.phone_number);


            holder.icon = (ImageView) view.findViewById(R.id.icon);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(accountList.get(position).display_name);
        // A null balance prints as "$null".
        holder.balance.setText("$"+accountList.get(position).balance);
        holder.phoneNumber.setText(accountList.get(position).getVoip_username());





            // active_account must be non-null here; the registration-failure path resets it to an
            // empty string, not null.
            if (MyApplication.active_account.equals(accountList.get(position).getVoip_username())) {
                Picasso.with(context).load(R.drawable.orange_call).into(holder.icon);
            }
            else{
                Picasso.with(context).load(R.drawable.grey_call).into(holder.icon);

            }



        // The null check comes before the comparisons that unbox the balance. For example, 0 shows
        // gray, 3.5 shows green and -2 shows red.
        if(accountList.get(position).balance!=null) {
            if (accountList.get(position).balance == 0) {
                holder.balance.setTextColor(context.getResources().getColor(R.color.medium_gray));
            } else if (accountList.get(position).balance > 0) {
                holder.balance.setTextColor(context.getResources().getColor(R.color.green));
            } else if (accountList.get(position).balance < 0) {
                holder.balance.setTextColor(context.getResources().getColor(R.color.red));

            }
        }




        // Listeners are set again on every bind, and the final position makes the click refer to
        // the row being bound, not a recycled row's earlier position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                    Intent intent = new Intent(context, AccountOptionsActivity.class);
                    intent.putExtra("add_new_account", false);
                    intent.putExtra("DisplayName", accountList.get(position).display_name);
                    intent.putExtra("CRMLogin", accountList.get(position).crm_login_name);
                    intent.putExtra("CRMPassword", accountList.get(position).crm_password);
                    intent.putExtra("VOIPUsername", accountList.get(position).getVoip_username());
                    intent.putExtra("VOIPPassword", accountList.get(position).voip_password);
                    intent.putExtra("Enabled", accountList.get(position).enabled);
                    context.startActivity(intent);
                    // Pairs with AccountOptionsActivity.onBackPressed, which plays the opposite
                    // slide.
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);


            }
        });

        view.setLongClickable(true);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(context);


                builder.setTitle(accountList.get(position).display_name);
                builder.setMessage("Are you sure you want to delete this account?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                // Unregisters only when the deleted account is the active one; the
                                // result arrives later through the listener in abtoUnregister.
                                if (MyApplication.active_account.equals(accountList.get(position).getVoip_username())) {
                                    abtoUnregister();
                                }

                                //delete object
                                RealmResults<Accounts> accounts = MyApplication.realm.where(Accounts.class)
                                        .equalTo("voip_username", accountList.get(position).getVoip_username())
                                        .findAll();
                                // Realm allows deletes only inside a write transaction, so begin
                                // comes before deleteAllFromRealm and commit after.
                                MyApplication.realm.beginTransaction();
                                accounts.deleteAllFromRealm();

                                MyApplication.realm.commitTransaction();

                                // The adapter never edits its own list, so the fragment must
                                // reload for the deleted row to disappear.
                                accountsListFragment.loadfromCache();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
                // Setting this after show overrides the builder's setCancelable(false), so the
                // Back key can dismiss the dialog.
                alert.setCancelable(true);

                // The long press is consumed, so lifting the finger does not also open the options.
                return true;
            }
        });

        return view;
    }



    /**
     * Installs a registration listener and then calls unregister. The listener removes itself on
     * onRegistered and onUnRegistered; on a failure it leaves itself in place and clears the
     * active account.
     */
    public void abtoUnregister(){
        try{



                    MyApplication.abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {
                        @Override
                        public void onRegistered(long accId) {
                            Log.d("SIP STATUS", "Ready");
                            // Removing the listener stops later registration events from reaching
                            // this handler.
                            MyApplication.abtoPhone.setRegistrationStateListener(null);
                            MyApplication.isAnyAccountRegistered=true;

                        }

                        @Override
                        public void onRegistrationFailed(long accId, int statusCode, String reason) {
                            Log.d("SIP STATUS", "Reg failed");
                            // The field and the saved preference are cleared together so both hold
                            // the same value; commit writes synchronously.
                            MyApplication.active_account = "";
                            SharedPreferences.Editor editor = MyApplication.prefs.edit();
                            editor.putString("active_account", MyApplication.active_account);
                            editor.commit();
                        }

                        @Override
                        public void onUnRegistered(long registrationId) {
                            Log.d("SIP STATUS", "Unregistered");
                            Toast.makeText(context, "Account Unregistered", Toast.LENGTH_LONG).show();

                            MyApplication.abtoPhone.setRegistrationStateListener(null);
                        }

                    });
                    MyApplication.abtoPhone.unregister();



        }catch (RemoteException e) {
            // A RemoteException from the SDK calls is only logged, so the account may still be
            // registered.
            e.printStackTrace();
            Log.d("REGISTER EXCEPTION", "" + e.getMessage());
        }
    }

}
