package com.example.bits_conductor.ui.common;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.util.ProfilePhotoStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selectable card list used by the pickers. Cards do NOT navigate: tapping one only selects it,
 * and the selection can be restored by key ({@link #selectByKey}) after a reload.
 * Selection is always explicit; nothing is ever auto-picked.
 */
public class PickCardAdapter extends RecyclerView.Adapter<PickCardAdapter.ViewHolder> {

    /** Reports a user tap. {@code position} is an adapter position known valid at callback time. */
    public interface OnPickListener {
        void onPick(PickItem item, int position);
    }

    private final OnPickListener listener;
    private final boolean rowStyle;
    private final List<PickItem> items = new ArrayList<>();
    /**
     * NO_POSITION means nothing is selected. setItems resets to it, so a reload never carries an
     * old index over to a different item.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    // Avatar mode: a rounded photo, or an initials circle when no photo is stored.
    private boolean showAvatars = false;

    /** @param rowStyle true for compact rows, false for cards */
    public PickCardAdapter(OnPickListener listener, boolean rowStyle) {
        this.listener = listener;
        this.rowStyle = rowStyle;
    }

    /** Shows a rounded avatar (photo, else initials) on each card. */
    public void setShowAvatars(boolean showAvatars) {
        this.showAvatars = showAvatars;
        // A full rebind is needed because avatar visibility, row height and name size all change
        // on every row.
        notifyDataSetChanged();
    }

    /** Card style (not compact rows). */
    public PickCardAdapter(OnPickListener listener) {
        this(listener, false);
    }

    /** Replaces the list and clears the selection. */
    public void setItems(List<PickItem> items) {
        this.items.clear();
        // The items are copied into the adapter's own list, so later edits to the caller's list
        // show only after another setItems.
        this.items.addAll(items);
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    /**
     * Selects the item with the given key WITHOUT notifying the listener — used to follow a row
     * after a reload. No-op when no item has that key.
     */
    public void selectByKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins. With duplicate keys, later items with that key can't be
            // selected this way.
            if (items.get(i).key.equals(key)) {
                selectPosition(i, false);
                return;
            }
        }
    }

    /** Clears the selection without notifying the listener. */
    public void clearSelection() {
        selectPosition(RecyclerView.NO_POSITION, false);
    }

    private void selectPosition(int position, boolean notify) {
        int previous = selectedPosition;
        selectedPosition = position;
        // Both the old and the new row are rebound so the highlight moves. Rebinding only the new
        // row would leave the old one still drawn as selected.
        if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous);
        if (selectedPosition != RecyclerView.NO_POSITION) notifyItemChanged(selectedPosition);
        // Clearing never reaches the listener. selectByKey and clearSelection pass false, so only
        // a tap on a real row reports a pick.
        if (notify && listener != null && position != RecyclerView.NO_POSITION) {
            listener.onPick(items.get(position), position);
        }
    }

    /** Returns the currently selected item, or null when nothing is selected. */
    @androidx.annotation.Nullable
    public PickItem getSelectedItem() {
        // The size check returns null instead of throwing if the stored index is past the end of
        // the list.
        return (selectedPosition == RecyclerView.NO_POSITION || selectedPosition >= items.size())
                ? null : items.get(selectedPosition);
    }

    /** True when no items are loaded. */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = rowStyle ? R.layout.item_pick_card_row : R.layout.item_pick_card;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PickItem item = items.get(position);
        holder.name.setText(item.title);
        // Compact rows without avatars keep an invisible note line so every row has the same
        // height whether or not it carries a subtitle.
        if (item.note != null && !item.note.isEmpty()) {
            holder.note.setVisibility(View.VISIBLE);
            holder.note.setText(item.note);
        } else if (rowStyle && !showAvatars) {
            // Empty text is set so a recycled holder doesn't keep an old subtitle under the
            // invisible line.
            holder.note.setText("");
            holder.note.setVisibility(View.INVISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
        }
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        // The selected label uses bits_accent_text; the rest stays bits_text.
        holder.name.setTextColor(holder.itemView.getContext().getColor(selected
                ? R.color.bits_accent_text : R.color.bits_text));

        // Only some layouts have a badge view, so the badge is skipped where the view is absent.
        if (holder.badge != null) {
            // Optional status badge — hidden when an item carries none.
            boolean hasBadge = item.badgeText != null && !item.badgeText.isEmpty();
            holder.badge.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
            if (hasBadge) {
                holder.badge.setText(item.badgeText);
                // The resource ids are read only when badge text is present. Such items need real
                // ids, because the short PickItem constructors pass 0.
                holder.badge.setBackgroundResource(item.badgeBackgroundRes);
                holder.badge.setTextColor(holder.itemView.getContext().getColor(item.badgeTextColorRes));
            }
        }

        // Height and name size are adjusted only in layouts with an avatar wrap. The avatar views
        // are expected to be there whenever the wrap is.
        if (holder.avatarWrap != null) {
            holder.avatarWrap.setVisibility(showAvatars ? View.VISIBLE : View.GONE);
            if (showAvatars) {
                holder.avatar.setText(initialsOf(item.title));
                Bitmap photo = null;
                try {
                    // Keys are parsed as int ids for the photo lookup. "42" loads photo 42, while
                    // "abc" or an out-of-range "99999999999" throws and falls back to initials.
                    photo = ProfilePhotoStore.load(holder.itemView.getContext(),
                            Integer.parseInt(item.key));
                } catch (NumberFormatException ignored) { /* non-numeric key — no photo */ }
                // Setting null clears a photo left over from a recycled row.
                holder.avatarPhoto.setImageBitmap(photo);
                holder.avatarPhoto.setVisibility(photo != null ? View.VISIBLE : View.GONE);
            }
            // Avatar rows are taller and use a larger name than plain rows.
            float density = holder.itemView.getResources().getDisplayMetrics().density;
            // For example, at density 2.0 this is 112 px with avatars and 92 px without.
            holder.itemView.setMinimumHeight(Math.round((showAvatars ? 56 : 46) * density));
            holder.name.setTextSize(showAvatars ? 14f : 13f);
        }

        holder.itemView.setOnClickListener(v ->
                selectPosition(holder.getBindingAdapterPosition(), true));
    }

    /** "Given Surname" → "GS"; a title with no word starting with a letter gets a "?". */
    private static String initialsOf(String title) {
        List<String> words = new ArrayList<>();
        // Only the first and last words that start with a letter count. "  mary ann lee " gives
        // "ML", "42 Bay" gives "B", and a null or blank title gives "?".
        for (String w : (title == null ? "" : title).trim().split("\\s+")) {
            if (!w.isEmpty() && Character.isLetter(w.charAt(0))) words.add(w);
        }
        if (words.isEmpty()) return "?";
        String initials = words.get(0).substring(0, 1)
                + (words.size() > 1 ? words.get(words.size() - 1).substring(0, 1) : "");
        // The result depends on the default locale's upper-casing rules.
        return initials.toUpperCase(Locale.getDefault());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView note;
        @androidx.annotation.Nullable final TextView badge;
        @androidx.annotation.Nullable final View avatarWrap;
        @androidx.annotation.Nullable final TextView avatar;
        @androidx.annotation.Nullable final ImageView avatarPhoto;
        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.pickCardName);
            note = itemView.findViewById(R.id.pickCardNote);
            badge = itemView.findViewById(R.id.pickCardBadge);
            avatarWrap = itemView.findViewById(R.id.pickCardAvatarWrap);
            avatar = itemView.findViewById(R.id.pickCardAvatar);
            avatarPhoto = itemView.findViewById(R.id.pickCardAvatarPhoto);
        }
    }
}
