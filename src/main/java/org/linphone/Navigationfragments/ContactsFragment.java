/*
 * Keeps two lists: selectUsers, every phone-number row from the contacts provider, refilled on
 * each onResume, and shown, the subset whose name contains the search text, which the adapter
 * reads. filter rebuilds shown and notifies the adapter; it runs after every edit of the search
 * field and at the end of each reload, so the search text still applies after a resume. A tap
 * saves the number without spaces in the session, opens NavigationHome with the number unchanged
 * as an extra, then finishes the hosting activity.
 */
package org.linphone.Navigationfragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.linphone.R;
import org.linphone.navigation.NavigationHome;
import org.linphone.navigation.SessionManager;

/**
 * Lists the phone's contacts, reloaded on each resume. The search field filters them by name; a
 * tap makes the number the selected one, as a history tap does.
 */
public class ContactsFragment extends Fragment {

    /**
     * There is one SelectUser per phone number, not per contact, so a contact with two numbers
     * gives two rows.
     */
    ArrayList<SelectUser> selectUsers = new ArrayList<>(), shown = new ArrayList<>();
    ListView listView;
    TextView empty;
    EditText searchvalue;
    SessionManager session;

    /**
     * Positions are indexes into shown, the same list the click listener reads.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int i) {
            return shown.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused when the list offers one, and a new one is inflated
            // only otherwise.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.contactsview, viewGroup, false);
            }
            SelectUser data = shown.get(i);
            ((TextView) view.findViewById(R.id.name)).setText(data.getName());
            ((TextView) view.findViewById(R.id.no)).setText(data.getPhone());
            ImageView pic = (ImageView) view.findViewById(R.id.pic1);
            // Both branches set the image, so a recycled row never keeps the previous contact's
            // picture; contacts without a photo get the bundled placeholder.
            if (data.getThumb() != null) {
                pic.setImageURI(Uri.parse(data.getThumb()));
            } else {
                pic.setImageResource(R.drawable.contactshow);
            }
            return view;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.contacts, container, false);
        session = new SessionManager(getActivity());
        listView = (ListView) v.findViewById(R.id.contacts_list);
        empty = (TextView) v.findViewById(R.id.empty);
        searchvalue = (EditText) v.findViewById(R.id.key);
        listView.setAdapter(adapter);

        searchvalue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String num = shown.get(position).getPhone();
                // The session gets the number with spaces removed, e.g. "+1 555 0100" becomes
                // "+15550100", while the intent extra keeps the original text.
                session.saveSelectedNumber(num.replace(" ", ""));
                Intent i = new Intent(getActivity(), NavigationHome.class);
                i.putExtra("number", num);
                startActivity(i);
                getActivity().finish();
            }
        });

        // Opens the system's new-contact editor; returning from it triggers onResume, which
        // reloads the list.
        v.findViewById(R.id.addfab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared before querying so that repeated resumes do not duplicate rows.
        selectUsers.clear();
        // Queries phone-number rows sorted by display name; a null cursor leaves the list empty.
        Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME + " ASC");
        if (phones != null) {
            while (phones.moveToNext()) {
                SelectUser u = new SelectUser();
                u.setName(phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME)));
                u.setPhone(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
                u.setThumb(phones.getString(phones.getColumnIndex(Phone.PHOTO_URI)));
                selectUsers.add(u);
            }
            phones.close();
        }
        // The message and the list swap visibility on the unfiltered count, so a search with no
        // matches shows an empty list rather than the message.
        empty.setText("No contacts!");
        empty.setVisibility(selectUsers.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(selectUsers.isEmpty() ? View.GONE : View.VISIBLE);
        filter();
    }

    /**
     * Shows the contacts whose name holds the search text, case-insensitively.
     */
    void filter() {
        // Both the key and each name are lower-cased with the default locale, which makes the
        // match case-insensitive.
        String key = searchvalue.getText().toString().toLowerCase(Locale.getDefault());
        shown.clear();
        for (SelectUser u : selectUsers) {
            if (u.getName().toLowerCase(Locale.getDefault()).contains(key)) {
                shown.add(u);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
