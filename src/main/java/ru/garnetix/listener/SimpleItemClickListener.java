package ru.garnetix.listener;

import android.view.View;

/**
 * A row (or a view inside it) at position was tapped. Java, so that implementations may take the
 * view as nullable or as non-null, as the callers' files do.
 */
public interface SimpleItemClickListener {
    void onItemClick(View v, int position);
}
