/*
 * Shows the stored call history in a list, deletes an entry after the user confirms, and opens the
 * home screen with the number of a tapped entry. Views, the database helper and the backing list
 * are static fields set in onCreateView. This lets the static getHistory reload the list from the
 * fragment's own callbacks and from the adapter's delete dialog. getHistory copies the rows into
 * selectUsers and installs a new HistoryAdapter over that same list, so the adapter and the click
 * handler read one shared list.
 */
package org.linphone.Navigationfragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.linphone.R;
import org.linphone.navigation.NavigationHome;
import org.linphone.navigation.SessionManager;

public class HistoryFragment extends Fragment {

    /**
     * These statics are assigned in onCreateView, and getHistory uses them all, so it cannot run
     * before onCreateView has.
     */
    static DatabaseHandler db;
    static ContentResolver resolver;
    static TextView empty;
    String searchKey;
    EditText searchvalue;
    static HistoryAdapter adapter;

    static ArrayList<CallHistory> selectUsers;
    SessionManager session;

    List<SelectUser> temp;

    static ListView listView;
    static Context mContext;

    ImageView addfab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.contacts, container, false);

        // The adapter keeps a reference to this list rather than a copy, so positions here match
        // the rows shown.
        selectUsers = new ArrayList<>();

        db = new DatabaseHandler(getActivity());
        resolver = getActivity().getContentResolver();
        listView = (ListView) v.findViewById(R.id.contacts_list);

        addfab = (ImageView) v.findViewById(R.id.addfab);
        // The add button and the search field from the layout are hidden, so history is shown
        // without add or search controls.
        addfab.setVisibility(View.GONE);

        empty = (TextView) v.findViewById(R.id.empty);
        searchvalue = (EditText) v.findViewById(R.id.key);

        mContext = getActivity();

        searchvalue.setVisibility(View.GONE);

        session = new SessionManager(getActivity());

        getHistory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("search", "here---------------- listener");

                // Reads from selectUsers, which is the adapter's own list, so the position maps to
                // the tapped row even after filter has changed it.
                CallHistory data = selectUsers.get(position);

                String num = (data.getNumber());

                // Spaces are removed only in the value saved to the session, while the intent
                // extra carries the number as stored; for example "98 76" is saved as "9876".
                String numberval = num.replace(" ", "");

                session.saveSelectedNumber(numberval);

                Intent i = new Intent(getActivity(), NavigationHome.class);
                i.putExtra("number", num);
                startActivity(i);

                // Finishing the host activity means Back from NavigationHome does not return to
                // this list.
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check skips the reload when onCreateView has never set the static list view,
        // which getHistory needs.
        if (listView != null) {
            getHistory();
        }
    }

    /**
     * Reloads all rows from the database. If there are none, it shows the "No call history!" text
     * and hides the list. Otherwise it copies each entry field by field into a new CallHistory in
     * selectUsers and attaches a new adapter. Because it is static and touches views, it must run
     * on the UI thread after onCreateView.
     */
    public static void getHistory() {

        ArrayList<String> selectAllNumbers = new ArrayList<>();

        List<CallHistory> data = db.GET_History();

        if (data != null) {
            if (data.size() == 0) {
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                empty.setText("No call history!");
            } else {
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Cleared before refilling so a reload does not append duplicates of rows already
                // shown.
                selectUsers.clear();

                for (int i = 0; i < data.size(); i++) {
                    CallHistory u = new CallHistory();
                    u.setName(data.get(i).getName());
                    u.setNumber(data.get(i).getNumber());
                    u.setDate(data.get(i).getDate());

                    u.setImgurl(data.get(i).getImgurl());
                    selectUsers.add(u);

                }

                // A new adapter is created on each reload, so the snapshot it uses for filter
                // matches the rows just loaded.
                adapter = new HistoryAdapter(selectUsers, mContext);
                listView.setAdapter(adapter);
            }
        } else {
            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            empty.setText("No call history!");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Formats an epoch-milliseconds value with the given SimpleDateFormat pattern, using the
     * device's default time zone and locale.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Holds a row's child views; getView builds a new holder on every call instead of storing it
     * in the row.
     */
    static class ViewHolder {
        TextView title;
        TextView phone;
        TextView date;
        CheckBox check;
        ImageView imageView2, del;
        LinearLayout root;
    }

    /**
     * Adapter over a list it does not copy: _data is the caller's list and filter changes it in
     * place, while arraylist is a snapshot taken at construction that filter rebuilds from.
     */
    public static class HistoryAdapter extends BaseAdapter {

        public List<CallHistory> _data;
        Context _c;
        private ArrayList<CallHistory> arraylist;

        public HistoryAdapter(List<CallHistory> selectUsers, Context context) {
            _data = selectUsers;
            _c = context;

            arraylist = new ArrayList<CallHistory>();
            arraylist.addAll(_data);
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        /**
         * Only the most recent holder is kept here, since getView replaces it on every call.
         */
        ViewHolder v;

        @Override
        public Object getItem(int i) {
            return _data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View inflatedView = view;
            // A recycled row is reused as it is and only a null convertView triggers inflation;
            // the child lookups below run in both cases.
            if (inflatedView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflatedView = layoutInflater.inflate(R.layout.contactsview, null);
                Log.e("Inside", "here--------------------------- In view1");
            } else {
                Log.e("Inside", "here--------------------------- In view2");
            }
            v = new ViewHolder();

            v.title = (TextView) inflatedView.findViewById(R.id.name);
            v.check = (CheckBox) inflatedView.findViewById(R.id.check);
            v.phone = (TextView) inflatedView.findViewById(R.id.no);
            v.date = (TextView) inflatedView.findViewById(R.id.date);
            v.imageView2 = (ImageView) inflatedView.findViewById(R.id.pic1);
            v.del = (ImageView) inflatedView.findViewById(R.id.del);
            v.root = (LinearLayout) inflatedView.findViewById(R.id.root);

            v.date.setVisibility(View.VISIBLE);

            final CallHistory data = _data.get(i);
            v.title.setText(data.getName());
            v.phone.setText(data.getNumber());

            // The date field holds epoch milliseconds as text, parsed here and shown on a 12-hour
            // clock with an AM/PM marker; a non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            v.date.setText(getDate(Long.valueOf(data.getDate()), "dd-MM-yyyy , hh:mm:ssa"));

            v.del.setVisibility(View.VISIBLE);

            if (data != null) {
                if (data.getImgurl() != null) {
                    // The text "nil", and any value of four characters or fewer, means no picture
                    // and shows the default contact image; longer values are parsed as a URI.
                    if (data.getImgurl().equals("nil")) {
                        v.imageView2.setImageResource(R.drawable.contactshow);
                    } else {
                        try {
                            if (data.getImgurl().length() > 4) {
                                v.imageView2.setImageURI(Uri.parse(data.getImgurl()));
                            } else {
                                v.imageView2.setImageResource(R.drawable.contactshow);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            v.imageView2.setImageResource(R.drawable.contactshow);
                        }
                    }
                } else {
                    v.imageView2.setImageResource(R.drawable.contactshow);
                }

            } else {
                v.imageView2.setImageResource(R.drawable.contactshow);
            }

            // A fresh listener is set on every bind, so the delete button on a recycled row
            // targets the entry it currently shows.
            v.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_c);
                    // set title
                    alertDialogBuilder.setTitle("Do you want to delete this item?");

                    // set dialog message
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    if (db != null) {
                                        // Deletion matches on the entry's date value; the static
                                        // reload then rebuilds the list and adapter from the
                                        // database.
                                        db.Delete_table(data.getDate());
                                        getHistory();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            inflatedView.setTag(data);

            // Even and odd positions get different backgrounds so that neighbouring rows are easy
            // to tell apart.
            if (i % 2 == 0) {
                v.root.setBackgroundColor(Color.parseColor("#fefefe"));
            } else {
                v.root.setBackgroundColor(Color.parseColor("#2edae4e2"));
            }

            return inflatedView;
        }


        /**
         * Keeps entries whose name contains the query, ignoring case under the default locale; for
         * example "of" keeps "Office" and "Home office". An empty query restores every entry from
         * the snapshot. Since _data is the fragment's selectUsers, the item click handler indexes
         * the filtered list too.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            // The list is cleared first and refilled from arraylist, so each call filters the full
            // snapshot and repeated calls never narrow an earlier result.
            _data.clear();
            if (charText.length() == 0) {

                _data.addAll(arraylist);

            } else {
                for (CallHistory wp : arraylist) {
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        _data.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
