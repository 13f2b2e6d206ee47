/*
 * Feeds a list view with saved recordings: setDatas replaces the rows, remove drops rows by id,
 * and getView fills a row layout with name, saved date and length. The length formatter works in
 * UTC so that a millisecond count prints as hours, minutes and seconds rather than as a local
 * clock time. Each row's "more" view carries the recording's id as its tag and passes clicks to
 * the single listener set through setMoreClickListener, so the listener can tell from the clicked
 * view which recording was chosen.
 */
package com.brimeto.recordapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimeto.recordapp.R;
import com.brimeto.recordapp.entity.Audio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows of recordings: name, saved date and length, and a "more" view that carries the row's id.
 */
public class AudioListAdapter extends BaseAdapter {
    /**
     * Rows in display order, owned by the adapter and filled only by copying in setDatas.
     */
    private final List<Audio> mDatas = new ArrayList<>();
    /**
     * Formats the saved date, a millisecond instant, in the device's default time zone.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Used on a duration, not a date: with UTC set in the constructor, 65000 ms prints as
     * 00:01:05, and lengths of a day or more wrap back to 00.
     */
    private final SimpleDateFormat mLengthFormat = new SimpleDateFormat("HH:mm:ss");
    private MoreClickListener mMoreClickListener;

    public interface MoreClickListener {
        void onClick(View view);
    }

    public AudioListAdapter() {
        mLengthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void setMoreClickListener(MoreClickListener moreClickListener) {
        mMoreClickListener = moreClickListener;
    }

    /**
     * Copies the list, so a fixed-size one can be handed in and rows still removed.
     */
    public void setDatas(List<Audio> audios) {
        mDatas.clear();
        mDatas.addAll(audios);
        notifyDataSetChanged();
    }

    /**
     * Walks the whole list, so every row with this id goes, not only the first. Removing through
     * the iterator keeps the loop from throwing ConcurrentModificationException.
     */
    public void remove(long id) {
        Iterator<Audio> iterator = mDatas.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == id) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Audio getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the recording's database id, so the list view's item ids follow the recording
        // rather than its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list hands one in, and every field below is set again so
        // no value from the earlier row stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_audio_layout, parent, false);
        }
        Audio audio = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_item_audio_name)).setText(audio.getName());
        ((TextView) convertView.findViewById(R.id.tv_item_audio_date)).setText(mDateFormat.format(audio.getDate()));
        ((TextView) convertView.findViewById(R.id.tv_item_audio_time)).setText(mLengthFormat.format(audio.getTime()));
        View moreView = convertView.findViewById(R.id.tv_item_audio_more);
        // The id is kept on the view itself because the row, and so this view, is reused for other
        // positions. A new listener is set each time for the same reason.
        moreView.setTag(audio.getId());
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before a listener is set are dropped.
                if (mMoreClickListener != null) {
                    mMoreClickListener.onClick(view);
                }
            }
        });
        return convertView;
    }
}
