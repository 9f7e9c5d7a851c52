package com.example.bits_conductor.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrollable grid of destination cards (layout {@code view_scrolling_card_picker}). Every tap on
 * a card, the same card again included, reports the caller's item; a card whose title is a known
 * stop shows that stop's number; an empty list shows a hint instead of the grid.
 */
public class ScrollingCardPickerView extends FrameLayout {

    private final RecyclerView grid;
    private final TextView emptyText;
    private final PickCardAdapter adapter;
    private final List<PickItem> items = new ArrayList<>();
    private final Map<String, Integer> stopNumbers = new HashMap<>();
    private PickCardAdapter.OnPickListener listener;

    public ScrollingCardPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_scrolling_card_picker, this, true);
        grid = findViewById(R.id.pickerGrid);
        emptyText = findViewById(R.id.pickerEmptyText);
        // The adapter shows copies that carry the stop badge; the listener gets the caller's item.
        adapter = new PickCardAdapter((shown, position) -> {
            if (listener != null && position < items.size()) {
                listener.onPick(items.get(position), position);
            }
        });
        grid.setLayoutManager(new GridLayoutManager(context,
                getResources().getInteger(R.integer.destination_grid_span)));
        grid.setAdapter(adapter);
        render();
    }

    public void setOnPickListener(PickCardAdapter.OnPickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<PickItem> items) {
        this.items.clear();
        this.items.addAll(items);
        render();
    }

    /** Stop name to its 1-based number in travel order; may come before or after the items. */
    public void setStopNumbers(Map<String, Integer> stopNumbers) {
        this.stopNumbers.clear();
        this.stopNumbers.putAll(stopNumbers);
        render();
    }

    private void render() {
        List<PickItem> shown = new ArrayList<>();
        for (PickItem item : items) {
            Integer number = stopNumbers.get(item.title);
            shown.add(number == null ? item : new PickItem(item.key, item.title, item.note,
                    "Stop " + number, R.drawable.badge_pill_muted_subtle, R.color.bits_muted));
        }
        adapter.setItems(shown);
        boolean empty = shown.isEmpty();
        grid.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
