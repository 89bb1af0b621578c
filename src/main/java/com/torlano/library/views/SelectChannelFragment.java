/*
 * Lists a country's editors as header rows, each followed by its channels as checkable rows, all
 * in one flat list of mixed objects. The country comes from the arguments, else the model's
 * selected country, else the app's country. Tapping a channel flips its favourite state in the
 * model, broadcasts favorites_updated and redraws the checks; editor rows are disabled. When the
 * fragment is destroyed with at least one favourite, the first launch is marked done.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;

import java.util.ArrayList;

/**
 * Choice of the favourite channels (their posts come as alerts): the editors of a country, each
 * followed by its channels, a channel row toggling it. The tablet overlay of MainActivity and the
 * content of SelectEditorActivity.
 */
public class SelectChannelFragment extends ParentFragment {

    /**
     * Holds PressEditor and PressChannel objects side by side; the class of each element decides
     * its view type and whether the row can be tapped.
     */
    private final ArrayList<Object> rows = new ArrayList<>();

    /**
     * A null country makes the fragment pick the country itself when its view is built.
     */
    public static SelectChannelFragment newInstance(boolean fav) {
        return newInstance(fav, null);
    }

    static SelectChannelFragment newInstance(boolean fav, String country) {
        SelectChannelFragment fragment = new SelectChannelFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fav", fav);
        bundle.putString("country", country);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_channel, container, false);
        ((TextView) rootView.findViewById(R.id.select_channel_title))
                .setText(requireArguments().getBoolean("fav") ? R.string.favorites : R.string.select_channels);

        // Example: with no argument and no selected country, the list is built from
        // model.app.getAppCountry().
        String country = requireArguments().getString("country");
        if (country == null) {
            country = model.selectedCountry != null ? model.selectedCountry.getCode() : model.app.getAppCountry();
        }
        for (PressEditor editor : model.getConfig().getEditors(country)) {
            rows.add(editor);
            rows.addAll(model.getConfig().getChannelsOfEditor(editor));
        }

        final ListView list = rootView.findViewById(R.id.select_channel_list);
        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int position) { return rows.get(position); }
            public long getItemId(int position) { return position; }
            // Two view types keep each recycled convertView of the right class: type 1 is a
            // CheckedTextView for a channel, type 0 a plain TextView for an editor, so the casts
            // in getView hold.
            public int getViewTypeCount() { return 2; }
            public int getItemViewType(int position) { return rows.get(position) instanceof PressChannel ? 1 : 0; }
            // Only channel rows are enabled, which is why the click listener can cast every
            // clicked row to PressChannel.
            public boolean isEnabled(int position) { return getItemViewType(position) == 1; }

            public View getView(int position, View convertView, ViewGroup parent) {
                Object row = rows.get(position);
                if (row instanceof PressChannel) {
                    CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                            : inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
                    view.setText(((PressChannel) row).getPrintableName());
                    // The check is read from the model on every bind, so after a toggle
                    // notifyDataSetChanged is enough to redraw it.
                    view.setChecked(model.isFavoriteChannel((PressChannel) row));
                    return view;
                }
                TextView view = (TextView) (convertView != null ? convertView
                        : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
                view.setText(((PressEditor) row).getLocalName());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PressChannel channel = (PressChannel) rows.get(position);
                // A favourite channel is removed, any other is added; the broadcast then tells the
                // other screens that the favourites have changed.
                model.setFavoriteChannel(channel, !model.isFavoriteChannel(channel));
                model.sendBroadcast("favorites_updated");
                adapter.notifyDataSetChanged();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Onboarding is done once it has left a favourite channel.
        if (model.getFavoriteChannels().size() > 0) {
            model.setFirstLaunchDone();
        }
        super.onDestroy();
    }
}
