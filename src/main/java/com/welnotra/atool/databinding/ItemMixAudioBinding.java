/*
 * Binds the item_mix_audio layout to typed fields: one row with a remove button, position and
 * volume seek bars and five text views. inflate builds the row and hands it to bind, while bind
 * alone can wrap an already inflated view. Either path resolves all eight children before
 * constructing the binding. If any child is absent, bind throws a NullPointerException carrying
 * that view's resource name, so no half-filled binding escapes.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class ItemMixAudioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRemove;

  @NonNull
  public final SeekBar positionSeekBar;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPositionValue;

  @NonNull
  public final TextView tvTrack;

  @NonNull
  public final TextView tvVolume;

  @NonNull
  public final SeekBar volumeSeekBar;

  /**
   * Private, so the only instances come from bind with all eight views found.
   */
  private ItemMixAudioBinding(@NonNull LinearLayout rootView, @NonNull Button btnRemove,
      @NonNull SeekBar positionSeekBar, @NonNull TextView tvDuration, @NonNull TextView tvName,
      @NonNull TextView tvPositionValue, @NonNull TextView tvTrack, @NonNull TextView tvVolume,
      @NonNull SeekBar volumeSeekBar) {
    this.rootView = rootView;
    this.btnRemove = btnRemove;
    this.positionSeekBar = positionSeekBar;
    this.tvDuration = tvDuration;
    this.tvName = tvName;
    this.tvPositionValue = tvPositionValue;
    this.tvTrack = tvTrack;
    this.tvVolume = tvVolume;
    this.volumeSeekBar = volumeSeekBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMixAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false yields a detached row with no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMixAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is never attached during inflation; attachment, when asked for, happens through
    // addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_mix_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMixAudioBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup jump straight to the error path below. id is set before
    // every lookup, so after a break it names the first missing view, checked in order from
    // btnRemove through volumeSeekBar.
    missingId: {
      id = R.id.btnRemove;
      Button btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.positionSeekBar;
      SeekBar positionSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (positionSeekBar == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPositionValue;
      TextView tvPositionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPositionValue == null) {
        break missingId;
      }

      id = R.id.tvTrack;
      TextView tvTrack = ViewBindings.findChildViewById(rootView, id);
      if (tvTrack == null) {
        break missingId;
      }

      id = R.id.tvVolume;
      TextView tvVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvVolume == null) {
        break missingId;
      }

      id = R.id.volumeSeekBar;
      SeekBar volumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      // Casting requires that the root passed in is a LinearLayout, matching the rootView field
      // type.
      return new ItemMixAudioBinding((LinearLayout) rootView, btnRemove, positionSeekBar,
          tvDuration, tvName, tvPositionValue, tvTrack, tvVolume, volumeSeekBar);
    }
    // getResourceName gives the package:type/name form of the int ID, which the message then
    // appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
