/*
 * Lets the user pick a dialing prefix from a dropdown and type a mobile number, then passes both
 * to the OTP verification screen and closes the host activity. onCreateView inflates the layout,
 * fills the fixed prefix list and wires two click listeners. Tapping the prefix field builds a
 * fresh popup through prefixPopupWindow, whose rows come from prefixAdapter. Tapping a row writes
 * the chosen prefix back into the field and closes the popup.
 */
package org.linphone.Navigationfragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.linphone.R;
import org.linphone.navigation.OTPVerification;

public class About extends Fragment {


    /**
     * Views and popup state are fields so the anonymous listeners created in onCreateView can
     * reach them after it returns.
     */
    EditText countryCode, mobileeditText;
    Button register;
    View root;
    ArrayList<String> cCodeData;
    PopupWindow popupWindowPrefix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.about,container,false);

        register = (Button) root.findViewById(R.id.register);
        countryCode = (EditText) root.findViewById(R.id.countrycode);
        mobileeditText = (EditText) root.findViewById(R.id.mobileeditText);

        // Fixed list of prefixes offered in the popup; the adapter shows them in this order, so
        // the first entry is at the top.
        cCodeData = new ArrayList<>();
        cCodeData.clear();

        cCodeData.add("+91");
        cCodeData.add("+971");
        cCodeData.add("+981");
        cCodeData.add("+991");
        cCodeData.add("+921");


        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order and stop at the first failure: an empty or whitespace-only
                // prefix is flagged first, and only then the number. Trimming applies only to the
                // check; the extras below carry the text exactly as typed.
                if (countryCode.getText().toString().trim().length() == 0) {
                    countryCode.setError("Select your Country code!");
                } else if (mobileeditText.getText().toString().trim().length() == 0) {
                    mobileeditText.setError("Enter mobile number!");
                    // Clears a prefix error left from an earlier tap, now that the prefix is
                    // filled in.
                    countryCode.setError(null);
                } else {
                    Intent i = new Intent(getActivity(), OTPVerification.class);
                    // The target screen receives three string extras: a "from" tag with the value
                    // "changenumber", the number and the prefix.
                    i.putExtra("from", "changenumber");
                    i.putExtra("mobnum", mobileeditText.getText().toString());
                    i.putExtra("ccode", countryCode.getText().toString());
                    startActivity(i);

                    // Finishing the host activity means Back from the verification screen does not
                    // return here.
                    getActivity().finish();
                }
            }
        });

        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the dropdown opens, because the field is used as a
                // picker rather than for typing.
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                // A new popup is built on every tap, so the list always reflects the current
                // contents of cCodeData.
                popupWindowPrefix = prefixPopupWindow();
                popupWindowPrefix.showAsDropDown(view, -5, (int) countryCode.getX());
            }
        });

        return root;
    }


    /**
     * Builds the popup without showing it, and the caller anchors and shows it; each call inflates
     * its own list view and adapter, and a row tap sets the prefix field and dismisses this popup.
     */
    public PopupWindow prefixPopupWindow() {
        final PopupWindow popupWindow = new PopupWindow(getActivity());


        View vi = getActivity().getLayoutInflater().inflate(R.layout.popup_list_adapter, null, false);
        ListView listView = (ListView) vi.findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setAdapter(prefixAdapter(cCodeData));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);

                // The cast holds because prefixAdapter returns a bare TextView for every row.
                String cCode = ((TextView) view).getText().toString();


                countryCode.setText(cCode);
                // Dismiss runs after the text is set, so the field already shows the choice when
                // the popup closes.
                popupWindow.dismiss();
            }
        });

        // Allow popup window to be dismissed when it
        // loses focus (e.g. with an outside tap)
        popupWindow.setFocusable(true);

        // Required for popup window to dismiss
        // when touching outside!
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // The popup spans the full width and is only as tall as its prefix rows.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(vi);
        return popupWindow;
    }

    private ArrayAdapter<String> prefixAdapter(ArrayList<String> content) {
        // getView ignores convertView and builds a new TextView for each row, with black 16sp text
        // and 10px padding on a white background.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, content) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the current item from ListView
                final String item = getItem(position);

                final TextView listItem = new TextView(getActivity());
                listItem.setText(item);
                listItem.setTextSize(16);
                listItem.setPadding(10, 10, 10, 10);
                listItem.setTextColor(Color.BLACK);
                listItem.setBackgroundColor(Color.WHITE);
                return listItem;
            }
        };
        return adapter;
    }
}
