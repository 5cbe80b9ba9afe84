package ru.garnetix.listener;

import android.view.View;

/**
 * A row (or a view inside it) at position was tapped. Java, because implementers take the view
 * both as View and as View? (a Kotlin interface would accept only one of them).
 */
public interface SimpleItemClickListener {
    void onItemClick(View view, int position);
}
