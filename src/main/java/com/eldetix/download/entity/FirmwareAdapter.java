/*
 * Binds a list of Firmware items to list rows, showing each item's name and date in two text views
 * of the row layout passed to the constructor. Rows are recycled: a new row is inflated only when
 * no convertView is offered, and its text views are looked up once and cached in a ViewHolder
 * stored as the view's tag.
 */
package com.eldetix.download.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldetix.k3firmwaretool.R;

import java.util.List;

public class FirmwareAdapter extends ArrayAdapter<Firmware> {

    /**
     * The layout inflated for every new row. It must contain txt_firmware_name and txt_date, or
     * setText in getView has no view to call.
     */
    private int resourceId;

    public FirmwareAdapter(Context context, int textViewResourceId, List<Firmware> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Firmware firmware = getItem(position);

        View view;
        ViewHolder viewHolder;

        if (convertView == null) {

            // attachToRoot is false because the list attaches the returned row itself.
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.firmwareName = view.findViewById(R.id.txt_firmware_name);
            viewHolder.date = view.findViewById(R.id.txt_date);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled view always comes from this method, so its tag is the ViewHolder set in
            // the branch above.
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.firmwareName.setText(firmware.getName());
        viewHolder.date.setText(firmware.getDate());

        return view;
    }

    private class ViewHolder {
        TextView firmwareName;
        TextView date;
    }

}
