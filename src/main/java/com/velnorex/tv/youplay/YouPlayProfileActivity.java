/*
 * Shows the YouPlay profile picker and turns each choice into an active profile. onCreate wires
 * the two preset cards, the custom-profile button and the list of stored profiles; every path ends
 * in activate. activate records the choice in YouPlayProfileStore, reopens YouPlayActivity with
 * any forwarded entry extras and finishes this screen. A profile is always saved to the store
 * before it is activated, because the store only activates ids it already holds.
 */
package com.velnorex.tv.youplay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velnorex.tv.R;

import java.util.List;

/**
 * Selección de perfil de YouPlay: dos perfiles sugeridos (general y Kids), uno a medida y la
 * lista de perfiles ya creados en el dispositivo. Al elegir, el perfil queda activo y se vuelve
 * a {@link YouPlayActivity} con los extras que traía la entrada original (deep link, cast).
 */
public final class YouPlayProfileActivity extends AppCompatActivity {

    /** Extras de la entrada a YouPlay, reenviados tras elegir perfil. */
    static final String EXTRA_FORWARD_EXTRAS = "youplay.profile.forward_extras";

    /**
     * These names are half of the key choosePreset matches on, together with the type. Renaming
     * one means stored presets with the old name are no longer found, and a second profile gets
     * created.
     */
    private static final String PRESET_REGULAR_NAME = "YouPlay";
    private static final String PRESET_KIDS_NAME = "YouPlay Kids";

    /**
     * Created once in onCreate. Each call reads the current SharedPreferences state, so the list
     * and the active profile are never cached here.
     */
    private YouPlayProfileStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youplay_profile_picker);
        // The store has to exist before bindExistingProfiles runs and before any click handler can
        // fire.
        store = new YouPlayProfileStore(this);

        View cardRegular = findViewById(R.id.profile_picker_card_youplay);
        View cardKids = findViewById(R.id.profile_picker_card_kids);
        View btnCustom = findViewById(R.id.profile_picker_btn_custom);
        cardRegular.setOnClickListener(v -> choosePreset(PRESET_REGULAR_NAME, YouPlayProfile.Type.REGULAR));
        cardKids.setOnClickListener(v -> choosePreset(PRESET_KIDS_NAME, YouPlayProfile.Type.KIDS));
        btnCustom.setOnClickListener(v -> showCreateProfileSheet());

        bindExistingProfiles();
        // Initial focus goes to the general preset, so key or remote navigation starts on that
        // card.
        cardRegular.requestFocus();
    }

    private void bindExistingProfiles() {
        TextView title = findViewById(R.id.profile_picker_existing_title);
        RecyclerView list = findViewById(R.id.profile_picker_existing_list);
        List<YouPlayProfile> profiles = store.getProfiles();
        // The title and the list are shown or hidden together. When there are no profiles, the
        // early return leaves the RecyclerView with no adapter.
        int vis = profiles.isEmpty() ? View.GONE : View.VISIBLE;
        title.setVisibility(vis);
        list.setVisibility(vis);
        if (profiles.isEmpty()) return;
        YouPlayProfile active = store.getActiveProfile();
        list.setLayoutManager(new LinearLayoutManager(this));
        // activeId is null when nothing is active or the active profile was deleted. No row is
        // marked then, because p.id.equals(null) is false.
        list.setAdapter(new ProfilesAdapter(profiles, active != null ? active.id : null));
    }

    /** Reusa el perfil sugerido si ya existe (mismo nombre y tipo); si no, lo crea. */
    private void choosePreset(@NonNull String name, @NonNull YouPlayProfile.Type type) {
        // A custom profile also matches here if it has the same name and type. For example, a
        // REGULAR profile named "YouPlay" made from the sheet is reused by the general card, while
        // a KIDS profile named "YouPlay" is not.
        for (YouPlayProfile p : store.getProfiles()) {
            if (p.type == type && name.equals(p.name)) {
                activate(p);
                return;
            }
        }
        YouPlayProfile created = YouPlayProfile.create(name, type, null);
        // Saving first is required: setActiveProfile returns false for an id that is not stored,
        // and the choice would be silently lost.
        store.saveProfile(created);
        activate(created);
    }

    private void showCreateProfileSheet() {
        BottomSheetDialog sheet = YouPlayBottomSheets.create(this);
        View root = getLayoutInflater().inflate(R.layout.dialog_youplay_profile_create, null, false);
        sheet.setContentView(root);
        EditText name = root.findViewById(R.id.create_profile_name);
        RadioGroup typeGroup = root.findViewById(R.id.create_profile_type_group);
        root.findViewById(R.id.create_profile_cancel).setOnClickListener(v -> sheet.dismiss());
        root.findViewById(R.id.create_profile_confirm).setOnClickListener(v -> {
            // The name is trimmed, so a whitespace-only name is rejected by the check below. Names
            // are not compared with existing profiles, so the same name can be created again.
            String value = name.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                Toast.makeText(this, "Escribí un nombre para el perfil", Toast.LENGTH_SHORT).show();
                return;
            }
            // Any checked id other than the kids button gives REGULAR, including -1 when nothing
            // is checked.
            YouPlayProfile.Type type = typeGroup.getCheckedRadioButtonId() == R.id.create_profile_type_kids
                    ? YouPlayProfile.Type.KIDS : YouPlayProfile.Type.REGULAR;
            YouPlayProfile created = YouPlayProfile.create(value, type, null);
            store.saveProfile(created);
            // The sheet is dismissed before activate, because activate finishes the activity that
            // owns the sheet.
            sheet.dismiss();
            activate(created);
        });
        YouPlayBottomSheets.onShow(this, sheet, root);
        sheet.show();
        name.requestFocus();
    }

    /**
     * Marks the profile active and returns to YouPlay. An instance already below in the task is
     * reused (CLEAR_TOP + SINGLE_TOP); when this screen was the entry gate a new one starts with
     * the forwarded extras.
     */
    private void activate(@NonNull YouPlayProfile profile) {
        // The return value is ignored. Every caller passes a profile that is already in the store
        // (saved just before, or read from getProfiles), so this call succeeds.
        store.setActiveProfile(profile.id);
        Intent intent = new Intent(this, YouPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The bundle is absent when YouPlayActivity was opened without extras to forward; the
        // intent then carries only the flags.
        Bundle forward = getIntent() != null ? getIntent().getBundleExtra(EXTRA_FORWARD_EXTRAS) : null;
        if (forward != null) intent.putExtras(forward);
        startActivity(intent);
        finish();
    }

    /**
     * This is an inner class, not static, so row clicks can call the enclosing activity's
     * activate.
     */
    private final class ProfilesAdapter extends RecyclerView.Adapter<ProfilesAdapter.VH> {
        private final List<YouPlayProfile> profiles;
        private final String activeId;

        ProfilesAdapter(List<YouPlayProfile> profiles, String activeId) {
            this.profiles = profiles;
            this.activeId = activeId;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_youplay_profile, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            YouPlayProfile p = profiles.get(position);
            h.avatar.setText(p.avatar != null ? p.avatar : "");
            String label = p.name != null ? p.name : "";
            // Only the active row gets the suffix. The comparison uses the id captured when the
            // adapter was built, so the mark does not move until bindExistingProfiles runs again.
            if (p.id.equals(activeId)) label += "  ·  activo";
            h.name.setText(label);
            h.itemView.setOnClickListener(v -> activate(p));
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        final class VH extends RecyclerView.ViewHolder {
            final TextView avatar;
            final TextView name;

            VH(@NonNull View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.yp_profile_item_avatar);
                name = itemView.findViewById(R.id.yp_profile_item_name);
            }
        }
    }
}
