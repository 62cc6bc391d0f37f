/*
 * Wraps the dialog_audio_properties layout, whose root is a ScrollView, and exposes its seven text
 * views as final fields. Both inflate overloads end in bind, and a caller can also call bind
 * directly on a view tree it already has. bind resolves every required child by id before the
 * constructor runs, so a built instance never holds a null field. The first absent id stops the
 * search and raises a NullPointerException that names it.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class DialogAudioPropertiesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvBitDepth;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFilePath;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFormat;

  @NonNull
  public final TextView tvSampleRate;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private DialogAudioPropertiesBinding(@NonNull ScrollView rootView, @NonNull TextView tvBitDepth,
      @NonNull TextView tvDuration, @NonNull TextView tvFileName, @NonNull TextView tvFilePath,
      @NonNull TextView tvFileSize, @NonNull TextView tvFormat, @NonNull TextView tvSampleRate) {
    this.rootView = rootView;
    this.tvBitDepth = tvBitDepth;
    this.tvDuration = tvDuration;
    this.tvFileName = tvFileName;
    this.tvFilePath = tvFilePath;
    this.tvFileSize = tvFileSize;
    this.tvFormat = tvFormat;
    this.tvSampleRate = tvSampleRate;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAudioPropertiesBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root gets no layout params from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAudioPropertiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater, which always gets false, so parent only
    // shapes layout params and any attaching happens in the next step.
    View root = inflater.inflate(R.layout.dialog_audio_properties, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAudioPropertiesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below and skips the
    // rest; id still holds the failing id, for example tvDuration when tvBitDepth was found but
    // tvDuration was not.
    missingId: {
      id = R.id.tvBitDepth;
      TextView tvBitDepth = ViewBindings.findChildViewById(rootView, id);
      if (tvBitDepth == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFilePath;
      TextView tvFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvFilePath == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvFormat;
      TextView tvFormat = ViewBindings.findChildViewById(rootView, id);
      if (tvFormat == null) {
        break missingId;
      }

      id = R.id.tvSampleRate;
      TextView tvSampleRate = ViewBindings.findChildViewById(rootView, id);
      if (tvSampleRate == null) {
        break missingId;
      }

      // The root is cast to ScrollView, so a tree whose root has another type throws
      // ClassCastException even after all seven children were found.
      return new DialogAudioPropertiesBinding((ScrollView) rootView, tvBitDepth, tvDuration,
          tvFileName, tvFilePath, tvFileSize, tvFormat, tvSampleRate);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
