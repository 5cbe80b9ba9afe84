package ru.garnetix.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Loads a list page by page: the next page is asked for when the list scrolls near its end,
 * until a page comes back shorter than the limit.
 */
public class Paging {

    public interface OnLoadListener {
        void onLoad(int limit, int offset);
    }

    private final OnLoadListener listener;
    private int limit = 20;
    private int offset = 0;
    private boolean loading = false;
    private boolean finished = false;

    public Paging(OnLoadListener listener) {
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
