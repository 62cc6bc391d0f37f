/*
 * Binds the fragment_settings layout to typed fields for its three card buttons, the avatar image
 * and the title text. inflate inflates the layout and passes its root to bind. bind finds the five
 * views below the root in order, throws NullPointerException naming the first ID it cannot find,
 * and otherwise builds the instance with the root cast to ScrollView.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView btnAbout;

  @NonNull
  public final MaterialCardView btnClearData;

  @NonNull
  public final MaterialCardView btnPreferences;

  @NonNull
  public final ImageView ivAvatar;

  /**
   * bind's assignment casts the view with ID iv_title to TextView, so any view there that is not a
   * TextView throws ClassCastException.
   */
  @NonNull
  public final TextView ivTitle;

  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView btnAbout, @NonNull MaterialCardView btnClearData,
      @NonNull MaterialCardView btnPreferences, @NonNull ImageView ivAvatar,
      @NonNull TextView ivTitle) {
    this.rootView = rootView;
    this.btnAbout = btnAbout;
    this.btnClearData = btnClearData;
    this.btnPreferences = btnPreferences;
    this.ivAvatar = ivAvatar;
    this.ivTitle = ivTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding by hand keeps the return value as the layout root, which bind
    // requires; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that a break leaves it holding the ID that was not found.
    int id;
    missingId: {
      id = R.id.btn_about;
      MaterialCardView btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btn_clear_data;
      MaterialCardView btnClearData = ViewBindings.findChildViewById(rootView, id);
      if (btnClearData == null) {
        break missingId;
      }

      id = R.id.btn_preferences;
      MaterialCardView btnPreferences = ViewBindings.findChildViewById(rootView, id);
      if (btnPreferences == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_title;
      TextView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      // This cast runs only after all five lookups succeed, so a root that is not a ScrollView but
      // has every view present throws ClassCastException here.
      return new FragmentSettingsBinding((ScrollView) rootView, btnAbout, btnClearData,
          btnPreferences, ivAvatar, ivTitle);
    }
    // For example, when btn_about and btn_clear_data exist but btn_preferences does not, id holds
    // R.id.btn_preferences and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
