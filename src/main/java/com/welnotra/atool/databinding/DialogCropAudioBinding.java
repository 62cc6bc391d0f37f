/*
 * Binds the dialog_crop_audio layout, a FrameLayout root holding two buttons, two range sliders, a
 * waveform view, nine text views and three nested layouts, and hands each to callers as a final
 * field. Both inflate overloads lead into bind, which looks up all seventeen children in a fixed
 * order before calling the private constructor. If any one is missing, the search stops at that id
 * and a NullPointerException carrying its resource name is thrown. A returned binding therefore
 * always has every field set.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.AudioWaveformView;

/**
 * A view binding class for the layout file res/layout/dialog_crop_audio.xml.
 * This class provides a type-safe way to access the views in the layout.
 * It contains a reference to the root view and an public field for each view
 * that has an ID in the layout.
 */
public final class DialogCropAudioBinding implements ViewBinding {
  /**
   * The same object bind receives, cast to FrameLayout, and returned unchanged by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPlay;

  @NonNull
  public final MaterialButton btnProcess;

  /**
   * A ScrollView nested below the root, found by id like every other child; it is a separate
   * object from rootView.
   */
  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final LinearLayout progressLayout;

  /**
   * rangeSliderCrop and rangeSliderFade share a type, so bind tells them apart only by id.
   */
  @NonNull
  public final RangeSlider rangeSliderCrop;

  @NonNull
  public final RangeSlider rangeSliderFade;

  @NonNull
  public final TextView tvCropDuration;

  @NonNull
  public final TextView tvCropEndTime;

  @NonNull
  public final TextView tvCropStartTime;

  @NonNull
  public final TextView tvCropTitle;

  @NonNull
  public final TextView tvFadeEndTime;

  @NonNull
  public final TextView tvFadeInDuration;

  @NonNull
  public final TextView tvFadeOutDuration;

  @NonNull
  public final TextView tvFadeStartTime;

  @NonNull
  public final TextView tvTotalDuration;

  /**
   * bind only checks that a view with this id exists and can be cast to AudioWaveformView; it does
   * not touch its state.
   */
  @NonNull
  public final AudioWaveformView waveformView;

  /**
   * Takes the root plus seventeen children in the order bind finds them. Many parameters share a
   * type, so swapping two, such as tvCropEndTime and tvCropStartTime, would still compile but wire
   * the wrong view to a field.
   */
  private DialogCropAudioBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnPlay,
      @NonNull MaterialButton btnProcess, @NonNull ScrollView contentLayout,
      @NonNull LinearLayout loadingLayout, @NonNull LinearLayout progressLayout,
      @NonNull RangeSlider rangeSliderCrop, @NonNull RangeSlider rangeSliderFade,
      @NonNull TextView tvCropDuration, @NonNull TextView tvCropEndTime,
      @NonNull TextView tvCropStartTime, @NonNull TextView tvCropTitle,
      @NonNull TextView tvFadeEndTime, @NonNull TextView tvFadeInDuration,
      @NonNull TextView tvFadeOutDuration, @NonNull TextView tvFadeStartTime,
      @NonNull TextView tvTotalDuration, @NonNull AudioWaveformView waveformView) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnProcess = btnProcess;
    this.contentLayout = contentLayout;
    this.loadingLayout = loadingLayout;
    this.progressLayout = progressLayout;
    this.rangeSliderCrop = rangeSliderCrop;
    this.rangeSliderFade = rangeSliderFade;
    this.tvCropDuration = tvCropDuration;
    this.tvCropEndTime = tvCropEndTime;
    this.tvCropStartTime = tvCropStartTime;
    this.tvCropTitle = tvCropTitle;
    this.tvFadeEndTime = tvFadeEndTime;
    this.tvFadeInDuration = tvFadeInDuration;
    this.tvFadeOutDuration = tvFadeOutDuration;
    this.tvFadeStartTime = tvFadeStartTime;
    this.tvTotalDuration = tvTotalDuration;
    this.waveformView = waveformView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCropAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCropAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false; attaching is done by hand below, so layout params from
    // parent still apply when the caller does not attach.
    View root = inflater.inflate(R.layout.dialog_crop_audio, parent, false);
    if (attachToParent) {
      // parent is nullable in the signature but must be non-null when attachToParent is true, or
      // this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCropAudioBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Checks run top to bottom; if both btnProcess and waveformView are missing, only btnProcess
    // is reported, because the block is left at the first null.
    missingId: {
      id = R.id.btnPlay;
      MaterialButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnProcess;
      MaterialButton btnProcess = ViewBindings.findChildViewById(rootView, id);
      if (btnProcess == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      // findChildViewById is generic and the local's declared type picks the cast, so a view with
      // this id but another class fails with ClassCastException instead of the missing-view error.
      ScrollView contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.rangeSliderCrop;
      RangeSlider rangeSliderCrop = ViewBindings.findChildViewById(rootView, id);
      if (rangeSliderCrop == null) {
        break missingId;
      }

      id = R.id.rangeSliderFade;
      RangeSlider rangeSliderFade = ViewBindings.findChildViewById(rootView, id);
      if (rangeSliderFade == null) {
        break missingId;
      }

      id = R.id.tvCropDuration;
      TextView tvCropDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvCropDuration == null) {
        break missingId;
      }

      id = R.id.tvCropEndTime;
      TextView tvCropEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCropEndTime == null) {
        break missingId;
      }

      id = R.id.tvCropStartTime;
      TextView tvCropStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCropStartTime == null) {
        break missingId;
      }

      id = R.id.tvCropTitle;
      TextView tvCropTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCropTitle == null) {
        break missingId;
      }

      id = R.id.tvFadeEndTime;
      TextView tvFadeEndTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeEndTime == null) {
        break missingId;
      }

      id = R.id.tvFadeInDuration;
      TextView tvFadeInDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeInDuration == null) {
        break missingId;
      }

      id = R.id.tvFadeOutDuration;
      TextView tvFadeOutDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeOutDuration == null) {
        break missingId;
      }

      id = R.id.tvFadeStartTime;
      TextView tvFadeStartTime = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeStartTime == null) {
        break missingId;
      }

      id = R.id.tvTotalDuration;
      TextView tvTotalDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDuration == null) {
        break missingId;
      }

      id = R.id.waveformView;
      // The last lookup; reaching the constructor below means all seventeen ids resolved.
      AudioWaveformView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a root of another type throws ClassCastException here,
      // after every child lookup has already succeeded.
      return new DialogCropAudioBinding((FrameLayout) rootView, btnPlay, btnProcess, contentLayout,
          loadingLayout, progressLayout, rangeSliderCrop, rangeSliderFade, tvCropDuration,
          tvCropEndTime, tvCropStartTime, tvCropTitle, tvFadeEndTime, tvFadeInDuration,
          tvFadeOutDuration, tvFadeStartTime, tvTotalDuration, waveformView);
    }
    // Reached only through a break, when id holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
