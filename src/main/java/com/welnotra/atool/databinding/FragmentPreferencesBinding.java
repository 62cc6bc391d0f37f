/*
 * Gives typed, non-null access to the views of the fragment_preferences layout, so callers can use
 * each card, switch, icon and text view without looking it up by ID. Both inflate overloads build
 * the view tree from the layout resource and pass it to bind. bind finds every required child,
 * casts the root to ScrollView, and passes them all to the private constructor. A caller that
 * already holds an inflated tree can call bind directly. The object holds only view references,
 * and getRoot returns the same root that bind received.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.welnotra.atool.R;

/**
 * Every field is final and set once by the constructor, so a binding always points at the views of
 * one tree; a newly inflated tree needs its own bind call.
 */
public final class FragmentPreferencesBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, as the ViewBinding interface requires; typed ScrollView
   * because bind casts the root to that class.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The three edit icons sit beside the matching filter cards; the binding stores them but
   * attaches no click handling.
   */
  @NonNull
  public final ImageView btnEditAudioFilter;

  @NonNull
  public final ImageView btnEditImageFilter;

  @NonNull
  public final ImageView btnEditVideoFilter;

  /**
   * Ten cards in all; callers typically hang listeners on them, since the binding only keeps the
   * references.
   */
  @NonNull
  public final MaterialCardView cardApiFile;

  @NonNull
  public final MaterialCardView cardChangeTheme;

  @NonNull
  public final MaterialCardView cardCheckUpdate;

  @NonNull
  public final MaterialCardView cardEditAudioFilter;

  @NonNull
  public final MaterialCardView cardEditImageFilter;

  @NonNull
  public final MaterialCardView cardEditVideoFilter;

  @NonNull
  public final MaterialCardView cardFileSort;

  @NonNull
  public final MaterialCardView cardMediaOutput;

  @NonNull
  public final MaterialCardView cardMemoryMonitor;

  @NonNull
  public final MaterialCardView cardQuickInterface;

  /**
   * Seven switches; the binding never reads or sets their checked state, so saving and restoring
   * preferences is left to the caller.
   */
  @NonNull
  public final MaterialSwitch switchAudioFilter;

  @NonNull
  public final MaterialSwitch switchAutoAppUpdate;

  @NonNull
  public final MaterialSwitch switchAutoNotify;

  @NonNull
  public final MaterialSwitch switchDataFilter;

  @NonNull
  public final MaterialSwitch switchImageFilter;

  @NonNull
  public final MaterialSwitch switchMemoryMonitor;

  @NonNull
  public final MaterialSwitch switchVideoFilter;

  /**
   * Four text views that callers fill with current values such as paths and the sort type; they
   * start with whatever text the layout gives them.
   */
  @NonNull
  public final TextView tvApiFilePath;

  @NonNull
  public final TextView tvMediaOutputPath;

  @NonNull
  public final TextView tvQuickInterface;

  @NonNull
  public final TextView tvSortType;

  private FragmentPreferencesBinding(@NonNull ScrollView rootView,
      @NonNull ImageView btnEditAudioFilter, @NonNull ImageView btnEditImageFilter,
      @NonNull ImageView btnEditVideoFilter, @NonNull MaterialCardView cardApiFile,
      @NonNull MaterialCardView cardChangeTheme, @NonNull MaterialCardView cardCheckUpdate,
      @NonNull MaterialCardView cardEditAudioFilter, @NonNull MaterialCardView cardEditImageFilter,
      @NonNull MaterialCardView cardEditVideoFilter, @NonNull MaterialCardView cardFileSort,
      @NonNull MaterialCardView cardMediaOutput, @NonNull MaterialCardView cardMemoryMonitor,
      @NonNull MaterialCardView cardQuickInterface, @NonNull MaterialSwitch switchAudioFilter,
      @NonNull MaterialSwitch switchAutoAppUpdate, @NonNull MaterialSwitch switchAutoNotify,
      @NonNull MaterialSwitch switchDataFilter, @NonNull MaterialSwitch switchImageFilter,
      @NonNull MaterialSwitch switchMemoryMonitor, @NonNull MaterialSwitch switchVideoFilter,
      @NonNull TextView tvApiFilePath, @NonNull TextView tvMediaOutputPath,
      @NonNull TextView tvQuickInterface, @NonNull TextView tvSortType) {
    this.rootView = rootView;
    this.btnEditAudioFilter = btnEditAudioFilter;
    this.btnEditImageFilter = btnEditImageFilter;
    this.btnEditVideoFilter = btnEditVideoFilter;
    this.cardApiFile = cardApiFile;
    this.cardChangeTheme = cardChangeTheme;
    this.cardCheckUpdate = cardCheckUpdate;
    this.cardEditAudioFilter = cardEditAudioFilter;
    this.cardEditImageFilter = cardEditImageFilter;
    this.cardEditVideoFilter = cardEditVideoFilter;
    this.cardFileSort = cardFileSort;
    this.cardMediaOutput = cardMediaOutput;
    this.cardMemoryMonitor = cardMemoryMonitor;
    this.cardQuickInterface = cardQuickInterface;
    this.switchAudioFilter = switchAudioFilter;
    this.switchAutoAppUpdate = switchAutoAppUpdate;
    this.switchAutoNotify = switchAutoNotify;
    this.switchDataFilter = switchDataFilter;
    this.switchImageFilter = switchImageFilter;
    this.switchMemoryMonitor = switchMemoryMonitor;
    this.switchVideoFilter = switchVideoFilter;
    this.tvApiFilePath = tvApiFilePath;
    this.tvMediaOutputPath = tvMediaOutputPath;
    this.tvQuickInterface = tvQuickInterface;
    this.tvSortType = tvSortType;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a container and is not
   * attached anywhere until the caller adds it.
   */
  @NonNull
  public static FragmentPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below. With true,
    // LayoutInflater would return the parent instead of the layout root, and bind would then
    // search the wrong view.
    View root = inflater.inflate(R.layout.fragment_preferences, parent, false);
    // A true flag with a null parent makes addView throw NullPointerException, so callers that ask
    // to attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any failure in bind happens after the optional addView, so the root may already sit in the
    // parent when the exception is thrown.
    return bind(root);
  }

  /**
   * rootView must be the root of fragment_preferences or a tree with the same IDs. Lookup types
   * come from the generic return of findChildViewById, so a view with a matching ID but a
   * different class throws ClassCastException at the assignment.
   */
  @NonNull
  public static FragmentPreferencesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break leaves this labeled block with id still holding the ID that failed. Success
    // returns from inside the block, so the code after it runs only on failure.
    missingId: {
      // id is set before each lookup so that the error path can name the view that was not found.
      id = R.id.btn_edit_audio_filter;
      // findChildViewById looks through the descendants of rootView and yields null when no view
      // has this ID.
      ImageView btnEditAudioFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAudioFilter == null) {
        break missingId;
      }

      id = R.id.btn_edit_image_filter;
      ImageView btnEditImageFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnEditImageFilter == null) {
        break missingId;
      }

      id = R.id.btn_edit_video_filter;
      ImageView btnEditVideoFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnEditVideoFilter == null) {
        break missingId;
      }

      id = R.id.card_api_file;
      MaterialCardView cardApiFile = ViewBindings.findChildViewById(rootView, id);
      if (cardApiFile == null) {
        break missingId;
      }

      id = R.id.card_change_theme;
      MaterialCardView cardChangeTheme = ViewBindings.findChildViewById(rootView, id);
      if (cardChangeTheme == null) {
        break missingId;
      }

      id = R.id.card_check_update;
      MaterialCardView cardCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cardCheckUpdate == null) {
        break missingId;
      }

      id = R.id.card_edit_audio_filter;
      MaterialCardView cardEditAudioFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardEditAudioFilter == null) {
        break missingId;
      }

      id = R.id.card_edit_image_filter;
      MaterialCardView cardEditImageFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardEditImageFilter == null) {
        break missingId;
      }

      id = R.id.card_edit_video_filter;
      MaterialCardView cardEditVideoFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardEditVideoFilter == null) {
        break missingId;
      }

      id = R.id.card_file_sort;
      MaterialCardView cardFileSort = ViewBindings.findChildViewById(rootView, id);
      if (cardFileSort == null) {
        break missingId;
      }

      id = R.id.card_media_output;
      MaterialCardView cardMediaOutput = ViewBindings.findChildViewById(rootView, id);
      if (cardMediaOutput == null) {
        break missingId;
      }

      id = R.id.card_memory_monitor;
      MaterialCardView cardMemoryMonitor = ViewBindings.findChildViewById(rootView, id);
      if (cardMemoryMonitor == null) {
        break missingId;
      }

      id = R.id.card_quick_interface;
      MaterialCardView cardQuickInterface = ViewBindings.findChildViewById(rootView, id);
      if (cardQuickInterface == null) {
        break missingId;
      }

      id = R.id.switch_audio_filter;
      MaterialSwitch switchAudioFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchAudioFilter == null) {
        break missingId;
      }

      id = R.id.switch_auto_app_update;
      MaterialSwitch switchAutoAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoAppUpdate == null) {
        break missingId;
      }

      id = R.id.switch_auto_notify;
      MaterialSwitch switchAutoNotify = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoNotify == null) {
        break missingId;
      }

      id = R.id.switch_data_filter;
      MaterialSwitch switchDataFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchDataFilter == null) {
        break missingId;
      }

      id = R.id.switch_image_filter;
      MaterialSwitch switchImageFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchImageFilter == null) {
        break missingId;
      }

      id = R.id.switch_memory_monitor;
      MaterialSwitch switchMemoryMonitor = ViewBindings.findChildViewById(rootView, id);
      if (switchMemoryMonitor == null) {
        break missingId;
      }

      id = R.id.switch_video_filter;
      MaterialSwitch switchVideoFilter = ViewBindings.findChildViewById(rootView, id);
      if (switchVideoFilter == null) {
        break missingId;
      }

      // The four text views are checked last, so a layout missing both a card and a text view
      // reports the card.
      id = R.id.tv_api_file_path;
      TextView tvApiFilePath = ViewBindings.findChildViewById(rootView, id);
      if (tvApiFilePath == null) {
        break missingId;
      }

      id = R.id.tv_media_output_path;
      TextView tvMediaOutputPath = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaOutputPath == null) {
        break missingId;
      }

      id = R.id.tv_quick_interface;
      TextView tvQuickInterface = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickInterface == null) {
        break missingId;
      }

      id = R.id.tv_sort_type;
      TextView tvSortType = ViewBindings.findChildViewById(rootView, id);
      if (tvSortType == null) {
        break missingId;
      }

      // The ScrollView cast comes only after all 24 children were found, so a root of another
      // class surfaces as ClassCastException rather than a missing-view error.
      return new FragmentPreferencesBinding((ScrollView) rootView, btnEditAudioFilter,
          btnEditImageFilter, btnEditVideoFilter, cardApiFile, cardChangeTheme, cardCheckUpdate,
          cardEditAudioFilter, cardEditImageFilter, cardEditVideoFilter, cardFileSort,
          cardMediaOutput, cardMemoryMonitor, cardQuickInterface, switchAudioFilter,
          switchAutoAppUpdate, switchAutoNotify, switchDataFilter, switchImageFilter,
          switchMemoryMonitor, switchVideoFilter, tvApiFilePath, tvMediaOutputPath,
          tvQuickInterface, tvSortType);
    }
    // Lookups run in field order, so only the first missing view is reported, even when several
    // are absent. The name has the form package:id/entry, for example
    // com.welnotra.atool:id/tv_sort_type.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means no binding is ever returned with a null field, so later code can use
    // every field without checking it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
