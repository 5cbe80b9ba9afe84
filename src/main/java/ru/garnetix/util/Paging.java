package ru.garnetix.util;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Loads a list page by page: the next page is asked for when the list scrolls near its end,
 * until a page comes back shorter than the limit.
 */
public class Paging {

    public interface PagingCallback {
        void onLoad(int limit, int offset);
    }

    private final PagingCallback listener;
    private int limit = 20;
    private int offset = 0;
    private boolean loading = false;
    private boolean finished = false;

    public Paging(PagingCallback listener) {
        this.listener = listener;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    /** Starts loading the next page unless one is loading or the list is complete. */
    public void load() {
        if (loading || finished) return;
        loading = true;
        listener.onLoad(limit, offset);
    }

    /** A page of [size] items arrived. */
    public void updateState(int size) {
        loading = false;
        offset += size;
        finished = size < limit;
    }

    /** One loaded item was removed from the list, so the next page starts one earlier. */
    public void remove() {
        if (offset > 0) offset--;
    }

    /** The position in the list, for a next screen to continue from. */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt("limit", limit);
        state.putInt("offset", offset);
        state.putBoolean("finished", finished);
        return state;
    }

    public void readState(Bundle state) {
        if (state == null) return;
        limit = state.getInt("limit", limit);
        offset = state.getInt("offset", offset);
        finished = state.getBoolean("finished", finished);
        loading = false;
    }

    public void reset() {
        offset = 0;
        loading = false;
        finished = false;
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (!(rv.getLayoutManager() instanceof LinearLayoutManager)) return;
                LinearLayoutManager manager = (LinearLayoutManager) rv.getLayoutManager();
                if (manager.findLastVisibleItemPosition() >= manager.getItemCount() - 3) load();
            }
        });
        load();
    }
}
