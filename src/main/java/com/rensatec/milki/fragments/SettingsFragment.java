/*
 * Builds the settings screen. Each switch starts from its stored preference and writes it back
 * when toggled. Link rows open ActivitySettings with "title" and "type" extras, donate and restore
 * open HelpActivity, and logout signs out of Firebase and finishes the activity.
 */
package com.rensatec.milki.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.HelpActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.utils.PreferencesUtility;

/**
 * Default screen of ActivitySettings: the stored preferences as switches, links to the other
 * settings pages and the donation screen, and sign-out.
 */
public class SettingsFragment extends Fragment {

    public SettingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One preferences object backs every switch below; each listener captures it.
        PreferencesUtility prefs = PreferencesUtility.getInstance(getActivity());

        bindSwitch(view, R.id.data_saver, prefs.getDatasaverOn(), (b, checked) -> prefs.setDatasaverChanged(checked));
        bindSwitch(view, R.id.dark_mode, prefs.getDarkmodeEnabled(), (b, checked) -> prefs.setDarkmodeChanged(checked));
        bindSwitch(view, R.id.post_notifications, prefs.getPostNotificationsEnabled(), (b, checked) -> prefs.setPostNotificationChanged(checked));
        bindSwitch(view, R.id.chat_notifications, prefs.getChatNotificationEnabled(), (b, checked) -> prefs.setChatNotificationChanged(checked));
        // Stored as the string "Public" or "Nobody"; any other value, null included, shows the
        // switch off.
        bindSwitch(view, R.id.last_seen, "Public".equals(prefs.getLastSeen()), (b, checked) -> prefs.setLastSeen(checked ? "Public" : "Nobody"));
        // Maps to "Public" or "Friends"; the same rule applies to unknown values.
        bindSwitch(view, R.id.discoverable, "Public".equals(prefs.getPrivacy()), (b, checked) -> prefs.setPrivacy(checked ? "Public" : "Friends"));

        openSettings(view, R.id.licences, "licences", "license");
        openSettings(view, R.id.faq, "faq", "faq");
        openSettings(view, R.id.policy, "policy", "policy");
        openSettings(view, R.id.feedback, "feedback", "feedback");
        // This row sends a null type, so only its title tells the target page apart.
        openSettings(view, R.id.show_feedbacks, "showfeedback", null);

        view.findViewById(R.id.donate).setOnClickListener(v -> startActivity(new Intent(getActivity(), HelpActivity.class)));
        // Same activity as donate; the "restore" action is what distinguishes the two.
        view.findViewById(R.id.restore).setOnClickListener(v -> startActivity(new Intent(getActivity(), HelpActivity.class).setAction("restore")));
        // MainActivity's auth listener sends the signed-out user back to StartActivity.
        view.findViewById(R.id.logout).setOnClickListener(v -> {
            FirebaseAuth.getInstance().signOut();
            getActivity().finish();
        });
    }

    private void bindSwitch(View view, int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = view.findViewById(id);
        // The checked state is set before the listener is attached, so showing the stored value
        // does not write it back.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    private void openSettings(View view, int id, String title, String type) {
        // Each tap starts a new ActivitySettings with both extras.
        view.findViewById(id).setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivitySettings.class)
                .putExtra("title", title).putExtra("type", type)));
    }
}
