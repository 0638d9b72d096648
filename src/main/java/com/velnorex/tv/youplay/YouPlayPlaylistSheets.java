/*
 * Builds two bottom-sheet dialogs for saving a PlaylistItem into playlists kept on the device.
 * showAddToPlaylist lists a create row followed by each stored playlist, marking the ones that
 * already hold the item's video id. Tapping a playlist row toggles membership in
 * YouPlayLocalPlaylistStore, dismisses the sheet and runs the caller's onChanged. The create row
 * closes the sheet and opens showCreatePlaylist, whose callback adds the item to the new playlist.
 * Both sheets catch any failure while being built and show a toast instead, and after showing they
 * move focus to the first row or to the name input.
 */
package com.velnorex.tv.youplay;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velnorex.tv.R;
import com.velnorex.tv.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public final class YouPlayPlaylistSheets {

    private YouPlayPlaylistSheets() {
    }

    /**
     * Only called by showCreatePlaylist after the store returned a non-null playlist, and only
     * after the create sheet has been dismissed.
     */
    public interface PlaylistCreatedCallback {
        void onCreated(YouPlayLocalPlaylist playlist);
    }

    public static void showAddToPlaylist(@NonNull AppCompatActivity activity,
            @NonNull PlaylistItem item,
            Runnable onChanged) {
        // An item that isn't playable gets no sheet at all, and onChanged is not run.
        if (!item.isPlayable()) return;
        try {
            BottomSheetDialog sheet = YouPlayBottomSheets.createForPlayer(activity);
            // Reuses the language picker's sheet and row layouts; only the title text is set here.
            View root = activity.getLayoutInflater().inflate(R.layout.dialog_youplay_language, null, false);
            sheet.setContentView(root);
            TextView title = root.findViewById(R.id.lang_sheet_title);
            View close = root.findViewById(R.id.lang_sheet_close);
            RecyclerView rv = root.findViewById(R.id.lang_sheet_list);
            // Each looked-up view is null-checked, so a layout without one of these ids still
            // shows the sheet, just without that part.
            if (title != null) {
                title.setText(activity.getString(R.string.youplay_add_to_playlist));
            }
            if (close != null) close.setOnClickListener(v -> sheet.dismiss());
            if (rv != null) {
                rv.setLayoutManager(new LinearLayoutManager(activity));
                // Row 0 is always the create row, and playlists follow in store order. The rows
                // are a snapshot taken here and are never rebuilt, which holds because every tap
                // dismisses the sheet.
                List<SheetRow> rows = new ArrayList<>();
                rows.add(SheetRow.createNew());
                YouPlayLocalPlaylistStore store = YouPlayLocalPlaylistStore.get(activity);
                for (YouPlayLocalPlaylist p : store.listPlaylists()) {
                    rows.add(SheetRow.playlist(p, p.containsVideo(item.getVideoId())));
                }
                rv.setAdapter(new RecyclerView.Adapter<SheetVH>() {
                    @Override
                    public SheetVH onCreateViewHolder(ViewGroup parent, int viewType) {
                        View v = activity.getLayoutInflater()
                                .inflate(R.layout.item_youplay_language, parent, false);
                        YouPlayBottomSheets.stripSystemFocusHighlight(v);
                        return new SheetVH(v);
                    }

                    @Override
                    public void onBindViewHolder(@NonNull SheetVH h, int position) {
                        SheetRow row = rows.get(position);
                        // Selected playlists get one mark, the create row another, and unselected
                        // playlists an empty mark column.
                        h.check.setText(row.selected ? "\u2713" : (row.create ? "\uFF0B" : ""));
                        h.label.setText(row.title);
                        // Rows from SheetRow.playlist always carry a non-empty subtitle, so the
                        // "NUEVA" badge branch is reached only by the create row.
                        if (row.subtitle != null && !row.subtitle.isEmpty()) {
                            h.badge.setText(row.subtitle);
                            h.badge.setVisibility(View.VISIBLE);
                        } else if (row.create) {
                            h.badge.setText("NUEVA");
                            h.badge.setVisibility(View.VISIBLE);
                        } else {
                            h.badge.setVisibility(View.GONE);
                        }
                        YouPlayBottomSheets.stripSystemFocusHighlight(h.itemView);
                        // The click goes on the card child when it exists, else on the whole row;
                        // focusFirstSheetRow does the same lookup, so the focused view and the
                        // clickable view are the same one.
                        View focusView = h.itemView.findViewById(R.id.lang_item_card);
                        if (focusView == null) focusView = h.itemView;
                        focusView.setOnClickListener(v -> {
                            // This sheet closes before the create sheet opens, and the item is
                            // added only if a playlist is passed back.
                            if (row.create) {
                                sheet.dismiss();
                                showCreatePlaylist(activity, playlist -> {
                                    if (playlist != null) {
                                        store.addItem(playlist.id, item);
                                        toast(activity, activity.getString(R.string.youplay_playlist_item_added, playlist.name));
                                        if (onChanged != null) onChanged.run();
                                    }
                                });
                                return;
                            }
                            if (row.playlistId == null) return;
                            // Toggle: a selected row removes by video id and an unselected row
                            // adds the whole item. For example, a playlist of 3 videos that holds
                            // this one shows as selected, and a tap leaves it with 2.
                            if (row.selected) {
                                store.removeItem(row.playlistId, item.getVideoId());
                                toast(activity, activity.getString(R.string.youplay_playlist_item_removed, row.title));
                            } else {
                                store.addItem(row.playlistId, item);
                                toast(activity, activity.getString(R.string.youplay_playlist_item_added, row.title));
                            }
                            // onChanged runs once per tap, after dismissal, for both add and
                            // remove.
                            sheet.dismiss();
                            if (onChanged != null) onChanged.run();
                        });
                    }

                    @Override
                    public int getItemCount() {
                        return rows.size();
                    }
                });
            }
            YouPlayBottomSheets.onShow(activity, sheet, root);
            sheet.show();
            if (rv != null) {
                // Rows are not laid out until after show, so focusing is posted and retried; with
                // 6 retries at 32 ms it waits up to about 192 ms.
                rv.post(() -> focusFirstSheetRow(rv, 6));
            }
        } catch (Throwable ignored) {
            toast(activity, "No se pudo abrir playlists");
        }
    }

    public static void showCreatePlaylist(@NonNull AppCompatActivity activity,
            PlaylistCreatedCallback callback) {
        try {
            BottomSheetDialog sheet = YouPlayBottomSheets.createForPlayer(activity);
            View root = activity.getLayoutInflater().inflate(R.layout.dialog_youplay_create_playlist, null, false);
            sheet.setContentView(root);
            EditText input = root.findViewById(R.id.create_playlist_name);
            View cancel = root.findViewById(R.id.create_playlist_cancel);
            View confirm = root.findViewById(R.id.create_playlist_confirm);
            if (cancel != null) cancel.setOnClickListener(v -> sheet.dismiss());
            if (confirm != null) {
                confirm.setOnClickListener(v -> {
                    // A missing input counts as an empty name, so confirm then only shows the
                    // name-required toast.
                    String name = input != null ? input.getText().toString() : "";
                    // Whitespace-only names are rejected and the sheet stays open; accepted names
                    // are stored trimmed, so "  Rock " becomes "Rock".
                    if (TextUtils.isEmpty(name.trim())) {
                        toast(activity, activity.getString(R.string.youplay_playlist_name_required));
                        return;
                    }
                    YouPlayLocalPlaylist created = YouPlayLocalPlaylistStore.get(activity).create(name.trim());
                    // A null result from create is reported as the playlist limit; the sheet
                    // closes and the callback is not called.
                    if (created == null) {
                        toast(activity, activity.getString(R.string.youplay_playlist_limit));
                        sheet.dismiss();
                        return;
                    }
                    sheet.dismiss();
                    toast(activity, activity.getString(R.string.youplay_playlist_created, created.name));
                    if (callback != null) callback.onCreated(created);
                });
            }
            if (input != null && confirm != null) {
                // Both the IME Done action and a hardware Enter trigger confirm. Enter counts only
                // on ACTION_DOWN, so the matching key-up does not confirm twice, and returning
                // true consumes the event.
                input.setOnEditorActionListener((tv, actionId, event) -> {
                    boolean imeDone = actionId == EditorInfo.IME_ACTION_DONE;
                    boolean enterKey = event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN;
                    if (imeDone || enterKey) {
                        confirm.performClick();
                        return true;
                    }
                    return false;
                });
            }
            YouPlayBottomSheets.onShow(activity, sheet, root);
            sheet.show();
            // Focus goes to the name field only after show, once the sheet's views are attached.
            if (input != null) input.requestFocus();
        } catch (Throwable ignored) {
            toast(activity, "No se pudo crear la playlist");
        }
    }

    private static void toast(@NonNull AppCompatActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * If the list has no child yet, it reschedules itself with one fewer retry every 32 ms;
     * starting at 6 this gives at most 7 attempts, and it stops silently when retries reach 0.
     */
    private static void focusFirstSheetRow(RecyclerView rv, int retries) {
        View first = rv.getChildCount() > 0 ? rv.getChildAt(0) : null;
        if (first != null) {
            View focusView = first.findViewById(R.id.lang_item_card);
            if (focusView == null) focusView = first;
            focusView.requestFocus();
            return;
        }
        if (retries <= 0) return;
        rv.postDelayed(() -> focusFirstSheetRow(rv, retries - 1), 32L);
    }

    /**
     * The three text views are used without null checks in onBindViewHolder, so the row layout
     * must contain all three ids.
     */
    static final class SheetVH extends RecyclerView.ViewHolder {
        final TextView check;
        final TextView label;
        final TextView badge;

        SheetVH(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.lang_item_check);
            label = itemView.findViewById(R.id.lang_item_label);
            badge = itemView.findViewById(R.id.lang_item_badge);
        }
    }

    /**
     * Immutable row model: create rows have a null playlistId and are handled before the
     * playlistId guard in the click listener.
     */
    private static final class SheetRow {
        final boolean create;
        final boolean selected;
        final String playlistId;
        final String title;
        final String subtitle;

        SheetRow(boolean create, boolean selected, String playlistId, String title, String subtitle) {
            this.create = create;
            this.selected = selected;
            this.playlistId = playlistId;
            this.title = title;
            this.subtitle = subtitle;
        }

        static SheetRow createNew() {
            return new SheetRow(true, false, null, "Crear nueva playlist", null);
        }

        static SheetRow playlist(YouPlayLocalPlaylist p, boolean selected) {
            int n = p.videoCount();
            // Chooses singular only for exactly one: n = 1 gives "1 video", while 0 or 3 give "0
            // videos" or "3 videos", each followed by the fixed on-device label.
            String sub = n == 1 ? "1 video \u00B7 En este dispositivo" : n + " videos \u00B7 En este dispositivo";
            return new SheetRow(false, selected, p.id, p.name, sub);
        }
    }
}
