/*
 * Feeds a list view with the tags of a recording: addData and addDatas append, and clear empties
 * the list, each one refreshing the view. Each row shows the tag's offset in milliseconds as
 * hours, minutes and seconds.
 */
package com.brimeto.recordapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.AudioTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows of tags, each showing its time from the start of the recording as HH:mm:ss.
 */
public class TagListAdapter extends BaseAdapter {
    /**
     * Tags in the order they were added, with no sorting or duplicate check.
     */
    private final List<AudioTag> mDatas = new ArrayList<>();
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");

    public TagListAdapter() {
        // The tag is a span of milliseconds, not a point in the local day.
        mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void addData(AudioTag tag) {
        mDatas.add(tag);
        notifyDataSetChanged();
    }

    public void addDatas(List<AudioTag> tags) {
        mDatas.addAll(tags);
        notifyDataSetChanged();
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public AudioTag getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids. Rows are only appended or cleared all together, so a position
        // points to the same tag until clear is called.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, and only the time text needs setting.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_tag_layout, parent, false);
        }
        TextView timeView = convertView.findViewById(R.id.tv_item_tag_time);
        // A tag of 5000 ms shows 00:00:05, and 3723000 ms shows 01:02:03.
        timeView.setText(mTimeFormat.format(getItem(position).getTag()));
        return convertView;
    }
}
