/*
 * Shows the playing song's artist and title in a view group, or hides the group when given null.
 */
package com.zenbedex.jau;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SongDescription
{
    private final ViewGroup descriptionViewGroup;
    private final TextView artistTextView, titleTextView;

    public SongDescription(ViewGroup descriptionViewGroup, TextView artistTextView, TextView titleTextView)
    {
        this.descriptionViewGroup = descriptionViewGroup;
        this.artistTextView = artistTextView;
        this.titleTextView = titleTextView;
    }

    public void setDescription(Song song)
    {
        if (song == null)
        {
            // INVISIBLE keeps the group's space in the layout, so the screen doesn't shift.
            descriptionViewGroup.setVisibility(View.INVISIBLE);
            return;
        }

        descriptionViewGroup.setVisibility(View.VISIBLE);
        artistTextView.setText(song.getArtist());
        titleTextView.setText(song.getTitle());
    }
}
