/*
 * Shows ItemType values with their friendly name and asset icon, either as a spinner's source or,
 * with another row layout, as clickable rows. getView picks its view IDs by comparing the row
 * layout with the spinner row layout, while getDropDownView always uses the spinner row IDs. The
 * constructor used decides the extras: the Spinner form marks the selected type in the drop-down,
 * and the listener form reports taps on non-spinner rows.
 */
package com.britelix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class ItemTypeArrayAdapter extends ArrayAdapter<ItemType> {

    LayoutInflater inflater;
    /**
     * The row layout for both getView and getDropDownView; it must contain the view IDs that each
     * method looks up.
     */
    int resourceId;
    /**
     * Non-null only with the listener constructor, and only getView's non-spinner branch uses it.
     */
    ItemTypeArrayAdapterListener itemTypeArrayAdapterListener;
    /**
     * Set only by the Spinner constructor. While it is null, the drop-down shows no selection
     * marker.
     */
    Spinner spinner;

    public ItemTypeArrayAdapter(Context context, int resource,int textViewResourceId, List<ItemType> values) {
        super(context, resource,textViewResourceId, values);
        resourceId = resource;
        inflater = LayoutInflater.from(context);
        itemTypeArrayAdapterListener = null;
    }

     public ItemTypeArrayAdapter(Context context, int resource,int textViewResourceId, List<ItemType> values, Spinner spnrItemTypes) {
         super(context, resource,textViewResourceId, values);
         resourceId = resource;
         inflater = LayoutInflater.from(context);
         itemTypeArrayAdapterListener = null;
         spinner = spnrItemTypes;
     }

    public ItemTypeArrayAdapter(Context context, int resource,int textViewResourceId, List<ItemType> values, ItemTypeArrayAdapterListener itemTypeArrayAdapterListener) {
        super(context, resource,textViewResourceId, values);
        resourceId = resource;
        inflater = LayoutInflater.from(context);
        this.itemTypeArrayAdapterListener = itemTypeArrayAdapterListener;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ItemType itemType = getItem(position);
        View view = inflater.inflate(resourceId, parent, false);
        TextView itemTitleTextView = view.findViewById(R.id.tvItemTypeSpinnerItemText);
        itemTitleTextView.setText(itemType.getFriendlyName());
        ImageView itemIconImageView = view.findViewById(R.id.imgItemTypeSpinnerItemIcon);
        itemIconImageView.setImageDrawable(itemType.getDefaultIconDrawable(getContext()));
        // Marks the currently selected type in the drop-down list
        if(spinner != null){
            // Comparing by identity is enough, because each enum constant is a single instance.
            if(itemType == (ItemType) spinner.getSelectedItem()){
                view.findViewById(R.id.cbItemTypeSpinnerItemSelectedItemIndicator).setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ItemType itemType = getItem(position);
        // With the spinner row layout, this draws the collapsed spinner; any other layout must
        // provide the list-item IDs used below.
        if (resourceId == R.layout.lv_item_type_spinner_list_item) {
            view = inflater.inflate(resourceId, parent, false);
            TextView itemTitleTextView = view.findViewById(R.id.tvItemTypeSpinnerItemText);
            itemTitleTextView.setText(itemType.getFriendlyName());
            ImageView itemIconImageView = view.findViewById(R.id.imgItemTypeSpinnerItemIcon);
            itemIconImageView.setImageDrawable(itemType.getDefaultIconDrawable(getContext()));
        }else {

            view = inflater.inflate(resourceId, parent, false);
            BriteLixGlobals.log("Getting for gridView" + itemType);
            TextView itemTitleTextView = view.findViewById(R.id.tvItemTypeListItemText);
            itemTitleTextView.setText(itemType.getFriendlyName());
            ImageView itemIconImageView = view.findViewById(R.id.imgItemTypeListItemIcon);
            itemIconImageView.setImageDrawable(itemType.getDefaultIconDrawable(getContext()));
            // Without a listener the row gets no click handler. itemType is captured per row, so
            // each tap reports that row's own type.
            if (itemTypeArrayAdapterListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BriteLixGlobals.log("Clicked on ItemType : " + itemType);
                        itemTypeArrayAdapterListener.onItemClicked(itemType);
                    }
                });
            }
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public interface ItemTypeArrayAdapterListener{
        void onItemClicked(ItemType itemType);
    }

}
