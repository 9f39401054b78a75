/*
 * An ArrayAdapter of DrawerItem rows inflated from the layout passed to the constructor, filling
 * each row's name and icon.
 */
package org.linphone.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.linphone.R;

/**
 * Shows the drawer's rows; the icon is hidden when a row has none.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    /**
     * The row layout is stored because getView inflates it itself instead of using ArrayAdapter's
     * default view.
     */
    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
        ImageView icon = (ImageView) view.findViewById(R.id.drawer_icon);
        icon.setImageResource(item.getImgResID());
        // An id of 0 hides the icon; visibility is set in both cases so that a recycled row which
        // had no icon shows the next row's icon.
        icon.setVisibility(item.getImgResID() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }
}
