/*
 * Binds the fragment_quick layout to typed view references, so callers reach each card, header,
 * arrow and section as a field instead of finding it by ID. Callers get an instance from inflate,
 * which inflates the layout and passes its root to bind, or by calling bind on a view they already
 * hold. bind runs 35 ID lookups below the root in a fixed order. It stops at the first one that
 * finds nothing and throws with that ID's resource name; otherwise it passes every view to the
 * private constructor. The root must be a ScrollView, and that one object is stored both as
 * rootView and as the public content field.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

/**
 * The only constructor is private, so every instance comes from bind, and each field is non-null
 * and final once an instance exists.
 */
public final class FragmentQuickBinding implements ViewBinding {
  /**
   * The top of the bound hierarchy, returned by getRoot; it is the same object as content.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The audio, image and video groups use snake_case IDs such as audio_arrow, while the cards use
   * camelCase IDs that equal their field names; renaming an ID in the layout means changing the
   * matching R.id reference in bind.
   */
  @NonNull
  public final ImageView audioArrow;

  @NonNull
  public final LinearLayout audioHeader;

  @NonNull
  public final LinearLayout audioSection;

  @NonNull
  public final MaterialCardView cardAiEraseObject;

  @NonNull
  public final MaterialCardView cardAiImageEnhance;

  @NonNull
  public final MaterialCardView cardAiPhotoEdit;

  @NonNull
  public final MaterialCardView cardAudioPlayBack;

  @NonNull
  public final MaterialCardView cardBlankAudio;

  @NonNull
  public final MaterialCardView cardCompress;

  @NonNull
  public final MaterialCardView cardConvert;

  @NonNull
  public final MaterialCardView cardCrop;

  @NonNull
  public final MaterialCardView cardExtract;

  @NonNull
  public final MaterialCardView cardFrameExtraction;

  @NonNull
  public final MaterialCardView cardGeometric;

  @NonNull
  public final MaterialCardView cardGifFrameExtraction;

  @NonNull
  public final MaterialCardView cardImageConvert;

  @NonNull
  public final MaterialCardView cardImageToGifVideo;

  @NonNull
  public final MaterialCardView cardMetaData;

  @NonNull
  public final MaterialCardView cardMix;

  @NonNull
  public final MaterialCardView cardPlayBack;

  @NonNull
  public final MaterialCardView cardResample;

  @NonNull
  public final MaterialCardView cardSpeedPitch;

  @NonNull
  public final MaterialCardView cardSurroundSound;

  @NonNull
  public final MaterialCardView cardToGif;

  @NonNull
  public final MaterialCardView cardTrim;

  @NonNull
  public final MaterialCardView cardVideoAiEnhance;

  @NonNull
  public final MaterialCardView cardVideoAudio;

  @NonNull
  public final MaterialCardView cardVideoConvert;

  @NonNull
  public final MaterialCardView cardVideoMerge;

  /**
   * Found without an ID lookup: bind casts the root view itself, so this is always the same
   * ScrollView that getRoot returns.
   */
  @NonNull
  public final ScrollView content;

  @NonNull
  public final ImageView imageArrow;

  @NonNull
  public final LinearLayout imageHeader;

  @NonNull
  public final LinearLayout imageSection;

  @NonNull
  public final ImageView videoArrow;

  @NonNull
  public final LinearLayout videoHeader;

  @NonNull
  public final LinearLayout videoSection;

  /**
   * Parameter order must match the argument order in bind's return statement. Most parameters
   * share the type MaterialCardView, so swapping two would still compile but would store the wrong
   * card in each field.
   */
  private FragmentQuickBinding(@NonNull ScrollView rootView, @NonNull ImageView audioArrow,
      @NonNull LinearLayout audioHeader, @NonNull LinearLayout audioSection,
      @NonNull MaterialCardView cardAiEraseObject, @NonNull MaterialCardView cardAiImageEnhance,
      @NonNull MaterialCardView cardAiPhotoEdit, @NonNull MaterialCardView cardAudioPlayBack,
      @NonNull MaterialCardView cardBlankAudio,
      @NonNull MaterialCardView cardCompress, @NonNull MaterialCardView cardConvert,
      @NonNull MaterialCardView cardCrop, @NonNull MaterialCardView cardExtract,
      @NonNull MaterialCardView cardFrameExtraction, @NonNull MaterialCardView cardGeometric,
      @NonNull MaterialCardView cardGifFrameExtraction, @NonNull MaterialCardView cardImageConvert,
      @NonNull MaterialCardView cardImageToGifVideo, @NonNull MaterialCardView cardMetaData,
      @NonNull MaterialCardView cardMix, @NonNull MaterialCardView cardPlayBack,
      @NonNull MaterialCardView cardResample, @NonNull MaterialCardView cardSpeedPitch,
      @NonNull MaterialCardView cardSurroundSound,
      @NonNull MaterialCardView cardToGif, @NonNull MaterialCardView cardTrim,
      @NonNull MaterialCardView cardVideoAiEnhance, @NonNull MaterialCardView cardVideoAudio,
      @NonNull MaterialCardView cardVideoConvert, @NonNull MaterialCardView cardVideoMerge,
      @NonNull ScrollView content, @NonNull ImageView imageArrow,
      @NonNull LinearLayout imageHeader, @NonNull LinearLayout imageSection,
      @NonNull ImageView videoArrow, @NonNull LinearLayout videoHeader,
      @NonNull LinearLayout videoSection) {
    this.rootView = rootView;
    this.audioArrow = audioArrow;
    this.audioHeader = audioHeader;
    this.audioSection = audioSection;
    this.cardAiEraseObject = cardAiEraseObject;
    this.cardAiImageEnhance = cardAiImageEnhance;
    this.cardAiPhotoEdit = cardAiPhotoEdit;
    this.cardAudioPlayBack = cardAudioPlayBack;
    this.cardBlankAudio = cardBlankAudio;
    this.cardCompress = cardCompress;
    this.cardConvert = cardConvert;
    this.cardCrop = cardCrop;
    this.cardExtract = cardExtract;
    this.cardFrameExtraction = cardFrameExtraction;
    this.cardGeometric = cardGeometric;
    this.cardGifFrameExtraction = cardGifFrameExtraction;
    this.cardImageConvert = cardImageConvert;
    this.cardImageToGifVideo = cardImageToGifVideo;
    this.cardMetaData = cardMetaData;
    this.cardMix = cardMix;
    this.cardPlayBack = cardPlayBack;
    this.cardResample = cardResample;
    this.cardSpeedPitch = cardSpeedPitch;
    this.cardSurroundSound = cardSurroundSound;
    this.cardToGif = cardToGif;
    this.cardTrim = cardTrim;
    this.cardVideoAiEnhance = cardVideoAiEnhance;
    this.cardVideoAudio = cardVideoAudio;
    this.cardVideoConvert = cardVideoConvert;
    this.cardVideoMerge = cardVideoMerge;
    this.content = content;
    this.imageArrow = imageArrow;
    this.imageHeader = imageHeader;
    this.imageSection = imageSection;
    this.videoArrow = videoArrow;
    this.videoHeader = videoHeader;
    this.videoSection = videoSection;
  }

  /**
   * Meets the ViewBinding contract by returning the root view kept since construction.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is left
   * unattached; the caller must add it to a hierarchy.
   */
  @NonNull
  public static FragmentQuickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, or parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentQuickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater and attaches by hand below, so the call returns the layout's
    // own root rather than the parent, which is what bind needs; a non-null parent is still used
    // to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_quick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if bind throws here the root has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Fails fast: the first ID in lookup order that has no match ends the search, and no binding is
   * returned.
   */
  @NonNull
  public static FragmentQuickBinding bind(@NonNull View rootView) {
    // Set before each lookup, so that after a break it still holds the ID of the view that was not
    // found.
    int id;
    // A break from this labeled block skips the return and lands on the throw below; the block can
    // only be left by a break or by the return.
    missingId: {
      id = R.id.audio_arrow;
      // findChildViewById searches below rootView and returns null when nothing has the ID. A view
      // that has the ID but is of another class fails the implicit cast to ImageView with
      // ClassCastException instead of reaching the null check.
      ImageView audioArrow = ViewBindings.findChildViewById(rootView, id);
      if (audioArrow == null) {
        break missingId;
      }

      id = R.id.audio_header;
      LinearLayout audioHeader = ViewBindings.findChildViewById(rootView, id);
      if (audioHeader == null) {
        break missingId;
      }

      id = R.id.audio_section;
      LinearLayout audioSection = ViewBindings.findChildViewById(rootView, id);
      if (audioSection == null) {
        break missingId;
      }

      id = R.id.cardAiEraseObject;
      MaterialCardView cardAiEraseObject = ViewBindings.findChildViewById(rootView, id);
      if (cardAiEraseObject == null) {
        break missingId;
      }

      id = R.id.cardAiImageEnhance;
      MaterialCardView cardAiImageEnhance = ViewBindings.findChildViewById(rootView, id);
      if (cardAiImageEnhance == null) {
        break missingId;
      }

      id = R.id.cardAiPhotoEdit;
      MaterialCardView cardAiPhotoEdit = ViewBindings.findChildViewById(rootView, id);
      if (cardAiPhotoEdit == null) {
        break missingId;
      }

      id = R.id.cardAudioPlayBack;
      MaterialCardView cardAudioPlayBack = ViewBindings.findChildViewById(rootView, id);
      if (cardAudioPlayBack == null) {
        break missingId;
      }

      id = R.id.cardBlankAudio;
      MaterialCardView cardBlankAudio = ViewBindings.findChildViewById(rootView, id);
      if (cardBlankAudio == null) {
        break missingId;
      }

      id = R.id.cardCompress;
      MaterialCardView cardCompress = ViewBindings.findChildViewById(rootView, id);
      if (cardCompress == null) {
        break missingId;
      }

      id = R.id.cardConvert;
      MaterialCardView cardConvert = ViewBindings.findChildViewById(rootView, id);
      if (cardConvert == null) {
        break missingId;
      }

      id = R.id.cardCrop;
      MaterialCardView cardCrop = ViewBindings.findChildViewById(rootView, id);
      if (cardCrop == null) {
        break missingId;
      }

      id = R.id.cardExtract;
      MaterialCardView cardExtract = ViewBindings.findChildViewById(rootView, id);
      if (cardExtract == null) {
        break missingId;
      }

      id = R.id.cardFrameExtraction;
      MaterialCardView cardFrameExtraction = ViewBindings.findChildViewById(rootView, id);
      if (cardFrameExtraction == null) {
        break missingId;
      }

      id = R.id.cardGeometric;
      MaterialCardView cardGeometric = ViewBindings.findChildViewById(rootView, id);
      if (cardGeometric == null) {
        break missingId;
      }

      id = R.id.cardGifFrameExtraction;
      MaterialCardView cardGifFrameExtraction = ViewBindings.findChildViewById(rootView, id);
      if (cardGifFrameExtraction == null) {
        break missingId;
      }

      id = R.id.cardImageConvert;
      MaterialCardView cardImageConvert = ViewBindings.findChildViewById(rootView, id);
      if (cardImageConvert == null) {
        break missingId;
      }

      id = R.id.cardImageToGifVideo;
      MaterialCardView cardImageToGifVideo = ViewBindings.findChildViewById(rootView, id);
      if (cardImageToGifVideo == null) {
        break missingId;
      }

      id = R.id.cardMetaData;
      MaterialCardView cardMetaData = ViewBindings.findChildViewById(rootView, id);
      if (cardMetaData == null) {
        break missingId;
      }

      id = R.id.cardMix;
      MaterialCardView cardMix = ViewBindings.findChildViewById(rootView, id);
      if (cardMix == null) {
        break missingId;
      }

      id = R.id.cardPlayBack;
      MaterialCardView cardPlayBack = ViewBindings.findChildViewById(rootView, id);
      if (cardPlayBack == null) {
        break missingId;
      }

      id = R.id.cardResample;
      MaterialCardView cardResample = ViewBindings.findChildViewById(rootView, id);
      if (cardResample == null) {
        break missingId;
      }

      id = R.id.cardSpeedPitch;
      MaterialCardView cardSpeedPitch = ViewBindings.findChildViewById(rootView, id);
      if (cardSpeedPitch == null) {
        break missingId;
      }

      id = R.id.cardSurroundSound;
      MaterialCardView cardSurroundSound = ViewBindings.findChildViewById(rootView, id);
      if (cardSurroundSound == null) {
        break missingId;
      }

      id = R.id.cardToGif;
      MaterialCardView cardToGif = ViewBindings.findChildViewById(rootView, id);
      if (cardToGif == null) {
        break missingId;
      }

      id = R.id.cardTrim;
      MaterialCardView cardTrim = ViewBindings.findChildViewById(rootView, id);
      if (cardTrim == null) {
        break missingId;
      }

      id = R.id.cardVideoAiEnhance;
      MaterialCardView cardVideoAiEnhance = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoAiEnhance == null) {
        break missingId;
      }

      id = R.id.cardVideoAudio;
      MaterialCardView cardVideoAudio = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoAudio == null) {
        break missingId;
      }

      id = R.id.cardVideoConvert;
      MaterialCardView cardVideoConvert = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoConvert == null) {
        break missingId;
      }

      id = R.id.cardVideoMerge;
      MaterialCardView cardVideoMerge = ViewBindings.findChildViewById(rootView, id);
      if (cardVideoMerge == null) {
        break missingId;
      }

      // Cast placed among the lookups: a root that is not a ScrollView throws ClassCastException
      // here only after every card lookup above has succeeded, and before the image and video
      // lookups run.
      ScrollView content = (ScrollView) rootView;

      id = R.id.image_arrow;
      ImageView imageArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageArrow == null) {
        break missingId;
      }

      id = R.id.image_header;
      LinearLayout imageHeader = ViewBindings.findChildViewById(rootView, id);
      if (imageHeader == null) {
        break missingId;
      }

      id = R.id.image_section;
      LinearLayout imageSection = ViewBindings.findChildViewById(rootView, id);
      if (imageSection == null) {
        break missingId;
      }

      id = R.id.video_arrow;
      ImageView videoArrow = ViewBindings.findChildViewById(rootView, id);
      if (videoArrow == null) {
        break missingId;
      }

      id = R.id.video_header;
      LinearLayout videoHeader = ViewBindings.findChildViewById(rootView, id);
      if (videoHeader == null) {
        break missingId;
      }

      id = R.id.video_section;
      LinearLayout videoSection = ViewBindings.findChildViewById(rootView, id);
      if (videoSection == null) {
        break missingId;
      }

      // Reached only when every lookup found its view; the root is cast again for the rootView
      // parameter, so rootView and content end up as the same object.
      return new FragmentQuickBinding((ScrollView) rootView, audioArrow, audioHeader, audioSection,
          cardAiEraseObject, cardAiImageEnhance, cardAiPhotoEdit, cardAudioPlayBack, cardBlankAudio,
          cardCompress, cardConvert, cardCrop, cardExtract, cardFrameExtraction, cardGeometric,
          cardGifFrameExtraction, cardImageConvert, cardImageToGifVideo, cardMetaData, cardMix,
          cardPlayBack, cardResample, cardSpeedPitch, cardSurroundSound, cardToGif, cardTrim,
          cardVideoAiEnhance, cardVideoAudio, cardVideoConvert, cardVideoMerge, content, imageArrow,
          imageHeader, imageSection, videoArrow, videoHeader, videoSection);
    }
    // If no view has R.id.cardTrim but every earlier lookup succeeded, id holds R.id.cardTrim, and
    // getResourceName returns its full package:type/entry name, ending in id/cardTrim.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout mismatch surfaces as NullPointerException, so a caller that wants to handle it must
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
