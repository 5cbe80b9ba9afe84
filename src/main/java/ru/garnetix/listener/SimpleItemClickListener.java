package ru.garnetix.listener;

import android.view.View;

/**
 * A row (or a view inside it) at position was tapped. Java, because callers override it with both
 * View and View? and read the view as non-null in lambdas.
 */
public interface SimpleItemClickListener {
    void onItemClick(View v, int position);
}
